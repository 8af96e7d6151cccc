import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless phone inside the test JVM, and works its keys.
 * The record store lives in memory, so it lasts as long as the JVM.
 */
class Phone {
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int SELECT = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = '5';

    interface Check {
        boolean met();
    }

    private static boolean started;

    /** A first start with no saved data, past the logo to the main menu. */
    static GameScreen fresh() {
        stop();
        if (started) {
            try {
                RecordStore.deleteRecordStore("HiScore");
            } catch (Exception e) {
                // nothing saved yet
            }
        }
        return start(true);
    }

    /** Starts CTmidlet, or starts it again as the phone would, and waits for the logo. */
    static GameScreen start(boolean skipLogo) {
        GameScreen old = GameScreen.instance;
        // A phone starts a MIDlet in a new VM; here the statics outlive it, and an open pause
        // menu would halt the new game's frame counter
        GameScreen.pauseMenuOpen = 0;
        if (!started) {
            started = true;
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "CTmidlet"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        waitFor("a new game screen", () -> GameScreen.instance != null && GameScreen.instance != old && GameScreen.instance.phase == 3, 10000);
        GameScreen game = GameScreen.instance;
        if (skipLogo) {
            frames(2);
            tap(SELECT);
            waitFor("the main menu", () -> game.phase == 1 && GameScreen.frame > 1, 10000);
        }
        return game;
    }

    /** Ends a running game the way its loop ends, as salir does. */
    static void stop() {
        if (GameScreen.instance != null && MIDletBridge.getCurrentMIDlet() instanceof CTmidlet) {
            GameScreen.instance.exitRequested = true;
            waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof CTmidlet), 5000);
        }
    }

    /** From the main menu's default item (jugar, 2) to item n, and open it. */
    static void open(int item) {
        for (int i = 2; i < item; i++) {
            tap(RIGHT);
        }
        for (int i = 2; i > item; i--) {
            tap(LEFT);
        }
        tap(SELECT);
    }

    /** From a first start to the play of level 1, past its banner; the cheat makes it invincible. */
    static GameScreen playLevelOne(boolean invincible) {
        GameScreen game = fresh();
        if (invincible) {
            // The code's last key, 5, also opens jugar
            tapKeys("227799885");
        } else {
            tap(SELECT);
        }
        tap('6');
        waitFor("play", () -> game.screen == 2 && GameScreen.frame > 20, 5000);
        return game;
    }

    /** Walks the player until his centre is within 2 px of x; near it, a tap is one step. */
    static void walkTo(int x) {
        for (int i = 0; i < 100 && Math.abs((GameScreen.player_x >> 16) - x) > 2; i++) {
            int dx = x - (GameScreen.player_x >> 16);
            if (Math.abs(dx) > 6) {
                hold(dx > 0 ? RIGHT : LEFT, 1);
            } else {
                tap(dx > 0 ? RIGHT : LEFT);
            }
        }
        frames(1);
    }

    /** Plays as a player would: goes under the nearest ball and fires, until done. */
    static void chase(Check done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out chasing the balls");
            }
            Bola target = null;
            for (Bola b : GameScreen.bolas) {
                if (b.active && b.popState == 0 && (target == null || Math.abs(b.x - GameScreen.player_x) < Math.abs(target.x - GameScreen.player_x))) {
                    target = b;
                }
            }
            int dx = target == null ? 0 : (target.x - GameScreen.player_x) >> 16;
            if (target == null) {
                frames(1);
            } else if (Math.abs(dx) > 3) {
                hold(dx > 0 ? RIGHT : LEFT, 1);
            } else {
                tap(FIRE);
            }
        }
    }

    static int activeShots() {
        int n = 0;
        for (Shot s : GameScreen.shots) {
            n += s.active ? 1 : 0;
        }
        return n;
    }

    /** A private field of the game, read as a number. */
    static int get(String name) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return ((Number) f.get(GameScreen.instance)).intValue();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void tap(int key) {
        GameScreen.instance.keyPressed(key);
        GameScreen.instance.keyReleased(key);
        frames(2);
    }

    static void tapKeys(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            tap(keys.charAt(i));
        }
    }

    static void hold(int key, int frames) {
        GameScreen.instance.keyPressed(key);
        frames(frames);
        GameScreen.instance.keyReleased(key);
        frames(1);
    }

    /** Waits n frames of the game loop (66 ms each). */
    static void frames(int n) {
        int until = GameScreen.instance.frameCount + n;
        waitFor(n + " frames", () -> GameScreen.instance.frameCount >= until, 200L * n + 2000);
    }

    static void waitFor(String what, Check check, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!check.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
