/*
 * Checks the level rules one call at a time, driving Bola, Shot, Bonus and SpriteSheet from the
 * test thread. pausedLevelOne opens the pause menu so that the game loop stops moving things,
 * switches off every ball and parks the player at x 100. From then on, only the objects a test
 * spawns change, and only when it steps them. The background and block test leaves play running
 * instead, because it needs the loop to redraw.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The rules that level play rests on, worked step by step on level 1 while its pause menu holds
 * the game thread still.
 */
public class RulesTest {
    private static GameScreen pausedLevelOne() {
        GameScreen game = Phone.playLevelOne(true);
        Phone.tap(Phone.SOFT_LEFT);
        // -1 means the pause menu is open and the loop no longer advances play.
        assertEquals(-1, GameScreen.pauseMenuOpen);
        for (Bola b : GameScreen.bolas) {
            b.active = false;
        }
        // 100 << 16 is pixel 100 in 16.16 fixed point, away from the spots the tests use.
        GameScreen.player_x = 100 << 16;
        return game;
    }

    private static Bola ball(int x, int y, int kind, int size) {
        // Every ball the tests spawn reuses slot 0, so halves from a split go to the next slots.
        Bola b = GameScreen.bolas[0];
        b.spawn(x << 16, y << 16, 1, kind, size);
        return b;
    }

