/*
 * Taps keys on a freshly started game and checks the menu items, records, help pages, opciones,
 * level list, map and cheats through GameScreen's fields and fields read by name with Phone.get.
 * The saved HiScore record is read back to see what has been written and when; the last test
 * restarts the game to check what survives.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 2 to 6, 8 and 16 to 18: the menus, the level list, cheats and what is saved. */
public class MenuTest {
    /** The saved record: 5 scores and names, best level, sound, vibra, last score. */
    private static int[] saved() throws Exception {
        // Record 1 is copied out as a byte array, so the store can be closed before it is parsed.
        RecordStore store = RecordStore.openRecordStore("HiScore", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        int[] values = new int[7];
        // Five score and name pairs come first; names are read only to move past them, and the two
        // ints after them land at indices 5 and 6.
        for (int i = 0; i < 5; i++) {
            values[i] = in.readInt();
            in.readUTF();
        }
        values[5] = in.readInt();
        values[6] = in.readInt();
        return values;
    }

    @Test
    public void leftAndRightScrollTheItemsAroundAndEitherKeyOpens() {
        Phone.fresh();
        // Two LEFT taps reach item 0 and a third wraps to item 5 rather than stopping, so the six
        // items are 0 to 5.
        Phone.tap(Phone.LEFT);
        Phone.tap(Phone.LEFT);
        assertEquals(0, Phone.get("menuIndex"));
        Phone.tap(Phone.LEFT);
        assertEquals("wraps to acerca de", 5, Phone.get("menuIndex"));
        Phone.tap(Phone.RIGHT);
        assertEquals(0, Phone.get("menuIndex"));
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals("records", 0, Phone.get("state"));
    }

    @Test
    public void recordsAreClearedWithSiAndKeptWithNo() throws Exception {
        GameScreen game = Phone.fresh();
        Phone.open(0);
        assertEquals(0, Phone.get("state"));
        // A fresh table holds 100000 at the top, the value the clear restores with "***" as its
        // name.
        assertEquals(100000, game.highScores[0]);
        game.highScores[0] = 123456;
        game.highScoreNames[0] = "XYZ";
        // On records, the first SOFT_LEFT asks; then SOFT_LEFT answers NO and SOFT_RIGHT answers
        // SI, which also saves the cleared table at once.
        Phone.tap(Phone.SOFT_LEFT);
        assertTrue(game.confirming);
        Phone.tap(Phone.SOFT_LEFT);
        assertFalse("NO", game.confirming);
        assertEquals(123456, game.highScores[0]);
        Phone.tap(Phone.SOFT_LEFT);
        Phone.tap(Phone.SOFT_RIGHT);
        assertFalse("SI", game.confirming);
        assertEquals(100000, game.highScores[0]);
        assertEquals("***", game.highScoreNames[0]);
        assertEquals(100000, saved()[0]);
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(1, Phone.get("state"));
    }

    @Test
    public void controlesTurnsThroughTwelvePages() {
        Phone.fresh();
        Phone.open(1);
        assertEquals(2, Phone.get("state"));
        // Fourteen DOWN taps stop at page 11, so unlike the menu items the twelve pages do not
        // wrap.
        for (int i = 0; i < 14; i++) {
            Phone.tap(Phone.DOWN);
        }
        assertEquals("the last page", 11, Phone.get("helpPage"));
        Phone.tap(Phone.UP);
        assertEquals(10, Phone.get("helpPage"));
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(1, Phone.get("state"));
    }

    @Test
    public void acercaDeGoesBackWithEitherSoftKey() {
        Phone.fresh();
        Phone.open(5);
        assertEquals(64, Phone.get("state"));
        Phone.tap(Phone.SOFT_LEFT);
        assertEquals(1, Phone.get("state"));
    }

    @Test
    public void opcionesTogglesTheSoundAndSavesItOnMenu() throws Exception {
        Phone.fresh();
        Phone.open(3);
        assertEquals(1, Phone.get("menuId"));
        // SELECT on opciones toggles sound and stays on the item; the record keeps the old value
        // until RIGHT then SELECT leave for the menu.
        assertEquals(1, GameScreen.soundOn);
        Phone.tap(Phone.SELECT);
        assertEquals(0, GameScreen.soundOn);
        assertEquals("stays on its item", 0, Phone.get("menuIndex"));
        assertEquals("not saved yet", 1, saved()[6]);
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.SELECT);
        assertEquals(0, Phone.get("menuId"));
        assertEquals(0, saved()[6]);
    }

