/*
 * Plays level 1 (and, once, level 3) by tapping keys through Phone while the headless MIDlet runs
 * its own loop. It then checks the game's static state: the player's position, blocks in
 * blockInfo, balls, score, clock, lives, records and the pause menu. Each test begins with a new
 * start of the MIDlet from Phone. To reach rare cases within seconds, the tests write shared
 * statics such as timeLeft, lives and score directly. Waits go by frame counts or waitFor
 * deadlines, because the game thread, not the test, moves the state.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Jobs 9 and 12 to 15: level play, losing a life, clearing a level, a new record and pause. */
public class PlayTest {
    /**
     * Reads column x, row y of a grid 29 cells wide and keeps the low 5 bits, where 0 means no
     * block; for example cell(22, 2) reads index 2 * 29 + 22 = 80.
     */
    private static int cell(int x, int y) {
        return GameScreen.blockInfo[y * 29 + x] & 0x1F;
    }

    @Test
    public void walkClimbStepUpFallOffAndFire() {
        Phone.playLevelOne(true);
        // Positions carry 16 fraction bits, so >> 16 gives whole pixels.
        assertEquals("standing on the floor", 82, GameScreen.player_y >> 16);
        Phone.walkTo(22);
        // Thirty held frames are enough to climb from y 82 to 42.
        Phone.hold(Phone.UP, 30);
        assertEquals("up the ladder onto the platform", 42, GameScreen.player_y >> 16);
        Phone.hold(Phone.DOWN, 30);
        assertEquals("down again", 82, GameScreen.player_y >> 16);
        Phone.hold(Phone.UP, 30);
        Phone.walkTo(60);
        // The idle frames let the fall from the platform finish before y is read.
        Phone.frames(10);
        assertEquals("fell off the platform's end", 82, GameScreen.player_y >> 16);
        Phone.walkTo(76);
        // The block's top is 4 px above the floor: 82 - 78.
        assertEquals("stepped up onto the block", 78, GameScreen.player_y >> 16);
        Phone.walkTo(100);
        Phone.frames(5);
        assertEquals(82, GameScreen.player_y >> 16);
        Phone.tap(Phone.FIRE);
        assertEquals(1, Phone.activeShots());
        // A block on the right wall is no neighbour of the player pushing the left wall
        GameScreen.blockInfo[20 * 29 + 28] = 12;
        // The key is pressed but not released, so the player keeps walking for all 50 frames.
        GameScreen.instance.keyPressed(Phone.LEFT);
        Phone.frames(50);
        assertEquals("at the left wall", 4, GameScreen.player_x >> 16);
        assertEquals("on the floor there", 82, GameScreen.player_y >> 16);
        GameScreen.instance.keyReleased(Phone.LEFT);
    }

    @Test
    public void shotsSplitBallsIntoTwoSmallerOnesAndTheScoreRises() {
        Phone.playLevelOne(true);
        // Chases until points are scored and slot 0's ball has started popping.
        Phone.chase(() -> GameScreen.score > 0 && GameScreen.bolas[0].popState != 0, 30000);
        int halves = 0;
        int dirs = 0;
        for (Bola b : GameScreen.bolas) {
            if (b.active && b.popState == 0 && b.size == 2) {
                halves++;
                // The halves' directions must cancel, as -1 and 1 do.
                dirs += b.dir;
            }
        }
        assertEquals(2, halves);
        assertEquals("moving apart", 0, dirs);
        assertTrue(GameScreen.score >= 2000);
    }

    @Test
    public void breakableRunsCrumbleTogetherInBothDirections() {
        Phone.playLevelOne(true);
        Phone.walkTo(90);
        // Fires up to five times, 12 frames apart, until the block at (22, 2) is gone; x 90 is
        // column 22 at 4 px a cell.
        for (int i = 0; i < 5 && cell(22, 2) != 0; i++) {
            Phone.tap(Phone.FIRE);
            Phone.frames(12);
        }
        // One hit clears the whole run, columns 22 to 25 of row 2.
        for (int x = 22; x < 26; x++) {
            assertEquals(0, cell(x, 2));
        }
        assertEquals("the platform stays", 12, cell(10, 12));
        Phone.walkTo(110);
        // At x 110, column 27, this checks a vertical run instead.
        for (int i = 0; i < 5 && cell(27, 2) != 0; i++) {
            Phone.tap(Phone.FIRE);
            Phone.frames(12);
        }
        for (int y = 0; y < 3; y++) {
            assertEquals(0, cell(27, y));
        }
    }

    @Test
    public void theClockCountsDownBeepsInItsLastUnitsAndTheHudShowsIt() {
        GameScreen game = Phone.playLevelOne(true);
        int before = GameScreen.timeLeft;
        Phone.frames(10);
        // Ten frames must take at least 9 off timeLeft.
        assertTrue(GameScreen.timeLeft <= before - 9);
        // lastUnits follows timeLeft / 10 % 10, within 1 for a frame's lag; for example 987 gives
        // 98 % 10 = 8.
        assertEquals(GameScreen.timeLeft / 10 % 10, GameScreen.lastUnits, 1);
        assertEquals(GameScreen.lives, GameScreen.lastLives);
        assertEquals("no beep yet", 1, GameScreen.beepSound.getState());
        // With 95 left, the units digit is 95 / 10 % 10 = 9, the range where the beep starts.
        GameScreen.timeLeft = 95;
        Phone.waitFor("a beep", () -> GameScreen.beepSound.getState() == 0, 2000);
        assertEquals(9, GameScreen.lastUnits, 1);
    }