    private static int background(int x, int y) throws Exception {
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField("backgroundSprite");
        f.setAccessible(true);
        // Samples one pixel of backgroundSprite's first image, read by reflection, as an ARGB int.
        Image image = ((SpriteSheet) f.get(GameScreen.instance)).images[0];
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0];
    }

    @Test
    public void aSheetsOnePaletteEntryServesAllFramesAndItsWritesShowAtTheNextRender() {
        pausedLevelOne();
        SpriteSheet font = GameScreen.fontSprite;
        short[] glyph = new short[font.sizes[0] * font.sizes[1]];
        // Palettes hold 16 entries each, so palette 3 begins at entry 48; the glyph's last pixel
        // uses its palette's first colour.
        font.palettes[0] = 3;
        font.renderFrame(glyph, (byte) ('z' - 32));
        assertEquals(GameScreen.palette[3 * 16], glyph[glyph.length - 1]);
        font.palettes[0] = 4;
        font.renderFrame(glyph, (byte) ('z' - 32));
        assertEquals(GameScreen.palette[4 * 16], glyph[glyph.length - 1]);
        font.palettes[0] = 3;
    }

    @Test
    public void blocksAreDrawnIntoTheBackgroundAndABrokenOneGivesItBack() throws Exception {
        // The game is left running here, because only the loop draws the background.
        Phone.playLevelOne(true);
        int empty = background(46, 20);
        // (46, 10) lies in cell (11, 2) at 4 px a cell, while (46, 20) gives the empty reference
        // colour.
        assertNotEquals("the hidden block at (11, 2)", empty, background(46, 10));
        Phone.walkTo(46);
        // Fires up to 60 times until index 2 * 29 + 11 = 69 is cleared.
        for (int i = 0; i < 60 && GameScreen.blockInfo[2 * 29 + 11] != 0; i++) {
            Phone.tap(Phone.FIRE);
        }
        // Eight frames give the crumble time to finish and be redrawn.
        Phone.frames(8);
        assertEquals("crumbled away", empty, background(46, 10));
    }

    @Test
    public void ballsBounceOffBlocksButPassLadders() {
        pausedLevelOne();
        Bola b = ball(30, 40, 0, 3);
        // Steps until the speed turns upward, which is the first bounce.
        for (int i = 0; i < 80 && b.speed >= 0; i++) {
            b.move();
            b.bounce();
        }
        // The bounce sets speed to minus the size-3 entry of BOUNCE, with the ball resting at y
        // 46.
        assertEquals("bounced up off the platform", -Bola.BOUNCE[3], b.speed);
        assertEquals(46, b.y >> 16);
        // Dropped at x 16, the same ball must pass y 60 without bouncing.
        b = ball(16, 40, 0, 3);
        for (int i = 0; i < 80 && b.y >> 16 < 60; i++) {
            b.move();
            b.bounce();
        }
        assertTrue("through the ladder", b.y >> 16 >= 60);
    }

    @Test
    public void kindOneKeepsItsSpeedOffTheCeilingAndFloor() {
        pausedLevelOne();
        Bola b = ball(58, 30, 1, 1);
        // The speed is negated so the ball starts upward.
        b.speed = -b.speed;
        boolean up = false;
        boolean down = false;
        for (int i = 0; i < 200; i++) {
            b.move();
            b.bounce();
            b.checkWalls();
            assertEquals(Bola.SIDE, Math.abs(b.speed));
            // Up is only counted after step 100, so the ball must turn upward again off the floor
            // after meeting the ceiling.
            up |= b.speed < 0 && i > 100;
            down |= b.speed > 0;
        }
        assertTrue(up && down);
    }

    @Test
    public void aSplitLeavesTwoHalvesMovingApartAndTheSmallestOnlyPops() {
        pausedLevelOne();
        Bola b = ball(58, 40, 0, 2);
        int score = GameScreen.score;
        b.split();
        // The second split of a popping ball adds no more points.
        b.split();
        assertEquals("points once", score + GameScreen.pointsTable[0][2], GameScreen.score);
        assertFalse("a popping ball hits nothing", b.hits(50, 30, 20, 20));
        Bola left = GameScreen.bolas[1];
        Bola right = GameScreen.bolas[2];
        assertTrue(left.active && right.active);
        // The halves go one size smaller, into slots 1 and 2, moving left and right.
        assertEquals(3, left.size);
        assertEquals(-1, left.dir);
        assertEquals(1, right.dir);
        // Four animate calls play out the pop.
        for (int i = 0; i < 4; i++) {
            b.animate();
        }
        assertFalse("the pop is over", b.active);
        // Size 3 is the smallest, so it pops without halves, and slots 0 and 3 stay empty.
        right.split();
        assertEquals("the smallest leaves no halves", right, GameScreen.bolas[2]);
        assertFalse(GameScreen.bolas[0].active);
        assertFalse(GameScreen.bolas[3].active);
    }

    @Test
    public void unbreakableBlocksStopShotsAndLaddersDoNot() {
        pausedLevelOne();
        Shot shot = GameScreen.shots[0];
        // x 34 is column 8, under the platform whose cell (8, 12) holds 12.
        GameScreen.player_x = 34 << 16;
        shot.fire();
        while (shot.active) {
            shot.update();
        }
        assertEquals("its tip in the platform's row", 12, shot.tipY / 4);
        assertEquals(12, GameScreen.blockInfo[12 * 29 + 8] & 0x1F);
        // At x 22 the shot climbs the ladder column up to tip 0.
        GameScreen.player_x = 22 << 16;
        shot.fire();
        while (shot.active) {
            shot.update();
        }
        assertEquals("up the ladder to the ceiling", 0, shot.tipY);
    }

    @Test
    public void aBonusLandsOnTheFirstBlockBelowAndLeavesAfterAWhile() {
        pausedLevelOne();
        Bonus bonus = GameScreen.bonuses[0];
        // The bonus is spawned at (34, 20) over the platform and falls until it rests on it at y
        // 44.
        bonus.spawn(34, 20, (byte) 8);
        int updates = 0;
        while (bonus.active) {
            bonus.update();
            updates++;
        }
        assertEquals("on the platform", 44, bonus.y);
        assertEquals(12 + Bonus.STAY_TIME, updates);
        // The player is parked at x 100, away from the bonus, so nothing picks it up.
        assertEquals("not taken", 0, GameScreen.score);
    }
}
