/*
 * Plays story mode: chapter scripts advanced one line at a time, the fights they lead to, the loss
 * and win scripts, saved progress, screen effects, dialogue wrapping and the camera pan. story()
 * enters a chapter's cutscene from main menu item 1 with no saved progress, and knockOut() ends a
 * fight by zeroing one side's health in each of two rounds. The story scene's step, phase and
 * awaitingText fields are read and set directly, either to steer the script or to check where it
 * stands.
 */
package albezo;

import static albezo.GameHarness.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StoryTest {
    /** Continue with no saved progress, at the given chapter: its cutscene is loaded and begins. */
    private GameEngine story(int chapter) throws Exception {
        // Saved act and chapter are zeroed so the confirm press starts the chosen chapter
        // directly, without the prompt for saved progress.
        menu(1);
        StoryScene.act = 0;
        StoryScene.chapter = chapter;
        ProgressSaver.savedAct = 0;
        ProgressSaver.savedChapter = 0;
        press(262144);
        // An extra frame loads the cutscene, which has to begin at step 0.
        frame();
        assertEquals(0, canvas.gameEngine.storyScene.step);
        return canvas.gameEngine;
    }

    private void pressTimes(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Two rounds lost by the given side, each after the start animation. */
    private void knockOut(boolean player) {
        // Each round first waits out the start animation, then zeroes the loser's health and runs
        // 26 frames, one more than the time-decided round needs to be settled.
        for (int round = 0; round < 2; round++) {
            while (GameState.startAnimation.visible) {
                frame();
            }
            (player ? stage().leftFighter : stage().rightFighter).health = 0;
            frames(26);
        }
    }

    @Test
    public void chapterScriptAdvancesLineByLineIntoItsFight() throws Exception {
        story(0);
        // Each of these key bits advances the script by one step while the scene stays a cutscene
        // (type 0); the ninth press starts the fight with fighter 1 on the left and fighter 0 on
        // the right.
        int[] keys = { 1, 2, 512, 262144, 512, 512, 512, 512 };
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            assertEquals(i + 1, canvas.gameEngine.storyScene.step);
            assertEquals(0, GameEngine.sceneType);
        }
        press(512);
        assertEquals(1, GameEngine.sceneType);
        assertEquals(2, GameState.state);
        assertEquals(1, stage().leftFighter.index);
        assertEquals(0, stage().rightFighter.index);
    }

    @Test
    public void lostStoryFightShowsTheLossScriptThenTheSameFightAgain() throws Exception {
        GameEngine engine = story(0);
        // Nine presses bring chapter 0 to its fight. Losing both rounds returns to the cutscene at
        // phase 0 and step 0 with no text pending, and three more presses plus a frame restart the
        // same fight with the round count at 0.
        pressTimes(512, 9);
        knockOut(true);
        assertEquals(0, GameEngine.sceneType);
        assertFalse(engine.storyScene.awaitingText);
        assertEquals(0, engine.storyScene.phase);
        assertEquals(0, engine.storyScene.step);
        pressTimes(512, 2);
        press(512);
        frame();
        assertEquals(1, GameEngine.sceneType);
        assertEquals(0, stage().rightFighter.roundsWon);
        assertEquals(0, StoryScene.chapter);
    }

    @Test
    public void wonStoryFightSavesTheNextChapterAndGoesOnToIt() throws Exception {
        GameEngine engine = story(0);
        // Winning sets phase 1 and raises the level by one; six presses through the win script
        // move on to chapter 1 and save chapter and level, which load() reads back after the
        // fields are zeroed.
        int level = GameState.level;
        pressTimes(512, 9);
        knockOut(false);
        assertEquals(1, engine.storyScene.phase);
        assertEquals(level + 1, GameState.level);
        pressTimes(512, 6);
        assertEquals(1, StoryScene.chapter);
        ProgressSaver.savedChapter = 0;
        ProgressSaver.savedLevel = 0;
        ProgressSaver.load();
        assertEquals(1, ProgressSaver.savedChapter);
        assertEquals(level + 1, ProgressSaver.savedLevel);
        frame();
        // In chapter 1's script the fifth press starts the flash effect, and four more presses
        // open its fight between fighters 0 and 2.
        pressTimes(512, 5);
        assertTrue("line 5 flashes the screen", engine.effectLeft > 0);
        pressTimes(512, 4);
        assertEquals(1, GameEngine.sceneType);
        assertEquals(0, stage().leftFighter.index);
        assertEquals(2, stage().rightFighter.index);
    }

    @Test
    public void chapterOneWonShadesTheBackdropAndShakesAsThePlanetIsDestroyed() throws Exception {
        story(1);
        // In chapter 1 the player is fighter 0, so the player's win leaves phase 0; after four
        // script presses the screen shakes and the backdrop is shaded, and the next press stops
        // the shake.
        pressTimes(512, 9);
        assertEquals(2, stage().rightFighter.index);
        knockOut(false);
        assertEquals(0, canvas.gameEngine.storyScene.phase);
        pressTimes(512, 4);
        assertTrue(GameState.shakeScreen);
        assertEquals("half the backdrop's brightness", 0x375069, pixel(200, 60));
        press(512);
        assertFalse(GameState.shakeScreen);
    }

    @Test
    public void newStartClearsTheSavedProgress() throws Exception {
        menu(1);
        // A saved chapter 4 makes the confirm press open the prompt; moving down and confirming
        // resets the chapter to 0, saves that, and starts chapter 0's cutscene.
        StoryScene.chapter = 4;
        ProgressSaver.savedChapter = 4;
        ProgressSaver.save();
        press(262144);
        press(32768);
        press(262144);
        assertEquals(0, StoryScene.chapter);
        ProgressSaver.savedChapter = 4;
        ProgressSaver.load();
        assertEquals(0, ProgressSaver.savedChapter);
        frame();
        assertEquals(0, canvas.gameEngine.storyScene.step);
    }

    @Test
    public void winnerIndexChoosesTheLossOrWinScriptOfEachChapter() throws Exception {
        StoryScene scene = story(0).storyScene;
        // Rows are chapter, player fighter index and enemy fighter index, and phase is set to the
        // winner's index, as in the fights above. A player win must leave state 2 and an enemy win
        // must switch to state 1 within three advances.
        int[][] chapterPlayerEnemy = { { 0, 1, 0 }, { 1, 0, 2 }, { 4, 1, 3 } };
        for (int i = 0; i < chapterPlayerEnemy.length; i++) {
            for (int winner = 1; winner <= 2; winner++) {
                scene.reset();
                // The state is forced to 2 before each run, so that a switch to 1 can be seen.
                GameState.state = 2;
                StoryScene.chapter = chapterPlayerEnemy[i][0];
                scene.awaitingText = false;
                scene.phase = chapterPlayerEnemy[i][winner];
                for (int step = 0; step < 3; step++) {
                    scene.advance();
                }
                assertEquals("chapter " + StoryScene.chapter + " won by " + scene.phase, winner == 2 ? 1 : 2, GameState.state);
            }
        }
        // the last chapter's win ends in the main menu
        scene.reset();
        // The chapter is still 4 from the last row, so phase 1 is the player's win there; nine
        // advances run that script to its end in the main menu.
        scene.awaitingText = false;
        scene.phase = 1;
        for (int step = 0; step < 9; step++) {
            scene.advance();
        }
        frames(4);
        // The 40 by 240 rectangle from (100, 50) covers the column of menu icons.
        assertTrue("the menu shows", shows(0xffaa00, 100, 50, 40, 240));
    }

    @Test
    public void dialogueWrapsALongLineInsideTheScreen() {
        // Draws on a black 240 by 320 image: every lit pixel must lie left of column 231, and the
        // last lit row must be more than two font heights below 221, so the line wraps onto at
        // least three rows; i % 240 is the column and i / 240 the row.
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xffffff);
        DialogBox box = new DialogBox();
        box.setText("结束了在界王处修行的悟空，觉得单凭自己的力量难以对抗入侵的赛亚人，他决定培养自己的儿子--悟饭，一起来保卫地球.");
        box.draw(g, 10, 221);
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        int lastRow = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) != 0) {
                assertTrue("inside the margin", i % 240 < 231);
                lastRow = i / 240;
            }
        }
        assertTrue("several lines", lastRow > 221 + 2 * Screen.FONT_HEIGHT);
    }

    @Test
    public void cameraPanStopsAtZero() throws Exception {
        story(0);
        // A width of 255 on a 240-pixel screen leaves 15 pixels to scroll. The pan runs on real
        // time, so frames are spaced 160 ms apart, and it must settle at exactly 0.
        stage().width = 255;
        pressTimes(512, 4);
        for (int i = 0; i < 8; i++) {
            Thread.sleep(160);
            frame();
        }
        assertEquals(0, stage().scrollX);
    }
}
