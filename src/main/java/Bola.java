/**
 * A ball. x and y are its centre in 16.16 fixed point field pixels, and speed is its vertical
 * speed per step. Kind 0 bounces under gravity to a height that its size sets; kind 1 travels
 * diagonally at a constant speed.
 */
public class Bola {
    /** Speed gained per step while falling, about 0.05 px. */
    static final int GRAVITY = 3277;
    /** Speed up after a bounce by size, for heights of about 60, 44, 30 and 18 px. */
    static final int[] BOUNCE = {160530, 137482, 113512, 87931};
    /** Sideways speed per step, about 0.6 px. Kind 1 moves as much up or down. */
    static final int SIDE = 39322;

    boolean active;
    /** 0 the largest to 3 the smallest. */
    byte size;
    /** 0 while in play, then the frames of its pop. */
    byte popState;
    int speed;
    int x;
    int y;
    int dir;
    byte kind;
    private int lastX;
    private int lastY;

    void spawn(int x, int y, int dir, int kind, int size) {
        this.x = x;
        this.y = y;
        this.dir = dir;
        this.kind = (byte) kind;
        this.size = (byte) size;
        // Kind 0 starts by falling; kind 1 goes down until spawnBalls turns it
        speed = kind == 0 ? 0 : SIDE;
        popState = 0;
        active = true;
    }

    void move() {
        if (!active || popState != 0) {
            return;
        }
        lastX = x;
        lastY = y;
        x += dir * SIDE;
        y += speed;
        if (kind == 0) {
            speed += GRAVITY;
        }
    }

    /** Bounces off the floor, the ceiling and the blocks reached by the last move. */
    void bounce() {
        if (!active || popState != 0) {
            return;
        }
        int r = radius() << 16;
        int floor = GameScreen.instance.screenSize[1] << 16;
        if (y + r >= floor) {
            y = floor - r;
            speed = upSpeed();
        } else if (y - r <= 0) {
            y = r;
            speed = Math.abs(speed);
        }
        if (hitsBlock(x, y)) {
            if (!hitsBlock(lastX, y)) {
                // Only the sideways move ran into it
                x = lastX;
                dir = -dir;
            } else {
                y = lastY;
                speed = speed > 0 ? upSpeed() : -speed;
            }
        }
    }

    private int upSpeed() {
        return kind == 0 ? -BOUNCE[size] : -Math.abs(speed);
    }

    /** Whether the ball's box at x, y overlaps a block. Ladders (above 22) don't stop balls. */
    private boolean hitsBlock(int x, int y) {
        int r = radius();
        int cx = x >> 16;
        int cy = y >> 16;
        short[] tile = GameScreen.instance.tileSize;
        // Bit 15 marks every cell within two of a block, which covers the largest ball
        int centre = Math.min(Math.max(cy, 0) / tile[1], 21) * 29 + Math.min(Math.max(cx, 0) / tile[0], 28);
        if ((GameScreen.blockInfo[centre] & 0x8000) == 0) {
            return false;
        }
        for (int ty = (cy - r) / tile[1]; ty <= (cy + r - 1) / tile[1]; ty++) {
            for (int tx = (cx - r) / tile[0]; tx <= (cx + r - 1) / tile[0]; tx++) {
                if (tx >= 0 && tx < 29 && ty >= 0 && ty < 22) {
                    int type = GameScreen.blockInfo[ty * 29 + tx] & 0x1F;
                    if (type != 0 && type < 23) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    void checkWalls() {
        if (!active) {
            return;
        }
        int r = radius() << 16;
        int right = GameScreen.instance.screenSize[0] << 16;
        if (x - r < 0) {
            x = r;
            dir = 1;
        } else if (x + r > right) {
            x = right - r;
            dir = -1;
        }
    }

    /** Keeps the ball above the floor, frozen or not. */
    void checkFloor() {
        int lowest = (GameScreen.instance.screenSize[1] - radius()) << 16;
        if (active && y > lowest) {
            y = lowest;
        }
    }

    /** A popped ball shows its pop for four frames, then leaves. */
    void animate() {
        if (active && popState != 0 && ++popState > 4) {
            active = false;
        }
    }

    boolean hits(int bx, int by, int w, int h) {
        if (!active || popState != 0) {
            return false;
        }
        int r = radius();
        int cx = x >> 16;
        int cy = y >> 16;
        int dx = cx - Math.max(bx, Math.min(cx, bx + w));
        int dy = cy - Math.max(by, Math.min(cy, by + h));
        return dx * dx + dy * dy < r * r;
    }

    /**
     * Pops the ball for its points. All but the smallest leave two balls of the next size moving
     * apart, and now and then a power-up drops.
     */
    void split() {
        if (!active || popState != 0) {
            return;
        }
        popState = 1;
        GameScreen.score += GameScreen.pointsTable[kind][size];
        if (size < 3) {
            for (int d = -1; d <= 1; d += 2) {
                for (int i = 0; i < 20; i++) {
                    Bola b = GameScreen.bolas[i];
                    if (!b.active) {
                        b.spawn(x, y, d, kind, size + 1);
                        // The halves hop up first
                        b.speed = kind == 0 ? -BOUNCE[3] : -SIDE;
                        break;
                    }
                }
            }
        }
        if (GameScreen.instance.randomInt(100) < 8) {
            GameScreen.spawnBonus((byte) GameScreen.instance.randomInt(7), x >> 16, y >> 16);
        }
    }

    void draw() {
        if (!active) {
            return;
        }
        int frame = size;
        if (popState != 0) {
            frame += popState < 3 ? 8 : 12;
        }
        int d = diameter();
        GameScreen.ballSprite.draw(GameScreen.screenGraphics, frame, (x >> 16) - d / 2 + 6, (y >> 16) - d / 2 + 3, 0);
    }

    /** The shadow lies on the floor under the ball. */
    void drawShadow() {
        if (!active || popState != 0) {
            return;
        }
        int d = diameter();
        GameScreen.ballSprite.draw(GameScreen.screenGraphics, 4 + size, (x >> 16) - d / 2 + 6,
                GameScreen.instance.screenSize[1] - GameScreen.ballSprite.sizes[(4 + size) * 2 + 1] + 3, 0);
    }

    private int diameter() {
        return GameScreen.ballSprite.sizes[size * 2];
    }

    private int radius() {
        return diameter() / 2;
    }
}
