/**
 * A released bonus, at the centre of its icon in field pixels. It falls onto the floor or a block,
 * stays a while, and is taken when the player touches it. Ids 0 to 7 are the power-ups of help
 * pages 5 to 12 in that order; 8 to 13 give points.
 */
public class Bonus {
    /** Frames a bonus stays once landed; it blinks in the last 30. */
    static final int STAY_TIME = 120;
    /** Frames the freeze holds the balls. */
    static final byte FREEZE_TIME = 100;
    /** Frames the clock adds (10 shown units) and slows the balls for. */
    static final byte CLOCK_TIME = 100;

    boolean active;
    byte type;
    int x;
    int y;
    int time;

    void spawn(int x, int y, byte id) {
        this.x = x;
        this.y = y;
        type = id;
        time = STAY_TIME;
        active = true;
    }

    void update() {
        if (!active) {
            return;
        }
        if (landed()) {
            if (--time == 0) {
                active = false;
                return;
            }
        } else {
            y += 2;
        }
        short[] size = GameScreen.instance.iconSizes;
        if (GameScreen.instance.getCollide(x - size[0] / 2, y - size[1] / 2, size[0], size[1]) == 3) {
            take();
            active = false;
        }
    }

    /** Whether the bonus rests on the floor or a block; it is set on top of it. */
    private boolean landed() {
        GameScreen game = GameScreen.instance;
        int half = game.iconSizes[1] / 2;
        int row = (y + half) / game.tileSize[1];
        if (y + half >= game.screenSize[1]) {
            y = game.screenSize[1] - half;
            return true;
        }
        if ((GameScreen.blockInfo[row * 29 + x / game.tileSize[0]] & 0x1F) != 0) {
            y = row * game.tileSize[1] - half;
            return true;
        }
        return false;
    }

    private void take() {
        if (type < 3) {
            GameScreen.weaponType = (byte) (type + 1);
            GameScreen.weaponIconState = 0;
        } else if (type == 3) {
            GameScreen.shieldFrame = 1;
        } else if (type == 4) {
            GameScreen.bombStep = 1;
        } else if (type == 5) {
            GameScreen.freezeTime = FREEZE_TIME;
        } else if (type == 6) {
            GameScreen.timeLeft += CLOCK_TIME;
            GameScreen.slowTime = CLOCK_TIME;
        } else if (type == 7) {
            GameScreen.lives++;
            GameScreen.playSound(GameScreen.extraSound);
        } else {
            GameScreen.score += 2000 + 2000 * GameScreen.level / 40;
            // The popup is drawn on screen, where the field starts at (6, 3)
            GameScreen.pointsPopupTime = 8;
            GameScreen.pointsPopupX = (short) (x + 6);
            GameScreen.pointsPopupY = (short) (y + 3);
        }
    }

    void draw() {
        if (!active || time < 30 && GameScreen.frame % 4 < 2) {
            return;
        }
        GameScreen game = GameScreen.instance;
        // Points bonuses use icons 15 to 20
        int icon = type < 8 ? game.helpIcons[type] : 15 + type - 8;
        GameScreen.iconSprite.draw(GameScreen.screenGraphics, icon, x - game.iconSizes[0] / 2 + 6, y - game.iconSizes[1] / 2 + 3, 0);
    }
}
