package albezo;

import javax.microedition.lcdui.Font;

/**
 * What every screen draws its text with.
 */
public interface Screen {
    /**
     * Built once for the whole game, so every screen measures and lays out text with the same face
     * and size.
     */
    Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    int FONT_HEIGHT = FONT.getHeight();
}