    @Test
    public void jugarWithNoLevelReachedShowsMapThenPlaysLevelOne() {
        GameScreen game = Phone.fresh();
        Phone.tap(Phone.SELECT);
        assertEquals(2, game.phase);
        assertEquals("the map", 1, game.screen);
        // With no level reached, SELECT goes straight to the map (phase 2, screen 1), and the 6
        // key goes on to level index 0.
        Phone.tap('6');
        assertEquals(2, game.screen);
        assertEquals(0, GameScreen.level);
        assertTrue("the Fase 1 banner", GameScreen.frame < 20);
        Phone.waitFor("play", () -> GameScreen.frame > 22, 3000);
        // 1000 frames are 100 shown units, within 30 for the frames already played.
        assertEquals(1000, GameScreen.timeLeft, 30);
        assertTrue(GameScreen.bolas[0].active);
    }

    @Test
    public void levelListPlaysReachedLevelsAndRefusesTheRest() {
        GameScreen game = Phone.fresh();
        // bestLevel 1 opens the level list, where index 2 is refused with NO DISPONIBLE and the
        // list stays in state 4.
        game.bestLevel = 1;
        Phone.tap(Phone.SELECT);
        assertEquals("the level list", 4, Phone.get("state"));
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.RIGHT);
        assertEquals(2, GameScreen.level);
        Phone.tap(Phone.SELECT);
        assertEquals("NO DISPONIBLE", 4, Phone.get("state"));
        Phone.tap(Phone.RIGHT);
        assertEquals("the download notice", 3, GameScreen.level);
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(1, Phone.get("state"));
        Phone.tap(Phone.SELECT);
        Phone.tap(Phone.LEFT);
        // Reopened, the list starts at index 0 again, and LEFT wraps to 19, the last of twenty
        // levels.
        assertEquals("wraps to 20", 19, GameScreen.level);
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(1, Phone.get("state"));
        Phone.tap(Phone.SELECT);
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.SELECT);
        assertEquals(2, game.phase);
        Phone.tap(Phone.SELECT);
        assertEquals("level 2 plays", 1, GameScreen.level);
        assertEquals(2, game.screen);
    }

    @Test
    public void cheatsUnlockTheLevelsAndToggleInvincibility() {
        GameScreen game = Phone.fresh();
        Phone.tapKeys("12");
        // After 1, 2, 1 the wrong key resets the sequence without counting as a new first key, so
        // the following 23123789 unlocks nothing.
        Phone.tapKeys("1");
        Phone.tapKeys("23123789");
        assertEquals("a wrong key starts over, not as a first key", 0, game.bestLevel);
        Phone.tapKeys("123123789");
        assertEquals(20, game.bestLevel);
        // Its last key, 5, also selects jugar, now the level list
        Phone.tapKeys("227799885");
        assertTrue(GameScreen.cheatOn != 0);
        assertEquals(4, Phone.get("state"));
        Phone.tap(Phone.SOFT_RIGHT);
        // The same keys again turn cheatOn back to 0, so the sequence toggles.
        Phone.tapKeys("227799885");
        assertEquals(0, GameScreen.cheatOn);
    }

    @Test
    public void recordsBestLevelAndSoundSurviveARestart() throws Exception {
        GameScreen game = Phone.fresh();
        // The edited fifth score is written with the rest of the record when opciones saves, so it
        // too must survive the restart.
        game.highScores[4] = 777;
        game.highScoreNames[4] = "ABC";
        Phone.tapKeys("123123789");
        Phone.open(3);
        Phone.tap(Phone.SELECT);
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.SELECT);
        Phone.stop();
        game = Phone.start(true);
        assertEquals(0, GameScreen.soundOn);
        assertEquals(20, game.bestLevel);
        assertEquals(777, game.highScores[4]);
        assertEquals("ABC", game.highScoreNames[4]);
    }
}
