/*
 * Runs the whole game on one full-screen canvas: a thread started by the constructor loads tables,
 * images, sounds and saved scores, then loops reading keys, updating one phase (logo, loading,
 * menus or gameplay) and handing the frame to paint, which it waits for before pacing the next
 * frame to 66 ms. Menus and gameplay each have an update side and a paint side that share state,
 * with the frame counter and full_repaint deciding when a screen is redrawn whole and when only
 * changed parts are drawn. Gameplay keeps its state in static fields next to pools of balls,
 * enemies, shots and bonuses, and updateGameTimers advances them in a fixed order each frame. Key
 * events arrive on the UI thread and are merged into keyFlags under the canvas lock, then sampled
 * once per frame by readInput. Scores, best level and settings are written to a record store and
 * read back in the same order.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Extends the platform's full-screen canvas, so it owns the whole 128 by 128 area that every paint
 * method here assumes, and it is its own Runnable for the game thread.
 */
public final class GameScreen extends FullCanvas implements Runnable {
    // Canvas y hilo de juego
    boolean needsRedraw = false;
    /**
     * Remembers that the selection already sits at the level 3 boundary, so stepping right onto
     * level 3 asks for a redraw only once; moving left below 3 with it set triggers the redraw and
     * clears it.
     */
    boolean atBoundary = false;
    /**
     * Together with appMustExit, chooses which message paintConnection draws once frame reaches 10
     * in states 7 and 8: connectError takes priority, and appMustExit is shown only when
     * connectError is false.
     */
    boolean connectError;
    boolean appMustExit;
    /**
     * Set by resetRound when it resumes into state 7; state 7 consumes it on its first update and
     * moves to state 8 on the next, so the connection screen is painted at least once before
     * handleConnection runs.
     */
    boolean pendingSwitch;
    /**
     * Cleared by resetRound; while true and introSkipped is false, state 8 returns command 1,
     * which makes updateFrame request exit.
     */
    boolean ready;
    /**
     * Set to 1 by resetRound when it resumes into state 7.
     */
    int pendingAction;
    /**
     * setState only raises this flag and stores queuedState; the switch happens at the start of
     * the next updateMenu call, which then skips the handler for that frame and restarts frame so
     * the new screen does its full redraw.
     */
    boolean stateQueued;
    /**
     * Confirmation sub-mode of the records screen (state 0): the soft keys then answer the
     * clear-data question instead of leaving or asking it.
     */
    boolean confirming;
    /**
     * Gameplay sub-screen as handled by updateGame and paintGame: 1 zone map, 2 playing a level, 4
     * final ending, 5 game over.
     */
    byte screen;
    /**
     * Set when a life is lost and the level restarts. While true it stops the thrown-player
     * movement in mode 10 and keeps the lives counter repainting; updateGame clears it once the
     * restarted level has run 20 frames.
     */
    boolean lifeLost;
    /**
     * paintGame blacks out the whole screen the first time a level is painted while this is false.
     */
    boolean backgroundDrawn;
    /**
     * Indexed by map number minus one in loadLevel, with four consecutive levels sharing one
     * background.
     */
    String[] backgroundFiles = {"/fondo01.bin", "/fondo02.bin", "/fondo03.bin", "/fondo04.bin"};
    /**
     * Set by the constructor; run and maybeSpawnBonus reach the canvas through it.
     */
    public static GameScreen instance = null;
    CTmidlet ctFrog;
    Display display;
    /**
     * Ends the loop in run on its next check; volatile because hideNotify reads it on the UI
     * thread while the game thread writes it.
     */
    volatile boolean exitRequested;
    /**
     * Handshake with paint: run sets it and asks for a repaint, paint draws only while it is true
     * and always clears it, and run sleeps in 1 ms steps until it is cleared. A frame's update
     * therefore never overlaps its own drawing.
     */
    volatile boolean frameReady;
    /**
     * Raised by showNotify and hideNotify so the next paint draws even when run did not request
     * it, for example after the canvas is shown again.
     */
    volatile boolean repaintPending;
    /**
     * True from construction until run finishes setup; paint draws nothing meanwhile and
     * hideNotify does not request a redraw.
     */
    boolean initPending;
    /**
     * Selects what updateFrame and paint run: 1 menus, 2 gameplay, 3 logo, 4 loading. run starts
     * at 3 and updateFrame moves 3 to 4 to 1, then back and forth between 1 and 2.
     */
    int phase;
    /** Random generator. */
    Random random;
    /**
     * readInput's repeat tracking: keyHeld is raised when a new key set arrives, lastKeyBits
     * records that set and lastKeyFrame its frameCount; keyHeld drops after more than 3 frames
     * with no new keys or when the same keys arrive again.
     */
    boolean keyHeld;
    int lastKeyBits;
    int lastKeyFrame;
    /** 0 or milliseconds to shake the device. */
    int vibrateMs;
    /** Time stamp for delayed sound enabling. */
    long soundAllowedAt;
    /**
     * run sets this once the current time passes soundAllowedAt.
     */
    boolean soundReady;
    /** Frame counter. */
    int frameCount;
    /** Time stamp for next frame start. */
    long nextFrameAt;
    /**
     * run clears the entries from index 2 up at startup.
     */
    byte[] keyStates = new byte[3];
    /**
     * Key bit masks written by pressKey on the UI thread and read by readInput, both under the
     * canvas lock. Index 0 holds keys down, 1 keys pressed since the last read, 2 keys released
     * since the last read; a release call also writes indexes 3 and 4 because pressKey touches
     * offset, offset + 1 and offset + 2.
     */
    int[] keyFlags = new int[5];
    /** Keys held down. */
    int heldKeys;
    /** Keys pressed since the last read. */
    int newKeys;
    /**
     * Highest level reached, saved with the scores; at 0 Play starts level 0 directly, anything
     * higher opens level select.
     */
    public int bestLevel;
    /**
     * Opened and closed around each read or write in loadData and saveScores; the data lives in
     * record 1.
     */
    public static RecordStore scoreStore;
    /**
     * Five scores kept in descending order by handleNameEntry's insertion; highScoreNames runs in
     * parallel with the same index.
     */
    public int[] highScores;
    public String[] highScoreNames;
    /**
     * Persisted with the scores; loadData sets it to defaultScores[4] on first run.
     */
    public int lastScore;
    /**
     * 0 or 1, persisted; soundOn also indexes yesNo for the options label and gates playSound.
     */
    public static int vibrateOn;
    public static int soundOn;
    /**
     * When true, state 8 waits for the right soft key and then returns to the main menu;
     * showNotify and resetRound clear it.
     */
    public boolean introSkipped;

    // Canvas / Rendering
    public static DirectGraphics screenGraphics;
    /**
     * 1 makes the paint methods redraw everything instead of only what changed. paint resets it to
     * 0 after each paint and paintLevel after drawing its frame; startLevel and hideNotify set it.
     */
    public static byte full_repaint;
    /**
     * Scratch buffer of 440 pixels that renderFrame writes into before drawPixels; every sprite
     * frame drawn through it must fit, so width times height of any such frame is at most 440.
     */
    public static short[] pix_util;
    public static SpriteSheet logoSprite;
    public static SpriteSheet playerSprite;

    // Player state, positions in fixed point 16.16
    public static int player_x;
    /**
     * Fixed point 16.16: the pixel position is the value shifted right by 16 and 1 << 16 is one
     * pixel, so the walking step of 165000 is about 2.5 pixels per frame.
     */
    public static int player_y;
    /**
     * Position applied when a step animation (7 or 8) ends in updatePlayerSprite; 0 means no
     * pending move.
     */
    public static int pendingPlayerY;
    /**
     * 1 left (sprite drawn mirrored), 2 right; resetPlayer starts it at 0.
     */
    public static byte player_toward;
    /**
     * Player mode: 5 climbing up, 6 climbing down, 7 walking, 8 standing or falling, 9 firing, 10
     * hit by a ball, 11 level cleared, 12 out of time. Most gameplay updates skip modes 10 to 12.
     */
    public static byte playerMode;
    /**
     * Row of frameTable being played; rows 7 and 8 are one-shot step animations that end by
     * applying pendingPlayerY.
     */
    public static byte animation;
    public static byte animationLength;
    public static byte holdLastFrame;
    /**
     * Index into the current frameTable row; playerFrame is the sprite frame it selects.
     */
    public static byte animationStep;
    public static short playerFrame;
    /**
     * 0 to 3; tryFire decides from it how many shots may be alive, and paintHud draws icon
     * weaponType - 1 when it is above 0.
     */
    public static byte weaponType;
    /**
     * 0 means no shield; while shielded, paintPlayer cycles it through 1, 2 and 3 to animate
     * sprite frames 13 to 15.
     */
    public static byte shieldFrame;
    /**
     * Frames during which balls cannot hit the player, set to 40 after the shield absorbs a hit.
     */
    public static byte invulnerableTime;
    /**
     * resetPlayer sets 16. In mode 10 it counts one per frame before the player is thrown; in mode
     * 12 it counts down on even frames before the life is lost. While above 0 in those modes
     * paintLevel flashes the border.
     */
    public static byte deathTimer;
    /**
     * Set to 30 on a level clear and counted down to 1 before the next level starts; while nonzero
     * it also keeps checkLevelClear from firing twice.
     */
    public static byte clearTimer;
    /**
     * 0 while the hit player flies sideways; set to 1 when he hits a field side and counted up
     * past 40 while he falls.
     */
    public static byte deathFallStep;
    /**
     * freezeTime, bombStep and slowTime hold bonus effects: frames of frozen balls, the bomb's
     * current split step, and frames of slowed balls.
     */
    public static byte freezeTime;
    public static byte bombStep;
    public static byte slowTime;

    // Tiles around the player
    public static short tileHere;
    /**
     * With tileHere and the rest of this group: the low five bits of blockInfo at the player's
     * cell and its neighbours, refreshed by updatePlayerPosition. The below values are -1 when the
     * player stands on the bottom row, and the side values 0 at the left and right edges.
     */
    public static short tileLeft;
    public static short tileRight;
    public static short tileAbove;
    public static short tileAboveLeft;
    public static short tileAboveRight;
    public static short tileBelow;
    public static short tileBelowLeft;
    public static short tileBelowRight;
    /**
     * 0 standing on ground, 1 on a ladder tile, 2 nothing underneath, so falling.
     */
    public static byte groundState;
    /**
     * Frames of blinking, during which paintPlayer hides the player on two of every four frames
     * and updateInput does not let him fire.
     */
    public static byte blinkTime;

    // Bolas
    public static SpriteSheet ballSprite;
    /**
     * 20 ball slots reused across levels; spawnBalls deactivates all of them, then activates the
     * first ballCounts[level].
     */
    public static Bola[] bolas;
    public static SpriteSheet enemySprite;
    /**
     * Four enemy slots; spawnEnemy keeps at most three active.
     */
    public static Enemy[] enemies;
    /**
     * Set to 100 by spawnEnemy and counted down by updateGameTimers.
     */
    public static byte enemyDelay;
    public static byte spareFlag;
    public static SpriteSheet shotSprite;
    public static Shot[] shots;
    public static SpriteSheet blockSprite;
    /**
     * Capacity of the broken-block queue and of saved background tiles, set to 70 in initObjects.
     */
    public static short maxBrokenBlocks;
    /**
     * Saved background tiles in rows of tilesPerRow tiles: slot s lives in row s / tilesPerRow at
     * offset (s % tilesPerRow) times one tile area. The map screen also reuses row 0 to hold the
     * pixels under the current zone marker.
     */
    public static short[][] blockFrames;
    /**
     * Single-tile backup shared by all breakable blocks in rows 0 to 10 of levels 6 and 12; each
     * such block overwrites it.
     */
    public static short[] blockBackup;
    /**
     * Next free slot in blockFrames; loadLevel resets it to 0 and each saved breakable block takes
     * one.
     */
    public static short savedBlockCount;
    /**
     * Four ints per entry: crumble countdown (0 means free), blockFrames slot, tile x and tile y.
     */
    public static int[] brokenBlocks;
    /**
     * breakBlock ORs bits 5 to 7 of each hit cell into it.
     */
    public static byte hitBlockFlags;
    public static byte tilesPerRow;
    public static SpriteSheet iconSprite;
    public static Bonus[] bonuses;
    /**
     * Set to 1 while the map screen updates.
     */
    public static byte mapShown;
    /**
     * Frames left for the floating points label; paintLevel draws it at pointsPopupY when this is
     * 8 and one pixel higher for each step below.
     */
    public static short pointsPopupTime;
    public static short pointsPopupX;
    public static short pointsPopupY;
    /**
     * One random bonus per level: startLevel sets it to 1 and maybeSpawnBonus clears it after
     * spawning.
     */
    public static byte bonusAvailable;
    public static SpriteSheet miscSprite;
    /**
     * 127 means the weapon icon is up to date; paintBottomBar sets 0 so paintHud redraws the icon.
     */
    public static byte weaponIconState;
    public static int score;
    public static byte lives;
    /**
     * Last lives value paintHud drew; paintBottomBar sets 127 so the next paint redraws the icons.
     */
    public static byte lastLives;
    /**
     * Ten ticks per displayed unit: startLevel sets levelTimes[level] * 10, updateTimeLeft takes
     * one per frame, and paintHud and the bonus use timeLeft / 10.
     */
    public static int timeLeft;
    /**
     * The three digits paintHud last drew; 127 forces each to be redrawn.
     */
    public static byte lastHundreds;
    public static byte lastTens;
    public static byte lastUnits;
    /**
     * Step of the lives-icon animation in modes 10 and 11.
     */
    public static byte lifeAnim;
    /**
     * Zero-based level index 0-19; the screens show level + 1.
     */
    public static int level;
    /**
     * One short per tile of the 29 by 22 field (638 cells), index y * 29 + x. Bits 0-4 hold the
     * block type, bits 5-7 the level byte's upper bits, bits 8-14 the blockFrames slot of a
     * breakable block, and bit 15 marks cells within two tiles of most blocks.
     */
    public static short[] blockInfo;
    /**
     * Raw bytes of the current level, held only during loadLevelBlocks.
     */
    public static byte[] levelData;

    // Audio
    public static Sound introSound;
    public static Sound logoSound;
    public static Sound clearSound;
    public static Sound deathSound;
    public static Sound extraSound;
    public static Sound cheatSound;
    public static Sound gameOverSound;
    public static Sound beepSound;

    // Paleta
    public static short[] palette;
    /**
     * 0 closed, -1 open. While open, tickCounter stops frame, playSound is silent and updateGame
     * skips the timers.
     */
    public static byte pauseMenuOpen;
    /**
     * Highlighted pause entry: 0 continue, 1 back to the menu.
     */
    public static byte pauseSelection;
    public static SpriteSheet fontSprite;
    /**
     * Index into endAnim, counted down to 0; the entry it selects is passed as letter spacing to
     * drawText.
     */
    public static byte endTextStep;
    public static SpriteSheet screenImage;
    /**
     * Three letters A-Z being edited on the name-entry screen.
     */
    public static char[] nameChars;
    public static byte nameCursor;
    /** Cheat code index (31 = idle). */
    public static byte cheatIndex;
    /**
     * Row of cheatCodes being matched.
     */
    public static byte cheatCode;
    /** Whether the invincibility cheat is active. */
    public static byte cheatOn;
    /** Frame counter (incremented by tickCounter). */
    public static int frame;

    /**
     * Screens refer to these by index, so entries must keep their positions.
     */
    public static final String[] texts = {
        /*  0 */ "Continuar",
        /*  1 */ "Menu",
        /*  2 */ "Cargando",
        /*  3 */ "Fase ",
        /*  4 */ "Volver",
        /*  5 */ "Borrar",
        /*  6 */ "Records",
        /*  7 */ "Controles",
        /*  8 */ " ",
        /*  9 */ "Ok",
        /* 10 */ "pulsa una tecla",
        /* 11 */ "Nuevo record",
        /* 12 */ "introduce tu nombre",
        /* 13 */ "PUNTOS : ",
        /* 14 */ "FIN",
        /* 15 */ "TIEMPO AGOTADO",
        /* 16 */ "FASE COMPLETADA",
        /* 17 */ "GAME OVER",
        /* 18 */ "última fase",
        /* 19 */ "Selecciona fase",
        /* 20 */ "FASES",
        /* 21 */ "NO DISPONIBLE",
        /* 22 */ "TOTAL PUNTOS",
        /* 23 */ "Bonus: ",
        /* 24 */ "¡Preparado!",
        /* 25 */ "Descargar",
        /* 26 */ "Emocion",
        /* 27 */ "VERSION DEMO",
        /* 28 */ "Salir",
        /* 29 */ "Conectando...",
        /* 30 */ "Continuar",
        /* 31 */ "TRUCO ACTIVO",
        /* 32 */ "Acerca de",
        /* 33 */ "SI",
        /* 34 */ "NO"
    };

    public static final String[][] endingTexts = {
        /*0*/   {"Descarga la version",
                 "completa de Pang",
                 "desde ACMEPLAY en",
                 "emocion"}
    };

    public static final String[][] connectionTexts = {
        /* 0 */ {"Error conectando.",
                 "Compruebe el estado",
                 "de su conexion e",
                 "intentelo mas tarde."},
        /* 1 */ {"La aplicacion debe",
                 "salir para procesar",
                 "la peticion de ",
                 "conexion deseada."}
    };

    /**
     * Row 0 is the main menu and row 1 the options menu; each entry's position is the menuIndex
     * that handleMainMenu acts on.
     */
    public static final String[][] menuTexts = {
        /*0*/   {"records>",
                 "controles>",
                 "jugar>",
                 "opciones>",
                 "salir>",
                 "acerca de>"},
        /*1*/   {"sonido",
                 "menu>"}
    };

