package albezo;

/**
 * One fighter of a fight. A move is a row of Timer.data, played frame by frame; the columns are
 * described in /moves.txt.
 */
public final class Fighter {
    static final int FRAMES = 0, HIT_FRAME = 1, REACH = 2, DAMAGE = 3, POWER = 4, STEP = 5, JUMP = 6,
            SPEED = 7, COST = 8, ACTION = 9, STUN = 10;
    /** The move that dodges every hit while it lasts. */
    static final int DODGE = 4;

    /** Fighter index 0 to 3. */
    public int index;
    /** 3 faces right, 2 faces left. */
    public int direction;
    public int posX, posY;
    public int health, trailHealth, roundsWon, power, powerLevel;
    public boolean superMode;
    /** The move being played, or -1, and its frame. */
    int move = -1, frame;
    /** Frames left of staggering after a hit. */
    int hurt;
    SpriteAnimation sprite;

    public Fighter(int index) {
        this.index = index;
    }

    public void prepare() {
        sprite = new SpriteAnimation("/fighter.tes", "/" + LoadingScreen.NAMES[index] + ".png");
        sprite.setSpeed(3);
    }

    /**
     * Puts the fighter at x for a new round, at full health and doing nothing.
     */
    void begin(int x, int direction) {
        posX = x;
        posY = 0;
        this.direction = direction;
        health = trailHealth = Timer.maxHealth;
        move = -1;
        hurt = 0;
        superMode = false;
    }

    /**
     * Starts a move unless another one or a stagger is still running, or the move costs more
     * power than the fighter has.
     */
    boolean startMove(int move) {
        int[] row = Timer.data[move];
        // A move that is refused leaves the fighter untouched, and the caller gets false.
        if (this.move != -1 || hurt > 0 || power < row[COST]) {
            return false;
        }
        this.move = move;
        frame = 0;
        // The COST is only checked here. It is taken off when the move ends, and only while
        // superMode is still set.
        superMode = row[COST] > 0;
        sprite.setAction(row[ACTION]);
        return true;
    }

    /**
     * Whether a hit at this fighter's height can reach it: not while dodging or high in a jump.
     */
    boolean open() {
        return move != DODGE && posY < 20;
    }

    void setPower(int power) {
        // Power is capped at five levels, so powerLevel runs from 0 to 5.
        this.power = Math.min(power, 5 * Timer.powerPerLevel);
        powerLevel = this.power / Timer.powerPerLevel;
    }

    /**
     * One frame: the red trail catches up with the health, then the stagger or the move goes on.
     * A move's hit lands on its hit frame, as a blast when the move has a speed.
     */
    void update(Fighter other, BackdropRenderer stage) {
        if (trailHealth > health) {
            trailHealth = Math.max(health, trailHealth - 2);
        }
        int forward = direction == 3 ? 1 : -1;
        if (hurt > 0) {
            hurt--;
            // While staggering, the fighter is pushed back 2 pixels a frame.
            moveBy(-2 * forward);
            sprite.setAction(3);
            return;
        }
        if (move == -1) {
            // The fighter only turns to face the other while idle; a running move keeps its
            // direction.
            direction = other.posX >= posX ? 3 : 2;
            sprite.setAction(0);
            return;
        }
        int[] row = Timer.data[move];
        moveBy(row[STEP] * forward);
        // The height follows a parabola that is 0 on frame 0 and peaks at JUMP halfway through.
        // With JUMP 40 and FRAMES 10, frame 5 gives 40*4*5*5/100 = 40. FRAMES must not be 0.
        posY = row[JUMP] * 4 * frame * (row[FRAMES] - frame) / (row[FRAMES] * row[FRAMES]);
        if (frame == row[HIT_FRAME]) {
            if (row[SPEED] > 0) {
                // The blast starts 20 pixels ahead of the fighter. The owner is 0 when the left
                // fighter fires it.
                stage.blasts.addElement(new int[] { posX + 20 * forward, row[SPEED] * forward, move, this == stage.leftFighter ? 0 : 1 });
            } else if (Math.abs(other.posX - posX) <= row[REACH] && (other.posX - posX) * forward >= 0 && other.open()) {
                stage.hit(this, other, row);
            }
        }
        if (++frame >= row[FRAMES]) {
            move = -1;
            posY = 0;
            if (superMode) {
                setPower(power - row[COST]);
                superMode = false;
            }
        }
    }

    private void moveBy(int dx) {
        // Keeps the fighter between x 20 and x 220.
        posX = Math.max(20, Math.min(220, posX + dx));
    }
}
