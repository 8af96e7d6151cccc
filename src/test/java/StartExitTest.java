/*
 * Restarts the MIDlet through Phone and follows its phases: the logo, the loading bar at phase 4,
 * then the main menu at phase 1 with jugar chosen. It also opens salir, where only the right soft
 * key sets exitRequested and ends the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1 and 7: the MIDlet starts the game, and salir ends it. */
public class StartExitTest {
    @Test
    public void logoThenLoadingBarThenMainMenu() {
        // Stops the game first, so start(false) restarts it and keeps the logo.
        Phone.stop();
        GameScreen game = Phone.start(false);
        // The logo runs out by itself once its sound has stopped
        Phone.waitFor("the loading bar", () -> game.phase == 4, 8000);
        Phone.waitFor("the main menu", () -> game.phase == 1, 3000);
        // loadStep is back at 0 once loading has finished.
        assertEquals(0, Phone.get("loadStep"));
        assertNotNull(GameScreen.playerSprite);
        assertEquals(1, Phone.get("state"));
        assertEquals("jugar is the default item", 2, Phone.get("menuIndex"));
    }

    @Test
    public void aKeyEndsTheLogo() {
        Phone.stop();
        GameScreen game = Phone.start(false);
        Phone.frames(3);
        Phone.tap('4');
        assertTrue(game.phase == 4 || game.phase == 1);
    }

    @Test
    public void salirShowsTheNoticeAndItsRightSoftKeyEndsTheMidlet() {
        GameScreen game = Phone.fresh();
        // From item 2, two RIGHT taps reach item 4, salir.
        Phone.open(4);
        assertEquals(6, Phone.get("state"));
        Phone.tap(Phone.SOFT_LEFT);
        assertEquals("the left soft key does nothing here", 6, Phone.get("state"));
        // Only a press is sent, with no release or frame wait, since the MIDlet ends.
        game.keyPressed(Phone.SOFT_RIGHT);
        Phone.waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof CTmidlet), 3000);
        assertTrue(game.exitRequested);
    }
}
