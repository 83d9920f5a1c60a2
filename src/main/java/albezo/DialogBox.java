package albezo;

import javax.microedition.lcdui.Graphics;

/**
 * One line of cutscene text, wrapped to the screen's width.
 */
public final class DialogBox implements Screen {
    private String text = "";

    public void setText(String text) {
        this.text = text;
    }

    public void clear() {
        text = "";
    }

    /**
     * Draws the text from (x, y), breaking it wherever the next character would pass 240 - x, so
     * the margin is the same on both sides; each line is FONT_HEIGHT below the last.
     */
    public void draw(Graphics g, int x, int y) {
        g.setFont(FONT);
        int start = 0, width = 0;
        for (int i = 0; i < text.length(); i++) {
            int w = FONT.charWidth(text.charAt(i));
            // The i > start check keeps at least one character on every line, so a character wider
            // than the line is drawn on its own line instead of producing empty lines.
            if (width + w > 240 - 2 * x && i > start) {
                g.drawSubstring(text, start, i - start, x, y, 20);
                y += FONT_HEIGHT;
                start = i;
                width = 0;
            }
            width += w;
        }
        // The rest of the text, which is always drawn; an empty text draws an empty line.
        g.drawSubstring(text, start, text.length() - start, x, y, 20);
    }
}
