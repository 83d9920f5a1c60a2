package albezo;

import java.util.Random;

/**
 * Runs a session from the menu: the story's cutscenes, the fights with their rounds and timer,
 * the computer fighter and the practice tutorial.
 */
public final class GameEngine {
    public static final int STATE_BATTLE = 1;
    /** A move of the help list is played, and its tip names it, at the same index. */
    public static String[] tips = {
            "按一次*键释放气功波", "按住*键释放大气功波", "连按两次6键前冲", "按6键前进",
            "连按两次4键急闪", "按7键释放必杀技", "按5键出拳", "按9键出腿",
            "气满五格时按0键释放超必杀", "按1键后跳", "按3键前跳", "按2键跳跃", "按4键后退",
    };
    public static String[] altTips = {
            "很好！这就是气功波", "很好！这就是大气功波", "很好！这就是前冲", "很好！这就是前进",
            "很好！这就是急闪", "很好！这就是必杀技", "很好！这就是拳攻击", "很好！这就是腿攻击",
            "很好！这就是超必杀", "很好！这就是后跳", "很好！这就是前跳", "很好！这就是跳跃",
            "很好！这就是后退",
    };
    /** 0 while the story tells its cutscenes, otherwise a fight is on. */
    public static int sceneType;
    public static boolean paused;
    /** 0 story, 1 versus, 2 practice. */
    public static int gameMode;
    /** -1 when no tutorial runs. */
    public static int tutorialStep = -1;
    public static int tipIndex;
    public static boolean useAltTips;
    public static int timeLeft = 99;

    public StoryScene storyScene;
    public GameState battleScreen;
    public int score;
    /** The engine clock's last reading; 0 restarts it on the next update. */
    public long lastTick;
    /** Frames in the current state, frames a round has been over, and frames '*' is held. */
    int frames, roundOver, charge;
    /** Milliseconds of fight time not yet taken off timeLeft. */
    int clock;
    /** Frames left of the playEffect flash, and the length of one flash. */
    int effectLeft, effectFrames;
    private int lastKey, lastKeyFrame;
    private Random random = new Random();

    /**
     * A new session from the menu; the story starts at the saved act and chapter.
     */
    public void start(int mode) {
        reset();
        // Only the story (mode 0) runs cutscenes. The other modes go straight to a fight.
        setMode(mode);
        sceneType = 1;
        if (mode == 0) {
            storyScene = new StoryScene(this);
            sceneType = 0;
            GameState.returnState = 2;
            changeState(2);
        }
    }

    public void setMode(int mode) {
        gameMode = mode;
    }

    public void setState(int state) {
        GameState.state = state;
    }

    public void changeState(int state) {
        setState(state);
        enterState();
    }

    public void enterState() {
        paused = false;
        frames = 0;
        roundOver = 0;
    }

    public void reset() {
        GameState.state = 0;
        paused = false;
        tutorialStep = -1;
        lastTick = 0;
        charge = 0;
    }

    /**
     * Flashes the screen `times` times, each flash `frames` frames long. A flash already running
     * is not restarted, so a cutscene can ask for it on every frame.
     */
    public void playEffect(int kind, int times, int frames) {
        if (effectLeft == 0) {
            effectFrames = frames;
            // times 3 with frames 4 lasts 24 frames and gives three white runs of 4 frames each.
            effectLeft = 2 * times * frames;
        }
    }

    public void update() {
        long now = Timer.now();
        // A lastTick of 0 makes the first elapsed time 0, so time spent outside the fight is not
        // taken off the clock.
        if (lastTick == 0) {
            lastTick = now;
        }
        long elapsed = now - lastTick;
        lastTick = now;
        if (effectLeft > 0) {
            // The flash counts down even while the game is paused.
            effectLeft--;
        }
        if (paused) {
            return;
        }
        frames++;
        if (GameState.state == STATE_BATTLE) {
            // STATE_BATTLE lasts one frame. It puts the fighters back for a new round and returns
            // to returnState. That also resets frames, which times the start animation.
            battleScreen.stage.start();
            changeState(GameState.returnState);
        } else if (GameState.state == 2 && sceneType == 0) {
            if (storyScene.step == -1) {
                // the chapter's cutscene, or the one after its fight, is loaded and begins
                GameCanvas.mode = 3;
                battleScreen.stage.loadStage();
                storyScene.loadAssets();
                GameCanvas.mode = 1;
            }
        } else if (GameState.state == 2) {
            fight(elapsed);
        }
    }