    public static final String[] clearTexts = {
        "Esta seguro de",
        "borrar los datos?"
    };

    public static final String[] introTexts = {
        "Acmeplay presenta:",
        " ",
        "Pang Demo",
        "Version"
    };

    /**
     * Indexed by soundOn to show the sound setting in the options menu.
     */
    public static final String[] yesNo = {
        " no>",
        " si>"
    };

    /**
     * Pages 0-1 show the demo notice, 2-3 the controls and goal, and 4-11 each describe one bonus
     * drawn with icon helpIcons[page - 4].
     */
    public static final String[][] helpTexts = {
        /* 0 */ {"",
                 "Descarga la version",
                 "completa con 20",
                 "fases desde ACMEPLAY",
                 "entrando en emocion"},
        /* 1 */ {"",
                 "Descarga mas jue-",
                 "gos en EMOCION ->",
                 "VIDEOJUEGOS"},
        /* 2 */ {"MOVIMIENTO",
                 " 6 : Derecha",
                 " 4 : Izquierda",
                 " 2 : Arriba",
                 " 8 : Abajo",
                 " 1, 3, 5 : Disparo"},
        /* 3 */ {"OBJETIVO",
                 "Elimina todas las",
                 "bolas de cada una",
                 "de las 20 fases que",
                 "componen el juego."},
        /* 4 */ {"   Permite hasta",
                 "   dos disparos",
                 "   simultaneos."},
        /* 5 */ {"Genera rafagas de",
                 "disparos en forma",
                 "de balas."},
        /* 6 */ {"El disparo queda",
                 "pegado al entorno",
                 "durante un tiempo."},
        /* 7 */ {" Genera un escudo",
                 " que te protegera",
                 " hasta el impacto",
                 " de alguna bola."},
        /* 8 */ {"Explota todas las",
                 "bolas hasta su nivel",
                 "mas reducido."},
        /* 9 */ {"Paraliza las bolas",
                 "durante un tiempo",
                 "determinado."},
        /*10 */ {"Da tiempo extra y",
                 "ralentiza las bolas",
                 "durante un tiempo."},
        /*11 */ {"  Proporciona una",
                 "  vida extra."}
    };

    /**
     * Compared directly with key codes; the Canvas KEY_NUM constants equal the character codes of
     * '0' to '9', so each entry is one number key.
     */
    public static final byte[][] cheatCodes = {
        /* 0 */ {'2','2','7','7','9','9','8','8','5'},
        /* 1 */ {'1','2','3','1','2','3','7','8','9'}
    };

    public static final boolean[] alphaNone = {false};
    public static final boolean[] alphaAll = {true};
    public static final boolean[] alphaMask = {true, true, false};
    public static final boolean[] alphaOne = {true};

    /* Animation frame sequences for player actions */
    public static final int[][] frameTable = {
        /*0*/   {8},
        /*1*/   {0,1,2,3},
        /*2*/   {5,5,12,6,6,12},
        /*3*/   {12,5,5,12,6,6},
        /*4*/   {9,8},
        /*5*/   {10},
        /*6*/   {11},
        /*7*/   {4},
        /*8*/   {7}
    };

    public static final int[][] pointsTable = {
        {1200 , 2000 , 3000 , 5000},
        {1200 , 1900 , 2800 , 4500}
    };

    public static final int[][] spareTable1 = {
        {190000, 210000, 230000, 255000},
        {190000, 200000, 210000, 210000},
        {200000, 220000, 245000, 270000},
        {200000, 220000, 180000, 210000}
    };

    public static final byte[][] enemyFrames = {
        {0,1,2,1},
        {3},
        {4,5},
        {4}
    };

    public static final byte[][] spareTable3 = {
        {6,7,8,9,10,11},
        {12,13,14},
        {15,16,17},
        {18},
        {19},
        {20,21,22,23}
    };

    public static final byte[][] spareTable4 = {
        {31},
        {32,28,33,28,32,31,30,29,32,28,33,28,32},
        {34,35},
        {20,21,22,23}
    };

    /* Ball spawn parameters, picked by the level's spawn list */
    public static final byte[][] ballVelocities = {
        {1,0,3}, {-1,0,3},
        {1,0,2}, {-1,0,2},
        {1,0,1}, {-1,0,1},
        {1,0,0}, {-1,0,0},
        {1,1,1,1},{1,1,1,-1},{-1,1,1,1},{-1,1,1,-1},
        {1,1,0,1},{1,1,0,-1},{-1,1,0,1},{-1,1,0,-1},
        {-1,1,2,-1}, {1,1,2,1}
    };

    /**
     * Default entry per menu id; passing it to openMenu selects that entry, and reaching it again
     * while scrolling reopens the menu.
     */
    byte[] menuDefaults;
    /**
     * Spacing values for the closing texts, used from the last entry down to the first.
     */
    byte[] endAnim;
    short[] introSizes;
    byte[] introImage;
    short[] logoSizes;
    byte[] logoImage;
    byte[] mapImage;
    byte[] fontImage;
    short[] fontSizes;
    byte[] charWidths;
    int[] defaultScores;
    /**
     * Width and height of the loading bar.
     */
    byte[] progressSize;
    byte[] playerImage;
    short[] playerSize;
    /**
     * Width and height of the player's collision box, centred on the player position.
     */
    short[] hitboxSizes;
    /**
     * Two values per sprite frame, subtracted from the player's pixel position to place that
     * frame.
     */
    short[] playerOffsets;
    short[] shieldOffsets;
    /**
     * Two bytes per animation: frame count and hold flag.
     */
    byte[] frameParams;
    short[] shotSizes;
    byte[] shotImage;
    short[] ballSizes;
    byte[] ballImage;
    short[] ballExtra;
    byte[] ballPalette1;
    byte[] ballPalette2;
    int[] spareInts1;
    int[] spareInts2;
    /**
     * Width and height of the play field, which is drawn at screen offset (6, 3).
     */
    short[] screenSize;
    byte[] backgroundImage;
    byte[] backgroundPalette;
    byte[] blockPalettes;
    byte[] helpIcons;
    /**
     * An x, y pair per map zone.
     */
    short[] mapPositions;
    /**
     * Width and height of one block tile in pixels.
     */
    short[] tileSize;
    byte[] blockImage;
    short[] iconSizes;
    byte[] iconImage;
    short[] miscSizes;
    byte[] miscImage;
    short[] enemySizes;
    byte[] enemyImage;
    byte[] spareBytes1;
    byte[] spareBytes2;
    byte[] spareBytes3;
    byte[] spareBytes4;
    byte[] spareBytes5;
    byte[] spareBytes6;
    byte[] spareBytes7;
    int[] spareInts3;
    /**
     * Per level, the starting time in displayed units.
     */
    short[] levelTimes;
    /**
     * Per level, the start tile column and row.
     */
    byte[] startPos;
    /**
     * Three percentages per level; spawnEnemy sums them to get the chance an enemy is tried each
     * frame.
     */
    byte[] enemyWeights;
    /**
     * Per level, the spawn x and a value choosing the bottom (nonzero) or the top (0).
     */
    byte[] spawnPos;
    byte[] spareBytes8;
    /**
     * Per level, 1 lets maybeSpawnBonus drop a random bonus.
     */
    byte[] bonusEnabled;
    /**
     * Per level, how many balls start; also used to find the level's start in ballSpawnList.
     */
    byte[] ballCounts;
    byte[] spareBytes9;
    /**
     * Three shorts per ball: x, y and a row index into ballVelocities.
     */
    short[] ballSpawnList;
    /**
     * State applied by updateMenu on its next call after setState.
     */
    private byte queuedState;
    /**
     * Counts from 5 to 0 while sprites load, one step per frame; it also drives the loading bar.
     */
    private byte loadStep;
    private SpriteSheet backgroundSprite;
    private DirectGraphics backgroundGraphics;
    private Font smallFont;
    /**
     * All entries of the current menu joined, then repeated three times so the strip can shift
     * left and right around the middle copy.
     */
    private String menuLabel;
    /**
     * Left x of menuLabel, recomputed by paintMainMenu so the selected entry is centred.
     */
    private short menuX;
    private byte menuIndex;
    private byte menuId;
    /**
     * Menu state: 0 records, 1 menu, 2 controls, 3 name entry, 4 level select, 6 exit notice, 7
     * and 8 connection, 64 about.
     */
    private byte state;
    /**
     * State resetRound enters on the next return to the menus; after that it goes back to 1.
     * updateGame sets it to 3 when a finished game beats a record.
     */
    private byte resumeState;
    /**
     * Pixel width of each entry of the current menu.
     */
    private byte[] menuWidths;
    /** Help page index (0-11). */
    private byte helpPage;
    /** State entry time (ms). */
    private long startTime;
    /**
     * Bonus points per remaining time unit, set by startLevel from the level.
     */
    private int multiplier;

    /**
     * Returns a stream positioned pos bytes into resource rsc, or null if anything throws while
     * opening it.
     */
    private DataInputStream openResource(String rsc, int pos)
    {
        try {
            DataInputStream r = new DataInputStream(this.getClass().getResourceAsStream(rsc));
            skipBytes(r, pos);
            return r;
        } catch (Exception e) {}
        return null;
    }

    /**
     * Skips off bytes and does nothing for zero or negative counts; errors are ignored, so a short
     * resource leaves the stream where it stopped.
     */
    private static void skipBytes(DataInputStream stream, int off)
    {
        if (off > 0) {
            try {
                stream.skipBytes(off);
            } catch (Exception e) {}
        }
    }

    /** Closes the given data input stream. */
    private static void closeStream(DataInputStream stream) {
        try {
            stream.close();
        } catch (Exception e) {}
    }

    /**
     * Reads a big-endian short, returning -1 if the read fails.
     */
    private static short readShortValue(DataInputStream stream) {
        try {
            return stream.readShort();
        } catch (Exception e) {}
        return -1;
    }

    /**
     * Fills data completely; a failed read leaves the rest of the array as it was.
     */
    private static void readBytes(DataInputStream stream, byte[] data) {
        try {
            stream.readFully(data);
        } catch (Exception e) {}
    }

    /**
     * Reads s.length big-endian shorts in one block; for example bytes 0x01, 0x2C become 300.
     */
    private void readShorts(DataInputStream r, short[] s) {
        byte[] buf = new byte[s.length*2];
        readBytes(r, buf);
        for (int i = 0; i < s.length; i++) {
            s[i] = (short) (((buf[i*2] & 0xff) << 8) | (buf[i*2+1] & 0xff));
        }
    }

    /**
     * Same for ints: bytes 0x00, 0x01, 0x86, 0xA0 become 100000.
     */
    private void readInts(DataInputStream r, int[] data) {
        byte[] buf = new byte[data.length*4];
        readBytes(r, buf);
        for (int j = 0; j < data.length; j++) {
            data[j] = ((buf[j*4] & 0xff) << 24)
                | ((buf[j*4+1] & 0xff) << 16)
                | ((buf[j*4+2] & 0xff) << 8)
                | (buf[j*4+3] & 0xff);
        }
    }

    /** Loads an int table by index from /stuff.tbin. */
    private int[] loadIntTable(int index) {
        // The table index starts at byte 48 of /stuff.tbin
        DataInputStream r = openResource("/stuff.tbin", 48);
        // Index entry i is a short at byte 48 + 2i whose value counts from that entry itself:
        // after reading it the stream is at 48 + 2i + 2, so skipping offset - 2 lands on 48 + 2i +
        // offset. There a short count precedes count ints. With i = 7 and offset 100, the count is
        // at byte 162 and the data starts at 164.
        skipBytes(r, index * 2);
        short offset = readShortValue(r);
        skipBytes(r, offset - 2);
        int count = readShortValue(r);
        int[] data = new int[count];
        readInts(r, data);
        closeStream(r);
        return data;
    }

    /** Loads a short table by index from /stuff.tbin. */
    private short[] loadShortTable(int index) {
        // Same index layout as loadIntTable, with count shorts after the count.
        DataInputStream r = openResource("/stuff.tbin", 48);
        skipBytes(r, index * 2);
        short offset = readShortValue(r);
        skipBytes(r, offset - 2);
        int count = readShortValue(r);
        short[] data = new short[count];
        readShorts(r, data);
        closeStream(r);
        return data;
    }

    /** Loads a byte table by index from /stuff.tbin. */
    private byte[] loadByteTable(int index) {
        // Same index layout, with count raw bytes after the count.
        DataInputStream r = openResource("/stuff.tbin", 48);
        skipBytes(r, index * 2);
        short offset = readShortValue(r);
        skipBytes(r, offset - 2);
        int count = readShortValue(r);
        byte[] data = new byte[count];
        readBytes(r, data);
        closeStream(r);
        return data;
    }

    /**
     * Deferred switch: the handler that calls this still finishes its frame in the old state.
     */
    private void setState(byte state) {
        stateQueued = true;
        queuedState = state;
    }

    /**
     * Entry point back to the menus after loading or a game: enters resumeState and resets it to
     * 1. State 7 also arms pendingSwitch, 3 opens name entry and 1 opens the main menu with the
     * cheat matcher idle. Input and any earlier queued state are dropped first so no key or old
     * switch leaks into the new screen.
     */
    private void resetRound() {
        clearInput();
        stateQueued = false;
        if (resumeState != 7) {
            introSkipped = false;
        } else {
            pendingAction = 1;
            pendingSwitch = true;
        }
        ready = false;
        if (resumeState == 3) {
            openNameEntry();
        }
        if (resumeState == 1) {
            openMenu((byte) 0, menuDefaults[0]);
            cheatIndex = 31;
        }
        // openMenu sets state 1 as a side effect, so the resumed state is written last to take
        // effect.
        state = resumeState;
        resumeState = 1;
        confirming = false;
        System.gc();
    }

    private void stopIntroSound() {
        if (introSound != null) {
            stopSound(introSound);
            introSound = null;
        }
    }

    /**
     * Runs one menu frame: either applies a queued state and restarts frame, or runs the current
     * state's handler. tickCounter then advances frame, so a restart to 0 means frame is 1 at the
     * next paint and the screen redraws in full. A command from a handler that also queued a new
     * state is discarded.
     */
    private byte updateMenu() {
        byte command = 0;
        if (! stateQueued) {
            command = updateState();
        } else {
            stateQueued = false;
            state = queuedState;
            frame = 0;
        }
        tickCounter();
        if (stateQueued)
            return 0;
        return command;
    }

    /**
     * Builds the strip for menu id, keeps menuIndex when defaultIndex is 127, and restarts frame
     * so paintMainMenu redraws the background. The font's first palette is reset to 3 in case a
     * previous screen changed it.
     */
    private void openMenu(byte id, byte defaultIndex) {
        fontSprite.palettes[0] = 3;
        if (defaultIndex != (byte) 127)
            menuIndex = defaultIndex;
        menuId = id;
        state = 1;
        menuLabel = "";
        // Widths are stored as bytes, so each entry must be narrower than 128 pixels.
        menuWidths = new byte[menuTexts[menuId].length];
        for (int i = 0; i < menuTexts[menuId].length; i++) {
            String str = menuTexts[menuId][i];
            if (menuId == 1 && i == 0) {
                // The sound toggle shows its current value
                str = str + yesNo[soundOn];
            }
            menuLabel = menuLabel + str;
            menuWidths[i] = (byte) textWidth(str, 0);
        }
        menuLabel = menuLabel + menuLabel + menuLabel;
        frame = 0;
        clearInput();
    }

    private void openRecords() {
        setState((byte)0);
    }

    /**
     * Starts the selection at level 0 only when entering from another state.
     */
    private void openLevelSelect() {
        if (state != 4) {
            setState((byte)4);
            level = 0;
            atBoundary = false;
        }
    }

    private void openAbout() {
        setState((byte)64);
    }

    /**
     * The name starts as AAA with the cursor on the first letter.
     */
    private void openNameEntry() {
        setState((byte)3);
        nameChars[0] = 'A';
        nameChars[1] = 'A';
        nameChars[2] = 'A';
        nameCursor = 0;
    }

    /**
     * Always opens on help page 0.
     */
    private void openControls() {
        setState((byte)2);
        helpPage = 0;
    }

    /**
     * Bits 0x10000000 and 0x20000000 are the left and right soft keys, matching the label sides
     * drawScreenFrame uses, and 0x10 is the select key. Navigation reads heldKeys, but clearInput
     * at the end drops every bit each frame, so a held key moves the selection once per press.
     */
    private byte updateState() {
        byte command = 0;
        if (state == 1) {
            // Either soft key or select confirms the highlighted entry.
            if ((newKeys & 0x30000000) > 0 || (newKeys & 0x10) > 0) {
                command = handleMainMenu();
            } else if ((heldKeys & 4) > 0) { // left
                menuIndex--;
                if (menuIndex < 0)
                    menuIndex = (byte) (menuTexts[menuId].length - 1);
                // Moving left shifts the strip right by the new entry's width; moving right shifts
                // it left by the old entry's width.
                menuX += menuWidths[menuIndex];
                // Landing on the default entry reopens the menu, which rebuilds the strip and
                // restarts frame.
                if (menuDefaults[menuId] == menuIndex)
                    openMenu(menuId, menuDefaults[menuId]);
            } else if ((heldKeys & 8) > 0) { // right
                menuX -= menuWidths[menuIndex];
                menuIndex++;
                if (menuIndex > menuTexts[menuId].length - 1)
                    menuIndex = 0;
                if (menuDefaults[menuId] == menuIndex)
                    openMenu(menuId, menuDefaults[menuId]);
            }
        } else if (state == 0 && (newKeys & 0x30000000) > 0) {
            // The records screen reacts only to soft keys.
            command = handleScores();
        } else if (state == 2) {
            command = handleControls();
        } else if (state == 3) {
            command = handleNameEntry();
        } else if (state == 4) {
            command = handleLevelSelect();
        } else if (state == 6) {
            command = handleExitNotice();
        } else if (state == 7) {
            // The first update after resetRound only clears pendingSwitch; the next one moves to
            // state 8.
            if (pendingSwitch) {
                pendingSwitch = false;
            } else {
                state = 8;
            }
        } else if (state == 8) {
            command = handleConnection();
        } else if (state == 64) {
            command = handleAbout();
        }
        clearInput();
        return command;
    }

