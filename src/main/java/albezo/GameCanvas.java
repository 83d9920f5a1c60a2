package albezo;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's one canvas and its loop. Scene 0 is the menu, 1 the character selection and 2 the
 * battle screen. Keys reach the scenes as bits: left soft 1, right soft 2, '*' 4, '#' 8, digit d
 * 1 << (4 + d), then UP, DOWN, LEFT, RIGHT and FIRE from 16384 up.
 */
public final class GameCanvas extends Canvas implements Runnable, Screen {
    static GameCanvas instance;

    public GameEngine gameEngine;
    public GameScene gameScene;
    public GameState battleScreen;
    public MenuScreen menu;

    public static boolean running = true;
    /** 1 while a scene runs, 3 while one loads: paint then shows the loading display. */
    public static int mode = 1;
    /** The loading display's percentage. */
    public static int loadProgress;
    /** Milliseconds the loop sleeps a frame. */
    public static int frameDelay = 80;
    public static boolean soundOn = true;
    public static int soundId, soundLoops;
    /** Which soft key labels drawSoftKeys shows: bit 1 the left one, bit 2 the right one. */
    public static int softKeyMode;
    /** Keys held down now. */
    static int keysHeld;
    /** Keys pressed since the last loop step, in order. */
    private static int[] keysNew = new int[16];
    private static int keysQueued;

    private static int scene;
    private static Player player;
    /** A half-transparent black row of the screen's width. */
    private static Image shade;
    private GameMIDlet midlet;
    private Random random = new Random();

