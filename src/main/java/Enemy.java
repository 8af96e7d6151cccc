/**
 * An enemy crossing the field, at its centre in field pixels. dir 1 goes left and 2 right, like
 * player_toward. Touching the player stuns him for a while.
 */
public class Enemy {
    /** Frames the player blinks and cannot fire. */
    static final byte STUN_TIME = 30;

    boolean active;
    int x;
    int y;
    byte dir;
    /** Its walk is row kind of enemyFrames, a frame every other update. */
    byte kind;
    int step;

    /** The last byte carries nothing that an enemy uses. */
    void spawn(int x, int y, byte kind, byte dir, byte unused) {
        this.x = x;
        this.y = y;
        this.kind = kind;
        this.dir = dir;
        step = 0;
        active = true;
    }

    void update() {
        if (!active) {
            return;
        }
        GameScreen game = GameScreen.instance;
        short[] size = game.enemySizes;
        x += dir == 1 ? -1 : 1;
        step++;
        if (x < -size[0] / 2 || x > game.screenSize[0] + size[0] / 2) {
            active = false;
            return;
        }
        if (GameScreen.blinkTime == 0 && game.getCollide(x - size[0] / 2, y - size[1] / 2, size[0], size[1]) == 3) {
            GameScreen.blinkTime = STUN_TIME;
        }
    }

    void draw() {
        if (!active) {
            return;
        }
        short[] size = GameScreen.instance.enemySizes;
        byte[] walk = GameScreen.enemyFrames[kind];
        // Its frames face right; going left mirrors them
        GameScreen.enemySprite.draw(GameScreen.screenGraphics, walk[step / 2 % walk.length],
                x - size[0] / 2 + 6, y - size[1] / 2 + 3, dir == 1 ? 0x2000 : 0);
    }
}
