package albezo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation cut from a sheet by a .tes file: one action per line, "width height" and then the
 * x and y of each frame on the sheet.
 */
public final class SpriteAnimation {
    public boolean visible = true;
    public int x, y;
    private Image sheet;
    private int[][] actions;
    private int action, frame, speed = 1, draws;

    public SpriteAnimation(String tesPath, Image sheet) {
        this.sheet = sheet;
        this.actions = LoadingScreen.loadTable(tesPath);
    }

    public SpriteAnimation(String tesPath, String pngPath) {
        this(tesPath, LoadingScreen.loadImage(pngPath));
    }

    /**
     * Starts an action from its first frame; the action already playing goes on undisturbed.
     */
    public void setAction(int action) {
        if (this.action != action) {
            this.action = action;
            frame = 0;
            draws = 0;
        }
    }

    /**
     * How many draws each frame is shown for.
     */
    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getWidth() {
        return actions[action][0];
    }

    /**
     * Draws the current frame centred on x and standing on y, then moves the animation on.
     */
    public void draw(Graphics g, int x, int y) {
        int[] cut = actions[action];
        int left = x - cut[0] / 2, top = y - cut[1];
        g.setClip(left, top, cut[0], cut[1]);
        // Anchor 20 is top-left; shifting the sheet by the frame's sheet position puts that frame
        // at left/top. For a frame at (40, 0), the sheet is drawn 40 pixels left of `left`, and
        // the clip hides the rest.
        g.drawImage(sheet, left - cut[2 + frame * 2], top - cut[3 + frame * 2], 20);
        // Back to the full 240x320 screen, or every later draw would be cut to this frame's box.
        g.setClip(0, 0, 240, 320);
        // A speed of 1 or less moves to the next frame on every draw.
        if (++draws >= speed) {
            draws = 0;
            // A row holds width and height, then two values per frame. A row of 8 has 3 frames,
            // and it wraps from 2 back to 0.
            frame = (frame + 1) % ((cut.length - 2) / 2);
        }
    }
}
