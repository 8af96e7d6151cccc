import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsAndRestarts() {
        GameScreen game = Phone.fresh();
        assertEquals(1, game.phase);
        System.out.println("state " + Phone.get("state") + " idx " + Phone.get("menuIndex"));
        GameScreen game2 = Phone.fresh();
        assertNotSame(game, game2);
        System.out.println("state " + Phone.get("state") + " idx " + Phone.get("menuIndex"));
    }
}