    public GameCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        instance = this;
        int[] row = new int[240];
        for (int i = 0; i < 240; i++) {
            // Each pixel is 0x80000000 ARGB, which is black at half alpha. The row is drawn once
            // per line to shade.
            row[i] = 0x80000000;
        }
        shade = Image.createRGBImage(row, 240, 1, true);
        menu = new MenuScreen(this);
        // The title leads into the menu without show(), so the icons are loaded here.
        LoadingScreen.loadMenuIcons(menu);
    }

    public void run() {
        while (running) {
            step();
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException e) {
                // An interrupted sleep only shortens this frame; the loop goes on.
                e.printStackTrace();
            }
        }
        // Once running is cleared, the loop ends and the MIDlet is told it is destroyed.
        midlet.notifyDestroyed();
    }

    /**
     * One frame of the loop: the keys pressed since the last frame, then the scene's update.
     */
    synchronized void step() {
        int[] pressed;
        // The class lock is the one that pressKey takes. The queue is copied and emptied at once,
        // so a key pressed while the scenes handle these ones waits for the next step.
        synchronized (GameCanvas.class) {
            pressed = new int[keysQueued];
            System.arraycopy(keysNew, 0, pressed, 0, keysQueued);
            keysQueued = 0;
        }
        for (int i = 0; i < pressed.length; i++) {
            int bit = pressed[i];
            switch (scene) {
                case 0:
                    menu.keyPressed(bit);
                    break;
                case 1:
                    gameScene.handleKey(bit);
                    break;
                case 2:
                    // A key that pauses, resumes or leaves the fight goes no further.
                    boolean paused = GameEngine.paused;
                    battleScreen.handleKey(bit);
                    if (!paused && !GameEngine.paused && scene == 2) {
                        gameEngine.keyPressed(bit);
                    }
                    break;
            }
        }
        switch (scene) {
            case 0:
                menu.update();
                break;
            case 1:
                gameScene.advance();
                break;
            case 2:
                gameEngine.update();
                break;
        }
    }

    protected void paint(Graphics g) {
        if (mode == 3) {
            LoadingScreen.paint(g);
            return;
        }
        synchronized (this) {
            // The shake moves the whole scene by -4 to 4 pixels on each axis, then the translation
            // is undone.
            int dx = GameState.shakeScreen ? random.nextInt(9) - 4 : 0;
            int dy = GameState.shakeScreen ? random.nextInt(9) - 4 : 0;
            g.translate(dx, dy);
            switch (scene) {
                case 0:
                    menu.paint(g);
                    break;
                case 1:
                    gameScene.render(g);
                    break;
                case 2:
                    battleScreen.paint(g);
                    break;
            }
            g.translate(-dx, -dy);
            // an effect from playEffect flashes white every other run of its frames
            if (gameEngine != null && gameEngine.effectLeft > 0 && gameEngine.effectLeft / gameEngine.effectFrames % 2 == 1) {
                // With times 2 and frames 3, effectLeft runs from 12 down to 1, and the screen is
                // white while it is 9 to 11 and 3 to 5.
                g.setColor(0xffffff);
                g.fillRect(0, 0, 240, 320);
            }
        }
    }

    /**
     * Shows scene 0 (menu), 1 (selection) or 2 (battle), with the loading display while it loads.
     */
    public static void changeScene(int n) {
        // Mode 3 makes paint show the loading bar, which setProgress updates while the scene's
        // resources load.
        mode = 3;
        loadProgress = 0;
        scene = n;
        switch (n) {
            case 0:
                instance.menu.show();
                break;
            case 1:
                instance.gameScene.loadImages();
                break;
            case 2:
                instance.battleScreen.loadResources();
                break;
        }
        mode = 1;
    }

    public void setProgress(int progress) {
        loadProgress = progress;
        repaint();
    }

    protected void keyPressed(int keyCode) {
        pressKey(toBit(keyCode));
    }

    protected void keyReleased(int keyCode) {
        releaseKey(toBit(keyCode));
    }

    static synchronized void pressKey(int bit) {
        // An unmapped key (bit 0) is never queued. Presses past 16 in one step are dropped from
        // the queue but still count as held.
        if (bit != 0 && keysQueued < keysNew.length) {
            keysNew[keysQueued++] = bit;
        }
        keysHeld |= bit;
    }

    static synchronized void releaseKey(int bit) {
        keysHeld &= ~bit;
    }

    private int toBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // A digit d becomes 1 << (4 + d): '0' is 16, '5' is 512, '9' is 8192.
            return 1 << (4 + keyCode - KEY_NUM0);
        }
        switch (keyCode) {
            // The codes -6 and -7 are taken as the left and right soft keys.
            case -6:
                return 1;
            case -7:
                return 2;
            case KEY_STAR:
                return 4;
            case KEY_POUND:
                return 8;
        }
        // Game actions are only asked for keys not mapped above, so a digit always gives its digit
        // bit, even on a handset that also maps it to UP.
        switch (getGameAction(keyCode)) {
            case UP:
                return 16384;
            case DOWN:
                return 32768;
            case LEFT:
                return 65536;
            case RIGHT:
                return 131072;
            case FIRE:
                return 262144;
        }
        return 0;
    }

    /**
     * Plays /sound<id>.mid with the given loop count (-1 forever) while the sound is on. The id
     * and loops are kept either way, so turning the sound on starts the right music.
     */
    public static void playSound(int id, int loops) {
        soundId = id;
        soundLoops = loops;
        if (!soundOn) {
            return;
        }
        // Any music already playing is closed before the new one starts.
        stopSound();
        try {
            player = Manager.createPlayer(GameCanvas.class.getResourceAsStream("/sound" + id + ".mid"), "audio/midi");
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopSound() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public static void drawSoftKeys(Graphics g) {
        g.setFont(FONT);
        g.setColor(0xffffff);
        if ((softKeyMode & 1) != 0) {
            g.drawString("确定", 2, 320 - FONT_HEIGHT, 20);
        }
        if ((softKeyMode & 2) != 0) {
            g.drawString("返回", 238 - FONT.stringWidth("返回"), 320 - FONT_HEIGHT, 20);
        }
    }

    /**
     * Darkens a rectangle to half its brightness.
     */
    public static void drawShade(Graphics g, int x, int y, int w, int h) {
        // Clips the 240-pixel rows to the rectangle. The clip is reset to the whole screen
        // afterwards, so any earlier clip is lost.
        g.setClip(x, y, w, h);
        for (int i = 0; i < h; i++) {
            g.drawImage(shade, x, y + i, 20);
        }
        g.setClip(0, 0, 240, 320);
    }
}
