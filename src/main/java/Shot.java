import javax.microedition.lcdui.Graphics;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

/**
 * A shot of the player's weapon, in field pixels. A harpoon's wire reaches from the player's feet
 * up to its tip and all of it hits; a bullet is only its tip. Sprite frames go in pairs by
 * weapon: the tip, then a piece of wire.
 */
public class Shot {
    /** Frames that the sticking harpoon stays where it stopped. */
    static final int STICK_TIME = 40;

    boolean active;
    byte weapon;
    int x;
    int tipY;
    int baseY;
    /** Frames left stuck, 0 while rising. */
    int stuck;

    void fire() {
        weapon = GameScreen.weaponType;
        x = GameScreen.player_x >> 16;
        baseY = (GameScreen.player_y >> 16) + (GameScreen.instance.playerSize[1] >> 1);
        tipY = baseY - GameScreen.instance.playerSize[1];
        stuck = 0;
        active = true;
        if (weapon == 2) {
            // A burst: up to two more bullets follow this one
            int behind = 0;
            for (int i = 0; i < 8 && behind < 2; i++) {
                Shot s = GameScreen.shots[i];
                if (!s.active) {
                    behind++;
                    s.weapon = weapon;
                    s.x = x;
                    s.baseY = baseY;
                    s.tipY = tipY + behind * 6;
                    s.stuck = 0;
                    s.active = true;
                }
            }
        }
    }

    void update() {
        if (!active) {
            return;
        }
        if (stuck > 0) {
            if (--stuck == 0) {
                active = false;
                return;
            }
        } else {
            tipY -= weapon == 2 ? 5 : 3;
            if (tipY <= 0) {
                tipY = 0;
                stop();
            } else {
                hitBlock();
            }
        }
        if (!active) {
            return;
        }
        int top = weapon == 2 ? 3 : baseY - tipY;
        for (int i = 0; i < 20; i++) {
            if (GameScreen.bolas[i].hits(x - 1, tipY, 3, top)) {
                GameScreen.bolas[i].split();
                active = false;
                return;
            }
        }
    }

    /** Breakable blocks (below 10) break and release what their run hid; the others stop it. */
    private void hitBlock() {
        short[] tile = GameScreen.instance.tileSize;
        int tx = x / tile[0];
        int ty = tipY / tile[1];
        int type = GameScreen.blockInfo[ty * 29 + tx] & 0x1F;
        if (type == 0 || type > 22) {
            return;
        }
        if (type < 10) {
            GameScreen.instance.breakBlock(tx, ty);
            // Bits 5 to 7 of a cell: 0 hides nothing, n the power-up n - 1
            if (GameScreen.hitBlockFlags != 0) {
                GameScreen.spawnBonus((byte) (GameScreen.hitBlockFlags - 1), tx * tile[0] + tile[0] / 2, ty * tile[1] + tile[1] / 2);
            }
            GameScreen.hitBlockFlags = 0;
            active = false;
        } else {
            stop();
        }
    }

    private void stop() {
        if (weapon == 3) {
            stuck = STICK_TIME;
        } else {
            active = false;
        }
    }

    void draw(Graphics g) {
        if (!active) {
            return;
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        SpriteSheet sprite = GameScreen.shotSprite;
        int tip = weapon * 2;
        sprite.draw(dg, tip, x - sprite.sizes[tip * 2] / 2 + 6, tipY + 3, 0);
        if (weapon != 2) {
            int w = sprite.sizes[tip * 2 + 2];
            int h = sprite.sizes[tip * 2 + 3];
            for (int y = tipY + sprite.sizes[tip * 2 + 1]; y + h <= baseY; y += h) {
                sprite.draw(dg, tip + 1, x - w / 2 + 6, y + 3, 0);
            }
        }
    }
}