    /**
     * Acts on menuIndex in the order of menuTexts. Returning 3 makes updateFrame start a game;
     * states set through setState take effect on the next frame.
     */
    private byte handleMainMenu() {
        int command = 0;
        if (menuId == (byte)0) {
            if (menuIndex == 0) {
                openRecords();
            } else if (menuIndex == 1) {
                openControls();
            } else if (menuIndex == 2) {
                // With bestLevel 0 only level 0 is open, so Play skips level select. score is
                // reset in both cases.
                if (bestLevel != 0)
                    openLevelSelect();
                else {
                    command = 3;
                    level = 0;
                }
                score = 0;
            } else if (menuIndex == 3) {
                openMenu((byte)1, menuDefaults[1]);
            } else if (menuIndex == 4) {
                state = 6;
                frame = 0;
            } else if (menuIndex == 5) {
                openAbout();
            }
        } else if (menuId == (byte)1) {
            if (menuIndex == 0) {
                // Flips between 0 and 1: for 1, ~1 is -2 and -2 & 1 is 0; for 0, ~0 is -1 and -1 &
                // 1 is 1. Reopening with 127 keeps the cursor on the sound entry while the label
                // is rebuilt with the new value.
                soundOn = ~ soundOn & 1;
                openMenu((byte)1, (byte)127);
            } else {
                // Leaving the options menu saves, which is where the sound setting gets stored.
                openMenu((byte) 0, menuDefaults[0]);
                saveScores((byte) 0);
            }
        }
        return (byte) command;
    }

    /**
     * Right soft key means yes or back and left means clear or no, matching the labels
     * drawScreenFrame puts on each side. Clearing restores defaultScores with *** names and saves
     * at once. frame is reset on every soft key so the screen redraws.
     */
    private byte handleScores() {
        if (confirming) {
            if ((newKeys & 0x20000000) > 0) {
                for (int i = 0; i < 5; i++) {
                    highScores[i] = defaultScores[i];
                    highScoreNames[i] = "***";
                }
                saveScores((byte) 0);
                confirming = false;
            } else if ((newKeys & 0x10000000) > 0) {
                confirming = false;
            }
            frame = 0;
        } else {
            if ((newKeys & 0x20000000) > 0)
                openMenu((byte) 0, menuDefaults[0]);
            else if ((newKeys & 0x10000000) > 0) {
                confirming = true;
            }
            frame = 0;
        }
        clearInput();
        return 0;
    }

    /**
     * The left soft key on pages 0 and 1 only restarts frame, redrawing the page. Up and down step
     * through the pages, stopping at the first and last.
     */
    private byte handleControls() {
        if ((newKeys & 0x10000000) > 0 && helpPage < 2) {
            frame = 0;
            return 0;
        } else if ((newKeys & 0x20000000) > 0)
            openMenu((byte) 0, menuDefaults[0]);
        else if ((heldKeys & 1) > 0 && helpPage != 0) {
            helpPage--;
            frame = 0;
        } else if ((heldKeys & 2) > 0 && helpPage < helpTexts.length - 1) {
            helpPage++;
            frame = 0;
        }
        clearInput();
        return 0;
    }

    /**
     * The right soft key or any fire or select key saves the name. The score goes before the first
     * entry it beats and lower entries move down one place, dropping the last: scores 500, 400,
     * 300, 200, 100 and a score of 350 give 500, 400, 350, 300, 200. A tie goes below the equal
     * entry because the test is strict.
     */
    private byte handleNameEntry() {
        if ((newKeys & 0x20000000) > 0 || (newKeys & 0x70) > 0) {
            for (int i = 0; i < 5; i++) {
                if (highScores[i] < score) {
                    for (int j = 0; j < 4 - i; j++) {
                        highScores[4 - j] = highScores[3 - j];
                        highScoreNames[4 - j] = highScoreNames[3 - j];
                    }
                    highScores[i] = score;
                    highScoreNames[i] = new String(nameChars);
                    break;
                }
            }
            state = 0;
            saveScores((byte)0);
            frame = 0;
        }
        // Left and right move the cursor within 0-2; up and down step the current letter, wrapping
        // between A and Z.
        if ((heldKeys & 4) > 0) {
            nameCursor--;
            if (nameCursor < 0)
                nameCursor = 0;
        } else if ((heldKeys & 8) > 0) {
            nameCursor++;
            if (nameCursor > 2)
                nameCursor = 2;
        } else if ((heldKeys & 1) > 0) {
            nameChars[nameCursor]--;
            if (nameChars[nameCursor] < 'A')
                nameChars[nameCursor] = 'Z';
        } else if ((heldKeys & 2) > 0) {
            nameChars[nameCursor]++;
            if (nameChars[nameCursor] > 'Z')
                nameChars[nameCursor] = 'A';
        }
        clearInput();
        return 0;
    }

    /**
     * Levels 0-2 can be played once reached (level <= bestLevel). Levels 3-19 show the download
     * text. Selection wraps 19 to 0 and 0 to 19.
     */
    private byte  handleLevelSelect() {
        int command = 0;
        // The right soft key returns to the menu from levels 3-19 and from unlocked levels; on a
        // locked level below 3 it does nothing.
        if ((newKeys & 0x20000000) > 0) {
            if (level >= 3)
                openMenu((byte) 0, menuDefaults[0]);
            else if (level <= bestLevel)
                openMenu((byte)0, menuDefaults[0]);
        } else if ((newKeys & 0x10000000) > 0 || (newKeys & 0x70) > 0)
            if (level < 3 && level <= bestLevel) {
                // The left soft key or a fire key on an unlocked level 0-2 starts it with score 0;
                // the same keys on levels 3-19 go to state 7, the connection screen.
                command = 3;
                score = 0;
                frame = 0;
            } else if (level >= 3) {
                state = 7;
                frame = 0;
            }
        // needsRedraw marks a crossing between the two layouts. paintLevelSelect then redraws the
        // full frame once and clears it.
        if ((heldKeys & 8) > 0) {
            // Right from 19 wraps to 0 with a redraw; from 2 to 3 it redraws unless atBoundary is
            // already set; any level above 3 clears atBoundary so a later return to 3 redraws
            // again.
            level++;
            if (level >= 20) {
                needsRedraw = true;
                level = 0;
            } else {
                if (level >= 3) {
                    // Redraw once when crossing into the levels not in the demo
                    if (level == 3) {
                        if (!atBoundary) {
                            needsRedraw = true;
                            atBoundary = true;
                        }
                    } else {
                        atBoundary = false;
                    }
                }
            }
        } else if ((heldKeys & 4) > 0) {
            // Left from 3 to 2 sets atBoundary and so always redraws; from 0 it wraps to 19 and
            // also redraws. Moves among 0, 1 and 2, and among levels 3 and above, do not.
            level--;
            if (level < 3) {
                if (level == 2) atBoundary = true;
                if (level < 0) {
                    level = 19;
                    atBoundary = true;
                }
                if (atBoundary) {
                    needsRedraw = true;
                    atBoundary = false;
                }
            }
        }
        clearInput();
        return (byte) command;
    }

    /**
     * Only the right soft key, labelled Salir, acts; command 1 ends the application.
     */
    private byte handleExitNotice() {
        int command = 0;
        if ((newKeys & 0x20000000) > 0)
            command = 1;
        clearInput();
        return (byte) command;
    }

    /**
     * With introSkipped set it waits for the right soft key and returns to the main menu.
     * Otherwise it exits when ready is set, or falls back to the main menu at once.
     */
    private byte handleConnection() {
        int command = 0;
        if (introSkipped) {
            if ((newKeys & 0x20000000) > 0) {
                state = 1;
                openMenu((byte) 0, menuDefaults[0]);
                clearInput();
                introSkipped = false;
            }
        } else if (ready) {
            command = 1;
        } else {
            openMenu((byte) 0, menuDefaults[0]);
        }
        clearInput();
        return (byte) command;
    }

    /**
     * Either soft key returns to the main menu.
     */
    private byte handleAbout() {
        if ((newKeys & 0x30000000) > 0) {
            openMenu((byte) 0, menuDefaults[0]);
            clearInput();
        }
        return 0;
    }

    /**
     * Paint counterpart of updateState, one method per state; states 7 and 8 share a screen.
     */
    private void paintMenus(Graphics g) {
        if (state == 1) {
            paintMainMenu(g);
        } else if (state == 0) {
            paintScores(g);
        } else if (state == 2) {
            paintControls(g);
        } else if (state == 3) {
            paintNameEntry(g);
        } else if (state == 4) {
            paintLevelSelect(g);
        } else if (state == 6) {
            paintExitNotice(g);
        } else if (state == 7) {
            paintConnection(g);
        } else if (state == 8) {
            paintConnection(g);
        } else if (state == 64) {
            paintAbout(g);
        }
    }

    /**
     * At frame 1 or on a full repaint the title image is drawn. The menu strip is redrawn every
     * frame, but skipped while newKeys is nonzero; the soft-key boxes below turn orange while
     * their key is newly pressed.
     */
    private void paintMainMenu(Graphics g) {
        if (frame == 1 || full_repaint == 1) {
            drawFullScreenImage(g, "pang_scr.bin", introImage, 0);
        }
        if (frame >= 1 || full_repaint == 1) {
            if (newKeys == 0) {
                // Start at the centre, subtract one full copy so the middle of the tripled label
                // is shown, then the entries before the selection, then half the selected entry
                // less half of ">". With six entries each 40 wide and menuIndex 2: 64 - 240 - 80 -
                // 20 plus half the width of ">".
                menuX = 64;
                for (int i = 0; i < menuTexts[menuId].length; i++) {
                    menuX -= menuWidths[i];
                }
                for (int i = 0; i < menuIndex; i++) {
                    menuX -= menuWidths[i];
                }
                menuX -= menuWidths[menuIndex] / 2 - textWidth(">", 0) / 2;
                g.setColor(0x555555);
                g.fillRect(0, 108, 128, 20);
                fontSprite.palettes[0] = 4;
                drawText(g, menuLabel, menuX, 110, 0, 4);
                fontSprite.palettes[0] = 3;
                // The selected entry is drawn again over the strip in palette 3 instead of 4, with
                // a leading "<".
                String s = "<" + menuTexts[menuId][menuIndex];
                if (menuId == 1 && menuIndex == 0) {
                    s = s + yesNo[soundOn];
                }
                drawText(g, s, 64 - menuWidths[menuIndex] / 2 - textWidth(">", 0) / 2 - 1, 110, 0, 4);
            }
            g.setColor(0);
            g.fillRect(0, 108, 128, 1);
            // Black boxes behind the two soft-key labels.
            g.fillRect(0, 108, 20, 20);
            if ((newKeys & 0x10000000) > 0 || (newKeys & 0x10) > 0) {
                g.setColor(0xFF7F00);
                g.fillRect(1, 109, 18, 18);
            }
            g.setColor(0);
            g.fillRect(108, 108, 20, 20);
            if ((newKeys & 0x20000000) > 0 || (newKeys & 0x10) > 0) {
                g.setColor(0xFF7F00);
                g.fillRect(109, 109, 18, 19);
            }
            drawText(g, texts[9], 3, 110, 0, 4);
            drawText(g, texts[9], 111, 110, 0, 4);
        }
        drawText(g, "VERSION DEMO", 64, 95, 0, 1);
    }

    /**
     * The panel redraws only at frame 1 or on a full repaint; the confirmation text sits lower (y
     * 50 instead of 30) and replaces the score list.
     */
    private void paintScores(Graphics g) {
        int y;
        if (confirming)
            y = 50;
        else
            y = 30;
        if (frame == 1 || full_repaint == 1) {
            if (confirming) {
                drawScreenFrame(g, (byte)6, (byte)34, (byte)33);
                for (int i = 0; i < clearTexts.length; i++) {
                    drawText(g, clearTexts[i], 64, y + i * 13, 0, 1);
                }
                return;
            }
            drawScreenFrame(g, (byte)6, (byte)5, (byte)4);
            for (int i = 0; i < 5; i++) {
                drawText(g, highScoreNames[i], 25, y + i * 13, 0, 4);
                drawText(g, Integer.toString(highScores[i]), 65, y + i * 13, 0, 4);
            }
        }
    }

