package albezo;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator's headless host, stops its loop thread and then drives the
 * canvas frame by frame, painting each frame as the loop would.
 */
final class GameHarness {
    static GameCanvas canvas;
    static Image screen;

    static GameCanvas start() throws Exception {
        // The game starts only once. Every test class shares it, so state set by one test carries
        // into the next.
        if (canvas == null) {
            Headless.main(new String[] { "--usesystemclassloader", "albezo.GameMIDlet" });
            // Stops the emulator's loop thread and waits until that MIDlet is no longer current.
            // The tests then drive step() themselves.
            GameCanvas.running = false;
            while (MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet) {
                Thread.sleep(20);
            }
            // Set back to true, because the exit test expects to see it turn false.
            GameCanvas.running = true;
            canvas = GameCanvas.instance;
            // Frames are painted into this 240x320 image, which pixel() and shows() read.
            screen = Image.createImage(240, 320);
            // the splash runs on real time until the title is built
            while (canvas.gameEngine == null) {
                frame();
                Thread.sleep(50);
            }
        }
        return canvas;
    }

    static void frame() {
        canvas.step();
        canvas.paint(screen.getGraphics());
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    static void press(int bit) {
        GameCanvas.pressKey(bit);
        frame();
        // The key is down for exactly one frame.
        GameCanvas.releaseKey(bit);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** Whether any pixel of the rectangle is lit in the colour's channels alone (text is smoothed). */
    static boolean shows(int colour, int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        screen.getRGB(rgb, 0, w, x, y, w, h);
        for (int i = 0; i < rgb.length; i++) {
            // A pixel counts if it is not black and has no bits outside the colour. For 0xffaa00,
            // 0x553800 counts but 0x000001 does not.
            if ((rgb[i] & 0xffffff) != 0 && (rgb[i] & 0xffffff & ~colour) == 0) {
                return true;
            }
        }
        return false;
    }

    /** Back to the main menu with item `index` chosen. */
    static void menu(int index) throws Exception {
        start();
        GameCanvas.changeScene(0);
        MenuScreen.menuIndex = index;
        frames(4);
    }

    /** A fight as the selection hands it over: the pair, the battle state, then the battle screen. */
    static GameEngine fight(int mode, int left, int right) throws Exception {
        // Mode 2 starts from menu item 2; every other mode starts from item 0.
        menu(mode == 2 ? 2 : 0);
        GameEngine engine = canvas.gameEngine;
        engine.start(mode);
        GameState.leftIndex = left;
        GameState.rightIndex = right;
        engine.setState(GameEngine.STATE_BATTLE);
        GameCanvas.changeScene(2);
        // Twenty-one frames let the battle screen load before the test acts.
        frames(21);
        return engine;
    }

    static BackdropRenderer stage() {
        return canvas.battleScreen.stage;
    }
}
