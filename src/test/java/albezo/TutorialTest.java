/*
 * Checks the tutorial that mode 2 fights begin with: a tip caption drawn over the stage, a tip
 * answered by its own move, a stopped clock and a waiting computer, moving to the next tip,
 * skipping, and the pause key refused until the last tip is done.
 */
package albezo;

import static albezo.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class TutorialTest {
    @Test
    public void tipAnsweredByItsMoveThenNextThenSkip() throws Exception {
        fight(2, 1, 0);
        assertEquals(0, GameEngine.tutorialStep);
        assertEquals(0, GameEngine.tipIndex);
        assertTrue("the tip is drawn", captionShown());
        // Bit 4 starts the blast that tip 0 asks for; useAltTips switches only on the frame after
        // the press.
        press(4);
        assertFalse(GameEngine.useAltTips);
        frame();
        assertTrue("the ki blast answers tip 0", GameEngine.useAltTips);
        // Three seconds of elapsed time and 100 frames must leave the clock at 99 and the computer
        // without a move while the tutorial runs.
        canvas.gameEngine.lastTick = Timer.now() - 3000;
        frames(100);
        assertEquals("the timer stands still", 99, GameEngine.timeLeft);
        assertEquals("the computer waits", -1, stage().rightFighter.move);
        // Bit 2 moves on to tip 1 and clears useAltTips, and the 512 move does not answer it; bit
        // 1 then skips, setting tutorialStep to -1 without pausing.
        press(2);
        assertEquals(1, GameEngine.tipIndex);
        assertFalse(GameEngine.useAltTips);
        press(512);
        assertFalse("a punch is not tip 1's move", GameEngine.useAltTips);
        press(1);
        assertEquals(-1, GameEngine.tutorialStep);
        assertFalse("跳过 does not pause", GameEngine.paused);
        assertFalse(captionShown());
    }

    /**
     * The caption counts as shown when any pixel of the text band differs from the band's plain
     * colour 0x6ea0d2; the band runs from textTop down one font height plus 5.
     */
    private boolean captionShown() {
        for (int x = 0; x < 240; x++) {
            for (int y = stage().textTop; y < stage().textTop + 5 + Screen.FONT_HEIGHT; y++) {
                if (pixel(x, y) != 0x6ea0d2) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void pauseMenuRefusedDuringTheTutorialAndOfferedAfter() throws Exception {
        fight(2, 1, 0);
        // handleKey is called directly, without a frame; bit 2 is then pressed once per tip to get
        // past the last one, after which bit 1 does pause.
        canvas.battleScreen.handleKey(1);
        assertFalse(GameEngine.paused);
        for (int i = 0; i < GameEngine.tips.length; i++) {
            press(2);
        }
        assertEquals("after the last tip", -1, GameEngine.tutorialStep);
        press(1);
        assertTrue(GameEngine.paused);
    }
}
