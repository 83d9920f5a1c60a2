/*
 * Drives whole flows with key presses: selection into a versus fight, a match played to its end,
 * and each pause menu item. Every test runs on the harness's single game, whose stage() returns
 * null once the battle screen has released its stage. That null is how the tests detect that a
 * fight is over.
 */
package albezo;

import static albezo.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class FightTest {
    @Test
    public void confirmedPairOpensAVersusFightWithTheFirstPickOnTheLeft() throws Exception {
        // From main menu item 0 this press sequence ends with the left pick 0, the right pick 2
        // and mode 1, and the first pick becomes the stage's left fighter.
        menu(0);
        press(262144);
        frames(4);
        press(256);
        press(262144);
        press(32768);
        press(262144);
        press(262144);
        frames(6);
        assertEquals(0, GameState.leftIndex);
        assertEquals(2, GameState.rightIndex);
        assertEquals(1, GameEngine.gameMode);
        assertEquals(0, stage().leftFighter.index);
        assertEquals(2, stage().rightFighter.index);
        // One more frame enters state 2 with scene type 1 and starts the start animation.
        frame();
        assertEquals(2, GameState.state);
        assertEquals(1, GameEngine.sceneType);
        assertTrue("the start animation plays", GameState.startAnimation.visible);
    }

    @Test
    public void matchPlayedWithKeysEndsAfterTwoRoundsBackInTheSelection() throws Exception {
        fight(1, 1, 0);
        Fighter player = stage().leftFighter, computer = stage().rightFighter;
        GameCanvas.pressKey(1024);
        // Bit 1024 stays held while 512 and 8192 alternate every third frame; the loop ends when
        // the stage is released, or after 20000 frames at most.
        for (int i = 0; i < 20000 && stage() != null; i++) {
            if (i % 3 == 0) {
                GameCanvas.pressKey(i % 2 == 0 ? 512 : 8192);
            }
            frame();
        }
        // One call releases all three bits, which are OR-ed together.
        GameCanvas.releaseKey(1024 | 512 | 8192);
        // The match ends when one side has won two rounds, and afterwards the selection keeps the
        // player's pick 1.
        assertEquals(2, Math.max(player.roundsWon, computer.roundsWon));
        assertNull("resources released", stage());
        assertEquals(1, GameState.leftIndex);
        frames(5);
    }

    @Test
    public void pauseMenuResumesShowsHelpQuitsAndGoesToTheMainMenu() throws Exception {
        fight(1, 1, 0);
        // Bit 1 opens the pause menu; 32768 and 16384 move through its items and 262144 confirms
        // the item named in each message.
        press(1);
        assertTrue(GameEngine.paused);
        press(262144);
        assertFalse("继续", GameEngine.paused);
        press(1);
        press(32768);
        press(262144);
        press(1024);
        assertEquals("帮助 pages right", 1, MenuScreen.pageIndex);
        // Bit 2 leaves help with the page reset to 0 and the game still paused.
        press(2);
        assertEquals(0, MenuScreen.pageIndex);
        assertTrue(GameEngine.paused);
        press(32768);
        press(262144);
        assertNull("退出 to the selection", stage());
        fight(1, 1, 0);
        press(1);
        press(16384);
        press(262144);
        assertNull(stage());
        // The chosen icon's colour 0xffaa00 has to appear in the icon area of the main menu.
        assertTrue("主选单 shows the menu", shows(0xffaa00, 100, 50, 40, 24));
    }
}
