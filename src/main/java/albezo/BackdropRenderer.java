package albezo;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The stage: its backdrop, the two fighters on it and the blasts between them.
 */
public final class BackdropRenderer {
    /** The stage last built; the cutscenes draw its backdrop. */
    private static BackdropRenderer current;

    public GameState gameState;
    public Fighter leftFighter;
    public Fighter rightFighter;
    /** Where the left fighter starts; the right one starts as far from the right edge. */
    public int startX = 60;
    /** The tutorial's caption band. */
    public int textTop = 50, textBottom = 110;
    /** Where fighters and portraits stand; the dialogue box sits below it. */
    public int groundY = 220;
    public int width = 240;
    public int scrollX;
    /** Each blast is { x, dx, move, owner } with owner 0 for the left fighter. */
    Vector blasts = new Vector();
    private Image backdrop;

    public BackdropRenderer() {
        current = this;
    }

    public void loadStage() {
        backdrop = LoadingScreen.loadImage("/stage.png");
        width = backdrop.getWidth();
        reset();
    }

    public Fighter createFighter(int index) {
        return new Fighter(index);
    }

    public void setupStandard() {
        GameEngine.tutorialStep = -1;
    }

    /**
     * Practice mode: the fight opens with the tutorial's first tip.
     */
    public void setupSpecial() {
        GameEngine.tutorialStep = 0;
        GameEngine.tipIndex = 0;
        GameEngine.useAltTips = false;
    }

    /**
     * A round begins: both fighters back at their places with full health, and the start
     * animation plays before anyone can move.
     */
    public void start() {
        leftFighter.begin(startX, 3);
        // The right fighter stands as far from the right edge as the left one does from the left.
        // With startX 60 that is x 180, facing left.
        rightFighter.begin(240 - startX, 2);
        reset();
        GameState.startAnimation.setAction(0);
        GameState.startAnimation.visible = true;
        GameEngine.sceneType = 1;
        GameEngine.timeLeft = 99;
    }

    /**
     * The camera back to the middle of the stage and the field cleared of blasts.
     */
    public void reset() {
        // Centres the camera on the stage. A 480-pixel backdrop gives scrollX 120, and a backdrop
        // narrower than 240 gives a negative scroll.
        scrollX = (width - 240) / 2;
        blasts.removeAllElements();
    }

    /**
     * One frame of the blasts in flight: a blast that reaches an open fighter of the other side
     * hits it, and one that leaves the screen is gone.
     */
    void update() {
        // Walks backwards so that removeElementAt, which shifts the later elements down, never
        // skips a blast that has not been visited yet.
        for (int i = blasts.size() - 1; i >= 0; i--) {
            int[] blast = (int[]) blasts.elementAt(i);
            blast[0] += blast[1];
            Fighter from = blast[3] == 0 ? leftFighter : rightFighter;
            Fighter to = blast[3] == 0 ? rightFighter : leftFighter;
            // A blast only lands within 20 pixels of an open target. It flies on past a dodging or
            // jumping fighter.
            if (Math.abs(to.posX - blast[0]) < 20 && to.open()) {
                hit(from, to, Timer.data[blast[2]]);
                blasts.removeElementAt(i);
            } else if (blast[0] < 0 || blast[0] > 240) {
                blasts.removeElementAt(i);
            }
        }
    }

    /**
     * A move of the table lands: the defender loses its damage and staggers, the attacker gains
     * power, and the player's damage counts for the score.
     */
    void hit(Fighter from, Fighter to, int[] move) {
        // Health stops at 0, because the fight ends a round on exactly 0.
        to.health = Math.max(0, to.health - move[Fighter.DAMAGE]);
        to.hurt = move[Fighter.STUN];
        // The hit cancels the defender's move. Clearing superMode also means a super move cut
        // short this way never pays its COST.
        to.move = -1;
        to.posY = 0;
        to.superMode = false;
        from.setPower(from.power + move[Fighter.POWER]);
        // Only the left fighter's damage adds to the score.
        if (from == leftFighter) {
            gameState.engine.score += move[Fighter.DAMAGE];
        }
    }

    /**
     * The fight: backdrop, fighters and blasts.
     */
    public void draw(Graphics g) {
        drawBackground(g);
        leftFighter.sprite.draw(g, leftFighter.posX, groundY - leftFighter.posY);
        rightFighter.sprite.draw(g, rightFighter.posX, groundY - rightFighter.posY);
        g.setColor(0xffff80);
        for (int i = 0; i < blasts.size(); i++) {
            int[] blast = (int[]) blasts.elementAt(i);
            // The circle's diameter is half the move's damage, so damage 20 gives a 10-pixel ball
            // drawn 40 pixels above the ground.
            int size = Timer.data[blast[2]][Fighter.DAMAGE] / 2;
            g.fillArc(blast[0] - size / 2, groundY - 40 - size / 2, size, size, 0, 360);
        }
    }

    /**
     * The backdrop alone at scrollX, as the cutscenes show it.
     */
    public static void drawBackground(Graphics g) {
        // Uses the stage built last, so a BackdropRenderer must exist before any cutscene draws.
        // Anchor 20 is TOP|LEFT.
        g.drawImage(current.backdrop, -current.scrollX, 0, 20);
    }
}