    @Test
    public void aBallThrowsThePlayerOffTheSideAndALifeIsLost() {
        // No cheat here, so the ball can hit the player.
        GameScreen game = Phone.playLevelOne(false);
        // Walks under the nearest ball without firing
        for (int i = 0; i < 400 && GameScreen.playerMode != 10; i++) {
            Bola target = GameScreen.bolas[0];
            Phone.hold(target.x > GameScreen.player_x ? Phone.RIGHT : Phone.LEFT, 1);
        }
        assertEquals(10, GameScreen.playerMode);
        Phone.waitFor("the bounce off the side", () -> GameScreen.deathFallStep > 0, 5000);
        Phone.waitFor("the level again", () -> GameScreen.lives == 2, 5000);
        assertEquals(2, game.screen);
        // A new life restarts the clock above 990.
        assertTrue(GameScreen.timeLeft > 990);
        assertEquals(8, GameScreen.playerMode);
    }

    @Test
    public void timeRunningOutCostsALifeAndWithNoneLeftTheGameIsOver() {
        GameScreen game = Phone.playLevelOne(true);
        // Three left runs out within a few frames and gives playerMode 12.
        GameScreen.timeLeft = 3;
        Phone.waitFor("time out", () -> GameScreen.playerMode == 12, 1000);
        Phone.waitFor("the level again", () -> GameScreen.lives == 2, 5000);
        assertTrue(GameScreen.timeLeft > 990);
        Phone.waitFor("play", () -> GameScreen.frame > 20, 3000);
        // With one life, the next time-out ends the game.
        GameScreen.lives = 1;
        GameScreen.timeLeft = 3;
        Phone.waitFor("GAME OVER", () -> game.screen == 5, 5000);
        Phone.tap(Phone.SELECT);
        // The score is 0 here, so no record is asked for and SELECT goes straight to the main
        // menu.
        assertEquals("no record: the main menu", 1, game.phase);
        assertEquals(1, Phone.get("state"));
    }

    @Test
    public void theLastPopClearsTheLevelAndItsTimeBonusShowsOnTheNextMap() throws Exception {
        GameScreen game = Phone.playLevelOne(true);
        Phone.chase(() -> GameScreen.playerMode == 11, 60000);
        int score = GameScreen.score;
        // score and units are read at playerMode 11, before the bonus is added; the bonus is 100 a
        // unit, so 873 left adds 87 * 100 = 8700.
        int units = GameScreen.timeLeft / 10;
        Phone.waitFor("the next map", () -> game.screen == 1, 5000);
        // level counts from 0, so 1 is the second map.
        assertEquals(1, GameScreen.level);
        assertEquals(score + units * 100, GameScreen.score);
        assertEquals(1, game.bestLevel);
        Phone.tap(Phone.SELECT);
        assertEquals("level 2 plays", 2, game.screen);
    }

    @Test
    public void clearingLevelThreeEndsTheDemo() {
        GameScreen game = Phone.fresh();
        // bestLevel 2 lets the level choice reach the third map.
        game.bestLevel = 2;
        // The code's final 5 opens jugar; two RIGHT taps move to level index 2, and two SELECT
        // taps choose it and pass its banner.
        Phone.tapKeys("227799885");
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.SELECT);
        Phone.tap(Phone.SELECT);
        assertEquals(2, GameScreen.level);
        Phone.waitFor("play", () -> GameScreen.frame > 20, 3000);
        Phone.chase(() -> GameScreen.playerMode == 11, 150000);
        Phone.waitFor("the demo's end", () -> game.screen == 5, 5000);
    }

    @Test
    public void aNewRecordTakesThreeLettersAndIsSaved() {
        GameScreen game = Phone.playLevelOne(false);
        // 25000 is enough for slot 4 of highScores; one life and 3 units left end the game at
        // once.
        GameScreen.score = 25000;
        GameScreen.lives = 1;
        GameScreen.timeLeft = 3;
        Phone.waitFor("GAME OVER", () -> game.screen == 5, 5000);
        Phone.tap(Phone.SELECT);
        // State 3 is the name entry.
        assertEquals(3, Phone.get("state"));
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        // The seven taps mix letter changes with cursor moves and must spell BZC.
        assertEquals("BZC", new String(GameScreen.nameChars));
        Phone.tap(Phone.SELECT);
        assertEquals("the records", 0, Phone.get("state"));
        assertEquals(25000, game.highScores[4]);
        assertEquals("BZC", game.highScoreNames[4]);
        // The record store is in memory, so it survives the stop and start inside this JVM.
        Phone.stop();
        assertEquals("kept over a restart", "BZC", Phone.start(true).highScoreNames[4]);
    }

    @Test
    public void aSoftKeyOrTheGameHiddenPausesAndMenuGoesBack() {
        GameScreen game = Phone.playLevelOne(true);
        // The left soft key opens the pause menu and sets -1.
        Phone.tap(Phone.SOFT_LEFT);
        assertEquals(-1, GameScreen.pauseMenuOpen);
        int time = GameScreen.timeLeft;
        Phone.frames(5);
        assertEquals("play waits", time, GameScreen.timeLeft);
        Phone.tap(Phone.SELECT);
        assertEquals("Continuar", 0, GameScreen.pauseMenuOpen);
        Phone.frames(3);
        assertTrue(GameScreen.timeLeft < time);
        // Showing another screen hides the canvas, the way an incoming call would, and the pause
        // menu opens by itself.
        Display display = Display.getDisplay(game.ctFrog);
        display.setCurrent(new Form("call"));
        Phone.waitFor("the pause menu", () -> GameScreen.pauseMenuOpen == -1, 2000);
        display.setCurrent(game);
        Phone.frames(3);
        // DOWN moves from Continuar to Menu.
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.SELECT);
        assertEquals("Menu", 1, game.phase);
        assertEquals(1, Phone.get("state"));
    }
}