    private void fight(long elapsed) {
        BackdropRenderer stage = battleScreen.stage;
        Fighter player = stage.leftFighter, computer = stage.rightFighter;
        if (GameState.startAnimation.visible) {
            // The start animation shows for 20 frames after a round begins.
            GameState.startAnimation.visible = frames < 20;
            return;
        }
        if (player.health == 0 || computer.health == 0 || timeLeft == 0) {
            // the finished round stays on screen for a moment
            if (++roundOver < 25) {
                return;
            }
            // A tie goes to the player, which includes a time-out with equal health.
            Fighter winner = player.health >= computer.health ? player : computer;
            // The first fighter to win two rounds wins the fight.
            if (++winner.roundsWon < 2) {
                GameState.state = STATE_BATTLE;
            } else if (gameMode == 0) {
                if (winner == player) {
                    GameState.level++;
                }
                // the story goes on with the cutscene after the fight, chosen by the winner
                sceneType = 0;
                storyScene.awaitingText = false;
                storyScene.phase = winner.index;
            } else {
                GameCanvas.changeScene(1);
                // The scene changes before the fight's resources are released.
                battleScreen.releaseResources();
            }
            return;
        }
        if (tutorialStep == -1) {
            // Fight time builds up in milliseconds and comes off timeLeft a whole second at a
            // time. For example, clock 950 plus 130 ms takes 1 off timeLeft and leaves 80. In the
            // tutorial neither the timer nor the computer fighter runs.
            clock += elapsed;
            while (clock >= 1000 && timeLeft > 0) {
                clock -= 1000;
                timeLeft--;
            }
            think(computer, player);
        }
        // A '*' press sets charge to 1. Letting go before charge passes 10 fires move 0, and
        // holding longer fires move 1 at once. Holding '6' (1024) walks forward and holding '4'
        // (256) walks back.
        if (charge > 0 && (GameCanvas.keysHeld & 4) == 0) {
            play(0);
            charge = 0;
        } else if (charge > 0 && ++charge > 10) {
            play(1);
            charge = 0;
        } else if ((GameCanvas.keysHeld & 1024) != 0) {
            play(3);
        } else if ((GameCanvas.keysHeld & 256) != 0) {
            play(12);
        }
        // The player's fighter updates first. If both land on the same frame, the player's hit
        // clears the computer's move, so the computer's hit does not land.
        player.update(computer, stage);
        computer.update(player, stage);
        stage.update();
    }

    /**
     * The computer fighter acts on some frames, more often the higher GameState.level is: from
     * afar it closes in or fires, up close it strikes, jumps or dodges.
     */
    private void think(Fighter computer, Fighter player) {
        // The computer acts on 6 + 4 * level percent of frames. Level 0 gives 6%, level 5 gives
        // 26%, and level 24 or more acts on every frame.
        if (random.nextInt(100) >= 6 + 4 * GameState.level) {
            return;
        }
        if (computer.powerLevel == 5) {
            computer.startMove(8);
        } else if (Math.abs(computer.posX - player.posX) > 70) {
            // From more than 70 pixels away, it fires a blast one time in three and otherwise
            // dashes or steps forward.
            computer.startMove(random.nextInt(3) == 0 ? 0 : 2 + random.nextInt(2));
        } else {
            computer.startMove(new int[] { 4, 5, 6, 7, 11, 12 }[random.nextInt(6)]);
        }
    }

    /**
     * The player's fighter starts a move; in the tutorial, doing the move of the current tip
     * shows its answer.
     */
    private void play(int move) {
        // A tip only counts as done when its move really starts; startMove refuses it while the
        // fighter is busy.
        if (battleScreen.stage.leftFighter.startMove(move) && tutorialStep != -1 && move == tipIndex) {
            useAltTips = true;
        }
    }

    /**
     * The keys of the story and of the fight, in the order of the help page: '*' blast (held:
     * big blast), 66 dash, 6 forward, 44 dodge, 7 special, 5 punch, 9 kick, 0 super special,
     * 1 back jump, 3 forward jump, 2 jump, 4 back.
     */
    public void keyPressed(int key) {
        if (sceneType == 0) {
            // The soft keys, '5' (512) and FIRE move the story on, but only once its cutscene has
            // loaded.
            if ((key == 1 || key == 2 || key == 512 || key == 262144) && storyScene.step != -1) {
                storyScene.advance();
            }
            return;
        }
        if (GameState.state != 2 || GameState.startAnimation.visible) {
            return;
        }
        if (tutorialStep != -1 && (key == 1 || key == 2)) {
            // left soft skips the tutorial, right soft goes to the next tip
            useAltTips = false;
            if (key == 1 || ++tipIndex == tips.length) {
                tutorialStep = -1;
            }
            return;
        }
        // The same key within 8 frames counts as a double press: 66 dashes and 44 dodges.
        boolean twice = key == lastKey && frames - lastKeyFrame < 8;
        lastKey = key;
        lastKeyFrame = frames;
        switch (key) {
            case 4:
                charge = 1;
                break;
            case 1024:
                play(twice ? 2 : 3);
                break;
            case 256:
                play(twice ? 4 : 12);
                break;
            case 2048:
                play(5);
                break;
            case 512:
                play(6);
                break;
            case 8192:
                play(7);
                break;
            case 16:
                play(8);
                break;
            case 32:
                play(9);
                break;
            case 128:
                play(10);
                break;
            case 64:
                play(11);
                break;
        }
    }
}
