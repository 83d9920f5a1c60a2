package albezo;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: one canvas for the whole game, driven by its own loop thread.
 */
public final class GameMIDlet extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause. Returning here keeps to one canvas and one loop
        // thread.
        if (canvas != null) {
            return;
        }
        // The save is loaded before the canvas, so the saved sound setting applies from the start.
        ProgressSaver.load();
        canvas = new GameCanvas(this);
        canvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.stopSound();
    }
}
