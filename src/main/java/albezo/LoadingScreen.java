package albezo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads images and number tables from the jar, and draws the loading bar while a screen loads.
 */
public final class LoadingScreen implements Screen {
    /** Fighter indexes 0 to 3, as the portraits and cutscene sheets are named. */
    static final String[] NAMES = { "wukong", "wufan", "frisa", "gero" };

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            e.printStackTrace();
            // Callers get null when the image cannot be read.
            return null;
        }
    }

    /**
     * The cutscene sheet of a fighter, cut by its *tk.tes file.
     */
    public static Image loadImage(int index) {
        return loadImage("/" + NAMES[index] + "tk.png");
    }

    public static void loadMenuIcons(MenuScreen menu) {
        menu.menuIcon0 = loadImage("/menu0.png");
        menu.menuIconDim0 = loadImage("/menu0_dim.png");
        menu.menuIcon1 = loadImage("/menu1.png");
        menu.menuIconDim1 = loadImage("/menu1_dim.png");
        menu.menuIcon2 = loadImage("/menu2.png");
        menu.menuIconDim2 = loadImage("/menu2_dim.png");
        menu.menuIcon3 = loadImage("/menu3.png");
        menu.menuIconDim3 = loadImage("/menu3_dim.png");
        menu.menuIcon4 = loadImage("/menu4.png");
        menu.menuIconDim4 = loadImage("/menu4_dim.png");
        menu.menuIcon5 = loadImage("/menu5.png");
        menu.menuIconDim5 = loadImage("/menu5_dim.png");
        menu.menuIcon6 = loadImage("/menu6.png");
        menu.menuIconDim6 = loadImage("/menu6_dim.png");
    }

    /**
     * Reads a text resource of whole numbers, one row per line. A '#' starts a comment that runs
     * to the end of its line, and lines with no number are skipped.
     */
    static int[][] loadTable(String path) {
        Vector rows = new Vector();
        try {
            InputStream in = LoadingScreen.class.getResourceAsStream(path);
            // One row holds at most 64 numbers.
            int[] row = new int[64];
            int count = 0, value = 0, sign = 0, c;
            do {
                c = in.read();
                if (c == '#') {
                    // Skips to the end of the line. c is then '\n' or -1, which falls into the
                    // else branch below and closes the row.
                    while (c != '\n' && c != -1) {
                        c = in.read();
                    }
                }
                // A '-' marks a number as negative, so "-12" reads as -12. A '-' with no digits
                // after it stores 0.
                if (c == '-') {
                    sign = -1;
                } else if (c >= '0' && c <= '9') {
                    // A sign of 0 means no number is in progress.
                    sign = sign == 0 ? 1 : sign;
                    value = value * 10 + c - '0';
                } else {
                    // Any character that is not a digit or '-' ends the current number, including
                    // spaces, commas and '\r'.
                    if (sign != 0) {
                        row[count++] = sign * value;
                        sign = 0;
                        value = 0;
                    }
                    // A row ends at a newline or at the end of the text, so a last line without a
                    // newline is still kept. Lines with no numbers are skipped.
                    if ((c == '\n' || c == -1) && count > 0) {
                        int[] done = new int[count];
                        System.arraycopy(row, 0, done, 0, count);
                        rows.addElement(done);
                        count = 0;
                    }
                }
            } while (c != -1);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        int[][] table = new int[rows.size()][];
        rows.copyInto(table);
        return table;
    }

    /**
     * The loading display: a bar filled to GameCanvas.loadProgress percent.
     */
    static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setFont(FONT);
        g.setColor(0xffffff);
        // Anchor 17 is TOP|HCENTER, centring the text on x 120.
        g.drawString("载入中...", 120, 140 - FONT_HEIGHT, 17);
        g.drawRect(39, 149, 161, 11);
        g.setColor(0xffff00);
        // The bar is 160 pixels wide at 100%, so 50% fills 80. The rectangle above outlines it
        // with one pixel to spare on each side.
        g.fillRect(40, 150, GameCanvas.loadProgress * 160 / 100, 10);
    }
}
