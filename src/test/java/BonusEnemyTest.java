/*
 * Runs level one through Phone and checks the bonuses and enemies: a block's hidden power-up, each
 * power-up in turn through take, the falling points bonus with its popup, and enemies once 40
 * units have passed. The tests read and write GameScreen's static fields directly, so each one
 * starts its own level with Phone.playLevelOne before relying on them.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 10 and 11: the bonuses and the enemies. */
public class BonusEnemyTest {
    /**
     * Returns the first active bonus slot, or null when none is, so callers wait for a non-null
     * result before reading its type.
     */
    private static Bonus active() {
        for (Bonus b : GameScreen.bonuses) {
            if (b.active) {
                return b;
            }
        }
        return null;
    }

    /**
     * Only a stopped sticking harpoon has a nonzero stuck count, since a rising shot keeps it at
     * 0, so the sum is above zero only while one is stuck.
     */
    private static int stuck() {
        int n = 0;
        for (Shot s : GameScreen.shots) {
            n += s.active ? s.stuck : 0;
        }
        return n;
    }

    /** Drops bonus id onto the player, as a released one falls, and waits until he takes it. */
    private static int timeBefore;

    /** Drops bonus id onto the player, as a released one falls, and waits until he takes it. */
    private static void take(int id) {
        // Waiting for the screen to hold no shots lets the shot counts asserted after a take start
        // from zero.
        Phone.waitFor("no shot", () -> Phone.activeShots() == 0, 5000);
        // Kept for the clock check, which compares timeLeft after the take with its value here.
        timeBefore = GameScreen.timeLeft;
        // The first free slot is noted before spawning and the wait watches that Bonus object; the
        // loop has no bound.
        int slot = 0;
        while (GameScreen.bonuses[slot].active) {
            slot++;
        }
        Bonus bonus = GameScreen.bonuses[slot];
        // Dropped at the player's x and y 4, it falls 2 px a frame until it lands or touches the
        // player, when getCollide returns 3 and take runs.
        GameScreen.spawnBonus((byte) id, GameScreen.player_x >> 16, 4);
        Phone.waitFor("bonus " + id + " taken", () -> !bonus.active, 5000);
    }

    @Test
    public void aShotReleasesTheBonusABlockHidesAndThePlayerTakesIt() {
        Phone.playLevelOne(true);
        Phone.walkTo(46);
        // Cell (11, 2) of the 29-wide block grid is index 2 * 29 + 11 = 69; firing stops once it
        // reads 0 or after 60 taps.
        for (int i = 0; i < 60 && GameScreen.blockInfo[2 * 29 + 11] != 0; i++) {
            Phone.tap(Phone.FIRE);
        }
        boolean released = false;
        for (Bonus b : GameScreen.bonuses) {
            // A cell's flags n release power-up n - 1, so flags 1 give id 0, the double harpoon.
            released |= b.active && b.type == 0;
        }
        assertTrue("the block's flags 1: double harpoon", released);
        assertEquals(0, GameScreen.hitBlockFlags);
        // Taking id 0 sets weaponType to 0 + 1 = 1.
        Phone.waitFor("the bonus taken", () -> GameScreen.weaponType == 1, 8000);
        Phone.frames(2);
        assertEquals("its icon drawn", 127, GameScreen.weaponIconState);
    }

