/*
 * Checks fight rules on a versus fight between fighters 1 and 0: strike reach and damage, a blast
 * against a dodging fighter, the level-five super move, which keys start which moves, a round
 * decided by time, and the clock while paused. The player is the stage's left fighter and the
 * computer its right. The play helper updates only the player and the stage, while frame() runs
 * the whole game. Tests share the harness's static game, so each one sets the static fields it
 * depends on, such as tutorialStep or paused.
 */
package albezo;

import static albezo.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class FightRulesTest {
    private GameEngine engine;
    private BackdropRenderer stage;
    private Fighter player, computer;

    @Before
    public void setUp() throws Exception {
        // Mode 1 with the left pick 1 and the right pick 0; fight() runs 21 frames, so the battle
        // screen is already up.
        engine = fight(1, 1, 0);
        stage = stage();
        player = stage.leftFighter;
        computer = stage.rightFighter;
    }

    /**
     * Asserts that the move was accepted, then ticks only the player and the stage; the computer
     * is never updated here, so it stands still as a target and keeps any move field set by hand.
     */
    private void play(int move, int frames) {
        assertTrue(player.startMove(move));
        for (int i = 0; i < frames; i++) {
            player.update(computer, stage);
            stage.update();
        }
    }

    @Test
    public void strikeOutOfReachMissesAndOneInReachTakesTheTablesDamageAndGivesPower() {
        // From the starting distance the strike must miss; then the computer is placed exactly the
        // table's reach ahead, so the boundary distance has to count as a hit.
        play(6, 6);
        assertEquals(Timer.maxHealth, computer.health);
        computer.posX = player.posX + Timer.data[6][Fighter.REACH];
        // Snapshot taken so the check below shows the score rising by exactly the damage dealt.
        int score = engine.score;
        play(6, 6);
        assertEquals(Timer.maxHealth - Timer.data[6][Fighter.DAMAGE], computer.health);
        assertEquals(Timer.data[6][Fighter.POWER], player.power);
        assertEquals(score + Timer.data[6][Fighter.DAMAGE], engine.score);
        // trailHealth lags behind health, so right after a hit it is still higher.
        assertTrue("the trail shows the damage", computer.trailHealth > computer.health);
    }

    @Test
    public void blastHitsFromAfarButMissesADodgingFighter() {
        // Because play() never updates the computer, DODGE stays set for all 30 frames of the
        // blast; -1 clears it for the second blast.
        computer.move = Fighter.DODGE;
        play(0, 30);
        assertEquals(Timer.maxHealth, computer.health);
        computer.move = -1;
        play(0, 30);
        assertEquals(Timer.maxHealth - Timer.data[0][Fighter.DAMAGE], computer.health);
    }

    @Test
    public void superSpecialNeedsLevelFiveAndHoldsSuperModeWhileItLasts() {
        // 5 * 12 - 1 = 59 is one point short, giving level 4 and a refused move 8; 5 * 12 + 7 = 67
        // gives level 5.
        player.setPower(5 * Timer.powerPerLevel - 1);
        assertEquals(4, player.powerLevel);
        assertFalse(player.startMove(8));
        player.setPower(5 * Timer.powerPerLevel + 7);
        assertEquals(5, player.powerLevel);
        // Runs all but the last frame in the table's FRAMES column: super mode holds and the
        // damage is already dealt; the final update ends super mode and empties the gauge to level
        // 0.
        play(8, Timer.data[8][Fighter.FRAMES] - 1);
        assertTrue(player.superMode);
        assertEquals(Timer.maxHealth - Timer.data[8][Fighter.DAMAGE], computer.health);
        player.update(computer, stage);
        assertFalse(player.superMode);
        assertEquals(0, player.powerLevel);
    }

    /**
     * Clears the move, presses each key bit for one frame, and returns the move that was started,
     * or -1 if none was.
     */
    private int afterKeys(int... keys) {
        player.move = -1;
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
        }
        return player.move;
    }

    @Test
    public void keysPlayTheMovesOfTheHelpList() {
        // the computer waits while a tutorial runs
        GameEngine.tutorialStep = 0;
        // The last element of each row is the expected move and the ones before it are the key
        // bits pressed in order, so { 1024, 1024, 2 } means bit 1024 pressed twice gives move 2.
        int[][] keysAndMove = { { 512, 6 }, { 8192, 7 }, { 2048, 5 }, { 64, 11 }, { 32, 9 }, { 128, 10 },
                { 1024, 1024, 2 }, { 256, 256, 4 } };
        for (int i = 0; i < keysAndMove.length; i++) {
            int[] row = keysAndMove[i];
            int[] keys = new int[row.length - 1];
            System.arraycopy(row, 0, keys, 0, keys.length);
            assertEquals("keys of move " + row[keys.length], row[keys.length], afterKeys(keys));
        }
        // A single 1024 press starts no move but must increase posX.
        int x = player.posX;
        afterKeys(1024);
        assertTrue("6 walks forward", player.posX > x);
        // A tap of bit 4 still reads -1 straight after its frame; the next frame, with the key
        // released, sets move 0, while holding it through 11 frames sets move 1 instead.
        assertEquals(-1, afterKeys(4));
        frame();
        assertEquals("* tapped", 0, player.move);
        player.move = -1;
        GameCanvas.pressKey(4);
        frames(11);
        GameCanvas.releaseKey(4);
        assertEquals("* held", 1, player.move);
        // Bit 16 starts move 8 only once power reaches the level-5 threshold of 5 * powerPerLevel.
        assertEquals("no super below level 5", -1, afterKeys(16));
        player.setPower(5 * Timer.powerPerLevel);
        assertEquals(8, afterKeys(16));
    }

    @Test
    public void roundDecidedByTimeGoesToTheHealthierFighter() {
        // With the clock at 0, 25 frames close the round in favour of the side with more health
        // (200 against 100); one more frame restarts with 99 seconds, full health and the start
        // animation.
        player.health = 100;
        computer.health = 200;
        GameEngine.timeLeft = 0;
        frames(25);
        assertEquals(0, player.roundsWon);
        assertEquals(1, computer.roundsWon);
        frame();
        assertEquals("the next round begins", 99, GameEngine.timeLeft);
        assertEquals(Timer.maxHealth, player.health);
        assertTrue(GameState.startAnimation.visible);
    }

    @Test
    public void timerStandsStillWhilePaused() {
        // Moving lastTick 3000 ms back makes the next frame see three elapsed seconds: while
        // paused the clock stays at 99, and unpaused it drops from 99 to 96.
        GameEngine.paused = true;
        engine.lastTick = Timer.now() - 3000;
        frame();
        assertEquals(99, GameEngine.timeLeft);
        GameEngine.paused = false;
        engine.lastTick = Timer.now() - 3000;
        frame();
        assertEquals(96, GameEngine.timeLeft);
    }
}
