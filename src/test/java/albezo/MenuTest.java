/*
 * Covers the menu: splash logos and title, wrapping selection over seven items, the help and about
 * pages, the sound setting saved in the record store, the prompt for continuing saved progress,
 * and exit. Most tests start from GameHarness.menu, which forces scene 0 and an item index and
 * then runs four frames. Static fields such as soundOn, savedChapter and running are set back
 * before a test ends, so later tests start from the defaults.
 */
package albezo;

import static albezo.GameHarness.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {
    /**
     * The timeout bounds the polling loops below, which wait on real time.
     */
    @Test(timeout = 20000)
    public void splashLogosThenTitleThenAnyKeyOpensTheMenu() throws Exception {
        start();
        GameCanvas.changeScene(0);
        // a menu as the canvas builds it at start, beginning with the splash
        canvas.menu = new MenuScreen(canvas);
        LoadingScreen.loadMenuIcons(canvas.menu);
        frame();
        assertEquals("small logo", 0x1e3ca0, pixel(120, 160));
        // The splash advances on real time, so frames are run 50 ms apart until the centre pixel
        // turns from the small logo's colour to the next one, and then until the title colour
        // appears near the top.
        while (pixel(120, 160) != 0xc82828) {
            Thread.sleep(50);
            frame();
        }
        while (pixel(120, 60) != 0xf08c14) {
            Thread.sleep(50);
            frame();
        }
        assertTrue("按任意键继续", shows(0xffff00, 0, 320 - Screen.FONT_HEIGHT, 240, Screen.FONT_HEIGHT));
        // Any key leaves the title. menuIndex is then forced to 0 so the bright icon is at a known
        // row.
        press(8);
        MenuScreen.menuIndex = 0;
        frames(4);
        // The icon of item 0 is centred at y 62 and the icon of item 1 at y 96, 34 pixels lower.
        assertEquals("chosen icon bright", 0xffaa00, pixel(120, 62));
        assertEquals("others dim", 0x644200, pixel(120, 96));
    }

    @Test
    public void upAndDownWrapAroundTheSevenItems() throws Exception {
        menu(0);
        // From item 0, 16384 wraps up to item 6 and 4096 wraps back down to 0; after 64 and 32768
        // the selection is 0 again.
        press(16384);
        assertEquals(6, MenuScreen.menuIndex);
        press(4096);
        assertEquals(0, MenuScreen.menuIndex);
        press(64);
        press(32768);
        assertEquals(0, MenuScreen.menuIndex);
    }

    @Test
    public void helpHasThreePagesThatStopAtBothEnds() throws Exception {
        menu(3);
        // Help opens from item 3 with three pages; three forward presses stop at page 2 and three
        // back presses stop at 0. Bit 2 leaves help with the page reset, so the next 32768 moves
        // the menu selection to 4.
        press(262144);
        assertEquals(3, MenuScreen.pageCount);
        press(32768);
        press(32768);
        press(32768);
        assertEquals(2, MenuScreen.pageIndex);
        press(16384);
        press(16384);
        press(16384);
        assertEquals(0, MenuScreen.pageIndex);
        press(32768);
        press(2);
        assertEquals(0, MenuScreen.pageIndex);
        press(32768);
        assertEquals("back in the menu", 4, MenuScreen.menuIndex);
    }

    @Test
    public void aboutPageGoesBackOnRightSoft() throws Exception {
        menu(5);
        // The about page has one page and 32768 leaves the selection at 5 there; once bit 2 has
        // left the page, 32768 steps to item 6.
        press(512);
        assertEquals(1, MenuScreen.pageCount);
        press(32768);
        assertEquals(5, MenuScreen.menuIndex);
        press(2);
        press(32768);
        assertEquals(6, MenuScreen.menuIndex);
    }

    @Test
    public void soundToggleIsSavedAndReadBack() throws Exception {
        menu(4);
        press(262144);
        // Resetting the field before load() shows that the flipped value was written to the store;
        // 512 flips it back so the stored value ends as it was.
        boolean before = GameCanvas.soundOn;
        press(1);
        assertEquals(!before, GameCanvas.soundOn);
        GameCanvas.soundOn = before;
        ProgressSaver.load();
        assertEquals(!before, GameCanvas.soundOn);
        press(512);
        assertEquals(before, GameCanvas.soundOn);
        press(2);
    }

    @Test
    public void missingRecordLeavesTheDefaults() throws Exception {
        start();
        // With the store deleted, load() leaves the field as it stands, here 1.
        RecordStore.deleteRecordStore("albezo");
        ProgressSaver.savedChapter = 1;
        ProgressSaver.load();
        assertEquals(1, ProgressSaver.savedChapter);
    }

    @Test
    public void continueWithSavedProgressAsksFirstAndRightSoftGoesBack() throws Exception {
        menu(1);
        ProgressSaver.savedChapter = 1;
        // With a saved chapter, bit 1 on item 1 opens a prompt and releases the menu icons. top is
        // the first of three centred text lines and low lies two font heights below it; the red
        // line moves from top to low on 32768.
        press(1);
        assertNull("the menu dropped its icons", canvas.menu.menuIcon0);
        int top = (320 - 3 * Screen.FONT_HEIGHT) / 2, low = (320 + Screen.FONT_HEIGHT) / 2;
        assertTrue(shows(0xff0000, 0, top, 240, Screen.FONT_HEIGHT));
        assertFalse(shows(0xff0000, 0, low, 240, Screen.FONT_HEIGHT));
        press(32768);
        assertFalse(shows(0xff0000, 0, top, 240, Screen.FONT_HEIGHT));
        assertTrue(shows(0xff0000, 0, low, 240, Screen.FONT_HEIGHT));
        // Bit 2 goes back and reloads the icons; 50 + 24 + 10 + 12 = 96 is the centre of item 1's
        // icon, which is now bright.
        press(2);
        assertNotNull(canvas.menu.menuIcon0);
        assertEquals(0xffaa00, pixel(120, 50 + 24 + 10 + 12));
        ProgressSaver.savedChapter = 0;
    }

    @Test
    public void exitEndsTheLoop() throws Exception {
        menu(6);
        // Confirming item 6 clears running, which is set back because the harness's frames need it
        // for the tests that follow.
        press(262144);
        assertFalse(GameCanvas.running);
        GameCanvas.running = true;
    }
}