    @Test
    public void eachPowerUpDoesWhatItsHelpPageSays() {
        Phone.playLevelOne(true);
        take(0);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        assertEquals("two harpoons at once", 2, Phone.activeShots());
        take(1);
        // Id 1 gives weaponType 2, whose fire adds up to two bullets behind the first, three shots
        // in all.
        Phone.tap(Phone.FIRE);
        assertEquals("a burst of bullets", 3, Phone.activeShots());
        take(5);
        // The freeze sets 100 frames; more than 90 allows for frames spent while the bonus fell.
        assertTrue(GameScreen.freezeTime > 90);
        Bola ball = null;
        for (Bola b : GameScreen.bolas) {
            ball = b.active && b.popState == 0 ? b : ball;
        }
        int x = ball.x;
        Phone.frames(5);
        assertEquals("frozen", x, ball.x);
        // The sticking harpoon, fired where no ball is
        for (int px = 50; px < 70; px += 2) {
            boolean clear = true;
            for (Bola b : GameScreen.bolas) {
                clear &= !b.active || Math.abs((b.x >> 16) - px) > 8;
            }
            if (clear) {
                Phone.walkTo(px);
                break;
            }
        }
        // Id 2 gives weaponType 3, whose stop keeps the shot for STICK_TIME (40) frames, so it is
        // still there after 10 more.
        take(2);
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the harpoon stuck", () -> stuck() > 0, 5000);
        Phone.frames(10);
        assertEquals("still there", 1, Phone.activeShots());
        take(6);
        // The clock adds 100 frames (10 shown units); checking only more than 50 allows for the
        // countdown while it fell.
        assertTrue("time added, less its fall", GameScreen.timeLeft > timeBefore + 50);
        assertTrue("slowed", GameScreen.slowTime > 0);
        int lives = GameScreen.lives;
        take(7);
        assertEquals(lives + 1, GameScreen.lives);
        assertEquals("the extra life's sound", 0, GameScreen.extraSound.getState());
        // The shield works without the cheat, which skips every hit, once the balls move again
        GameScreen.cheatOn = 0;
        take(3);
        assertTrue(GameScreen.shieldFrame != 0);
        lives = GameScreen.lives;
        Phone.waitFor("the balls free", () -> GameScreen.freezeTime == 0, 10000);
        for (int i = 0; i < 300 && GameScreen.shieldFrame != 0; i++) {
            Bola target = null;
            for (Bola b : GameScreen.bolas) {
                target = b.active && b.popState == 0 ? b : target;
            }
            Phone.hold(target.x > GameScreen.player_x ? Phone.RIGHT : Phone.LEFT, 1);
        }
        assertEquals("the shield took the hit", 0, GameScreen.shieldFrame);
        assertTrue(GameScreen.invulnerableTime > 0);
        assertTrue("no life lost", GameScreen.lives >= lives);
        // The bomb runs until bombStep returns to 0, after which every ball left is inactive or of
        // size 3.
        GameScreen.cheatOn = -1;
        take(4);
        Phone.waitFor("the bomb's end", () -> GameScreen.bombStep == 0, 5000);
        for (Bola b : GameScreen.bolas) {
            assertTrue("split down to the smallest", !b.active || b.size == 3);
        }
    }

    @Test
    public void theFallingPointsBonusGivesPointsWithARisingPopup() {
        Phone.playLevelOne(true);
        Phone.waitFor("the points bonus", () -> active() != null, 20000);
        assertTrue(active().type >= 8 && active().type <= 13);
        Phone.waitFor("it reaches the player", () -> GameScreen.score > 0, 10000);
        // A points bonus gives 2000 + 2000 * level / 40, exactly 2000 at level index 0.
        assertEquals(2000, GameScreen.score);
        // The popup is stored in screen pixels, 6 right of the field, so 6 is taken off before
        // comparing with the player's x within 2 px.
        assertEquals(GameScreen.player_x >> 16, GameScreen.pointsPopupX - 6, 2);
        // The popup's height is taken as pointsPopupY less the frames since it was set at 8; two
        // frames on it must be higher unless the popup has ended.
        int y = GameScreen.pointsPopupY - (8 - GameScreen.pointsPopupTime);
        assertTrue(GameScreen.pointsPopupTime > 0);
        Phone.frames(2);
        assertTrue("rises", GameScreen.pointsPopupTime == 0 || GameScreen.pointsPopupY - (8 - GameScreen.pointsPopupTime) < y);
    }

    @Test
    public void pastFortyUnitsEnemiesCrossTheFieldAndStunThePlayer() {
        GameScreen game = Phone.playLevelOne(true);
        Phone.frames(30);
        for (Enemy e : GameScreen.enemies) {
            assertFalse("none before 40 units", e.active);
        }
        // timeLeft counts frames, ten to a shown unit, so this puts it 41 units below the level's
        // start, just past 40.
        GameScreen.timeLeft = (game.levelTimes[0] - 41) * 10;
        Phone.waitFor("an enemy", () -> GameScreen.enemies[0].active, 15000);
        Enemy enemy = GameScreen.enemies[0];
        assertEquals("on the floor, as level 1 says", 83, enemy.y);
        int x = enemy.x;
        Phone.frames(3);
        // dir 2 moves right by 1 a frame, dir 1 left.
        assertEquals("goes its way", enemy.dir == 2, enemy.x > x);
        Phone.waitFor("the player stunned", () -> GameScreen.blinkTime > 0, 10000);
        Phone.tap(Phone.FIRE);
        assertEquals("a stunned player cannot fire", 0, Phone.activeShots());
        Phone.waitFor("it leaves at the far side", () -> !enemy.active, 10000);
        assertTrue(enemy.dir == 2 ? enemy.x > 116 : enemy.x < 0);
    }
}