    /**
     * Pages 0-3 are text under a title: the demo notice on 0 and 1, the page's own first line on 2
     * and 3. Pages from 4 show a panel from misc frame 10, the bonus icon for that page and its
     * text below the icon. The ^ and _ marks show whether paging up or down is possible.
     */
    private void paintControls(Graphics g) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        if (frame == 1 || full_repaint == 1) {
            drawScreenFrame(g, (byte)7, (byte)8, (byte)4);
            if (helpPage < 4) {
                if (helpPage < 2) {
                    drawText(g, texts[27], 64, 23, 0, 1);
                } else {
                    drawText(g, helpTexts[helpPage][0], 64, 23, 0, 1);
                }
                for (int i = 0; i < helpTexts[helpPage].length - 1; i++) {
                    drawText(g, helpTexts[helpPage][i + 1], 10, 34 + 11 * (i + 1), 0, 4);
                }
            } else if (helpPage < helpTexts.length) {
                miscSprite.renderFrame(pix_util, (byte)10);
                // Sprite widths and heights come from miscSizes pairs: frame 10 uses entries 20
                // and 21.
                dg.drawPixels(pix_util, true, 0, miscSizes[20], 64 - miscSizes[20] / 2, 27, miscSizes[20], miscSizes[21], 0, 4444);
                iconSprite.draw(dg, helpIcons[helpPage - 4], 64 - iconSizes[0] / 2, 28, 0);
                for (int i = 0; i < helpTexts[helpPage].length; i++) {
                    drawText(g, helpTexts[helpPage][i], 10, 34 + (iconSizes[1] << 1) + 11 * i, 0, 4);
                }
            }
        }
        if (helpPage > 0) {
            drawText(g, "^", 64, 108, 0, 1);
        }
        if (helpPage < helpTexts.length - 1) {
            drawText(g, "_", 64, 113, 0, 1);
        }
    }

    /**
     * Static parts draw once; the three letter boxes redraw every frame with the cursor's box in
     * orange.
     */
    private void paintNameEntry(Graphics g) {
        if (frame == 1 || full_repaint == 1) {
            drawScreenFrame(g, (byte)11, (byte)8, (byte)9);
            drawText(g, Integer.toString(score), 64, 24, 0, 1);
            drawText(g, texts[12], 64, 40, 0, 1);
            g.setColor(0xFF7F00);
            g.fillRect(35, 67, 58, 20);
            drawText(g, "<", 24, 67, 0, 1);
            drawText(g, ">", 104, 67, 0, 1);
            drawText(g, "^", 64, 50, 0, 1);
            drawText(g, "_", 64, 84, 0, 1);
        }
        if (frame >= 1 || full_repaint == 1) {
            for (int i = 0; i < 3; i++) {
                int c = 0x555555;
                if (i == nameCursor) {
                    c = 0xFF7F00;
                }
                g.setColor(c);
                g.fillRect(36 + i * 19, 68, 18, 18);
                drawText(g, new String(nameChars, i, 1), 44 + i * 19, 70, 0, 1);
            }
        }
    }

    /**
     * Static frame at frame 1; then each frame the bottom bar, the current layout's text and the
     * number box. Levels 3-19 put the number lower (y 82) under the download text; locked levels
     * show the number in palette 4 and NO DISPONIBLE instead of the Ok label.
     */
    private void paintLevelSelect(Graphics g) {
        if (frame == 1 || full_repaint == 1) {
            drawScreenFrame(g, (byte)20, (byte)9, (byte)4);
        }
        if (frame >= 1 || full_repaint == 1) {
            g.setColor(0x555555);
            g.fillRect(0, 108, 128, 20);
            g.setColor( 0 );
            g.fillRect( 0, 108, 128, 1 );
            if (level >= 3) {
                // Repaint once when the download message first appears
                if (needsRedraw) {
                    drawScreenFrame(g, (byte) 20, (byte) 8, (byte) 4);
                    needsRedraw = false;
                }
                for (int i = 0; i < endingTexts[0].length; i++)
                    drawText(g, endingTexts[0][i], 8, 25 + 13 * i, 0, 4);
                drawText(g, texts[4], 126, 110, 0, 8);
            } else if (level > bestLevel) {
                // Locked level: only repaint once when entering
                if (needsRedraw) {
                    drawScreenFrame(g, (byte)20, (byte)8, (byte)4);
                    drawText(g, texts[19], 64, 35, 0, 1);
                    needsRedraw = false;
                }
                drawText(g, texts[21], 64, 110, 0, 1);
            } else {
                // Selectable level: only repaint once when entering
                if (needsRedraw) {
                    drawScreenFrame(g, (byte)20, (byte)8, (byte)4);
                    drawText(g, texts[19], 64, 35, 0, 1);
                    needsRedraw = false;
                }
                drawText(g, texts[9], 2, 110, 0, 4);
                drawText(g, texts[4], 126, 110, 0, 8);
            }
            if (level >= 3) {
                drawText(g, "<", 34, 82, 0, 1);
                drawText(g, ">", 92, 82, 0, 1);
            } else {
                drawText(g, "<", 34, 50, 0, 1);
                drawText(g, ">", 92, 50, 0, 1);
            }
            if (level < 3) {
                g.setColor(0xFF7F00);
                g.fillRect(46, 50, 36, 18);
                g.setColor(0x555555);
                g.fillRect(47, 51, 34, 16);
            } else {
                g.setColor(0xFF7F00);
                g.fillRect(46, 80, 36, 18);
                g.setColor(0x555555);
                g.fillRect(47, 81, 34, 16);
            }
        }
        if (level >= 3) {
            fontSprite.palettes[0] = 4;
            drawText(g, Integer.toString(level + 1), 64, 82, 0, 1);
        } else {
            if (level > bestLevel)
                fontSprite.palettes[0] = 4;
            drawText(g, Integer.toString(level + 1), 64, 52, 0, 1);
        }
        fontSprite.palettes[0] = 3;
        if (level < 3)
            drawText(g, texts[19], 64, 35, 0, 1);
    }

    /**
     * Drawn once: the demo title, the download text and the Salir label that handleExitNotice
     * answers to.
     */
    private void paintExitNotice(Graphics g) {
        if (frame == 1 || full_repaint == 1) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            g.fillRect( 0, 108, 128, 1 );
            g.fillRect(0, 108, 20, 20);
            g.fillRect(108, 108, 20, 20);
            drawText(g, texts[27], 64, 2, 0, 1);
            for (int i = 0; i < endingTexts[0].length; i++) {
                drawText(g, endingTexts[0][i], 10, 5 + (iconSizes[1] << 1) + 13 * i, 0, 4);
            }
            drawText(g, texts[28], 126, 110, 0, 8);
        }
    }

    /**
     * The screen is blanked at frame 1; from frame 10 the chosen message is redrawn every frame,
     * centred vertically: 4 lines of 16 pixels start at 64 - 32 = 32.
     */
    private void paintConnection(Graphics g) {
        int y;
        if (frame == 1 || full_repaint == 1) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            g.fillRect( 0, 108, 128, 1 );
            g.fillRect(0, 108, 20, 20);
            g.fillRect(108, 108, 20, 20);
        }
        if (frame >= 10 && connectError) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            g.fillRect( 0, 108, 128, 1 );
            g.fillRect(0, 108, 20, 20);
            g.fillRect(108, 108, 20, 20);
            y = 64 - connectionTexts[0].length * 16 / 2;
            for (int i = 0; i < connectionTexts[0].length; i++) {
                drawText(g, connectionTexts[0][i], 64, y, 0, 1);
                y += 16;
            }
            drawText(g, texts[1], 126, 110, 0, 8);
        }
        if (frame >= 10 && !connectError && appMustExit) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            g.fillRect( 0, 108, 128, 1 );
            g.fillRect(0, 108, 20, 20);
            g.fillRect(108, 108, 20, 20);
            y = 64 - connectionTexts[1].length * 16 / 2;
            for (int i = 0; i < connectionTexts[1].length; i++) {
                drawText(g, connectionTexts[1][i], 64, y, 0, 1);
                y += 16;
            }
            drawText(g, texts[28], 2, 110, 0, 4);
            drawText(g, texts[1], 126, 110, 0, 8);
        }
    }

    /**
     * Lines go 13 pixels apart, and one more line follows the last text entry.
     */
    private void paintAbout(Graphics g) {
        if (frame == 1 || full_repaint == 1) {
            drawScreenFrame(g, (byte)32, (byte)4, (byte)4);
            int i ;
            for (i = 0; i < introTexts.length; i++) {
                drawText(g, introTexts[i], 64, 30 + i * 13, 0, 1);
            }
            drawText(g, "1.0.11", 64, 30 + i * 13, 0, 1);
        }
    }

    /**
     * New game: 3 lives, zone map first, pause menu closed.
     */
    private void resetGame() {
        resetLives();
        changeScreen((byte) 1);
        clearInput();
        pauseMenuOpen = 0;
        pauseSelection = 0;
    }

    private void finishFrame() {
        clearInput();
    }

    /**
     * Entering screen 2 restarts the current level and entering 5 plays the game-over clip; frame
     * restarts so the new screen draws in full.
     */
    private void changeScreen(byte newScreen) {
        if (newScreen == 2) {
            startLevel();
        }
        if (newScreen == 5) {
            playSound(gameOverSound);
        }
        screen = newScreen;
        frame = 0;
    }

    /**
     * Returns 2 to go back to the menus, otherwise 0. On the map any new key starts the level. On
     * screen 2 the pause menu runs first, and the first 20 frames only show the level banner while
     * nothing moves. On screens 4 and 5 any new key leaves, queueing name entry through
     * resumeState when the score beats a record.
     */
    private byte updateGame() {
        if (screen == 1) {
            mapShown = 1;
            if (introSound != null) {
                introSound.stop();
                introSound = null;
            }
        }
        if (screen == 2) {
            if (handlePauseMenu()) {
                frame = 0;
                clearInput();
                return 2;
            }
            // Game logic waits 20 frames so the banner can be read; lifeLost is cleared at that
            // point.
            if (frame >= 20) {
                if (lifeLost) {
                    lifeLost = false;
                }
                if (pauseMenuOpen == 0) {
                    updateGameTimers();
                }
            }
        } else if (newKeys != 0) {
            if (screen == 1) {
                screen = 2;
                pauseMenuOpen = 0;
                startLevel();
            } else if (screen == 5) {
                if (isHighScore()) {
                    resumeState = 3;
                }
                return 2;
            } else if (screen == 4) {
                if (isHighScore()) {
                    resumeState = 3;
                }
                return 2;
            }
            if ((newKeys & 0x30000000) != 0 || ((newKeys & 0x70) != 0 && frame >= 3)) {
                if (screen == 4) {
                    if (isHighScore()) {
                        resumeState = 3;
                    }
                    return 2;
                } else if (screen == 5) {
                    if (isHighScore()) {
                        resumeState = 3;
                    }
                    return 2;
                }
            }
            // A restarted frame makes the next paint a full redraw.
            frame = 0;
            clearInput();
        }
        tickCounter();
        return 0;
    }

    /**
     * Screens 4 and 5 redraw the whole ending every frame. The map draws the image, the zone
     * markers and the score, then blinks the current zone's marker. Screen 2 paints the level.
     */
    private void paintGame(Graphics g) {
        if (screen == 4) { // FIN
            paintEnding(g, (byte) 0);
            return;
        } else if (screen == 5) { // GAME OVER
            // With the cheat active the game-over screen shows a score of 0.
            if (cheatOn != 0) {
                score = 0;
            }
            paintEnding(g, (byte) 1);
            return;
        } else if (screen == 1) { // MAPA
            if (frame >= 1 || full_repaint == 1) {
                drawFullScreenImage(g, "mapa_pang.bin", mapImage,0);
                DirectGraphics dg = DirectUtils.getDirectGraphics(g);

                // Saves the background under the current zone's marker into blockFrames[0] before
                // any marker is drawn, so the blink below can alternate between it and the marker.
                // The zone is level / 4, with its x and y at mapPositions[2 * zone].
                dg.getPixels(blockFrames[0], 0, miscSizes[24], mapPositions[level/4*2], mapPositions[level/4*2+1], miscSizes[24], miscSizes[25], 4444);

                // Five zones; those before the current one get a second frame drawn one pixel up
                // and left.
                for(int i=0; i<5; i++) {
                    miscSprite.renderFrame(pix_util, (byte)12);
                    dg.drawPixels(pix_util, true, 0, miscSizes[24], mapPositions[i*2], mapPositions[i*2+1], miscSizes[24], miscSizes[25],0, 4444);

                    if(i<level/4) {
                        miscSprite.renderFrame(pix_util, (byte)13);
                        dg.drawPixels(pix_util, true, 0, miscSizes[26], mapPositions[i*2]-1, mapPositions[i*2+1]-1, miscSizes[26], miscSizes[27], 0, 4444);
                    }
                }

                g.setColor(0xA8EC);

                if (score != 0) {
                    g.setFont(smallFont);
                    // Time bonus line: with timeLeft 450 and multiplier 100 it reads Bonus: 45x100
                    // : 4500. The bonus is added to score before the map opens. A score of 0 shows
                    // the ready message instead.
                    g.drawString(texts[23]+Integer.toString(timeLeft/10)+"x"+Integer.toString(multiplier)+" : "+Integer.toString((timeLeft/10)*multiplier),64,85,Graphics.HCENTER|Graphics.TOP);
                    g.drawString(texts[13]+Integer.toString(score),64,97,Graphics.HCENTER|Graphics.TOP);
                } else {
                    g.drawString(texts[24],64,91,Graphics.HCENTER|Graphics.TOP);
                }
            }

            if (frame >= 1 || full_repaint == 1) {
                DirectGraphics dg = DirectUtils.getDirectGraphics(g);

                // Blink the marker of the current zone
                if (frame%8>3) {
                    // The current zone shows the saved background on four frames of eight and, on
                    // the other four, the marker frame still held in pix_util from the last loop
                    // pass.
                    dg.drawPixels(blockFrames[0], true, 0, miscSizes[24], mapPositions[level/4*2],mapPositions[level/4*2+1],miscSizes[24],miscSizes[25],0,4444);
                } else {
                    dg.drawPixels(pix_util, true, 0, miscSizes[24], mapPositions[level/4*2], mapPositions[level/4*2+1], miscSizes[24], miscSizes[25], 0, 4444);
                }

                paintFooter(g);
                return;
            }
        } else if (screen == 2) {
            if (!backgroundDrawn) {
                g.setColor( 0 );
                g.fillRect( 0, 0, 128, 128 );
                backgroundDrawn = true;
            }
            paintLevel(g);
        }
    }

    /**
     * lives starts at 3.
     */
    private void resetLives() {
        clearInput();
        lives = 3;
        frame = 0;
        pauseMenuOpen = 0;
    }

    /**
     * Balls, shots and bonuses are reset and the player placed before loadLevel loads the
     * background and blocks; weaponIconState 127 marks the icon as current until paintBottomBar
     * asks for a redraw. multiplier is 100 + 100 * level / 40 with integer division: 100 for level
     * 0, 147 for level 19.
     */
    private void startLevel() {
        full_repaint = 1;
        timeLeft = levelTimes[level] * 10;
        multiplier = 100+100*level/40;
        freezeTime = 0;
        bombStep = 0;
        slowTime = 0;
        enemyDelay = 0;
        pointsPopupTime = 0;
        bonusAvailable = 1;
        spawnBalls();
        clearShots();
        clearBonuses();
        resetPlayer();
        loadLevel();
        clearEnemies();
        weaponIconState = 127;
    }

    /**
     * Runs once per frame while playing. The clear test comes before anything moves, and hits are
     * tested against last frame's positions; the player moves in updatePlayerState before
     * updateInput reads keys, so a key changes the mode for the next frame's move.
     */
    private void updateGameTimers() {
        checkLevelClear();
        if (freezeTime != 0)
            freezeTime--;
        if (slowTime != 0)
            slowTime--;
        if (invulnerableTime != 0)
            invulnerableTime--;
        if (enemyDelay != 0)
            enemyDelay--;
        if (blinkTime != 0)
            blinkTime--;
        if (pointsPopupTime != 0)
            pointsPopupTime--;
        updateTimeLeft();
        checkBallHits();
        updateBomb();
        updateBalls();
        updateShots();
        updateBonuses();
        updateEnemies();
        updatePlayerSprite();
        spawnEnemy();
        maybeSpawnBonus();
        updatePlayerState();
        updateInput();
    }

    /**
     * Time runs only while the player is alive and the level is not cleared. At 0 the player
     * enters mode 12, the end text starts at the last endAnim entry and shots vanish.
     */
    private void updateTimeLeft() {
        if (playerMode != 10 && playerMode != 12 && playerMode != 11) {
            if (timeLeft > 0) {
                timeLeft--;
            }
            if (timeLeft == 0) {
                playerMode = 12;
                endTextStep = (byte) (endAnim.length - 1);
                clearShots();
            }
        }
    }

    /**
     * Layers from back to front: border (on full repaint), background image with blocks at (6, 3),
     * HUD, shots, then inside a clip of the field bonuses, player, balls, shadows, enemies and the
     * points label. Overlays come last: pause menu, the level banner for the first 20 frames, or
     * the end text.
     */
    private void paintLevel(Graphics g) {
        if (frame == 1 || full_repaint == 1) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            paintField(g);
            paintBottomBar(g);
            full_repaint = 0;
        }

        // Flash the frame while the player dies
        if ((playerMode == 10 || playerMode == 12) && deathTimer != 0) {
            // While dying, border palettes 28-35 switch to 29 on every fourth count of deathTimer
            // and 25 otherwise, and the border is repainted so it flashes.
            int paletteIndex = 25;
            if (deathTimer%4==0) {
                paletteIndex = 29;
            }
            for (int w=0; w < 8; w++) {
                blockSprite.palettes[28+w]=(byte)paletteIndex;
            }
            paintField(g);
        }

        // Crumbling blocks are drawn into the background image before it is copied to the screen.
        updateBrokenBlocks();

        g.drawImage(backgroundSprite.images[0], 6, 3, 0);

        paintHud(g);
        paintShots(g);

        g.setClip(6, 3, screenSize[0], screenSize[1]);

        paintBonuses(g);
        paintPlayer(g);
        paintBalls(g);
        paintBallShadows(g);
        paintEnemies(g);
        if (pointsPopupTime != 0) {
            // The label rises one pixel per frame as the timer counts down; it is drawn twice,
            // black offset by one pixel, then white. The value is 2000 + 2000 * level / 40, for
            // example 2500 at level 10.
            int popupY = pointsPopupY-(8-pointsPopupTime);
            g.setColor(0);
            g.setFont(smallFont);
            g.drawString(Integer.toString(2000+2000*level/40), pointsPopupX + 1, popupY + 1, Graphics.HCENTER | Graphics.TOP);
            g.setColor(0xFFFFFF);
            g.setFont(smallFont);
            g.drawString(Integer.toString(2000+2000*level/40), pointsPopupX, popupY, Graphics.HCENTER | Graphics.TOP);
        }
        if (pauseMenuOpen != 0) {
            paintPauseMenu(g);
            return;
        }
        // Level 20 (index 19) gets its own banner text.
        if (frame < 20) {
            if (level + 1 == 20) {
                drawBanner(texts[18], g, 0xAEFFFA, (short) 80, (short) 49); // ultima fase
                return;
            }
            drawBanner(texts[3] + Integer.toString(level + 1), g, 0xAEFFFA, (short) 80, (short) 49);
            return;
        }
        if (playerMode == 12) {
            // The end text's spacing comes from endAnim, stepping one entry per frame until index
            // 0.
            drawText(g, texts[15], 64, 50, endAnim[endTextStep], 1);
            if (endTextStep != 0) {
                endTextStep--;
                return;
            }
        } else if (playerMode == 11) {
            drawText(g, texts[16], 64, 50, endAnim[endTextStep], 1);
            if (endTextStep != 0) {
                endTextStep--;
            }
        }
    }

    /**
     * Draws the border from block tiles: corners use frames 32 to 35 and edges alternate between
     * two frames, 29 tiles across and 22 down, the same grid as blockInfo. The clip keeps it above
     * the HUD row.
     */
    private void paintField(Graphics g) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        g.setClip(0,0,128,screenSize[1]+3+8);

        // Paint top-left corner
        blockSprite.renderFrame(pix_util, (byte)32);
        // The top row starts 2 pixels above the screen edge.
        dg.drawPixels(pix_util, true, 0, tileSize[0], 2, -2, tileSize[0], tileSize[1], 0, 4444);
        int x = 2+tileSize[0];

        // Paint top row
        for (int w=0; w < 29; w++) {
            blockSprite.renderFrame(pix_util, (byte)(31-(w%2)));
            dg.drawPixels(pix_util, true, 0, tileSize[0], x, -2, tileSize[0], tileSize[1], 0, 4444);
            x+=tileSize[0];
        }

        // Paint top-right corner
        blockSprite.renderFrame(pix_util, (byte)33);
        dg.drawPixels(pix_util, true, 0, tileSize[0], x, -2, tileSize[0], tileSize[1], 0, 4444);
        int y = -2+tileSize[1];

        // Paint right column
        for (int w=0; w < 22; w++){
            blockSprite.renderFrame(pix_util, (byte)(29-(w%2)));
            dg.drawPixels(pix_util, true, 0, tileSize[0], x, y, tileSize[0], tileSize[1], 0, 4444);
            y+=tileSize[1];
        }

        // Paint bottom-right corner
        blockSprite.renderFrame(pix_util, (byte)34);
        dg.drawPixels(pix_util, true, 0, tileSize[0], x, y, tileSize[0], tileSize[1], 0, 4444);
        x-=tileSize[0];

        // Paint bottom row
        for (int w=0; w < 29; w++) {
            blockSprite.renderFrame(pix_util, (byte)(31-(w%2)));
            dg.drawPixels(pix_util, true, 0, tileSize[0], x, y, tileSize[0], tileSize[1], 0, 4444);
            x-=tileSize[0];
        }

        // Paint bottom-left corner
        blockSprite.renderFrame(pix_util, (byte)35);
        dg.drawPixels(pix_util, true, 0, tileSize[0], x, y, tileSize[0], tileSize[1], 0, 4444);
        y-=tileSize[1];

        // Paint left column
        for (int w=0; w < 22; w++) {
            blockSprite.renderFrame(pix_util, (byte)(28 + (w%2)));
            dg.drawPixels(pix_util, true, 0, tileSize[0], x, y, tileSize[0], tileSize[1], 0, 4444);
            y-=tileSize[1];
        }

        g.setClip(0,0,128,128);
    }

    /**
     * Draws the two HUD panels under the field and resets the remembered HUD values so paintHud
     * redraws every element on this frame.
     */
    private void paintBottomBar(Graphics g) {
        int y = screenSize[1]+3+5;

        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        miscSprite.renderFrame(pix_util, (byte)10);
        dg.drawPixels(pix_util, true, 0, miscSizes[20], 76, y, miscSizes[20], miscSizes[21], 0, 4444);
        miscSprite.renderFrame(pix_util, (byte)11);
        dg.drawPixels(pix_util, true, 0, miscSizes[22], 1, y, miscSizes[22], miscSizes[23], 0, 4444);

        // Force the HUD to repaint every element
        weaponIconState = 0;
        lastHundreds = 127;
        lastTens = 127;
        lastUnits = 127;
        lastLives = 127;
    }

    /**
     * Time shows as three digits, each redrawn only when it changes: timeLeft 1234 gives 123, so
     * hundreds 1, tens 2, units 3. A beep sounds whenever the units digit changes while nine or
     * fewer units remain.
     */
    private void paintHud(Graphics g) {
        int y = screenSize[1]+3+6;
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        int seconds = timeLeft / 10;
        byte units = (byte) (seconds % 10);
        byte tens = (byte) (seconds % 100 / 10);
        byte hundreds = (byte) (seconds / 100);
        if (hundreds != lastHundreds) {
            lastHundreds = hundreds;
            miscSprite.renderFrame(pix_util, lastHundreds);
            dg.drawPixels(pix_util, false, 0, miscSizes[0], 44, y, miscSizes[0], miscSizes[1], 0, 4444);
        }
        int x = 44+miscSizes[0];
        if (tens != lastTens) {
            lastTens = tens;
            miscSprite.renderFrame(pix_util, lastTens);
            dg.drawPixels(pix_util, false, 0, miscSizes[0], x, y, miscSizes[0], miscSizes[1], 0, 4444);
        }
        x += miscSizes[0];
        if (units != lastUnits) {
            lastUnits = units;
            miscSprite.renderFrame(pix_util, lastUnits);
            dg.drawPixels(pix_util, false, 0, miscSizes[0], x, y, miscSizes[0], miscSizes[1], 0, 4444);
            if (timeLeft / 10 <= 9) {
                playSound(beepSound);
            }
        }
        // Weapon icon: show the active shot type
        if (weaponIconState != 127 && weaponType > 0) {
            iconSprite.draw(dg, weaponType - 1, 78, y, 0);
            weaponIconState = 127;
        }

        // Lives counter: one small player icon per spare life
        if (lives != lastLives && playerMode != 10 && playerMode != 12 || deathTimer > 0 || this.lifeLost) {
            // && binds tighter than ||, so this redraws when lives changed while not dying, or at
            // any time while deathTimer is above 0 or lifeLost is set. One icon is drawn per life
            // beyond the current one.
            g.setColor( 0 );
            g.fillRect(94, y, 34, 128-y);
            lastLives = lives;
            for (int j=0; j < lives-1; j++) {
                iconSprite.draw(dg, 10, 94+iconSizes[0]*j, y, 0);
            }
        }
        // After the death pause the icons step through frames 10 to 13, one step every fourth
        // frame, and stay on the last.
        if (playerMode == 10 && deathTimer == 0 && !this.lifeLost) {
            if (lifeAnim <= 3) {
                g.setColor( 0 );
                g.fillRect(94, y, 34, 128-y);
                for (int j=0; j < lives-1; j++) {
                    iconSprite.draw(dg, 10 + lifeAnim, 94+iconSizes[0]*j, y, 0);
                }
                if (frame%4 == 0) {
                    lifeAnim++;
                    if (lifeAnim > 3) {
                        lifeAnim = 3;
                        return;
                    }
                }
            }
        } else if (playerMode == 11) {
            // On a level clear lifeAnim runs 0 to 4 and wraps, stepping every third frame; values
            // 1 and 3 use icon frame 14, and 3 draws it mirrored.
            g.setColor( 0 );
            g.fillRect(94, y, 34, 128-y);

            int frameOffset=0, flipFlag=0;
            if (lifeAnim == 1) {
                frameOffset = 4;
            }
            if (lifeAnim == 3) {
                frameOffset = 4;
                flipFlag = 0x2000;
            }
            for (int j=0; j < lives-1; j++) {
                iconSprite.draw(dg, 10+frameOffset, 94+iconSizes[0]*j, y, flipFlag);
            }
            if (frame%3 == 0 && lifeAnim++ == 4) {
                lifeAnim=0;
            }
        }
    }

    /**
     * Loads the level's background, sets block and border palettes, empties the broken-block queue
     * and draws the blocks onto the background. Levels 0-3 use background 1, 4-7 background 2 and
     * so on; 16-19 give map 5, which wraps to 1.
     */
    private void loadLevel() {
        backgroundSprite.palettes[0] = backgroundPalette[level];

        int map = level/4+1;

        if (map == 5)
            map = 1;

        backgroundSprite.load(backgroundFiles[map-1], (short)1, (short)0, (short)0);

        backgroundGraphics = DirectUtils.getDirectGraphics(backgroundSprite.images[0].getGraphics());
        savedBlockCount=0;

        byte block_palette = blockPalettes[level % 4];

        // Block palettes 0-21 follow the level's block palette and 22-27 the border palette stored
        // four entries later.
        for (int pal = 0; pal < 22; pal++) {
            blockSprite.palettes[pal] = block_palette;
        }

        byte border_palette = blockPalettes[level % 4 + 4];

        for (int pal = 22; pal < 28; pal++) {
            blockSprite.palettes[pal] = border_palette;
        }

        for (int w = 0; w < maxBrokenBlocks; w++) {
            brokenBlocks[w*4] = 0;
            brokenBlocks[w*4+1] = 0;
            brokenBlocks[w*4+2] = 0;
            brokenBlocks[w*4+3] = 0;
        }

        loadLevelBlocks();
    }

    /**
     * Each level is 29 * 22 = 638 bytes; levels 0-9 come from /fases.bin and 10-19 from
     * /fases2.bin, so level 12 starts 2 * 638 = 1276 bytes into the second file. Every cell is
     * cleared before blocks are drawn, so no mark survives from the previous level.
     */
    private void loadLevelBlocks() {
        try {
            levelData = new byte[638];

            DataInputStream is =  null;
            if (level >= 10) {
                while (is == null) {
                    is = new DataInputStream(this.getClass().getResourceAsStream("/fases2.bin"));
                }
                is.skipBytes((level - 10) * 29 * 22);
            } else {
                while (is == null) {
                    is = new DataInputStream(this.getClass().getResourceAsStream("/fases.bin"));
                }
                is.skipBytes(level * 29 * 22);
            }

            is.read(levelData);
            is.close();
        } catch (Exception ex) {}


        for (int y = 0; y < 22; y++) {
            for (int x = 0; x < 29; x++) {
                blockInfo[y * 29 + x] = 0;
            }
        }

        for (int y = 0; y < 22; y++) {
            for (int x = 0; x < 29; x++) {
                byte block = levelData[y * 29 + x];
                if (block != 0x00) {
                    drawBlock(x, y, block);
                }
            }
        }
        levelData = null;
    }

    /**
     * Draws block frame (type - 1) into the background. Types below 10 are breakable: the
     * background under them is saved so updateBrokenBlocks can restore it, and their slot goes in
     * bits 8 and up of blockInfo. A level may hold at most maxBrokenBlocks such blocks, since
     * slots index blockFrames; slot 23 lives in row 2 at an offset of 3 tiles.
     */
    private void drawBlock(int x, int y, byte block) {
        short info = (short) (block & 0xFF);
        int x1 = x * tileSize[0];
        int y1 = y * tileSize[1];

        blockSprite.renderFrame(pix_util, (byte) ((block & 0x1F) - 1));

        // Breakable blocks keep the background under them to restore it later
        if ((block & 0x1F) < 10) {
            // In levels 6 and 12, blocks in rows 0 to 10 share blockBackup instead of taking a
            // slot.
            if (level != 6 && level != 12 || y >= 11) {
                backgroundGraphics.getPixels(blockFrames[savedBlockCount/tilesPerRow], savedBlockCount%tilesPerRow*tileSize[0]*tileSize[1], tileSize[0], x1, y1, tileSize[0], tileSize[1], 4444);
                info |= (savedBlockCount<<8);
                savedBlockCount++;
            } else {
                backgroundGraphics.getPixels(blockBackup, 0, tileSize[0], x1, y1, tileSize[0], tileSize[1], 4444);
            }
        }

        backgroundGraphics.drawPixels(pix_util, true, 0, tileSize[0], x1, y1, tileSize[0], tileSize[1], 0, 4444);

        blockInfo[y * 29 + x] = info;

        // Every block except 0x17, 0x18 and 0x19 sets bit 15 on all cells of the 5 by 5 square
        // around it, clipped to the grid.
        if (block != 0X17 && block != 0X18 && block != 0X19) {
            for (int a = y - 2; a <= y + 2; a++) {
                if (a >= 0 && a < 22) {
                    for (int b = x - 2; b <= x + 2; b++) {
                        if (b >= 0 && b < 29) {
                            blockInfo[a * 29 + b] |= 0x8000;
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the block at tile (x, y) and queues its crumble with countdown 3. Linked pieces
     * break with it: type 1 takes the right neighbour, 4 the left, 2 and 3 both; type 5 takes the
     * cell below, 8 the cell above, 6 and 7 both. Each cell is cleared before recursing, so the
     * chain stops at cells that are already 0. With the queue full the cell is still cleared.
     */
    public final void breakBlock(int x, int y) {
        short block = blockInfo[y * 29 + x];

        // Flags are collected even when the cell turns out to be 0.
        hitBlockFlags |= (block >> 5) & 7;

        if (block == 0) return;

        for (int c = 0; c < maxBrokenBlocks; c++) {
            if (brokenBlocks[c * 4] == 0) {
                brokenBlocks[c * 4] = 3;
                brokenBlocks[c * 4 + 1] = (block >> 8) & 127;
                brokenBlocks[c * 4 + 2] = x; //xpos
                brokenBlocks[c * 4 + 3] = y; //ypos
                break;
            }
        }

        blockInfo[y * 29 + x] = 0;

        // Linked blocks break together
        if ((block&0x1F) == 1) {
            breakBlock(x + 1, y);
        } else if ((block&0x1F) == 4) {
            breakBlock(x - 1, y);
        } else if ((block&0x1F) == 2 || (block&0x1F) == 3) {
            breakBlock(x + 1, y);
            breakBlock(x - 1, y);
        }

        if ((block&0x1F) == 5) {
            breakBlock(x, y + 1);
        } else if ((block&0x1F) == 8) {
            breakBlock(x, y - 1);
        } else if ((block&0x1F) == 6 || (block&0x1F) == 7) {
            breakBlock(x, y + 1);
            breakBlock(x, y - 1);
        }
    }

    /**
     * Each frame every queued block restores its saved background, then draws a crumble frame:
     * countdown 3 shows frame 9 and 2 shows frame 10, stepping down on even frames. At 1 the
     * background is restored one last time and the entry is freed.
     */
    private void updateBrokenBlocks() {
        int x,y;
        int saved;

        for (int w = 0; w < maxBrokenBlocks; w++) {
            if (brokenBlocks[w * 4] != 0) {
                x = brokenBlocks[w * 4 + 2] * tileSize[0];
                y = brokenBlocks[w * 4 + 3] * tileSize[1];
                saved = brokenBlocks[w * 4 + 1];

                if (level != 6 && level != 12 || brokenBlocks[w*4+3] >= 11) {
                    backgroundGraphics.drawPixels(blockFrames[saved/tilesPerRow], false, saved%tilesPerRow*tileSize[0]*tileSize[1], tileSize[0], x, y, tileSize[0], tileSize[1], 0, 4444);
                } else {
                    backgroundGraphics.drawPixels(blockBackup, false, 0, tileSize[0], x, y, tileSize[0], tileSize[1], 0, 4444);
                }
                if (brokenBlocks[w * 4] != 1) {
                    int crumbleFrame = 10-(brokenBlocks[w * 4]-2);
                    blockSprite.renderFrame(pix_util, (byte)crumbleFrame);
                    backgroundGraphics.drawPixels(pix_util, true, 0, tileSize[0], x, y, tileSize[0], tileSize[1], 0, 4444);

                    if(frame%2 == 0) {
                        brokenBlocks[w * 4] --;
                    }
                } else {
                    brokenBlocks[w * 4] = 0;
                }
            }
        }
    }

    /**
     * Places the player at the centre of the level's start tile (one pixel lower in y), standing,
     * facing neither way, with no weapon or shield.
     */
    private void resetPlayer() {
        playerMode = 8;

        player_toward = 0;
        groundState = 0;

        player_x=(startPos[level * 2] * tileSize[0]+tileSize[0]/2)<<16;
        player_y=(startPos[level * 2+1] * tileSize[1]+tileSize[1]/2+1)<<16;
        pendingPlayerY=0;

        setAnimation((byte)127);

        weaponType = 0;
        blinkTime = 0;
        shieldFrame = 0;
        invulnerableTime = 0;
        deathFallStep = 0;
        deathTimer = 16;
        clearTimer = 0;
    }

    /**
     * 127 means the animation for the current playerMode. The first frame is taken at once so the
     * sprite changes on this frame.
     */
    private void setAnimation(byte n) {
        animation = n;

        // 127 picks the animation that matches the player mode
        if (n == (byte)127) {
            if (playerMode == 8) {
                animation = 0;
            } else if (playerMode == 7) {
                animation = 1;
            } else if (playerMode == 5) {
                animation = 2;
            } else if (playerMode == 6) {
                animation = 3;
            } else if (playerMode == 9) {
                animation = 4;
            } else if (playerMode == 10) {
                animation = 5;
            } else if (playerMode == 11) {
                animation = 6;
            }
        }

        // frameParams holds two bytes per animation: frame count and hold flag. The count must not
        // exceed that animation's frameTable row.
        animationLength = frameParams[animation * 2];
        holdLastFrame = frameParams[animation * 2 + 1];
        animationStep = 0;
        playerFrame = (short)(frameTable[animation][animationStep]);
    }

    /**
     * Modes 12 and 10 end by losing a life: back to the level with lifeLost set, or game over at 0
     * lives. Mode 11 waits for clearTimer and the clear clip, then opens the map for the next
     * level. Other modes move the player, then refresh tiles and clamp him to the field.
     */
    private void updatePlayerState() {
        if (playerMode == 12) { // Time out
            if(deathTimer == 0) {
                lives--;
                if(lives==0) {
                    changeScreen((byte)5);
                    return;
                }
                changeScreen((byte)2);
                this.lifeLost=true;
                return;
            }
            // Time out: deathTimer counts down on even frames only, so from 16 it takes 32 frames.
            if(frame%2 == 0) {
                deathTimer--;
                return;
            }
        } else if (playerMode == 10) { // Hit by a ball
            if (deathTimer == 0) {
                // The hit player first waits for deathTimer, then flies sideways 500000 (about 7.6
                // pixels) and up 200000 per frame until clampPlayerX reports a side. He then turns
                // and falls with nx 150000 and ny starting at -270000 and rising by 30000 per
                // frame, which reaches 0 at step 10 and pulls him down after that; past step 40
                // the life is lost.
                int nx=500000;
                int ny=-200000;
                if(deathFallStep>0) {
                    nx=150000;
                    ny=-300000+deathFallStep*30000;
                    deathFallStep++;
                    if(deathFallStep>40) {
                        lives--;
                        if(lives==0) {
                            changeScreen((byte)5);
                        } else {
                            changeScreen((byte)2);
                            this.lifeLost=true;
                        }
                    }
                }
                if (!this.lifeLost) {
                    if(player_toward==2) {
                        // Facing right (2) throws him to the left.
                        nx=-nx;
                    }
                    player_x+=nx;
                    player_y+=ny;
                }
                // Bounce off the side and start falling
                if(deathFallStep==0 && clampPlayerX()) {
                    if(player_toward==2) {
                        player_toward=1;
                    }
                    else {
                        player_toward=2;
                    }
                    deathFallStep=1;
                }
                return;
            }
            deathTimer--;
            if (deathTimer == 0) {
                setAnimation((byte)127);
                playSound(deathSound);
                return;
            }
        } else if (playerMode == 11) { // Level cleared
            if(clearTimer>1)
                clearTimer--;
            // With sound off the clip never starts, so this passes as soon as clearTimer reaches 1.
            if(clearTimer==1 && clearSound.getState()==Sound.SOUND_STOPPED) {
                // The demo ends after the third level
                if(level==2) {
                    // After level index 2 the game ends on the game-over screen instead of loading
                    // the next level.
                    changeScreen((byte)5);
                    return;
                }
                level++;
                if (level == 20) {
                    changeScreen((byte)4);
                    return;
                }
                // The time bonus is added before the map opens, so paintGame shows the new score.
                score += timeLeft/10*multiplier;
                changeScreen((byte)1);

                if (level > bestLevel) {
                    bestLevel = level;
                    saveScores((byte)0);
                    return;
                }
            }
        } else {
            // Falling moves 200000 per frame, about 3 pixels; walking while falling halves the
            // sideways step.
            if(playerMode == 8 && groundState==2)
                player_y+=200000;
            if (playerMode == 7) {
                int dx = 165000;
                if(groundState==2) {
                    dx >>=1;
                    player_y+=200000;
                }
                if (player_toward == 2) {
                    player_x+=dx;
                } else if (player_toward == 1) {
                    player_x-=dx;
                }
            } else if (playerMode == 5) {
                // Climbing moves half a tile per frame: tileSize[1] << 15 is half of tileSize[1]
                // << 16.
                player_y-=tileSize[1]<<15;
            } else if (playerMode == 6 && animation<7) {
                player_y+=tileSize[1]<<15;
            }
            updatePlayerPosition();
            clampPlayerX();
        }
    }

    /**
     * Snaps x to the centre of its tile column: with 4-pixel tiles, pixel 13 lies in column 3 and
     * becomes 14. Tiles 23 and 26 then move one tile right, 25 and 28 one tile left.
     */
    private void alignPlayer(short tile) {
        // Align to tile grid center
        player_x=((((player_x>>16)/tileSize[0]) * tileSize[0]) + (tileSize[0] >> 1))<<16;

        if(tile==23 || tile==26) {
            player_x+=tileSize[0]<<16;
        }
        else if(tile==25 || tile==28) {
            player_x-=tileSize[0]<<16;
        }
    }

    /**
     * Finds the tile row just above the player's feet: with 4-pixel tiles, a 16-pixel sprite and y
     * 40, (40 + 8 - 4) / 4 gives row 11, as the feet are at pixel 48, the top of row 12. It reads
     * the surrounding cells, pushes the player out of walls, then sets falling, ladder, step-up or
     * standing. Rows tile_y - 1 and tile_y - 2 are read, so tile_y must be at least 2.
     */
    private void updatePlayerPosition() {
        // Calculate player tile position
        short tile_x = (short)((player_x>>16)/tileSize[0]);
        short tile_y = (short)(((player_y>>16)+(playerSize[1]>>1)-tileSize[1])/tileSize[1]);

        // Tiles two rows above the player
        short upperLeft=0;
        short upperRight=0;
        tileBelow=-1;
        tileBelowLeft=-1;
        tileBelowRight=-1;
        tileAboveLeft=0;
        tileAboveRight=0;
        tileLeft=0;
        tileRight=0;

        tileHere = (short)(blockInfo[tile_y*29+tile_x]&0x1F);
        tileAbove = (short)(blockInfo[(tile_y-1)*29+tile_x]&0x1F);
        if(tile_x > 0) {
            tileLeft = (short)(blockInfo[tile_y*29+tile_x-1]&0x1F);
            tileAboveLeft = (short)(blockInfo[(tile_y-1)*29+tile_x-1]&0x1F);
            upperLeft = (short)(blockInfo[(tile_y-2)*29+tile_x-1]&0x1F);
        }
        if(tile_x < 28) {
            tileRight = (short)(blockInfo[tile_y*29+tile_x+1]&0x1F);
            tileAboveRight = (short)(blockInfo[(tile_y-1)*29+tile_x+1]&0X1F);
            upperRight = (short)(blockInfo[(tile_y-2)*29+tile_x+1]&0X1F);
        }
        if(tile_y < 21) {
            tileBelow = (short)(blockInfo[(tile_y+1)*29+tile_x]&0x1F);
            if(tile_x > 0) {
                tileBelowLeft = (short)(blockInfo[(tile_y+1)*29+tile_x-1]&0x1F);
            }
            if(tile_x < 28) {
                tileBelowRight = (short)(blockInfo[(tile_y+1)*29+tile_x+1]&0x1F);
            }
        }

        // Wall collision: keep the player out of solid tiles beside him
        if(upperLeft!=0 && upperLeft!=23 && upperLeft!=24 && upperLeft!=25
                || tileAboveLeft!=0 && tileAboveLeft!=23 && tileAboveLeft!=24 && tileAboveLeft!=25 && playerMode!=5 && playerMode!=6) {
            // Cell types 23 to 25 do not block; the row directly beside the head counts only when
            // not climbing (modes 5 and 6).
            player_x=((tile_x-1)*tileSize[0]+(playerSize[0]>>1))<<16;
        }

        if(upperRight!=0 && upperRight!=23 && upperRight!=24 && upperRight!=25
                || tileAboveRight!=0 && tileAboveRight!=23 && tileAboveRight!=24 && tileAboveRight!=25 && playerMode!=5 && playerMode!=6) {
            player_x=((tile_x+2)*tileSize[0]-(playerSize[0]>>1))<<16;
        }

        // The below values are -1 on the bottom row, so the OR is nonzero there and the player
        // never falls through the floor.
        if((tileBelow|tileBelowLeft|tileBelowRight)==0) {
            // Nothing below: falling
            groundState=2;
            if (playerMode==6) {
                playerMode=8;
                setAnimation((byte)127);
                return;
            }
        } else {
            // Ladder tiles are numbered above 22
            if(tileHere>22) {
                // On a ladder: reaching its foot while climbing down stops; reaching its top while
                // climbing up queues a move onto the row above with step animation 8.
                if(tileBelow<23 && playerMode==6) {
                    playerMode=8;
                    setAnimation((byte)127);
                }
                if(tileAbove<23 && playerMode==5 && animation!=8) {
                    pendingPlayerY = ((tile_y*tileSize[1])-(playerSize[1]>>1))<<16;
                    playerMode=8;
                    setAnimation((byte)8);
                }
                groundState=1;
                return;
            }
            // A block beside the feet with open space above it starts step animation 7 and queues
            // the move one row up.
            if(tileLeft!=0 && tileAboveLeft==0 && animation!=7 || tileRight!=0 && tileAboveRight==0 && animation!=7) {
                pendingPlayerY = ((tile_y*tileSize[1])-(playerSize[1]>>1))<<16;
                setAnimation((byte)7);
                groundState=0;
                return;
            }
            // Otherwise the feet are snapped onto the top of row tile_y + 1.
            player_y=( (tile_y+1)*tileSize[1] - (playerSize[1]>>1)  )<<16;
            groundState=0;
        }
    }

    /**
     * Keeps the centre within half the width minus 2 of each field edge, so 2 pixels of sprite may
     * overhang: with width 16, x stays between 6 and screenSize[0] - 6. Returns true when it had
     * to move the player.
     */
    private boolean clampPlayerX() {
        boolean do_edge = false;
        if((player_x>>16)-((playerSize[0]>>1)-2)<0) {
            player_x=((playerSize[0]>>1)-2)<<16;
            do_edge=true;
        } else if((player_x>>16)+((playerSize[0]>>1)-2)>screenSize[0]) {
            player_x=(screenSize[0]-((playerSize[0]>>1)-2))<<16;
            do_edge=true;
        }
        return do_edge;
    }

    /**
     * Frames advance on even frames, and every frame for the climbing animations 2 and 3. When a
     * step animation (7 or 8) ends, the queued y is applied and the tiles recomputed before
     * returning to the mode's animation.
     */
    private void updatePlayerSprite() {
        if (playerMode == 12) {
            return;
        }

        playerFrame = (short) (frameTable[animation][animationStep]);

        if (frame % 2 == 0 || animation == 2 || animation == 3) {
            if (++animationStep == animationLength) {
                if (animation >= 7) {
                    if (pendingPlayerY != 0) {
                        player_y = pendingPlayerY;
                        pendingPlayerY = 0;
                        updatePlayerPosition();
                    }
                    setAnimation((byte)127);
                    return;
                }

                // Animations flagged to hold stop on their last frame. The others restart from
                // frame 0.
                if (holdLastFrame == 1) {
                    animationStep = (byte) (animationLength - 1);
                    return;
                }
                animationStep = 0;
            }
        }
    }

    /**
     * Positions add 6 and 3, the field's offset on screen.
     */
    private void paintPlayer(Graphics g) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int dx, dy;
        if(shieldFrame>0) {
            dx=(player_x>>16)-shieldOffsets[0]+6;
            dy=(player_y>>16)-shieldOffsets[1]+3;
            playerSprite.draw(dg, 12+shieldFrame, dx, dy, 0);
            if(frame%2==0)
                shieldFrame++;
            if(shieldFrame==4)
                shieldFrame=1;
        }

        // While blinking, the player shows on two frames of every four.
        if(blinkTime==0 || frame%4 > 1) {
            // Draw player sprite
            dx=(player_x>>16)-playerOffsets[playerFrame*2]+6;
            dy=(player_y>>16)-playerOffsets[playerFrame*2+1]+3;

            int flip=0;
            if(player_toward==1)
                flip=0x2000;
            playerSprite.draw(dg,playerFrame,dx,dy,flip);
        }
    }

    /**
     * Skipped while dying or clearing, during a freeze, invulnerability or the invincibility
     * cheat. The hitbox is centred on the player; the shield absorbs a hit by splitting that ball
     * and granting 40 frames of invulnerability. A hit without shield sets mode 10 and removes the
     * shots.
     */
    private void checkBallHits() {
        if(playerMode!=10 && playerMode!=12 && playerMode!=11 && freezeTime==0 && invulnerableTime==0 && cheatOn==0) {
            for(int i=0; i<20; i++) {
                if(bolas[i].hits((player_x>>16)-(hitboxSizes[0]>>1), (player_y>>16)-(hitboxSizes[1]>>1), hitboxSizes[0], hitboxSizes[1])) {
                    // The shield absorbs one hit
                    if(shieldFrame != 0) {
                        bolas[i].split();
                        shieldFrame=0;
                        invulnerableTime=40;
                        return;
                    }
                    playerMode=10;
                    lifeAnim=0;
                    setAnimation((byte)0);
                    clearShots();
                }
            }
        }
    }

    /**
     * Bit 1 is set when the box from padX to padX + w overlaps the player hitbox horizontally, bit
     * 2 vertically; 3 means the rectangles overlap. With the hitbox at x 10, 8 wide, and padX 15:
     * 15 < 18, so bit 1 is set. Always 0 while the player is in mode 10.
     */
    final byte getCollide(int padX, int padY, int w, int h) {
        byte overlap=0;
        if(playerMode!=10) {
            int dpx=(player_x>>16)-(hitboxSizes[0] >> 1);
            int dpy=(player_y>>16)-(hitboxSizes[1] >> 1);

            // Check horizontal collision
            if(dpx>padX) {
                if(dpx<padX+w) {
                    overlap=0x01;
                }
            } else if(padX < (dpx+hitboxSizes[0]) ) {
                overlap=0x01;
            }

            // Check vertical collision
            if(dpy>padY) {
                if(dpy<padY+h) {
                    overlap|=0x02;
                }
            } else if(padY < (dpy+hitboxSizes[1]) ) {
                overlap|=0x02;
            }
        }
        return overlap;
    }

    private static void clearEnemies() {
        for(int i=0; i<4; i++) {
            enemies[i].active=false;
        }
    }

    /**
     * Once more than 40 time units have passed, each frame rolls 0-99 against the sum of the
     * level's three weights: weights 2, 1, 0 try a spawn 3 times in 100. It needs a free slot and
     * fewer than three active enemies. The spawn x from spawnPos is scaled by 4/6 and mirrored
     * across the field half the time; y is the bottom or 10.
     */
    private void spawnEnemy() {
        if(playerMode != 10 && playerMode != 12 && playerMode != 11 && levelTimes[level]-timeLeft/10 > 40) {
            byte roll=(byte)randomInt(100);
            int sum=0, chosen=0;
            for(int w=0; w<3; w++) {
                sum += enemyWeights[level * 3 + w];
                if(roll<sum) {
                    chosen=1;
                    break;
                }
            }
            if(chosen==0)
                return;

            byte activeCount=0;
            byte freeSlot=127;
            for(int i=0; i<4; i++) {
                if(enemies[i].active) {
                    activeCount++;
                } else if(freeSlot==127) {
                    freeSlot=(byte)i;
                }
            }
            if(freeSlot==127)
                return;

            // Set before the active-count check, so it restarts even when no enemy appears.
            enemyDelay=100;
            if(activeCount<3) {
                int dir=2;
                int spawnX = spawnPos[level << 1] * 4/6;
                int spawnY = screenSize[1] - (enemySizes[1]>>1);
                if (spawnPos[(level << 1) + 1] == 0) {
                    spawnY = 10;
                }
                if(randomInt(100)<50) {
                    dir=1;
                    spawnX = screenSize[0] - spawnX;
                }
                enemies[freeSlot].spawn(spawnX, spawnY, (byte)0, (byte)dir, (byte)0);
            }
        }
    }

    private static void updateEnemies() {
        if (playerMode != 10 && playerMode != 12 && playerMode != 11) {
            for(int w=0;w<4;w++) {
                enemies[w].update();
            }
        }
    }

    private static void paintEnemies(Graphics g) {
        for (int i = 0; i < 4; i++) {
            enemies[i].draw();
        }
    }

    /**
     * Deactivates every ball, sets palettes 0-3 and 4-15 for the level, reloads /bolas.bin, then
     * spawns ballCounts[level] balls from the level's part of ballSpawnList. Earlier levels'
     * entries are skipped: with counts 2 and 3 for levels 0 and 1, level 2 starts at (2 + 3) * 3 =
     * 15.
     */
    private void spawnBalls() {
        int listStart = 0;

        // Clear all active balls before loading the level
        for (int b=0;b<20;b++) {
            bolas[b].active = false;
        }

        byte palette1 = ballPalette1[level % 4];
        for(int j=0; j<4; j++) {
            ballSprite.palettes[j]= palette1;
        }
        byte palette2 = ballPalette2[level % 4];
        for(int j=4; j<16; j++) {
            ballSprite.palettes[j]= palette2;
        }
        ballSprite.load("/bolas.bin", (short)16, (short)0, (short)0);

        // Calculate offset into the spawn list for current level
        for(int w=0; w<level; w++)
        {
            listStart = listStart+(ballCounts[w]*3);
        }

        // Spawn each ball at its configured position with its parameters
        for(int i=0; i<ballCounts[level]; i++) {
            // x is scaled by tileSize[0] / 6 and y by tileSize[1] / 7 before the shift to fixed
            // point, since << binds after * and /. A velocity row whose second value is 1 has a
            // fourth value that multiplies speed.
            bolas[i].spawn(ballSpawnList[i*3+listStart]*tileSize[0]/6<<16, ballSpawnList[1+i*3+listStart]*tileSize[1] / 7<<16,
                ballVelocities[ ballSpawnList[2+i*3+listStart] ][0], ballVelocities[ ballSpawnList[2+i*3+listStart] ][1], ballVelocities[ ballSpawnList[2+i*3+listStart] ][2]);
            if(ballVelocities[ballSpawnList[2+i*3+listStart]][1] == 1) {
                bolas[i].speed *= ballVelocities[ballSpawnList[2+i*3+listStart]][3];
            }
        }
    }

    /**
     * Step 1 acts at once and later steps every sixth frame; step n splits the active balls of
     * size n - 1. It stops as soon as no active ball has a size other than 3.
     */
    private static void updateBomb() {
        // The bomb splits balls one size per step
        if(bombStep!=0 && playerMode!=10 && playerMode!=12 && (bombStep==1 || frame%6==0)) {
            byte size = (byte)(bombStep-1);
            byte remaining = 0;
            for(int j=0; j<20; j++) {
                if(bolas[j].active && bolas[j].size != 3)
                    remaining++;
            }
            if(remaining==0) {
                bombStep=0;
                return;
            }
            for(int j=0; j<20; j++) {
                if(bolas[j].active && bolas[j].size==size) {
                    bolas[j].split();
                }
            }
            bombStep++;
        }
    }

    /**
     * Normally two move-and-bounce steps per frame, one while slowed. During a freeze, a death or
     * a clear balls do not move, but the floor check and animation still run.
     */
    private static void updateBalls() {
        for(int i=0; i<20; i++) {
            if(freezeTime==0 && playerMode != 10 && playerMode != 12 && playerMode != 11) {
                int steps = 1;
                if(slowTime==0) {
                    steps++;
                }
                for(int j=0; j<steps; j++) {
                    bolas[i].move();
                    bolas[i].bounce();
                }
                bolas[i].checkWalls();
            }
            bolas[i].checkFloor();
            bolas[i].animate();
        }
    }

    /**
     * In the last 20 frames of a freeze the balls show on two of every four frames.
     */
    private static void paintBalls(Graphics g) {
        // Frozen balls blink before moving again
        if(freezeTime==0 || freezeTime>20 || frame%4<2) {
            for(int i=0; i<20; i++) {
                bolas[i].draw();
            }
        }
    }

    private static void paintBallShadows(Graphics g) {
        for (int i = 0; i < 20; i++) {
            bolas[i].drawShadow();
        }
    }

    /**
     * The level is clear when no active ball has popState 0. clearTimer guards against triggering
     * again while mode 11 runs.
     */
    private void checkLevelClear() {
        int cleared = 1;
        for(int i=0; i<20; i++) {
            if(bolas[i].active && bolas[i].popState==0) {
                cleared = 0;
                break;
            }
        }
        if(cleared != 0 && clearTimer == 0) {
            playerMode = 11;
            setAnimation((byte)127);
            lifeAnim = 0;
            clearTimer = 30;
            clearShots();
            shieldFrame = 0;
            playSound(clearSound);
            endTextStep = (byte)(endAnim.length - 1);
        }
    }

    private static void clearShots() {
        for(int i=0; i<8; i++) {
            shots[i].active=false;
        }
    }

    /**
     * Weapon 2 fires whenever a slot is free, weapon 1 with fewer than two shots alive, weapons 0
     * and 3 only with none alive. Returns true when a shot was fired; with all 8 slots busy it
     * returns false.
     */
    private static boolean tryFire() {
        short active = 0;
        for(int i=0; i<8; i++) {
            if(shots[i].active)
                active++;
        }
        // Weapon 1 allows two shots at once, weapon 2 any number
        if(weaponType==2 || weaponType==3 && active==0 || weaponType==0 && active==0 || weaponType==1 && active<2) {
            for(int i=0; i<8; i++) {
                if(!shots[i].active) {
                    shots[i].fire();
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private static void updateShots() {
        for(int i=0; i<8; i++) {
            shots[i].update();
        }
    }

    private static void paintShots(Graphics g) {
        for(int i=0; i<8; i++)
        {
            shots[i].draw(g);
        }
    }

    private static void clearBonuses() {
        for(int i=0; i<6; i++) {
            bonuses[i].active=false;
        }
    }

    /**
     * Uses the first free slot of six; with all busy the bonus is dropped.
     */
    static void spawnBonus(byte id, int spawnX, int spawnY) {
        for(int i=0; i<6; i++) {
            if(!bonuses[i].active) {
                bonuses[i].spawn(spawnX,spawnY,id);
                return;
            }
        }
    }

    private static void updateBonuses() {
        if (playerMode != 10 && playerMode != 12 && playerMode != 11) {
            for (int i = 0; i < 6; i++) {
                bonuses[i].update();
            }
        }
    }

    private static void paintBonuses(Graphics g) {
        for(int i=0; i<6; i++) {
            bonuses[i].draw();
        }
    }

    /**
     * Each frame has a 20 percent chance once more than 10 time units have passed, only on levels
     * with bonusEnabled and only while bonusAvailable. It waits while any active bonus has a type
     * above 7 or slot 5 is busy. randomInt(5) gives 0 to 5, so types 8 to 13, spawned at the
     * field's top centre.
     */
    private void maybeSpawnBonus() {
        if(randomInt(100)<20 && bonusAvailable!=0 && bonusEnabled[level] == 1 && levelTimes[level]-timeLeft/10 > 10) {
            for(int i=0; i<6; i++) {
                if(bonuses[i].type>7 && bonuses[i].active)
                    return;
            }
            if(!bonuses[5].active) {
                spawnBonus((byte)(8 + instance.randomInt(5)), screenSize[0] >> 1, iconSizes[1] >> 1);
                bonusAvailable=0;
            }
        }
    }

    /**
     * Ignored while dying, clearing or stepping (animation 7 and up). Keys are taken in order:
     * left, right, up on a ladder, down onto a ladder, fire, then release to standing; the first
     * that applies sets the mode and returns.
     */
    private void updateInput() {
        if (playerMode != 10 && playerMode != 12 && playerMode != 11 && animation < 7) {
            if ((heldKeys & 4) > 0 && (player_toward != 1 || playerMode != 7)) {
                player_toward = 1;
                playerMode = 7;
                setAnimation((byte)127);
                return;
            }
            if ((heldKeys & 8) > 0 && (player_toward != 2 || playerMode != 7)) {
                player_toward = 2;
                playerMode = 7;
                setAnimation((byte)127);
                return;
            }
            if((heldKeys & 1) > 0 && playerMode != 5 && groundState==1) {
                playerMode=5;
                setAnimation((byte)127);
                alignPlayer(tileHere);
                return;
            }
            // Down acts only with a ladder tile (23 and up) below. On a ladder it just climbs;
            // from the ground it drops one tile at once and queues one more tile with step
            // animation 8.
            if ((heldKeys & 2) > 0 && playerMode != 6 && tileBelow>=23) {
                if(groundState==1) {
                    playerMode=6;
                    setAnimation((byte)127);
                    alignPlayer(tileHere);
                    return;
                }
                // Step down onto the ladder below
                playerMode=6;
                player_y+=tileSize[1]<<16;
                pendingPlayerY=player_y+(tileSize[1]<<16);
                setAnimation((byte)8);
                alignPlayer(tileBelow);
                return;
            }
            // 0x70 covers keys 5 and 0 (bit 16), 1 and * (32), 3 and # (64). Firing needs
            // blinkTime 0 and a free shot.
            if((newKeys&0X70)>0 && playerMode != 9) {
                if(blinkTime==0 && tryFire()) {
                    playerMode=9;
                    setAnimation((byte)127);
                    return;
                }
            } else {
                if ((heldKeys & 0x0F) ==0 && playerMode != 8) {
                    playerMode=8;
                    setAnimation((byte)127);
                    return;
                }
                // After firing, mode 9 ends on the first frame without a new key.
                if(newKeys==0 && playerMode == 9) {
                    playerMode=8;
                    setAnimation((byte)127);
                }
            }
        }
    }

    /**
     * Returns true when Menu is chosen. With no soft key or select, up and down move the highlight
     * while open. A soft key while closed opens it; otherwise a soft key or select closes it,
     * leaving the level when Menu is highlighted. Select and fire key 5 while closed reach that
     * last branch and only keep it closed.
     */
    private boolean handlePauseMenu() {
        if ((newKeys & 0x30000000) <= 0 && (newKeys & 0x10) <= 0) {
            if((heldKeys&1) > 0 && pauseMenuOpen != 0 && pauseSelection != 0) {
                pauseSelection = 0;
                clearInput();
            } else if((heldKeys&2) > 0 && pauseMenuOpen != 0 && pauseSelection != 1) {
                pauseSelection = 1;
                clearInput();
            }
        } else if(pauseMenuOpen == 0 && (newKeys & 0x30000000) > 0) {
            pauseMenuOpen = -1;
            pauseSelection = 0;
        } else {
            if(pauseSelection != 0) {
                pauseMenuOpen = 0;
                clearInput();
                return true;
            }
            pauseMenuOpen = 0;
        }
        return false;
    }

    /**
     * Each row is 12 pixels high: selection 0 covers y 24-35 and 1 covers 36-47.
     */
    private void paintPauseMenu(Graphics g) {
        if(pauseMenuOpen != 0) {
            g.setColor( 0 );
            g.fillRect( 8, 23, 112, 26 );
            g.setColor(0xFF555555);
            g.fillRect( 9, 24, 110, 24 );
            g.setColor(0XFFFF7F00);
            g.fillRect( 9, 24+pauseSelection*12 , 110, 12 );
            g.setFont(smallFont);
            g.setColor(0xFFFFFFFF);
            g.drawString( texts[0], 64, 26, Graphics.HCENTER | Graphics.TOP); // Continuar
            g.drawString( texts[1], 64, 38, Graphics.HCENTER | Graphics.TOP); // Menu
        }
    }

    /** Maps a key code to its bit and updates the key flags at the given offset. */
    private synchronized void pressKey(int keyCode, int offset) {
        int mask;
        // Key -5 falls through to the select bit 16, shared with keys 0 and 5.
        switch (keyCode) {
            case -7:
                mask = 0x20000000;
                break;
            case -6:
                mask = 0x10000000;
                break;
            case -5:
            // Bits: 1 up, 2 down, 4 left, 8 right, 16 select, 32 and 64 extra fire keys. 0x70
            // means any fire key.
            case KEY_NUM0:
            case KEY_NUM5:
                mask = 16;
                break;
            case -4:
            case KEY_NUM6:
                mask = 8;
                break;
            case -3:
            case KEY_NUM4:
                mask = 4;
                break;
            case -2:
            case KEY_NUM8:
                mask = 2;
                break;
            case -1:
            case KEY_NUM2:
                mask = 1;
                break;
            case KEY_POUND:
            case KEY_NUM3:
                mask = 64;
                break;
            case KEY_STAR:
            case KEY_NUM1:
                mask = 32;
                break;
            default:
                return;
        }
        // A press (offset 0) sets the bit in held and new and cancels a pending release; a release
        // (offset 2) sets it in indexes 2 and 3 and clears it from 4.
        keyFlags[offset] |= mask;
        keyFlags[offset + 1] |= mask;
        keyFlags[offset + 2] &= ~mask;
    }

    /**
     * Starts the game thread right away; all loading happens in run, and paint draws nothing until
     * initPending clears.
     */
    public GameScreen(CTmidlet midlet, Display display) {
        instance = this;
        this.ctFrog = midlet;
        this.display = display;
        frameReady = false;
        repaintPending = false;
        initPending = true;
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Setup runs once on the game thread. Each loop then updates, hands the frame to paint and
     * waits until paint clears frameReady, busy-waits for the frame slot and starts the next 66 ms
     * slot; vibration requests are served after each frame. On exit the vibration and lights are
     * switched off and exitGame is called on the midlet.
     */
    public final void run() {
        System.gc();
        if (initPending) {
            System.gc();
            soundReady = true;
            random = new Random(System.currentTimeMillis());
            keyHeld = false;
            lastKeyFrame = 0;
            for (int i = 2; i < keyStates.length; i++) {
                keyStates[i] = 0;
            }
            frame = 0;
            phase = 3;
            frameCount = 0;
            nextFrameAt = 0L;
            exitRequested = false;
            initPending = false;
            // initData runs before display.setCurrent, since paint and the logo phase use the
            // loaded sprites.
            initData();
            display.setCurrent(this);
            DeviceControl.setLights(0, 100);
        }
        while (!exitRequested) {
            updateFrame();
            instance.frameReady = true;
            instance.repaint(0, 0, 128, 128);
            instance.serviceRepaints();
            do {
                try {
                    Thread.sleep(1L);
                } catch (Exception e) {}
            } while (instance.frameReady);
            // Wait for the next frame slot
            while (instance.nextFrameAt > System.currentTimeMillis()) {}
            // nextFrameAt is set after the wait, so frames start at least 66 ms apart even when
            // one runs long.
            instance.nextFrameAt = System.currentTimeMillis() + 66L;
            frameCount++;
            if (!soundReady && System.currentTimeMillis() >= soundAllowedAt) {
                soundReady = true;
            }
            if (vibrateMs != 0) {
                try {
                    DeviceControl.startVibra(100, vibrateMs);
                } catch (Exception e) {}
                vibrateMs = 0;
            }
        }
        DeviceControl.stopVibra();
        DeviceControl.setLights(0, 0);
        ctFrog.exitGame();
    }

    /**
     * Draws only when frameReady or repaintPending is set; either way it clears frameReady, which
     * releases run, and clears full_repaint, so a full redraw request lasts one paint.
     */
    protected final void paint(Graphics g) {
        screenGraphics = DirectUtils.getDirectGraphics(g);
        g.setClip(0, 0, 128, 128);
        // clipRect with the current clip leaves the 128 by 128 clip unchanged.
        g.clipRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        if (!initPending) {
            if (repaintPending) {
                repaintPending = false;
                frameReady = true;
            }
            if (frameReady) {
                switch (phase) {
                    case 1:
                        paintMenus(g);
                        break;
                    case 2:
                        paintGame(g);
                        break;
                    case 3:
                        paintLogo(g);
                        break;
                    case 4:
                        paintLoading(g);
                        break;
                    default:
                        break;
                }
            }
        }
        frameReady = false;
        full_repaint = 0;
    }

    /**
     * Losing the screen opens the pause menu during a level and asks for a full redraw when the
     * canvas returns.
     */
    protected final void hideNotify() {
        System.gc();
        if (!exitRequested && !initPending) {
            repaintPending = true;
        }
        if (phase == 2 && screen == 2) {
            pauseMenuOpen = -1;
            pauseSelection = 0;
        }
        full_repaint = 1;
        clearInput();
    }

    protected final void showNotify() {
        introSkipped = false;
        repaintPending = true;
    }

    /**
     * Runs one frame of the current phase and handles its transitions: menu command 1 exits and 3
     * starts a game, game command 2 returns to the menus, logo command 2 frees the logo and starts
     * loading at step 5.
     */
    private void updateFrame() {
        readInput();
        switch (phase) {
            case 1:
                switch (updateMenu()) {
                    case 1:
                        this.exitRequested = true;
                        stopIntroSound();
                        break;
                    case 3:
                        stopIntroSound();
                        // updateGame runs once at once so frame is already 1 and the map draws on
                        // the first game paint.
                        resetGame();
                        updateGame();
                        phase = 2;
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                switch (updateGame()) {
                    case 2:
                        finishFrame();
                        // resetRound then updateMenu, so the first menu paint already sees frame
                        // 1.
                        resetRound();
                        updateMenu();
                        phase = 1;
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                switch (updateLogo()) {
                    case 2:
                        stopSound(logoSound);
                        logoSound = null;
                        logoSprite = null;
                        System.gc();
                        loadStep = 5;
                        frame = 0;
                        phase = 4;
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                tickCounter();
                updateLoading();
                break;
            default:
                break;
        }
    }

    /**
     * Drops all key state, including keys still held, so nothing pressed on one screen acts on the
     * next.
     */
    private synchronized void clearInput() {
        heldKeys = 0;
        newKeys = 0;
        for (int i = 0; i < keyFlags.length; i++) {
            keyFlags[i] = 0;
        }
    }

    /**
     * Samples the keys once per frame. A key pressed and released within one frame still shows
     * once in both newKeys and heldKeys, because held bits are removed only after being read. A
     * key kept down stays in heldKeys but shows in newKeys only on its first frame. Left with
     * right, or up with down, cancel each other.
     */
    private synchronized void readInput() {
        newKeys = keyFlags[1];
        heldKeys = keyFlags[0];
        keyFlags[1] &= ~keyFlags[0];
        keyFlags[0] &= ~keyFlags[2];
        keyFlags[2] = 0;
        if (newKeys != 0) {
            if (keyHeld && (newKeys & lastKeyBits) == newKeys) {
                keyHeld = false;
            } else {
                lastKeyBits = newKeys;
                lastKeyFrame = frameCount;
                keyHeld = true;
            }
        } else if (keyHeld && frameCount - lastKeyFrame > 3) {
            keyHeld = false;
        }
        // Opposite directions cancel each other
        if ((heldKeys & 0xc) == 12) {
            heldKeys &= ~0xc;
        }
        if ((heldKeys & 3) == 3) {
            heldKeys &= ~3;
        }
    }

    /**
     * The cheat matcher sees the key before it is recorded.
     */
    protected final void keyPressed(int keyCode) {
        checkCheat(keyCode);
        pressKey(keyCode, 0);
    }

    protected final void keyReleased(int keyCode) {
        pressKey(keyCode, 2);
    }

    /**
     * The score arrays exist before loadData fills them; any exception stops loading without a
     * message.
     */
    private void initData() {
        highScores = new int[5];
        highScoreNames = new String[5];
        try {
            DeviceControl.setLights(0, 100);
            System.gc();
            loadData();
            initObjects();
        } catch (Exception e) {}
    }

    /**
     * Result is |v| % 100 divided by 101 / (max + 1), capped at max. For max 1 the divisor is 50,
     * giving 0 or 1; for max 15 it is 6, giving 0 to 16 capped to 15. max must stay at most 100,
     * or the divisor becomes 0.
     */
    public final int randomInt(int max) {
        int value = random.nextInt();
        if (value < 0) {
            value = -value;
        }
        int result = value % 100 / (101 / (max + 1));
        if (result > max) {
            result = max;
        }
        return result;
    }

    /**
     * Allocates the object pools and buffers; it uses tileSize, so loadData must run first.
     * blockFrames gets 70 / 10 = 7 rows of 10 tiles. The menu state starts at 4 with resumeState
     * 1.
     */
    private void initObjects() throws Exception {
        System.gc();
        startTime = System.currentTimeMillis();
        random = new Random();
        nameChars = new char[3];
        pix_util = new short[440];
        blockInfo = new short[638];
        bolas = new Bola[20];
        for (int i = 0; i < 20; i++) {
            bolas[i] = new Bola();
        }
        enemies = new Enemy[4];
        for (int i = 0; i < 4; i++) {
            enemies[i] = new Enemy();
        }
        shots = new Shot[8];
        for (int i = 0; i < 8; i++) {
            shots[i] = new Shot();
        }
        bonuses = new Bonus[6];
        for (int i = 0; i < 6; i++) {
            bonuses[i] = new Bonus();
        }
        maxBrokenBlocks = 70;
        tilesPerRow = 10;
        blockFrames = new short[maxBrokenBlocks / tilesPerRow][tilesPerRow * tileSize[0] * tileSize[1]];
        blockBackup = new short[tileSize[0] * tileSize[1]];
        brokenBlocks = new int[maxBrokenBlocks * 4];
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        state = 4;
        resumeState = 1;
        cheatOn = 0;
    }

    /**
     * The logo clip starts at frame 5. The logo ends after frame 50 once the clip has stopped, or
     * on any soft, direction, select or fire key; the pressed bits are cleared so the key does not
     * act on the loading screen.
     */
    private byte updateLogo() {
        tickCounter();
        if (frame == 5) {
            playSound(logoSound);
        }
        if (frame > 50 && logoSound.getState() == Sound.SOUND_STOPPED) {
            frame = 0;
            return 2;
        }
        if ((newKeys & 0x3000007f) != 0) {
            frame = 0;
            keyFlags[1] = 0;
            return 2;
        }
        return 0;
    }

    /**
     * loadSprites runs once per frame until loadStep reaches 0, then resetRound opens the main
     * menu. The intro clip starts on the first frame.
     */
    private void updateLoading() {
        if (frame == 1) {
            playSound(introSound);
        }
        if (loadStep != 0) {
            loadSprites();
            return;
        }
        resetRound();
        updateMenu();
        phase = 1;
    }

    /**
     * Stops while paused. On overflow frame jumps to 5000 instead of 0, so checks for frame 0 or 1
     * do not fire again.
     */
    private static synchronized void tickCounter() {
        if (pauseMenuOpen == 0) {
            frame++;
            if (frame == 0) {
                frame = 5000;
            }
        }
    }

    /**
     * Redraws every frame: 30 balls at random spots aligned to 4 pixels, then the title, total
     * score, demo notice and download text. Game over raises the title block 16 pixels and adds
     * the level reached.
     */
    private void paintEnding(Graphics g, byte kind) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        String title = texts[14];
        int offset = 0;
        if (kind == 1) {
            title = texts[17];
            offset = -16;
        }
        // Scatter balls over the screen
        for (int i = 0; i < 30; i++) {
            // The remainder can be negative, so the value is made positive after masking; both
            // results are multiples of 4 below 128 - ballSizes[0].
            int rx = random.nextInt() % (128 - ballSizes[0]) & ~3;
            int x = rx < 0 ? -rx : rx;
            int ry = random.nextInt() % (128 - ballSizes[1] - 6) & ~3;
            int y = ry < 0 ? -ry : ry;
            ballSprite.draw(screenGraphics, 0, x, y, 0);
        }
        fontSprite.palettes[0] = 3;
        drawText(g, title, 64, 15 + offset, 0, 1);
        drawText(g, texts[22], 64, 28 + offset, 0, 1);
        drawText(g, Integer.toString(score), 64, 40 + offset, 0, 1);
        drawText(g, texts[27], 64, 58, 0, 1);
        for (int i = 0; i < endingTexts[0].length; i++) {
            drawText(g, endingTexts[0][i], 5, 70 + 12 * i, 0, 4);
        }
        if (kind == 1) {
            drawText(g, texts[3] + Integer.toString(level + 1), 64, 35, 0, 1);
        }
        g.setColor(0xFF555555);
        g.fillRect(0, 108, 128, 20);
        g.setColor(0);
        g.fillRect(0, 108, 128, 1);
        paintFooter(g);
    }

    private void paintFooter(Graphics g) {
        g.setColor(0x555555);
        g.fillRect(0, 108, 128, 20);
        g.setColor(0);
        g.fillRect(0, 108, 128, 1);
        drawText(g, texts[10], 64, 110, 0, 1);
    }

    /**
     * True when score beats at least one of the five entries.
     */
    private boolean isHighScore() {
        boolean higher = false;
        for (int i = 0; i < 5; i++) {
            if (highScores[i] < score) {
                higher = true;
                break;
            }
        }
        return higher;
    }

    /** Loads the game sprites, a pair per call, counting loadStep down. */
    private void loadSprites() {
        // Steps run 5, 4, 3, 2, 1; step 4 loads nothing, so the bar advances once without work.
        if (loadStep == 5) {
            ballSprite = new SpriteSheet(null, "/bolas.bin", (short) 22, (short) 0, ballImage, alphaAll, (byte) 6, ballSizes);
            enemySprite = new SpriteSheet(null, "/enemigos.bin", (short) 36, (short) 0, enemyImage, alphaAll, (byte) 6, enemySizes);
        } else if (loadStep == 3) {
            backgroundSprite = new SpriteSheet(null, "/fondo01.bin", (short) 1, (short) 0, backgroundImage, alphaNone, (byte) 6, screenSize, true);
            miscSprite = new SpriteSheet(null, "/varios.bin", (short) 14, (short) 0, miscImage, alphaNone, (byte) 10, miscSizes);
        } else if (loadStep == 2) {
            blockSprite = new SpriteSheet(null, "/bloques.bin", (short) 36, (short) 0, blockImage, alphaNone, (byte) 10, tileSize);
            iconSprite = new SpriteSheet(null, "/iconos.bin", (short) 25, (short) 0, iconImage, alphaAll, (byte) 6, iconSizes);
        } else if (loadStep == 1) {
            playerSprite = new SpriteSheet(null, "/prota.bin", (short) 16, (short) 0, playerImage, alphaAll, (byte) 6, playerSize);
            shotSprite = new SpriteSheet(null, "/disparos.bin", (short) 8, (short) 0, shotImage, alphaAll, (byte) 6, shotSizes);
        }
        loadStep--;
    }

    /**
     * The bar is progressSize[0] / 5 * (5 - loadStep) wide: with width 40 and loadStep 3 it is 16.
     */
    private void paintLoading(Graphics g) {
        if (frame == 0 || full_repaint == 1) {
            drawFullScreenImage(g, "pang_scr.bin", introImage, 0);
            g.setColor(0xFF555555);
            g.fillRect(0, 108, 128, 20);
            g.setColor(0);
            g.fillRect(0, 108, 128, 1);
            fontSprite.palettes[0] = 3;
            drawText(g, texts[2], 4, 110, 0, 4);
            drawText(g, "VERSION DEMO", 64, 95, 0, 1);
        }
        // Progress bar
        g.setColor(0);
        g.fillRect(textWidth(texts[2], 0) + 8, 114, progressSize[0] + 2, progressSize[1] + 2);
        g.setColor(0xFFFF0000);
        g.fillRect(textWidth(texts[2], 0) + 9, 115, progressSize[0] / 5 * (5 - loadStep), progressSize[1]);
    }

    /**
     * Tiles a 4 by 4 rotating pattern, overlays a line on every second row, then draws the two
     * logo parts with a small random shake, hiding each now and then for one frame. jitter is 0 or
     * 1: with range 4, frame % 4 gives 0, 1, 2, 3 and * 2 / 4 gives 0, 0, 1, 1.
     */
    private void paintLogo(Graphics g) {
        int angle = frame % 4 * 90;
        int jitterRange = randomInt(15) + 1;
        int jitter = frame % jitterRange * 2 / jitterRange;
        int row = 0;
        int y = 0;
        // Rotating tiled background
        while (row < 4) {
            // Odd rows start half a turn ahead, and each tile turns a further 90 degrees.
            int rotation = angle + row % 2 * 180;
            if (rotation >= 360) {
                rotation = 0;
            }
            int col = 0;
            int x = 0;
            while (col < 4) {
                logoSprite.draw(screenGraphics, 2, x, y, rotation);
                rotation += 90;
                if (rotation >= 360) {
                    rotation = 0;
                }
                col++;
                x += logoSprite.sizes[4];
            }
            row++;
            y += logoSprite.sizes[5];
        }
        g.setColor(0x99AA00);
        for (int i = 0; i < 64; i++) {
            g.fillRect(0, i * 2, 128, 1);
        }
        if (frame % (30 + randomInt(5)) != 0) {
            logoSprite.draw(screenGraphics, 0, 0 + randomInt(4) * jitter, 40 + randomInt(3) * jitter, 0);
        }
        if (frame % (20 + randomInt(6)) != 0) {
            logoSprite.draw(screenGraphics, 1, 44 + randomInt(2) * jitter, 108 + randomInt(1) * jitter, 0);
        }
    }

    /** Draws a full-screen image resource row by row. */
    private void drawFullScreenImage(Graphics g, String name, byte[] image, int startY) {
        // Reads 108 rows of 128 pixels from the resource, decoding each through a new SpriteSheet
        // that reads the same stream, and draws them one by one. The bottom 20 rows stay black for
        // the footer. An exception leaves the image partly drawn.
        short[] row = new short[128];
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        try {
            InputStream stream = null;
            while (stream == null) {
                stream = this.getClass().getResourceAsStream("/" + name);
            }
            for (int y = startY; y < 108; y++) {
                screenImage = new SpriteSheet(stream, null, (short) 1, (short) 0, image, alphaNone, (byte) 10, introSizes);
                screenImage.decode(screenImage.frameData[0], row, screenImage.palettes[0], 128, 0, 0);
                dg.drawPixels(row, true, 0, 128, 0, y, 128, 1, 0, 4444);
            }
            stream.close();
            screenImage = null;
            System.gc();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * A translucent box width pixels wide and 22 high, centred on x 64, with the text 7 pixels
     * down: width 80 covers x 24 to 104.
     */
    private void drawBanner(String text, Graphics g, int color, short width, short y) {
        DirectUtils.getDirectGraphics(g)
                .fillPolygon(new int[]{64 - width / 2, 64 + width / 2, 64 + width / 2, 64 - width / 2}, 0,
                new int[]{y, y, y + 22, y + 22}, 0, 4, 0xB4555555);
        g.setColor(color);
        g.setFont(smallFont);
        g.drawString(text, 64, y + 7, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Title image, a translucent panel from 6 to 122, an orange title bar and the footer; title,
     * leftLabel and rightLabel index texts.
     */
    private void drawScreenFrame(Graphics g, byte title, byte leftLabel, byte rightLabel) {
        int[] xs = {6, 122, 122, 6};
        int[] ys = {6, 6, 122, 122};
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        drawFullScreenImage(g, "pang_scr.bin", introImage, 0);
        dg.fillPolygon(xs, 0, ys, 0, 4, 0xCF555555);
        fontSprite.palettes[0] = 3;
        g.setColor(0xFF7F00);
        g.fillRect(6, 6, 116, 17);
        drawText(g, texts[title], 64, 8, 0, 1);
        g.setColor(0x555555);
        g.fillRect(0, 108, 128, 20);
        g.setColor(0);
        g.fillRect(0, 108, 128, 1);
        drawText(g, texts[leftLabel], 2, 110, 0, 4);
        drawText(g, texts[rightLabel], 126, 110, 0, 8);
    }

    /** Draws text with the bitmap font; anchor 8 aligns right, 1 centers. */
    private void drawText(Graphics g, String text, int x, int y, int spacing, int anchor) {
        // Anchor 4 leaves x as the left edge. Each byte minus 32 picks both the glyph frame and
        // its width in charWidths, so text must hold only characters from 32 up that the font
        // covers. Centring 40 pixels of text on x 64 starts it at 44.
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        byte[] bytes = text.getBytes();
        int width = textWidth(text, spacing);
        if (anchor == 8) {
            x -= width;
        } else if (anchor == 1) {
            x -= width / 2;
        }
        short[] glyph = new short[fontSprite.sizes[0] * fontSprite.sizes[1]];
        for (int i = 0; i < text.length(); i++) {
            if (x > -10 || x < 128) {
                fontSprite.renderFrame(glyph, (byte) (bytes[i] - 32));
                dg.drawPixels(glyph, true, 0, fontSprite.sizes[0], x, y, fontSprite.sizes[0], fontSprite.sizes[1], 0, 4444);
            }
            x += charWidths[bytes[i] - 32] + spacing;
        }
    }

    /**
     * Each character adds its width plus spacing, the last one included: widths 5 and 6 with
     * spacing 1 give 13.
     */
    private int textWidth(String text, int spacing) {
        byte[] bytes = text.getBytes();
        int length = text.length();
        int width = 0;
        for (int i = 0; i < length; i++) {
            width += charWidths[bytes[i] - 32] + spacing;
        }
        return width;
    }

    /**
     * Plays once, and only with sound on and no pause menu open.
     */
    public static void playSound(Sound sound) {
        if (soundOn == 1 && pauseMenuOpen == 0) {
            sound.play(1);
        }
    }

    private static void stopSound(Sound sound) {
        sound.stop();
    }

    /**
     * Only on the main menu. Keys are matched against one sequence at a time, chosen by the first
     * key. A wrong key returns to idle without starting over, so the first key of a sequence must
     * be pressed again after it.
     */
    private void checkCheat(int keyCode) {
        if (phase == 1 && state == 1 && menuId == 0) {
            if (cheatIndex == 31) {
                if (keyCode == cheatCodes[0][0]) {
                    cheatCode = 0;
                    cheatIndex = 1;
                    return;
                }
                if (keyCode == cheatCodes[1][0]) {
                    cheatCode = 1;
                    cheatIndex = 1;
                    return;
                }
            } else if (cheatIndex < cheatCodes[cheatCode].length && keyCode == cheatCodes[cheatCode][cheatIndex]) {
                cheatIndex++;
                if (cheatIndex == cheatCodes[cheatCode].length) {
                    // Code 0 toggles invincibility, code 1 unlocks all levels
                    if (cheatCode == 0) {
                        // As a byte, 0 becomes -1 and -1 becomes 0, which toggles every cheatOn !=
                        // 0 test.
                        cheatOn ^= 0xffffffff;
                    } else if (cheatCode == 1) {
                        // Unlocks every level in the level list. handleLevelSelect still plays only
                        // levels 0 to 2.
                        bestLevel = 20;
                    }
                    playSound(cheatSound);
                    cheatIndex = 31;
                    return;
                }
            } else {
                cheatIndex = 31;
            }
        }
    }

    /** Writes scores and settings; mode 1 adds the record, otherwise it is replaced. */
    private void saveScores(byte mode) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Record layout: 5 x (int score, UTF name), then bestLevel, soundOn, vibrateOn and
            // lastScore as ints. loadData reads them back in this same order.
            for (int i = 0; i < 5; i++) {
                out.writeInt(highScores[i]);
                out.writeUTF(highScoreNames[i]);
            }
            out.writeInt(bestLevel);
            out.writeInt(soundOn);
            out.writeInt(vibrateOn);
            out.writeInt(lastScore);
            out.close();
            byte[] data = bytes.toByteArray();
            scoreStore = RecordStore.openRecordStore("HiScore", true);
            // Mode 1 is used on first run to create the record; other saves overwrite record 1.
            // Exceptions are ignored.
            if (mode == 1) {
                scoreStore.addRecord(data, 0, data.length);
            } else {
                scoreStore.setRecord(1, data, 0, data.length);
            }
            scoreStore.closeRecordStore();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Loads every table by index from /stuff.tbin, then scores, sounds, the palette and the logo
     * and font sprites. initObjects, called next, needs tileSize from here.
     */
    private void loadData() {
        menuDefaults = loadByteTable(7);
        endAnim = loadByteTable(8);
        introSizes = loadShortTable(9);
        introImage = loadByteTable(10);
        logoSizes = loadShortTable(11);
        logoImage = loadByteTable(12);
        miscSizes = loadShortTable(44);
        miscImage = loadByteTable(45);
        fontImage = loadByteTable(15);
        fontSizes = loadShortTable(16);
        charWidths = loadByteTable(17);
        defaultScores = loadIntTable(18);
        progressSize = loadByteTable(19);
        loadShortTable(13);
        mapImage = loadByteTable(14);
        playerImage = loadByteTable(20);
        playerSize = loadShortTable(21);
        hitboxSizes = loadShortTable(22);
        playerOffsets = loadShortTable(23);
        shieldOffsets = loadShortTable(25);
        frameParams = loadByteTable(26);
        shotSizes = loadShortTable(27);
        shotImage = loadByteTable(30);
        ballSizes = loadShortTable(28);
        ballImage = loadByteTable(31);
        ballExtra = loadShortTable(32);
        ballPalette1 = loadByteTable(63);
        ballPalette2 = loadByteTable(64);
        spareInts1 = loadIntTable(33);
        spareInts2 = loadIntTable(34);
        screenSize = loadShortTable(29);
        backgroundImage = loadByteTable(35);
        backgroundPalette = loadByteTable(36);
        blockPalettes = loadByteTable(37);
        helpIcons = loadByteTable(38);
        mapPositions = loadShortTable(39);
        tileSize = loadShortTable(40);
        blockImage = loadByteTable(42);
        iconSizes = loadShortTable(41);
        iconImage = loadByteTable(43);
        enemySizes = loadShortTable(46);
        enemyImage = loadByteTable(54);
        spareBytes1 = loadByteTable(50);
        spareBytes2 = loadByteTable(51);
        spareBytes3 = loadByteTable(47);
        spareBytes4 = loadByteTable(48);
        spareBytes5 = loadByteTable(52);
        spareBytes6 = loadByteTable(49);
        spareBytes7 = loadByteTable(53);
        spareInts3 = loadIntTable(55);
        levelTimes = loadShortTable(56);
        startPos = loadByteTable(57);
        enemyWeights = loadByteTable(58);
        spawnPos = loadByteTable(59);
        spareBytes8 = loadByteTable(60);
        bonusEnabled = loadByteTable(61);
        ballCounts = loadByteTable(65);
        spareBytes9 = loadByteTable(62);
        ballSpawnList = loadShortTable(66);
        try {
            scoreStore = RecordStore.openRecordStore("HiScore", true);
            // A new store gets defaults and is saved with mode 1, which creates the record.
            if (scoreStore.getNumRecords() == 0) {
                for (int i = 0; i < 5; i++) {
                    highScores[i] = defaultScores[i];
                    highScoreNames[i] = "***";
                }
                bestLevel = 0;
                soundOn = 1;
                vibrateOn = 1;
                lastScore = defaultScores[4];
                scoreStore.closeRecordStore();
                saveScores((byte) 1);
            } else {
                // Reads the fields in the order saveScores writes them.
                byte[] record = scoreStore.getRecord(1);
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
                for (int i = 0; i < 5; i++) {
                    highScores[i] = stream.readInt();
                    highScoreNames[i] = stream.readUTF();
                }
                bestLevel = stream.readInt();
                soundOn = stream.readInt();
                vibrateOn = stream.readInt();
                lastScore = stream.readInt();
                stream.close();
                scoreStore.closeRecordStore();
            }
        } catch (Exception e) {}
        byte[] introData = new byte[129];
        try {
            // Tone clips are read back to back with fixed lengths, so the order and sizes must
            // match /sound.bin.
            InputStream soundStream = this.getClass().getResourceAsStream("/sound.bin");
            soundStream.read(introData);
            introSound = new Sound(introData, Sound.FORMAT_TONE);
            byte[] logoData = new byte[114];
            soundStream.read(logoData);
            logoSound = new Sound(logoData, Sound.FORMAT_TONE);
            byte[] clearData = new byte[49];
            soundStream.read(clearData);
            clearSound = new Sound(clearData, Sound.FORMAT_TONE);
            byte[] deathData = new byte[48];
            soundStream.read(deathData);
            deathSound = new Sound(deathData, Sound.FORMAT_TONE);
            byte[] extraData = new byte[26];
            soundStream.read(extraData);
            extraSound = new Sound(extraData, Sound.FORMAT_TONE);
            byte[] cheatData = new byte[35];
            soundStream.read(cheatData);
            cheatSound = new Sound(cheatData, Sound.FORMAT_TONE);
            byte[] gameOverData = new byte[84];
            soundStream.read(gameOverData);
            gameOverSound = new Sound(gameOverData, Sound.FORMAT_TONE);
            soundStream.close();
            // The countdown beep is a plain tone built from a frequency and a duration rather than
            // from data.
            beepSound = new Sound(1047, 500L);
        } catch (IOException e) {}
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/paletas.bin"));
            // 1056 big-endian shorts, read before the logo and font sprites are built.
            palette = new short[1056];
            for (int i = 0; i < 1056; i++) {
                palette[i] = stream.readShort();
            }
            stream.close();
        } catch (Exception e) {}
        logoSprite = new SpriteSheet(null, "/topgam_total.bin", (short) 3, (short) 0, logoImage, alphaMask, (byte) 6, logoSizes);
        fontSprite = new SpriteSheet(null, "/typo.bin", (short) 91, (short) 0, fontImage, alphaOne, (byte) 8, fontSizes);
    }
}
