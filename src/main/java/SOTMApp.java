/*
 * Runs a MIDP platform game on one thread: it loads resources and stored settings, shows the menus
 * and cutscenes, plays each level frame by frame, and keeps high scores, settings and a checkpoint
 * in record stores. run() calls initialize() and then, in a loop, shows the menu through gameLoop.
 * It then loads the chosen level's map and objects, links every object into the map-cell lists,
 * and calls renderFrame until the level is left. Each renderFrame moves queued shots, lets
 * updateSprites update the objects in view, ages effects, and steps each actor's physics and
 * animation. These methods share state through many static fields, such as actors, objectStates,
 * shots, effects, bonusMode and screenState. Nearly all output goes through renderer.queueSprite
 * calls followed by canvas repaint requests.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so startApp can run the whole game on gameThread. The MIDlet lifecycle
 * methods only start that thread once and record a pause request.
 */
public class SOTMApp extends MIDlet implements Runnable {


        /**
         * True while a saved checkpoint is being resumed. It is set from the continue menu and
         * cleared in run once the level's objects are restored. While it is set, resetActors keeps
         * health and counters and run skips the level cutscene.
         */
        public static boolean resuming = false;
        /**
         * While true on the high-score screen (menuTexts[5]), Up and Down toggle confirmChoice,
         * and Fire either clears the table or returns to the settings screen.
         */
        public static boolean confirmReset = false;
        /**
         * Counts frames of the invincibility that a type 21 object grants. renderFrame advances it
         * while play is not frozen and clears invincible once it passes 250.
         */
        public static int phase = 0;
        /**
         * Frames since the last movement or input that counts as activity. At 100 the idle
         * animation starts and at 300 it goes back to 0; a checkpoint holds it at 100 or more.
         */
        public static int idleTimer = 0;
        /**
         * Base sprite index of the idle animation, 8 or 11. When a new idle run starts,
         * renderFrame picks whichever of the two lastAnimState did not hold, so the two animations
         * alternate.
         */
        public static int animState = 0;
        public static int lastAnimState = 8;
        /**
         * 0 or 1. It becomes 1 after more than 20 frames of continuous walking or when a
         * ground-break attack starts. While it is 1, horizontal acceleration is doubled and the
         * spinning sprite is drawn.
         */
        public static byte attackState = 0;
        /**
         * 1 while the actor cannot be hurt. hitPlayer returns at once, enemies that are touched
         * are defeated instead, and renderFrame draws a bobbing sprite above the actor.
         */
        public static byte invincible = 0;
        /**
         * 0 plays looping music tracks and 1 plays one-shot effect sounds. It is persisted under
         * the store name "zz" and read back in initialize.
         */
        public static int soundMode = 0;
        /**
         * Hit count of a multi-hit type 7 object that is in view on level 3 or 7, otherwise -1.
         */
        public static int bossHits = -1;
        /**
         * Added to the level-end score in updateScore. A type 21 object sets it to 100, and a
         * fresh start in resetActors clears it.
         */
        public static int bonusScore = 0;
        /**
         * True while the refill animation after a health pickup plays. It blocks input through
         * getInputMask and hits through hitPlayer until the actor's counter g reaches 55.
         */
        public static boolean refilling;
        /**
         * True during the downward ground-break attack. It doubles the fall step, and landing fast
         * while it is set breaks tiles 485 and 509.
         */
        public static boolean attacking;
        /**
         * Counts consecutive frames of walking input on the ground. Once it passes 20, attackState
         * becomes 1, and it goes back to 0 in the air, with the balloon head or when input stops.
         */
        public static int levelIndex = 0;
        /**
         * Row of scripts that the active type 24 or 25 trigger runs; it is copied from that
         * object's obj[4].
         */
        public static byte scriptIndex = 0;
        /**
         * Frame counter from 0 to 100 that drives the blinking brackets around the chosen sound
         * option.
         */
        public static int blinkTimer = 0;
        /**
         * Menu row whose name is being edited on the high-score screen, or -1 when no name is
         * being edited.
         */
        public static byte namingRow = -1;
        /**
         * Screen width and height divided by 8, swapped for the rotated layouts. centerX << 2 is
         * therefore the horizontal centre in pixels: a 176-pixel-wide screen gives centerX 22 and
         * a centre of 88.
         */
        public static int centerX;
        public static int centerY;
        /**
         * Shared counter. The high-score screen cycles it from 0 to 4 for the blinking edit
         * cursor, and updateSprites sets it to 0 and then counts the cell-list entries it visits
         * each frame.
         */
        public static int cursorBlink;
        /**
         * 0 selects Yes and 1 selects No in the reset-scores prompt.
         */
        public static int confirmChoice = 0;
        /**
         * Set to 1 when a normal level's exit is reached, so run moves on to bonusMode + 4. The
         * level loader clears it after resetting state.
         */
        public byte bonusNext = 0;
        public byte returnLevel = 0;
        /**
         * 1 while a type 24 or 25 trigger holds play still. Shots, most objects and input stop,
         * and the phase counter does not advance.
         */
        public byte frozen = 0;
        /**
         * 0 for the upright layout, and 1 or 2 for the two turned layouts. It selects the key
         * mapping, the centre values and the rows used for some text.
         */
        public static int screenLayout;
        /**
         * Sixteen MIDI players created from thm0.mid to thm15.mid. The level code starts indices 1
         * to 5 as music, the cutscenes start 6 to 9, and the effects code starts 10 to 15.
         */
        public static Player[] sounds = new Player[16];
        // Ring buffer of queued shots, 7 values each
        private static int shots[][];
        /**
         * Free list of shot slot indices: takes read it at shotHead & 7 and releases write it at
         * shotTail & 7.
         */
        private static byte shotFreeSlots[];
        private static int shotHead;
        private static int shotTail;
        /**
         * Set when the exit is reached or the pause menu leaves for the main menu. getInputMask
         * then returns 0, and run's level loop ends once the fade and exit countdown finish.
         */
        public boolean inputLocked = false;
        /**
         * Set to 1 by the pause menu's MENU row; run's loops then go back to a menu screen.
         */
        public static byte backToMenu = 0;
        /**
         * Declared volatile because several loops here spin until it takes a value that is set
         * outside the loop, such as 8, 10 or 0x46, or until it leaves 11, 12 or 22.
         */
        public static volatile byte screenState = 0;
        /**
         * Copy of the selected menu row, updated on every menu frame.
         */
        public static int lastSelection = 0;
        /**
         * 0 until the exit is reached, then it counts frames. On bonus levels other than 7,
         * screenState becomes 12 when it reaches 60.
         */
        public short exitTimer = 0;
        public static byte difficulty = 0;
        /**
         * Start time of the level clock in milliseconds. Resuming from pause moves it forward, so
         * paused time is not counted.
         */
        public static long pausedAt = 0L;
        /**
         * Six tile-change scripts loaded from /data0 to /data5. Each is a run of (x, y, tile)
         * triples in tile units, applied one triple per frame by renderFrame.
         */
        private static short scripts[][];
        /**
         * Elapsed level time at the moment pause was pressed; RESUME sets pausedAt to now minus
         * this value.
         */
        public static long pauseOffset = 0L;
        /**
         * Index of the next script triple to apply, or -1. While it is 0 or more, shots stop, only
         * trigger objects update, and getInputMask returns 0.
         */
        public static short pendingAction = -1;
        /**
         * Elapsed time as m:ss, set by updateScore; 75 seconds gives 1:15.
         */
        public static String currentMessage;
        public static long frameTimeStamp = 0L;
        /**
         * Intro lines for levels 0 to 3, indexed by bonusMode in run.
         */
        public static String levelTextEn[][];
        /**
         * Five names, best first, parallel to highScores and stored together in the "scores"
         * record store.
         */
        public String highScoreNames[];
        public long highScores[];
        /**
         * On the high-score screen, the letter position being edited. findScoreRank also stores a
         * new entry's place here.
         */
        public int menuIndex = 0;
        // Ring buffer of queued effects, 6 values each
        private static int effects[][];
        /**
         * Free list of effect slot indices, read at effectHead & 31 and written at effectTail &
         * 31.
         */
        private static byte effectFreeSlots[];
        private static int effectHead;
        private static int effectTail;
        /**
         * Per-cell object lists over 64-pixel cells. cellHead[cell] holds the first entry or -1,
         * cellNext chains the entries, and cellFlags maps each entry to its object index.
         */
        private static int cellColumns;
        private static int cellRows;
        private static short cellHead[];
        private static short cellNext[];
        private static byte cellFlags[];
        /**
         * Up to 60 level objects of 13 ints each: [0] is the type, [1] the frame it was last
         * updated, [2] and [3] its position, and the rest is specific to the type.
         */
        private static int objectStates[][];
        /**
         * Checkpoint copy of objectStates that saveGame writes and restoreState reads back.
         */
        private static int savedObjects[][];
        private static int savedSpawnX = 0;
        private static int savedSpawnY = 0;
        private static int savedLevel = 0;
        private static int savedStats[] = new int[5];
        private static long savedElapsed = 0L;
        /**
         * Set to 1 by the grabbing objects (types 19 and 26) to force a respawn without waiting
         * for the usual 60-frame delay.
         */
        private static byte respawnNow;
        /**
         * 1 while the actor has the pickup from a kind-1 type 0 object. The actor hovers, its hurt
         * boxes reach higher, and crouching, leaving the ground or hitting the top of the map ends
         * it.
         */
        public static byte balloonHead;
        /**
         * Frames since the balloon pickup, or -1 when it is not running. After 200 it drops back
         * to 100, so the bobbing part of the animation repeats.
         */
        public static short balloonTimer = -1;
        /**
         * Sixteen small offsets that updateSprites indexes with frame-based expressions masked to
         * 0..15, jittering type 1 objects' sprites and dive start points.
         */
        private final byte dirOffsets[] = {
                0, 1, 1, 2, 2, 2, 1, 1, 0, -1, -1, -2, -2, -2, -1, -1
        };
        private static int actorCount;
        private static int cameraActor;
        /**
         * One row of 13 ints per actor: [0] and [1] position in pixels; [2] and [3] velocity in
         * 1/256 pixel; [4] health; [5] starts at 3; [6] and [7] counters ([7] is spent by shots);
         * [8] score; [9] frame of the last hit or death; [10] animation counter; [11] state bits;
         * [12] input mask.
         */
        public static int[][] actors;
        /**
         * Map size in 8-pixel tiles, set by loadMap.
         */
        private static int mapWidth;
        private static int levelHeight;
        private final int viewHeight;
        private int activeObjectCount;
        /**
         * Indices of the platform and spring objects in view this frame. groundOffset reads them
         * as extra ground, and the carry code in renderFrame reads them too.
         */
        private int activeObjects[];
        private static short sineTable[];
        /**
         * Eight height bytes per tile, one per pixel column, loaded from /alt. Each byte packs two
         * 4-bit rows that groundOffset reads.
         */
        private static byte tileHeights[];
        /**
         * Sixteen steps read by waveValue. The values are masked with 0xFF there, so negative
         * bytes become values above 127.
         */
        private static final byte sinTable[] = {
                0, 25, 51, 76, 100, 123, -112, -92, -74, -58, -44, -31, -21, -13, -7, -3
        };
        private static Thread gameThread;
        public static TileMapRenderer renderer;
        private static GameCanvas canvas;
        private boolean running;
        public boolean pausePending;
        /**
         * All menu screens. Code identifies a screen by comparing the currentMenu reference with
         * an entry here, not by its text.
         */
        public static String[][] menuTexts;
        /**
         * Only rows 3 to 5 (RESUME, SOUND, MENU) can be selected in the pause menu; the first
         * three rows are drawn highlighted as a title.
         */
        public static final String[] pauseMenuItems = {
                "GAME PAUSED", "", "", "RESUME", "SOUND", "MENU"
        };
        public static int muted;
        /**
         * Highest normal level reached, stored under "l". The level picker shows unlockedLevel + 1
         * rows.
         */
        private static int unlockedLevel;
        private static int savedScore;
        /**
         * random drives visual jitter. gameRandom is reseeded with 42 in run, so object start
         * offsets and enemy choices repeat the same way in each game.
         */
        private static Random random;
        private static Random gameRandom;
        public static String currentMenu[];
        private static int itemCount;
        /**
         * Current level: 0 to 3 are normal levels and 4 to 7 bonus levels; 8 runs the ending, 9
         * follows it, and 100 quits. Most loops test it to stop.
         */
        public static int bonusMode;
        private static int spawnX;
        private static int spawnY;
        /**
         * Exit rectangle in pixels: left and top corner, then width and height, read from the
         * level file.
         */
        public static int boundsLeft;
        public static int boundsTop;
        public static int boundsRight;
        public static int boundsBottom;
        /**
         * Level title read from the level file, drawn during the first 128 frames of play.
         */
        private static String hudText;
        /**
         * Horizontal camera lead, from -32 to 32 pixels, that drifts toward the direction of fast
         * movement; cameraOffsetY is a vertical offset, reset to 0 at each level start.
         */
        private static int cameraLeadX;
        private static int cameraOffsetY;
        /**
         * Holds the input mask for this frame, which is copied into the followed actor's [12].
         */
        private static int frameHeader[];
        public int backSprite;
        public static int arrowX;


    public void initStory() {
        levelTextEn = new String[][]{
            {"When mom's away,", "the baby is at play!", "Romp through a", "neighbourhood", "transformed to your",
                "tastes. Dad's out to", "catch you, while Otis", "is looking to trip", "you up. Watch out!",
                "Odin's got his", "eyes on you..."
            },
            {"Otis is jealous.", "~After all, you took", "his place in the", "family, didn't you?", "He's got his paws on",
                "the Mask and has", "transformed the world", "to his liking. Be", "prepared for some",
                "nasty surprises!"
            },
            {"Loki's after you...", "But don't worry!", "Dad's donned the Mask", "to help you get past", "his mischief.",
                "Whenever you're in", "trouble, you can be", "sure that good", "ol' dad will be", "around to help you!"
            },
            {"Loki's got his hands", "on the Mask, as well", "as you. Face Odin's", "mischievous son in a",
                "world transformed to", "his liking.", "Take care... What you", "see may not be what",
                "you get!"
            }
        };
    }

    /**
     * Adds a level-end bonus to actors[0][8]. Elapsed seconds since pausedAt give both the m:ss
     * text and a time bonus of 500 minus the seconds, floored at 0, so 125 seconds gives 375.
     * Health times 100, actors[0][6] times 100 and bonusScore are added on top.
     */
    public void updateScore(boolean timed) {
        frameTimeStamp = System.currentTimeMillis();
        // Pads seconds under 10 with a zero, so 65 seconds reads 1:05 rather than 1:5.
        if ((((frameTimeStamp - pausedAt) / 1000L) % 60L) < 10) {
            currentMessage = (((frameTimeStamp - pausedAt) / 1000L) / 60L) + ":0" + (((frameTimeStamp - pausedAt) / 1000L) % 60L);
        } else {
            currentMessage = (((frameTimeStamp - pausedAt) / 1000L) / 60L) + ":" + (((frameTimeStamp - pausedAt) / 1000L) % 60L);
        }
        int i = (int) (500L - ((frameTimeStamp - pausedAt) / 1000L));
        if (i < 0) {
            i = 0;
        }
        // Untimed, the time bonus is replaced by minus the health part, so only actors[0][6] * 100
        // + bonusScore is added.
        if (!timed) {
            i = -(actors[0][4] * 100);
        }
        int j = i + (actors[0][6] * 100 + bonusScore + actors[0][4] * 100);
        actors[0][8] += j;
    }

    /**
     * Placeholder names with zero scores. The reset-scores choice in gameLoop also uses it to
     * clear the table shown before the store is deleted.
     */
    public void initHighScores() {
        highScoreNames = new String[]{
            "AAAA", "BBBB", "CCCC", "DDDD", "EEEE"
        };
        highScores = new long[]{
            0L, 0L, 0L, 0L, 0L
        };
    }

    /**
     * Returns 1 when the score in actors[0][8] beats a table entry and records that place in
     * menuIndex. Entries from that place down are shifted one step to open the slot, and the
     * last one falls off. The score and name themselves are not written here. A strict comparison
     * means an equal score ranks below the existing one. A score of 0 never ranks.
     */
    public byte findScoreRank() {
        if (actors[0][8] == 0) {
            return 0;
        }
        // Scans from the top place down, so the first entry the score beats gives its rank.
        for (byte byte0 = 0; byte0 < 5; byte0++) {
            if (highScores[byte0] < actors[0][8] && actors[0][8] != 0) {
                // Shifts the places below the rank down one, working from the bottom so each entry
                // is copied before it is overwritten. For rank 1, entries move 3 to 4, then 2 to
                // 3, then 1 to 2.
                byte byte1 = 4;
                do {
                    if (byte1 <= byte0) {
                        break;
                    }
                    highScores[byte1] = highScores[byte1 - 1];
                    highScoreNames[byte1] = highScoreNames[byte1 - 1];
                    byte1--;
                } while (true);
                menuIndex = byte0;
                return 1;
            }
        }

        return 0;
    }

    /**
     * Reads five (UTF name, long score) pairs from record 1 of the "scores" store. An exception
     * stops reading and is ignored, so entries read before it stay replaced and the rest keep
     * their values.
     */
    public void loadScores() {
        ByteArrayInputStream bytearrayinputstream = null;
        DataInputStream datainputstream = null;
        try {
            // Opening with create set to true makes an empty store on first use, which has no
            // records and is left as it is.
            RecordStore recordstore = RecordStore.openRecordStore("scores", true);
            if (recordstore.getNumRecords() > 0) {
                byte abyte0[] = recordstore.getRecord(1);
                if (abyte0 != null) {
                    bytearrayinputstream = new ByteArrayInputStream(abyte0);
                    datainputstream = new DataInputStream(bytearrayinputstream);
                    for (byte byte0 = 0; byte0 < 5; byte0++) {
                        highScoreNames[byte0] = datainputstream.readUTF();
                        highScores[byte0] = datainputstream.readLong();
                    }

                }
                datainputstream.close();
                bytearrayinputstream.close();
            }
            recordstore.closeRecordStore();
        } catch (Exception _ex) {
        }
    }

    /**
     * Writes the same five pairs as loadScores reads. It adds record 1 on the first save and
     * overwrites record 1 after that; any exception abandons the save silently.
     */
    public void saveScores() {
        ByteArrayOutputStream bytearrayoutputstream = null;
        DataOutputStream dataoutputstream = null;
        try {
            bytearrayoutputstream = new ByteArrayOutputStream();
            dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            for (byte byte0 = 0; byte0 < 5; byte0++) {
                dataoutputstream.writeUTF(highScoreNames[byte0]);
                dataoutputstream.writeLong(highScores[byte0]);
            }

            byte abyte0[] = bytearrayoutputstream.toByteArray();
            RecordStore recordstore = RecordStore.openRecordStore("scores", true);
            // An empty store gets its first record, which is id 1, the id loadScores reads.
            if (recordstore.getNumRecords() == 0) {
                recordstore.addRecord(abyte0, 0, abyte0.length);
            } else {
                recordstore.setRecord(1, abyte0, 0, abyte0.length);
            }
            recordstore.closeRecordStore();
            dataoutputstream.close();
            bytearrayoutputstream.close();
        } catch (Exception _ex) {
        }
    }

    /**
     * Creates eight empty shot slots and puts every index on the free list. run calls this before
     * each level, so shots from the previous level are discarded.
     */
    private static void initShotQueue() {
        shots = new int[8][7];
        shotFreeSlots = new byte[8];
        shotHead = 0;
        shotTail = 0;
        for (int i = 0; i < 8; i++) {
            shotFreeSlots[i] = (byte) i;
        }

    }

    /**
     * Free-list scheme with 8 slots: shotHead counts slots taken and shotTail counts
     * slots returned. The queue is full when shotHead reaches shotTail + 8, and a further event is
     * then dropped silently. Both counters only grow, and "& 7" maps them onto the 8-entry free
     * list.
     */
    private static void queueShot(int type, int x, int y, int dx, int dy, int duration, int flags) {
        // With effect sounds on, every effect player from 10 up is stopped and sound 10 is
        // started, even when the queue then turns out to be full.
        if (muted == 0 && soundMode == 1) {
            try {
                for (int j = 10; j < sounds.length; j++) {
                    sounds[j].stop();
                }

                sounds[10].start();
            } catch (Exception _ex) {
            }
        }
        if (shotHead < shotTail + 8) {
            // Takes the next free index. shotHead++ & 7 wraps, so the ninth take reads free-list
            // entry 0 again, which releaseShot has refilled by then.
            int ai[] = shots[shotFreeSlots[shotHead++ & 7]];
            // renderFrame reads slot [1] as facing (0 faces left), [2] and [3] as the position in
            // 1/256 pixel, and [4] and [5] as the x and y velocity.
            ai[0] = type;
            ai[1] = x;
            ai[2] = y;
            ai[3] = dx;
            ai[4] = dy;
            ai[5] = duration;
            ai[6] = flags;
        }
    }

    /**
     * Calls queueShot with flags 0; callers use it for enemy shots.
     */
    private static void queueShotShort(int type, int x, int y, int dx, int dy, int duration) {
        queueShot(type, x, y, dx, dy, duration, 0);
    }

    /**
     * Marks slot i empty with type 0 and returns its index to the free list. renderFrame and
     * updateSprites call this only for slots with a nonzero type, so each slot goes back once per
     * use.
     */
    private static void releaseShot(int i) {
        shots[i][0] = 0;
        shotFreeSlots[shotTail++ & 7] = (byte) i;
    }

    /**
     * Creates thirty-two empty effect slots and puts every index on the free list; run calls this
     * before each level.
     */
    private static void initEffectQueue() {
        effects = new int[32][6];
        effectFreeSlots = new byte[32];
        effectHead = 0;
        effectTail = 0;
        for (int i = 0; i < 32; i++) {
            effectFreeSlots[i] = (byte) i;
        }

    }

    /**
     * Same ring scheme as the shot queue with 32 slots: effectHead counts takes, effectTail counts
     * returns, and "& 31" wraps both. When all 32 slots are taken the event is dropped without
     * notice.
     */
    private static void queueEffect(int type, int x, int y, int dx, int dy, int duration) {
        if (effectHead < effectTail + 32) {
            // The effect's [1] is its age in frames, and renderFrame advances it every frame. Most
            // callers pass 0, and queueEffect(8, 0, x, y, actor, speed) puts the actor index in
            // [4] and the starting speed in [5].
            int ai[] = effects[effectFreeSlots[effectHead++ & 31]];
            ai[0] = type;
            ai[1] = x;
            ai[2] = y;
            ai[3] = dx;
            ai[4] = dy;
            ai[5] = duration;
        }
    }

    /**
     * The second argument becomes the starting age in [1], and the third and fourth become the
     * position in [2] and [3]. placeTile passes a random age of 0 or 2, so some puffs start
     * partway through their animation.
     */
    private static void queueEffectShort(int type, int x, int y, int dx) {
        queueEffect(type, x, y, dx, 0, 0);
    }

    /**
     * Returns effect slot i to the free list and marks it unused with type 0. Each slot must be
     * returned only once.
     */
    private static void releaseEffect(int i) {
        effects[i][0] = 0;
        effectFreeSlots[effectTail++ & 31] = (byte) i;
    }

    /**
     * Sizes the cell grid to the map in 64-pixel cells (map tiles >> 3), empties every list, and
     * allocates 512 link entries and fresh zeroed object rows. A 256×32-tile map gives 32×4 cells.
     * run must call this after loadMap sets the size and before it links any object.
     */
    private void initMapCells() {
        cellColumns = mapWidth >> 3;
        cellRows = levelHeight >> 3;
        cellHead = new short[cellColumns * cellRows];
        for (int i = 0; i < cellColumns * cellRows; i++) {
            cellHead[i] = -1;
        }

        cellNext = new short[512];
        cellFlags = new byte[512];
        objectStates = new int[60][13];
    }

    /**
     * Copies the checkpoint into the saved fields that saveGame and restoreState use. Elapsed time
     * is kept rather than a timestamp, so the clock can carry on from the same reading later.
     */
    private void snapshotState(int x, int y) {
        savedLevel = bonusMode;
        savedObjects = new int[60][13];
        for (int k = 0; k < 60; k++) {
            // Trigger objects (types 24 and 25) are saved with offsets [6] and [7] at -40 and
            // counter [11] at 0, the values the level loader gives them, so they play again after
            // a restore.
            if (objectStates[k][0] == 24 || objectStates[k][0] == 25) {
                for (int m = 0; m < 13; m++) {
                    savedObjects[k][m] = objectStates[k][m];
                }

                savedObjects[k][6] = -40;
                savedObjects[k][7] = -40;
                savedObjects[k][11] = 0;
                continue;
            }
            for (int l = 0; l < 13; l++) {
                savedObjects[k][l] = objectStates[k][l];
            }

        }

        savedSpawnX = x;
        savedSpawnY = y;
        savedStats[0] = actors[0][4];
        savedStats[1] = actors[0][6];
        savedStats[2] = actors[0][7];
        savedStats[3] = actors[0][8];
        savedStats[4] = bonusScore;
        // For example, a checkpoint touched 90 seconds into the level stores 90 000 here.
        savedElapsed = System.currentTimeMillis() - pausedAt;
    }

    /**
     * Requires snapshotState to have run first, since savedObjects is created there. Example: 90
     * 000 ms saved gives pausedAt = now - 90 000, so the timer shows 1:30 again.
     */
    public void restoreState() {
        for (int i = 0; i < 60; i++) {
            for (int j = 0; j < 13; j++) {
                objectStates[i][j] = savedObjects[i][j];
            }

        }

        // The spawn point comes from the checkpoint, so the resetActors call that follows in run
        // places the actors there.
        spawnX = savedSpawnX;
        spawnY = savedSpawnY;
        actors[0][4] = savedStats[0];
        actors[0][6] = savedStats[1];
        actors[0][7] = savedStats[2];
        actors[0][8] = savedStats[3];
        bonusScore = savedStats[4];
        pausedAt = System.currentTimeMillis() - savedElapsed;
    }

    /**
     * Allocates actorCount actor rows with [5] set to 3 and clears the six tutorial flags.
     * actorCount must already be set: run sets it to 1 before gameLoop, which calls this on START,
     * and run calls it again after the menu.
     */
    private void initActors() {
        GameCanvas.tutorialShown = new byte[]{
            0, 0, 0, 0, 0, 0
        };
        actors = new int[actorCount][13];
        for (int i = 0; i < actors.length; i++) {
            actors[i][5] = 3;
        }
    }

    /**
     * Places actors 32 apart starting at the spawn point. Lives (6) and counters are reset only
     * when bonusMode is below 4 and no saved game is being resumed. Otherwise the loop stops after
     * the first actor, leaving the others in place.
     */
    public void resetActors() {
        namingRow = -1;
        for (int i = 0; i < actors.length; i++) {
            actors[i][0] = spawnX + i * 32;
            actors[i][1] = spawnY;
            actors[i][2] = 0;
            actors[i][3] = 0;
            actors[i][9] = 0;
            actors[i][10] = 0;
            // 24 sets bits 8 and 16. Bit 8 makes hitPlayer ignore the actor, and bit 16 gives it
            // control; with health 6 this is the spawn protection that renderFrame ends after 64
            // frames.
            actors[i][11] = 24;
            // A new game or a normal level starts with health 6 and zeroed counters. Bonus levels
            // and resumed games keep the values the actor already had.
            if (bonusMode < 4 && !resuming) {
                actors[i][4] = 6;
                actors[i][6] = 0;
                actors[i][7] = 0;
                bonusScore = 0;
                continue;
            }
            break;
        }

    }

    /**
     * Does nothing while a refill plays or while invincible is 1. A hit with lives left knocks
     * the actor back by 768 sideways (toward the side given by flag) and 1280 upward, sets the hit
     * bit and clears bit 16. Losing the last life stops every sound and queues effect type 8
     * at the actor's position scaled by 256.
     */
    private void hitPlayer(int i, int j, boolean flag) {
        // The refill animation and invincibility both make the actor immune to all hits.
        if (refilling || invincible == 1) {
            return;
        }
        int[] ai = actors[i];
        // Bit 8 of the state flags marks the actor as already hit
        if ((ai[11] & 8) == 0) {
            // Records the frame of the hit in [9]. renderFrame returns control 24 frames later and
            // removes the protection bit 36 frames later, both measured from this value.
            ai[9] = j;
            attackState = 0;
            attacking = false;
            idleTimer = 0;
            if (balloonHead == 1) {
                balloonTimer = -1;
                balloonHead = 0;
            }
            // Health drops by one on every hit, and on reaching 0 the other branch runs the death
            // effect.
            ai[4]--;
            if (ai[4] > 0) {
                if (muted == 0 && soundMode == 1) {
                    try {
                        for (int k = 10; k < sounds.length; k++) {
                            sounds[k].stop();
                        }

                        sounds[13].start();
                    } catch (Exception _ex) {
                    }
                }
                // The knockback speed is 3 pixels per frame sideways and 5 upward, in 1/256-pixel
                // units.
                ai[2] = flag ? 768 : -768;
                ai[3] = -1280;
                ai[11] |= 8;
                // Clearing bit 16 takes away control, so renderFrame draws the hurt sprite until
                // control returns.
                ai[11] &= 0xffffffef;
            } else {
                if (muted == 0 && soundMode == 1) {
                    try {
                        for (int l = 0; l < sounds.length; l++) {
                            sounds[l].stop();
                        }

                        sounds[15].start();
                    } catch (Exception _ex) {
                    }
                }
                // Effect 8 draws the falling body, with [4] holding the actor index and [5] the
                // upward starting speed of 1280.
                queueEffect(8, 0, ai[0] << 8, ai[1] << 8, i, -1280);
            }
        }
    }

    /**
     * Replaces the renderer's tile map with one read from the stream: two exponents for width and
     * height in tiles, then width × height shorts row by row. A width byte of 8 gives 256 tiles,
     * which is 2048 pixels. The stream is left just after the tiles, so run can read the level
     * header that follows.
     */
    private void loadMap(DataInputStream datainputstream) {
        try {
            // Drops the old map and asks for garbage collection before allocating the new one, so
            // both are not held at once.
            renderer.tileMap = null;
            System.gc();
            // Map dimensions are stored as powers of two
            mapWidth = (short) (1 << datainputstream.readUnsignedByte());
            levelHeight = (short) (1 << datainputstream.readUnsignedByte());
            renderer.mapWidthTiles = mapWidth;
            renderer.mapHeightTiles = levelHeight;
            renderer.mapPixelWidth = mapWidth << 3;
            renderer.mapPixelHeight = levelHeight << 3;
            renderer.tileMap = new short[mapWidth * levelHeight];
            for (int i = 0; i < renderer.tileMap.length; i++) {
                renderer.tileMap[i] = datainputstream.readShort();
            }

        } catch (Exception _ex) {
        }
    }

    /**
     * Clears the per-life flags and counters shared with renderFrame. run calls it when a level
     * loads, renderFrame on respawn, and the type 21 teleport.
     */
    public void resetState() {
        phase = 0;
        invincible = 0;
        phase = 0;
        refilling = false;
        balloonHead = 0;
        attackState = 0;
        exitTimer = 0;
        idleTimer = 0;
        attacking = false;
        respawnNow = 0;
    }

    /**
     * Returns the tile under pixel (i, j). Left of, right of or below the map gives 0xffff; above
     * the top gives 65534, which checkSolid treats as open. Pixel (20, 9) reads tile column 2, row
     * 1.
     */
    private int getTile(int i, int j) {
        if (i < 0 || i >= mapWidth << 3 || j >= levelHeight << 3) {
            return 0xffff;
        }
        if (j < 0) {
            return 65534;
        }
        // tileMap holds shorts, so tiles with the top bit set come back negative. Callers mask
        // with 4095 or 0x7FFF, and pixelHeight uses the sign to read the tile mirrored.
        return renderer.tileMap[(i >> 3) + (j >> 3) * mapWidth];
    }

    /** Runs the menu screens until a game is started or the app exits. */
    private void gameLoop() {

        int frameIdx = 0;              // Animation frame cycle counter
        int endOfShift = 0;            // Selected menu row
        int restartWorld = 0;          // Set once a game is to start

        boolean wasUpHeld = false;     // Previous UpHeld state
        boolean wasDownHeld = false;   // Previous DownHeld state
        boolean wasFireHeld = false;   // Previous FireHeld state
        boolean wasLeftHeld = false;   // Previous LeftHeld state
        boolean wasRightHeld = false;  // Previous RightHeld state

        // The menus draw at scroll (0, 0) of whatever map is loaded.
        renderer.setScroll(0, 0);

        // After a game is chosen, the loop keeps running until the fade reaches 8 frames, so the
        // screen is fully faded before run loads the level. bonusMode 100 ends the loop at once.
        while (restartWorld == 0 || canvas.fadeFrames < 8 && bonusMode != 100) {
            long frameStartTime = System.currentTimeMillis();
            frameIdx++;
            renderer.clearQueue();
            // Handle input until a game is starting
            if (restartWorld == 0) {

                // Each action below fires only on the press edge (held now, not held last frame),
                // so holding a key does not repeat it.
                boolean UpHeld = isUpHeld();
                boolean DownHeld = isDownHeld();
                boolean FireHeld = canvas.keyStates[8];
                boolean LeftHeld = isLeftHeld();
                boolean RightHeld = isRightHeld();

                // The reset prompt takes priority over name editing and normal row movement on the
                // score screen.
                if (confirmReset && currentMenu == menuTexts[5]) {

                    if (UpHeld && !wasUpHeld) confirmChoice = 1 - confirmChoice;
                    if (DownHeld && !wasDownHeld) confirmChoice = 1 - confirmChoice;

                    if (FireHeld && !wasFireHeld) {

                        if (confirmChoice == 0) {
                            // YES clicked
                            try {
                                initHighScores();
                                // The table is reset in memory as well as deleted from the store,
                                // so the screen and the store agree.
                                RecordStore.deleteRecordStore("scores");
                            } catch (Exception e) {}
                            confirmReset = false;
                        } else {
                            currentMenu = menuTexts[6];
                            itemCount = currentMenu.length;
                            confirmReset = false;
                        }

                        FireHeld = false;
                        canvas.keyStates[8] = FireHeld;   // FIRE only once
                    }
                } else if (namingRow != -1 && currentMenu == menuTexts[5]) {

                    // Up and Down step the edited letter through A to Z with wrap-around; each
                    // press rebuilds the stored name from a StringBuffer copy.
                    if (UpHeld && !wasUpHeld) {
                        // Score rows start at menu row 3, so namingRow - 3 is the index into
                        // highScoreNames; namingRow must be in 3..7 while a name is edited.
                        StringBuffer edited = new StringBuffer(highScoreNames[namingRow - 3]);

                        // Up moves one letter back in the alphabet and wraps from A to Z; Down
                        // goes the other way and wraps from Z to A.
                        if (edited.charAt(menuIndex) != 'A') {
                            edited.setCharAt(menuIndex, (char) (edited.charAt(menuIndex) - 1));
                        } else {
                            edited.setCharAt(menuIndex, 'Z');
                        }

                        highScoreNames[namingRow - 3] = new String(edited);
                    }

                    if (DownHeld && !wasDownHeld) {
                        StringBuffer edited = new StringBuffer(highScoreNames[namingRow - 3]);

                        if (edited.charAt(menuIndex) != 'Z') {
                            edited.setCharAt(menuIndex, (char) (edited.charAt(menuIndex) + 1));
                        } else {
                            edited.setCharAt(menuIndex, 'A');
                        }

                        highScoreNames[namingRow - 3] = new String(edited);
                    }

                    // Right and Left move the edited position and wrap at both ends of the name;
                    // with four-letter names, Right from position 3 goes to 0.
                    if (RightHeld && !wasRightHeld) {
                        if (menuIndex < highScoreNames[namingRow - 3].length() - 1) {
                            menuIndex++;
                        } else {
                            menuIndex = 0;
                        }
                    }

                    if (LeftHeld && !wasLeftHeld) {
                        if (menuIndex > 0) {
                            menuIndex--;
                        } else {
                            menuIndex = highScoreNames[namingRow - 3].length() - 1;
                        }
                    }
                } else if (UpHeld && !wasUpHeld && endOfShift > 0) {
                    if (currentMenu != menuTexts[7] && currentMenu != menuTexts[8] && currentMenu != menuTexts[9] && currentMenu != menuTexts[5]) endOfShift--;
                } else if (UpHeld && !wasUpHeld && currentMenu != menuTexts[7] && currentMenu != menuTexts[8] && currentMenu != menuTexts[9] && currentMenu != menuTexts[5]) {
                    // Up from row 0 wraps to the last row.
                    if (currentMenu == menuTexts[4]) {
                        // On the level picker only itemCount rows are live (unlockedLevel + 1), not the
                        // whole array, so wrapping up lands on the last unlocked level.
                        endOfShift = itemCount - 1;
                    } else {
                        endOfShift = currentMenu.length - 1;
                    }
                }

                // Down wraps from the last row to row 0; the bound is itemCount, so on the level
                // picker locked levels past unlockedLevel are never reached.
                if (DownHeld && !wasDownHeld && endOfShift < itemCount - 1) {
                    // The same screens that ignore Up also ignore Down.
                    if (currentMenu != menuTexts[7] && currentMenu != menuTexts[8] && currentMenu != menuTexts[9] && currentMenu != menuTexts[5]) {
                        endOfShift++;
                    }
                } else if (DownHeld && !wasDownHeld && endOfShift == itemCount - 1 && currentMenu != menuTexts[7] && currentMenu != menuTexts[8] && currentMenu != menuTexts[9] && currentMenu != menuTexts[5]) {
                    endOfShift = 0;
                }

                // Fire pressed: act on the selected item
                if (FireHeld && !wasFireHeld) {

                    // Sound options screen: Music only, Effects only, Mute, back.
                    if (currentMenu == menuTexts[11]) {
                        switch (endOfShift) {
                            // continue skips the edge-state update at the end of this block, so
                            // Fire is marked as held here, and the same row is not acted on again
                            // until the key is released.
                            case 0: soundMode = 0; saveSetting("zz", soundMode); muted = 0; wasFireHeld = true; continue;
                            // Chooses effect sounds; the setting is stored under "zz" and muting
                            // is turned off.
                            case 1: soundMode = 1; saveSetting("zz", soundMode); muted = 0; wasFireHeld = true; continue;
                            // Mute stops every player at once, since players already started would
                            // otherwise go on sounding.
                            case 2: // mute
                                    try {
                                        for (int i = 0; i < sounds.length; i++) {
                                            sounds[i].stop();
                                        }
                                    } catch (Exception e) {}
                                    muted = 1; wasFireHeld = true; continue;
                            case 3: currentMenu = menuTexts[6]; itemCount = currentMenu.length; break;
                        }

                    } else if (currentMenu == menuTexts[0]) {
                        // Main menu rows, in order: START, HELP, SETTINGS, HIGH SCORES, ABOUT,
                        // EXIT.
                        switch (endOfShift) {
                            // loadGame both checks for a checkpoint and fills the saved fields
                            // that the continue choice then uses. With no checkpoint and only
                            // level 0 open, play starts straight away on level 0.
                            case 0:
                                resuming = false;
                                initActors();
                                // A stored checkpoint sends the player to the continue screen
                                // instead of starting a new game.
                                if (loadGame()) {
                                    // Save exists – go to confirm screen
                                    currentMenu = menuTexts[1];
                                    itemCount = currentMenu.length;
                                    break;
                                }
                                // With more than one level open, the level picker comes next,
                                // listing unlockedLevel + 1 rows.
                                if (unlockedLevel > 0) {
                                    currentMenu = menuTexts[4];
                                    itemCount = unlockedLevel + 1;
                                    break;
                                }
                                bonusMode = 0;
                                currentMenu = menuTexts[4];
                                itemCount = unlockedLevel + 1;
                                restartWorld = 1;
                                continue;
                            case 1: currentMenu = menuTexts[7]; itemCount = currentMenu.length; break;
                            case 2: currentMenu = menuTexts[6]; itemCount = currentMenu.length;
                                break;
                            case 3: currentMenu = menuTexts[5];
                                confirmReset = false;
                                itemCount = currentMenu.length;
                                break;
                            case 4: currentMenu = menuTexts[10]; itemCount = currentMenu.length; break;
                            case 5:
                                try {
                                    for (int i = 0; i < sounds.length; i++) {
                                        sounds[i].stop();
                                    }
                                } catch (Exception e) { }
                                // bonusMode 100 is the quit value that every loop tests;
                                // notifyDestroyed ends the MIDlet.
                                bonusMode = 100;
                                notifyDestroyed();
                                return;
                        }
                    } else if (currentMenu == menuTexts[1]) {
                        // Continue screen rows: CONTINUE GAME, NEW GAME and MAIN MENU. Continuing
                        // takes the level saved in the checkpoint.
                        if (endOfShift == 0) {
                            bonusMode = savedLevel;
                            // Saved levels above 3 also set returnLevel to the level minus 4 and
                            // bonusNext to 1 before play resumes.
                            if (bonusMode > 3) {
                                // A saved bonus level 4 to 7 records its normal level as
                                // returnLevel, e.g. saved level 6 gives returnLevel 2.
                                returnLevel = (byte) (bonusMode - 4);
                                bonusNext = 1;
                            }
                            restartWorld = 1;
                            resuming = true;
                        } else if (endOfShift == 1) {
                            currentMenu = menuTexts[12]; itemCount = currentMenu.length;
                        } else {
                            currentMenu = menuTexts[0]; itemCount = currentMenu.length;
                        }
                    } else if (currentMenu == menuTexts[12]) {
                        // New-game confirmation: the first row goes to the level picker when more
                        // than one level is open, otherwise it starts the game straight away; the
                        // other row goes back to the continue screen.
                        if (endOfShift == 0) {
                            if (unlockedLevel > 0) {
                                currentMenu = menuTexts[4];
                                itemCount = unlockedLevel + 1;
                            } else {
                                restartWorld = 1;
                            }
                        } else {
                            currentMenu = menuTexts[1]; itemCount = currentMenu.length;
                        }
                    } else if (currentMenu == menuTexts[4]) {
                        // The selected row is the level number itself, from 0 to unlockedLevel.
                        backToMenu = 0;
                        bonusMode = endOfShift;
                        restartWorld = 1;
                    } else if (currentMenu == menuTexts[5]) {
                        // On the score screen any Fire saves the table and returns to the main
                        // menu, which ends name editing.
                        saveScores();
                        namingRow = -1;
                        currentMenu = menuTexts[0];
                        itemCount = currentMenu.length;
                    } else if (currentMenu == menuTexts[6]) {
                        // Settings rows: SOUND SETTINGS, RESET SCORES, MAIN MENU. RESET SCORES
                        // opens the Yes/No prompt with Yes selected.
                        if (endOfShift == 0) {
                            currentMenu = menuTexts[11];
                            itemCount = currentMenu.length;
                        } else if (endOfShift == 1) {
                            confirmChoice = 0;
                            confirmReset = true;
                            currentMenu = menuTexts[5];
                            itemCount = currentMenu.length;
                        } else {
                            currentMenu = menuTexts[0];
                            itemCount = currentMenu.length;
                        }
                    } else if (currentMenu == menuTexts[7]) {
                        // The help pages chain 7 to 8 to 9. Fire on page 9, on the about screen or
                        // on any other screen not handled above returns to the main menu.
                        currentMenu = menuTexts[8];
                        itemCount = currentMenu.length;
                    } else if (currentMenu == menuTexts[8]) {
                        currentMenu = menuTexts[9];
                        itemCount = currentMenu.length;
                    } else {
                        currentMenu = menuTexts[0];
                        itemCount = currentMenu.length;
                    }
                    // The selection goes back to the top row on every screen change, except when a
                    // game is starting.
                    if (restartWorld == 0) endOfShift = 0;
                }

                wasUpHeld = UpHeld;
                wasDownHeld = DownHeld;
                wasFireHeld = FireHeld;
                wasLeftHeld = LeftHeld;
                wasRightHeld = RightHeld;
            }

            // Draw menu screens
            renderer.scrollTo(0, 0);

            // Whether the menu needs vertical offset
            int hasOffset = (currentMenu == menuTexts[0] || currentMenu == menuTexts[1] || currentMenu == menuTexts[2] || currentMenu == menuTexts[4] || currentMenu == menuTexts[11] || currentMenu == menuTexts[6] || currentMenu == menuTexts[7] || currentMenu == menuTexts[8] || currentMenu == menuTexts[9] || currentMenu == menuTexts[5] || currentMenu == menuTexts[12]) ? 1 : 0;

            int menuBaseY;
            if (hasOffset != 0) {
                // These screens start 50 pixels above the centre. Other screens centre itemCount
                // rows of 12 pixels less the last 4-pixel gap, so 3 rows make a block 32 pixels
                // tall that starts 16 above the centre.
                menuBaseY = (centerY << 2) - 50;
            } else {
                int visibleHeight = itemCount * 12 - 4;
                menuBaseY = (centerY << 2) - (visibleHeight >> 1);
            }

            // State 1 marks the menu; run's level loop ends if it sees this state.
            screenState = 1;
            // The help pages start at the top of the screen, 20 pixels down in the upright layout.
            if (currentMenu == menuTexts[7] || currentMenu == menuTexts[8] || currentMenu == menuTexts[9]) {
                menuBaseY = 0;
                if (screenLayout == 0) {
                    menuBaseY = 20;
                }
            }
            // Score screen: a title row, two empty rows, then the five entries on rows 3 to 7.
            if (currentMenu == menuTexts[5]) {

                menuBaseY = 0;
                if (screenLayout == 0) {
                    menuBaseY = 16;
                }
                // cursorBlink cycles from 0 to 4, one step per frame.
                cursorBlink++;
                if (cursorBlink > 4) cursorBlink = 0;

                for (int i = 0; i < itemCount; i++) {
                    // Create a separate display string so don't touch the global data
                    StringBuffer displayStr = new StringBuffer(currentMenu[i]);

                    // Row 0 gets a title that depends on whether a name is being edited.
                    if (i == 0) {
                        if (namingRow > -1) {
                            displayStr.append("Enter High Score");
                        } else {
                            displayStr.append("High Scores");
                        }
                    }

                    // Rows 3..7 show the five names with their scores, matching the namingRow -
                    // 3 mapping used while editing.
                    if (i > 2 && i < 8) {
                        displayStr.append(highScoreNames[i - 3] + " " + highScores[i - 3]);
                    }

                    if (i == 0) {
                        //Draw row
                        drawText(new String(displayStr), (centerX - displayStr.length() << 2), menuBaseY + i * 12 + (hasOffset != 0 ? 32 : 0) + (6 - currentMenu.length) * 4, hasOffset != 0 && !(i == endOfShift) ? 0 : 0, 32);
                    } else if (namingRow == i) {
                        // The edited letter is blanked on two of every five frames, so it blinks.
                        if (cursorBlink < 2) displayStr.setCharAt(menuIndex, ' ');
                        //Draw row
                        drawText(new String(displayStr), (centerX - 9 << 2), menuBaseY + i * 12 + (hasOffset != 0 ? 32 : 0) + (6 - currentMenu.length) * 4, hasOffset != 0 && !(i == endOfShift) ? 0 : 0, 32);
                    } else {
                        //Draw row
                        drawText(new String(displayStr), (centerX - 9 << 2), menuBaseY + i * 12 + (hasOffset != 0 ? 32 : 0) + (6 - currentMenu.length) * 4, hasOffset != 0 && !(i == endOfShift) ? 1 : 0, 32);
                    }
                }
            }
            // About screen: a fixed title, then the rows from y 50, or 66 in the upright layout.
            if (currentMenu == menuTexts[10]) {
                drawText("ABOUT", (centerX - 5) << 2, 10, 0, 32);
                menuBaseY = 50;
                if (screenLayout == 0) {
                    menuBaseY = 66;
                }
                for (int i = 0; i < itemCount; i++) {
                    drawText(currentMenu[i], (centerX - currentMenu[i].length()) << 2, menuBaseY + i * 12 + (hasOffset != 0 ? 32 : 0) + (6 - currentMenu.length) * 4, 1, 32);
                }
            }

            // Four fixed lines warn that a new game replaces the stored checkpoint.
            if (currentMenu == menuTexts[12]) {
                drawText("Starting a new game", (centerX - 19) << 2, 10, 1, 32);
                drawText("will update the", (centerX - 15) << 2, 22, 1, 32);
                drawText("saved game!", (centerX - 11) << 2, 34, 1, 32);
                drawText("Continue ?", (centerX - 10) << 2, 46, 0, 32);
            }

            // Settings screen title at y 32, then the rows, with the selected row in style 0.
            if (currentMenu == menuTexts[6]) {
                drawText("SETTINGS", (centerX - 8) << 2, 32, 0, 32);

                for (int i = 0; i < itemCount; i++) {
                    String displayStr = currentMenu[i];

                    drawText(displayStr, (centerX - displayStr.length() << 2), menuBaseY + i * 12 + (hasOffset != 0 ? 32 : 0) + (6 - currentMenu.length) * 4, hasOffset != 0 && !(i == endOfShift) ? 1 : 0, 32);
                }
            }
            // blinkTimer runs from 0 to 100 and wraps, and only ever advances on this screen.
            if (currentMenu == menuTexts[11]) {
                blinkTimer++;

                if (blinkTimer > 100) {
                    blinkTimer = 0;
                }
                // Draw menu
                drawText("SOUND SETTINGS", (centerX - 14) << 2, 32, 0, 32);

                for (int i = 0; i < itemCount; i++) {
                    // Create a separate display string so don't touch the global data
                    String displayStr = currentMenu[i];
                    // The active option blinks between parentheses and spaces every two frames
                    // (blinkTimer / 2 % 2). The space padding keeps the width the same, so the
                    // centred text does not shift.
                    if (i == 0 && muted == 0 && soundMode == 0) {
                        if (((blinkTimer / 2) % 2) == 0) {
                            displayStr = "(" + displayStr + ")";
                        } else {
                            displayStr = " " + displayStr + " ";  // keeps spacing stable
                        }
                    }

                    if (i == 1 && muted == 0 && soundMode == 1) {
                        if (((blinkTimer / 2) % 2) == 0) {
                            displayStr = "(" + displayStr + ")";
                        } else {
                            displayStr = " " + displayStr + " ";  // keeps spacing stable
                        }
                    }
                    if (i == 2 && muted == 1) {
                        if (((blinkTimer / 2) % 2) == 0) {
                            displayStr = "(" + displayStr + ")";
                        } else {
                            displayStr = " " + displayStr + " ";
                        }
                    }
                    drawText(displayStr, (centerX - displayStr.length() << 2), menuBaseY + i * 12 + (hasOffset != 0 ? 32 : 0) + (6 - currentMenu.length) * 4, hasOffset != 0 && !(i == endOfShift) ? 1 : 0, 32);
                }
            }

            // Keeps the selection readable outside the menu loop.
            lastSelection = endOfShift;

            // Draw menus (skip special ones)
            if (currentMenu == menuTexts[11] || currentMenu == menuTexts[6] || currentMenu == menuTexts[10] || currentMenu == menuTexts[5]) {
                // Drawn above
            } else {
                // Text x is centerX minus the length, in 4-pixel units, which centres text of
                // 8-pixel characters; for example 5 letters start 20 pixels left of centre.
                for (int i = 0; i < itemCount; i++) {
                    // Generic screens draw every live row; the selected row uses style 0 and the
                    // others style 1.
                    drawText(currentMenu[i], (centerX - currentMenu[i].length() << 2), menuBaseY + i * 12 + (hasOffset != 0 ? 32 : 0) + (6 - currentMenu.length) * 4, hasOffset != 0 && !(i == endOfShift) ? 1 : 0, 32);
                }
            }
            if (currentMenu == menuTexts[7] && currentMenu == menuTexts[8] && currentMenu == menuTexts[9]) {

            }

            // Every screen except the main menu gets the hint line at the bottom.
            if (currentMenu == menuTexts[7] || currentMenu == menuTexts[12] || currentMenu == menuTexts[8] || currentMenu == menuTexts[9] || currentMenu == menuTexts[5] || currentMenu == menuTexts[6] || currentMenu == menuTexts[1] || currentMenu == menuTexts[4] || currentMenu == menuTexts[10] || currentMenu == menuTexts[11]) {
                int textY = 190;
                // screenLayout 1 and 2 put the help line at 165; other values use 190.
                switch (screenLayout) {
                    case 1: {
                        textY = 165;
                        break;
                    }
                    case 2: {
                        textY = 165;
                        break;
                    }
                }
                // The hint reads SAVE while a name is being edited.
                String helpText = "d-pad";
                if (namingRow > -1 && currentMenu == menuTexts[5]) {
                    helpText = "SAVE";
                }
                if (!(confirmReset && currentMenu == menuTexts[5])) {
                    drawText(helpText, (centerX - helpText.length() << 2), textY, 0, 32);
                }
                // The reset prompt replaces the hint: the title two rows up, then Yes and No, with
                // the chosen one in style 0.
                if (confirmReset && currentMenu == menuTexts[5]) {

                    String resetTitle = "Reset Scores?";
                    drawText(resetTitle, (centerX - resetTitle.length() << 2), textY - 24, 0, 32);

                    String optYes = "Yes";
                    drawText(optYes, (centerX - optYes.length() << 2), textY - 12, confirmChoice == 0 ? 0 : 1, 32);

                    String optNo = "No";
                    drawText(optNo, (centerX - optNo.length() << 2), textY, confirmChoice == 1 ? 0 : 1, 32);
                }
            }

            // frameIdx is also incremented at the top of each frame, so it advances by 2 per
            // frame. The walk phase below 100 therefore lasts 50 frames, the next two phases 100
            // frames each, and then the cycle restarts.
            if (currentMenu == menuTexts[0]) {
                if (++frameIdx < 100) {
                    int rawX;

                    // rawX goes from 0 to -24, then from -25 back up to -1, then from 0 to 24, and
                    // from 25 back down toward 0. The sprite walks left, returns through the
                    // centre, walks right and comes back.
                    if (frameIdx < 25) {
                        rawX = -frameIdx;
                    } else if (frameIdx < 50) {
                        rawX = frameIdx - 50;
                    } else if (frameIdx < 75) {
                        rawX = frameIdx - 50;
                    } else {
                        rawX = 100 - frameIdx;
                    }

                    // Four walk steps: steps 2 and 3 reuse frames 0 and 1, with step 2 mirrored by
                    // flag 4.
                    int animRow = frameIdx / 4 % 4;
                    int renderFacing = 0;

                    if (animRow == 2) {
                        animRow = 0;
                        renderFacing = 4;
                    }
                    if (animRow == 3) {
                        animRow = 1;
                        renderFacing = 0;
                    }

                    // Sprite rendering
                    renderer.queueSprite(
                        renderer.viewX + (centerX << 2) + rawX,
                        renderer.viewY + menuBaseY + 60 - 60,
                        14 + animRow,
                        2,
                        renderFacing
                    );
                } else if (frameIdx < 300) {
                    // Cycles three sprites (11 to 13), each shown for 4 values of animCycle.
                    int animCycle = frameIdx / 2;
                    renderer.queueSprite(renderer.viewX + (centerX << 2), renderer.viewY + menuBaseY + 60 - 60, 11 + (animCycle / 4) % 3, 2, 0);
                } else if (frameIdx < 500) {
                    // Maps eight steps onto three frames, mirroring some of them; step 6, for
                    // example, shows frame 0 mirrored.
                    int pose = frameIdx / 2 / 4 % 8;
                    int poseFlip = 0;
                    if (pose == 2) {
                        pose = 0;
                        poseFlip = 4;
                    }
                    if (pose == 3) {
                        pose = 2;
                    }
                    if (pose == 4) {
                        pose = 0;
                    }
                    if (pose == 5) {
                        pose = 1;
                    }
                    if (pose == 6) {
                        pose = 0;
                        poseFlip = 4;
                    }
                    if (pose == 7) {
                        pose = 2;
                        poseFlip = 4;
                    }
                    renderer.queueSprite(renderer.viewX + (centerX << 2), renderer.viewY + menuBaseY + 60 - 60, 8 + pose, 2, poseFlip);
                } else {
                    frameIdx = 0;
                }
            }

            if (currentMenu[0].startsWith("YOU")) {
                renderer.queueSprite(
                    renderer.viewX + (centerX << 2),
                    renderer.viewY + menuBaseY + 60,
                    0,
                    2,
                    0
                );
            }

            // Handle fade on transition
            if (restartWorld != 0) {
                // The fade counts up toward 8 once a game is starting and back down to 0
                // otherwise.
                if (canvas.fadeFrames < 8) {
                    canvas.fadeFrames++;
                }
            } else if (canvas.fadeFrames > 0) {
                canvas.fadeFrames--;
            }

            // Render and display
            canvas.repaint();
            // Waits for the paint to finish before timing the rest of the frame.
            canvas.serviceRepaints();

            // Frame rate limiting
            long FRAME_TIME_MS = 35L;
            // Spins until 35 ms have passed since the frame began, capping the menu at about 28
            // frames per second.
            while (System.currentTimeMillis() - frameStartTime < FRAME_TIME_MS) {
                Thread.yield();
            }
        }
    }

    // Ending cutscene: typed-out dialogue over the animated scene until done or skipped.
    private void playEnding() {
        // Softkeys are hidden for the length of the cutscene.
        GameCanvas.softkeysVisible = false;
        DataInputStream dataInputStream = null;
        try {
            // Resource /8 holds the scene map that both cutscenes scroll over.
            dataInputStream = new DataInputStream(getClass().getResourceAsStream("/8"));
            loadMap(dataInputStream);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        this.renderer.setTileGeometry(this.centerX, this.centerY, this.screenLayout);
        // State 22 marks a running cutscene. Any change to screenState from outside the loop ends
        // it early.
        this.screenState = 22;
        int cy = 128;
        // n4 is the vertical scroll: 16 in the upright layout and 32 otherwise.
        int n4 = this.screenLayout == 0 ? 16 : 32;
        this.renderer.setScroll(this.screenLayout == 0 ? 8 : 0, n4);
        // In music mode the final track, 9, plays once.
        if (this.muted == 0 && this.soundMode == 0) {
            try {
                int n5 = 9;
                int n6 = 0;
                while (n6 < this.sounds.length) {
                    this.sounds[n6].stop();
                    ++n6;
                }
                this.sounds[n5].setLoopCount(1);
                this.sounds[n5].start();
            }
            catch (Exception exception) {
                System.out.println(new StringBuffer().append(" sound started error 7").append(exception).toString());
            }
        }
        // h is the scene length in frames: 410 frames at 90 ms each is about 37 seconds.
        int h = 410;
        int frameStart = 66;
        // Dialogue lines. p[0] is a single space, used to blank rows a page does not fill.
        String[] p = {
            " ", "Loki! You", "have failed", "in your quest.", "But dad...",
            "You leave me", "with no choice.", "I must revoke", "your powers and",
            "banish you", "forever.", "Hey!!", "You're his father,",
            "and he's your son!", "There's nothing", "more important", "than family.",
            "Nothing...", "Hmmm... ", "You're right!", "Come on son,",
            "let's go home.", "Okay!"
        };
        int n = 0;
        while (n < h) {
            // A skip stops every player and leaves with bonusMode 9, the same result as a normal
            // finish.
            if (this.screenState != 22) {
                try {
                    int i = 0;
                    while (i < this.sounds.length) {
                        this.sounds[i].stop();
                        ++i;
                    }
                }
                catch (Exception exception) {}
                this.bonusMode = 9;
                break;
            }
            // A horizontal margin of 8 pixels in the upright layout and 0 otherwise.
            int n7 = this.screenLayout == 0 ? 8 : 0;
            this.renderer.clearQueue();
            int n2 = 0;
            // For 4 frames in every 16 the view jumps 192 pixels and the alternate body sprites
            // (+3) are drawn, together with an extra sprite.
            if (n / 4 % 4 == 0) {
                n7 += 192;
                n2 = 3;
                this.renderer.queueSprite(frameStart + n7 + 30, cy - 72, 259 + (n & 1), 6, 0);
            }
            this.renderer.queueSprite(frameStart + n7, cy, n2 + 209, 6, 0);
            this.renderer.queueSprite(frameStart + n7, cy + 32, n2 + 210, 6, 0);
            this.renderer.queueSprite(frameStart + n7, cy + 64, n2 + 211, 6, 0);
            this.renderer.queueSprite(frameStart + n7 - 30, cy - 7 + 32 + 42, 46, 2, 0);
            this.renderer.queueSprite(frameStart + n7 + 45, cy + 40, 263, 6, 0);
            this.renderer.queueSprite(frameStart + n7 + 85, cy + 65, 167, 2, 4);
            this.renderer.queueSprite(frameStart + n7 + 60, cy + 60, 13, 2, 0);
            this.renderer.scrollTo(n7, n4);
            // Dialogue runs for the first 400 frames: ten pages of 40 frames each.
            if (n <= 400) {
                // every 40 frames a new speaker and dialogue page
                int n8 = n / 40;
                // The speaker portrait appears from frame 5 of each page, and the page number
                // chooses which portrait.
                if (n % 40 > 4) {
                    if (n8 == 0 || n8 == 2 || n8 == 3 || n8 == 7 || n8 == 8) {
                        this.renderer.queueSprite(n7 + 20, cy - 70, 209 + (n / 4 % 4 == 0 ? 3 : 0), 6, 0);
                    } else if (n8 == 1 || n8 == 9) {
                        this.renderer.queueSprite(n7 + 20, cy - 70, 252 + (n / 4 % 4 == 0 ? 1 : 0), 6, 0);
                    } else {
                        this.renderer.queueSprite(n7 + 20, cy - 70, 161, 3, 0);
                    }
                }
                // n9 to n12 pick up to four dialogue lines per page. Rows left at 0 show p[0], a
                // blank.
                int n9 = 0;
                int n10 = 0;
                int n11 = 0;
                int n12 = 0;
                if (n8 == 0) {
                    n9 = 1;
                    n10 = 2;
                    n11 = 3;
                } else if (n8 == 1) {
                    n10 = 4;
                } else if (n8 == 2) {
                    n9 = 5;
                    n10 = 6;
                } else if (n8 == 3) {
                    n9 = 7;
                    n10 = 8;
                    n11 = 9;
                    n12 = 10;
                } else if (n8 == 4) {
                    n10 = 11;
                } else if (n8 == 5) {
                    n9 = 12;
                    n10 = 13;
                } else if (n8 == 6) {
                    n9 = 14;
                    n10 = 15;
                    n11 = 16;
                    n12 = 17;
                } else if (n8 == 7) {
                    n9 = 18;
                    n10 = 19;
                } else if (n8 == 8) {
                    n9 = 20;
                    n10 = 21;
                } else if (n8 == 9) {
                    n10 = 22;
                }
                // Typewriter effect: from frame 8 of a page one more character shows each frame,
                // so page frame 12 shows the first 5 characters of each line.
                if (n % 40 > 7) {
                    try {
                        this.drawText(p[n9].length() > n % 40 - 7 ? p[n9].substring(0, n % 40 - 7) : p[n9], frameStart - 28, (this.centerY - 2 - 1 << 2) - 65, 0, 32);
                        this.drawText(p[n10].length() > n % 40 - 7 ? p[n10].substring(0, n % 40 - 7) : p[n10], frameStart - 28, (this.centerY - 2 - 1 << 2) - 53, 0, 32);
                        this.drawText(p[n11].length() > n % 40 - 7 ? p[n11].substring(0, n % 40 - 7) : p[n11], frameStart - 28, (this.centerY - 2 - 1 << 2) - 41, 0, 32);
                        this.drawText(p[n12].length() > n % 40 - 7 ? p[n12].substring(0, n % 40 - 7) : p[n12], frameStart - 28, (this.centerY - 2 - 1 << 2) - 29, 0, 32);
                    }
                    catch (Exception exception) {}
                }
            }
            // SKIP is drawn on the bottom row, shifted with the centre like other text.
            this.drawText("SKIP", this.centerX - "SKIP".length() << 2, (this.centerY - 2 - 1 << 3) + 2, 0, 32);
            ++n;
            SOTMApp.canvas.repaint();
            SOTMApp.canvas.serviceRepaints();
            try {
                // Platforms whose microedition.platform name starts with the tested prefix sleep
                // 60 ms per frame here; others sleep 90 ms. Both are longer when bonusMode is 2.
                if (SOTMApp.canvas.platformName.startsWith("SonyEricssonZ1010")) {
                    Thread.sleep(this.bonusMode == 2 ? 120L : 60L);
                    continue;
                }
                Thread.sleep(this.bonusMode == 2 ? 150L : 90L);
            }
            catch (Exception exception) {}
        }
        // A normal finish also ends in bonusMode 9 with every player stopped.
        this.bonusMode = 9;
        try {
            int i = 0;
            while (i < this.sounds.length) {
                this.sounds[i].stop();
                ++i;
            }
        }
        catch (Exception exception) {}
    }

    // Cutscene for the current scene index; ends early when the state leaves 22.
    private void playScene() {
        // Loads the same scene map as the ending.
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/8"));
            this.loadMap(dataInputStream);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        this.renderer.setTileGeometry(this.centerX, this.centerY, this.screenLayout);
        // The scene stays in state 22 until it ends or screenState is changed from outside.
        this.screenState = 22;
        // n2 and n3 are the scene's anchor x and y, and n4 is its length in frames (30 unless a
        // level below sets it).
        int n2 = 76;
        int n3 = 128;
        int n4 = 30;
        int n5 = this.screenLayout == 0 ? 16 : 32;
        // Each level's scene starts 384 pixels (48 tiles) further along the map; level 2 starts at
        // 768, plus 8 pixels in the upright layout.
        this.renderer.setScroll(this.bonusMode * 48 * 8 + (this.screenLayout == 0 ? 8 : 0), n5);
        if (this.muted == 0 && this.soundMode == 0) {
            try {
                // Track 6 + level, capped at 9, plays once in music mode.
                int n6 = this.bonusMode + 6;
                if (n6 > 9) {
                    n6 = 9;
                }
                int n7 = 0;
                while (n7 < this.sounds.length) {
                    this.sounds[n7].stop();
                    ++n7;
                }
                this.sounds[n6].setLoopCount(1);
                this.sounds[n6].start();
            }
            catch (Exception exception) {
                System.out.println(new StringBuffer().append(" sound started error 15").append(exception).toString());
            }
        }
        // Only levels 0, 2 and 3 have lines; level 1 is drawn without any text.
        String[] p = null;
        if (this.bonusMode == 0) {
            n4 = 100;
            n2 = 66;
            p = new String[]{"Loookiiii!! ", "A child has", "been born of", "the Mask! ", "What did", "I do to ",
                    "deserve this?", "Grrrr..."};
        } else if (this.bonusMode == 1) {
            n3 = 170;
            n2 = 60;
            n4 = 20;
        } else if (this.bonusMode == 2) {
            n4 = 50;
            n3 = 42;
            p = new String[]{"Buckle up baby!!"};
        } else if (this.bonusMode == 3) {
            n4 = 35;
            n2 = 50;
            p = new String[]{"I'm Loki! ", "God of", "mischief! "};
        }
        int n8 = 0;
        while (n8 < n4) {
            // A skip from outside sets state 55, which makes run show the level's intro text next.
            if (this.screenState != 22) {
                this.screenState = 55;
                return;
            }
            int n9 = this.bonusMode * 48 * 8 + (this.screenLayout == 0 ? 8 : 0);
            this.renderer.clearQueue();
            if (this.bonusMode == 0) {
                int n10;
                // Level 0 uses its first 70 frames for the typed lines and the last 30 for a
                // second shot.
                if (n8 < 70) {
                    n10 = 0;
                    if (n8 / 2 % 2 == 0) {
                        n9 += 192;
                        n10 = 3;
                        this.renderer.queueSprite(n2 + n9 + 30, n3 - 72, 259 + (n8 & 1), 6, 0);
                    }
                    this.renderer.queueSprite(n2 + n9, n3, 209 + n10, 6, 0);
                    this.renderer.queueSprite(n2 + n9, n3 + 32, 210 + n10, 6, 0);
                    this.renderer.queueSprite(n2 + n9, n3 + 64, 211 + n10, 6, 0);
                    this.renderer.scrollTo(n9, n5);
                    // Each line starts typing on its own frame and reveals one character per
                    // frame, so at frame 15 the first line shows 6 characters.
                    if (n8 > 9) {
                        this.drawText(p[0].length() > n8 - 9 ? p[0].substring(0, n8 - 9) : p[0], n2 + 15, this.centerY - 2 - 1 << 2, 1, 32);
                    }
                    if (n8 > 20) {
                        this.drawText(p[1].length() > n8 - 20 ? p[1].substring(0, n8 - 20) : p[1], n2 + 15, (this.centerY - 2 - 1 << 2) + 12, 1, 32);
                    }
                    if (n8 > 31) {
                        this.drawText(p[2].length() > n8 - 31 ? p[2].substring(0, n8 - 31) : p[2], n2 + 15, (this.centerY - 2 - 1 << 2) + 24, 1, 32);
                    }
                    if (n8 > 43) {
                        this.drawText(p[3].length() > n8 - 43 ? p[3].substring(0, n8 - 43) : p[3], n2 + 15, (this.centerY - 2 - 1 << 2) + 36, 1, 32);
                    }
                } else {
                    // The same four-step walk as on the main menu, with step 2 mirrored.
                    n10 = n8 / 4 % 4;
                    int n11 = 0;
                    if (n10 == 2) {
                        n10 = 0;
                        n11 = 4;
                    }
                    if (n10 == 3) {
                        n10 = 1;
                        n11 = 0;
                    }
                    // The second shot is framed at x 1536, 8 pixels less in the turned layouts.
                    int n12 = 1536 + (this.screenLayout == 0 ? 0 : -8);
                    if (n8 % 10 < 5) {
                        this.renderer.queueSprite(n12 + 35 + n8 % 5 * 20, n3 + 55, n10 + 14, 2, n11);
                    }
                    this.renderer.queueSprite(n12 + 55, n3 + 40, 263, 6, 0);
                    this.renderer.queueSprite(n12 + 95, n3 + 55, 167, 2, 0);
                    if (n8 % 10 >= 5) {
                        this.renderer.queueSprite(n12 + 135 - n8 % 5 * 20, n3 + 57, n10 + 14, 2, n11);
                    }
                    this.renderer.scrollTo(n12, n5);
                    // The last lines are drawn in full with no typing; the final one sits 50
                    // pixels right of the anchor.
                    this.drawText(p[4], n2 - 50, this.centerY - 2 - 1 << 2, 1, 32);
                    this.drawText(p[5], n2 - 50, (this.centerY - 2 - 1 << 2) + 12, 1, 32);
                    this.drawText(p[6], n2 - 50, (this.centerY - 2 - 1 << 2) + 24, 1, 32);
                    this.drawText(p[7], n2 + 50, (this.centerY - 2 - 1 << 2) + 52, 1, 32);
                }
            } else if (this.bonusMode == 1) {
                // On frames 7, 8, 14 and 16 the view jumps 192 pixels, like the flicker in the
                // other scenes.
                if (n8 == 7 || n8 == 8 || n8 == 14 || n8 == 16) {
                    n9 += 192;
                }
                if (n8 < 9) {
                    this.renderer.queueSprite(n2 + n9 + 12, n3 - 28, 215, 6, 0);
                    this.renderer.queueSprite(n2 + n9 + 32, n3 - 28, 215, 6, 4);
                    this.renderer.queueSprite(n2 + n9 + 24, n3 + 4, 216, 6, 0);
                    this.renderer.queueSprite(n2 + n9 + 24, n3 + 4, 216, 6, 4);
                } else if (n8 == 9) {
                    this.renderer.queueSprite(n2 + n9 + 12, n3 - 80, 215, 6, 0);
                    this.renderer.queueSprite(n2 + n9 + 32, n3 - 80, 215, 6, 4);
                    this.renderer.queueSprite(n2 + n9 + 6, n3 + 4 - 56, 217, 6, 0);
                    this.renderer.queueSprite(n2 + n9 + 38, n3 + 4 - 56, 217, 6, 4);
                    this.renderer.queueSprite(n2 + n9 + 6, n3 + 4 + 32 - 56, 218, 6, 0);
                    this.renderer.queueSprite(n2 + n9 + 38, n3 + 4 + 32 - 56, 218, 6, 4);
                } else if (n8 == 10) {
                    this.renderer.queueSprite(n2 + n9 + 6, n3 + 4 - 120, 217, 6, 0);
                    this.renderer.queueSprite(n2 + n9 + 38, n3 + 4 - 120, 217, 6, 4);
                    this.renderer.queueSprite(n2 + n9 + 6, n3 + 4 + 32 - 120, 218, 6, 0);
                    this.renderer.queueSprite(n2 + n9 + 38, n3 + 4 + 32 - 120, 218, 6, 4);
                } else if (n8 == 12) {
                    this.renderer.queueSprite(n2 + n9 + 4 + 2, n3 - 80, 219, 6, 0);
                    this.renderer.queueSprite(n2 + n9 + 40 - 2, n3 - 80, 219, 6, 4);
                    this.renderer.queueSprite(n2 + n9 + 6, n3 + 4 - 56, 220, 6, 0);
                    this.renderer.queueSprite(n2 + n9 + 38, n3 + 4 - 56, 220, 6, 4);
                    this.renderer.queueSprite(n2 + n9 + 6, n3 + 4 + 32 - 56, 221, 6, 0);
                    this.renderer.queueSprite(n2 + n9 + 38, n3 + 4 + 32 - 56, 221, 6, 4);
                } else if (n8 == 13) {
                    this.renderer.queueSprite(n2 + n9 + 6, n3 - 28, 222, 6, 0);
                    this.renderer.queueSprite(n2 + n9 + 38, n3 - 28, 222, 6, 4);
                    this.renderer.queueSprite(n2 + n9 + 8, n3 + 4, 223, 6, 0);
                    this.renderer.queueSprite(n2 + n9 + 36, n3 + 4, 223, 6, 4);
                    this.renderer.queueSprite(n2 + n9 + 10, n3 + 4, 226, 6, 0);
                    this.renderer.queueSprite(n2 + n9 + 32 + 10, n3 + 4, 226, 6, 4);
                }
                // A second sprite pair steps through frames 230 to 239 as the scene goes on.
                if (n8 < 2) {
                    this.renderer.queueSprite(n2 + n9 + 40, n3, 232, 6, 0);
                    this.renderer.queueSprite(n2 + n9 + 32, n3, 230 + (n8 & 1), 6, 0);
                } else if (n8 < 8) {
                    this.renderer.queueSprite(n2 + n9 + 40, n3, 236, 6, 0);
                    this.renderer.queueSprite(n2 + n9 + 24, n3, 233 + (n8 & 1), 6, 0);
                    if (n8 > 5) {
                        this.renderer.queueSprite(n2 + n9 + 30, n3 - 72 - 42, 259 + (n8 + 1 & 1), 6, 0);
                    }
                } else if (n8 < 13) {
                    this.renderer.queueSprite(n2 + n9 + 40, n3, 236, 6, 0);
                    this.renderer.queueSprite(n2 + n9 + 24, n3, 233 + (n8 & 1), 6, 0);
                    if (n8 == 8 || n8 == 12) {
                        this.renderer.queueSprite(n2 + n9 + 10, n3 + 7, 226, 6, 0);
                        this.renderer.queueSprite(n2 + n9 + 32 + 10, n3 + 7, 226, 6, 4);
                    }
                    if (n8 == 9 || n8 == 11) {
                        this.renderer.queueSprite(n2 + n9 + 10 - 16, n3 + 7, 226, 6, 0);
                        this.renderer.queueSprite(n2 + n9 + 32 + 10 + 16, n3 + 7, 226, 6, 4);
                        this.renderer.queueSprite(n2 + n9 + 10, n3 + 7, 227, 6, 0);
                        this.renderer.queueSprite(n2 + n9 + 32 + 10, n3 + 7, 227, 6, 4);
                    }
                    if (n8 == 10) {
                        this.renderer.queueSprite(n2 + n9 + 10 - 32, n3 + 7, 228, 6, 0);
                        this.renderer.queueSprite(n2 + n9 + 32 + 10 + 32, n3 + 7, 228, 6, 4);
                        this.renderer.queueSprite(n2 + n9 + 10 - 5, n3 + 7, 229, 6, 0);
                        this.renderer.queueSprite(n2 + n9 + 32 + 10 + 5, n3 + 7, 229, 6, 4);
                    }
                } else if (n8 > 13) {
                    this.renderer.queueSprite(n2 + n9 + 40, n3, 232, 6, 0);
                    if (n8 == 14) {
                        this.renderer.queueSprite(n2 + n9 + 30, n3 - 72 - 42, 260, 6, 0);
                        this.renderer.queueSprite(n2 + n9 + 24, n3, 235, 6, 0);
                        this.renderer.queueSprite(n2 + n9 + 16, n3 - 32, 224, 6, 0);
                        this.renderer.queueSprite(n2 + n9 + 16, n3, 225, 6, 0);
                        this.renderer.queueSprite(n2 + n9 + 32, n3 - 32, 224, 6, 4);
                        this.renderer.queueSprite(n2 + n9 + 32, n3, 225, 6, 4);
                    } else {
                        this.renderer.queueSprite(n2 + n9 + 24, n3, 238 + (n8 & 1), 6, 0);
                    }
                }
                this.renderer.scrollTo(n9, n5);
            } else if (this.bonusMode == 2) {
                // Level 2: a short build-up over 16 frames, a view 960 pixels along for frames 19
                // to 29, then a row of sprites moving right 15 pixels per frame.
                if (n8 < 11) {
                    this.renderer.queueSprite(n2 + n9 + 64, n3, 243 + n8 % 3, 6, 0);
                } else if (n8 < 16 && n8 > 10) {
                    n3 += 20;
                    this.renderer.queueSprite(n2 + n9 + 64, 170, 243, 6, 0);
                    this.renderer.queueSprite(n2 + n9 + 64, 174, 246, 6, 0);
                    if (n8 != 11) {
                        this.renderer.queueSprite(n2 + n9 + 64, n3, 249, 6, 0);
                    }
                } else if (n8 < 30) {
                    if (n8 > 18 && n8 < 30) {
                        this.renderer.queueSprite(n2 + n9 + 64 + 960, 166, 250, 6, n8 % 2 == 0 ? 0 : 7);
                    } else {
                        this.renderer.queueSprite(n2 + n9 + 64, 166, 250, 6, n8 % 2 == 0 ? 0 : 7);
                    }
                } else {
                    this.renderer.queueSprite(n9 + (n8 - 30) * 15 - 64, 160, 240, 6, 0);
                    this.renderer.queueSprite(n9 + (n8 - 30) * 15 - 32, 160, 241, 6, 0);
                    this.renderer.queueSprite(n9 + (n8 - 30) * 15, 160, 242, 6, 0);
                    this.renderer.queueSprite(n9 + (n8 - 30) * 15 - 32, 150, 251, 6, 0);
                }
                // n3 is used only within this frame; it is recomputed on the next pass.
                n3 += 12;
                if (n8 == 11) {
                    n3 = 30;
                }
                // Frames 19 to 29 look at a spot 960 pixels further along the map.
                if (n8 > 18 && n8 < 30) {
                    this.renderer.scrollTo(n9 + 960, n5);
                } else {
                    this.renderer.scrollTo(n9, n5);
                }
                // The line types out from frame 31, centred on the screen.
                if (n8 > 30) {
                    this.drawText(p[0].length() > n8 - 30 ? p[0].substring(0, n8 - 30) : p[0], this.centerX - p[0].length() << 2, this.centerY - 2 - 1 << 2, 0, 32);
                }
            } else if (this.bonusMode == 3) {
                // Level 3: the head sprite alternates every two frames between frames 3 and 27
                // only.
                int n16 = 0;
                if (n8 > 2 && n8 < 28) {
                    n16 = n8 / 2 % 2;
                }
                if (n8 / 2 % 2 == 0) {
                    n9 += 192;
                }
                this.renderer.queueSprite(-32 + n2 + 32, n3, 262, 6, 0);
                this.renderer.queueSprite(-40 + n9 + 32, n3 + 32, 262, 6, 0);
                this.renderer.queueSprite(20 + n9, n3 + 20, 261, 6, 0);
                this.renderer.queueSprite(20 + n9 + 32, n3 + 20, 262, 6, 0);
                this.renderer.queueSprite(70 + n9, n3 + 40, 261, 6, 0);
                this.renderer.queueSprite(70 + n9 + 32, n3 + 40, 262, 6, 0);
                this.renderer.queueSprite(150 + n9, n3 + 30, 261, 6, 0);
                this.renderer.queueSprite(150 + n9 + 32, n3 + 30, 262, 6, 0);
                this.renderer.queueSprite(100 + n9, n3 - 10, 261, 6, 0);
                this.renderer.queueSprite(100 + n9 + 32, n3 - 10, 262, 6, 0);
                this.renderer.queueSprite(140 + n9, n3 + 10, 261, 6, 0);
                this.renderer.queueSprite(140 + n9 + 32, n3 + 10, 262, 6, 0);
                this.renderer.queueSprite(n2 + n9, n3 - 7, 252 + n16, 6, 0);
                this.renderer.queueSprite(n2 + n9 - 12, n3 + 12, 255 + ((n8 & 1) << 1), 6, 0);
                this.renderer.queueSprite(n2 + n9 + 20, n3 + 12, 256 + ((n8 & 1) << 1), 6, 0);
                this.renderer.queueSprite(n2 + n9, n3 + 12, 254, 6, 0);
                if (n8 / 2 % 2 == 0) {
                    this.renderer.queueSprite(n2 + n9 + 30, n3 - 72, 259 + (n8 & 1), 6, 0);
                }
                this.renderer.scrollTo(n9, n5);
                // Three lines type out from frames 3, 14 and 21.
                if (n8 > 2) {
                    this.drawText(p[0].length() > n8 - 2 ? p[0].substring(0, n8 - 2) : p[0], n2 + 20, this.centerY - 2 - 1 << 2, 1, 32);
                }
                if (n8 > 13) {
                    this.drawText(p[1].length() > n8 - 13 ? p[1].substring(0, n8 - 13) : p[1], n2 + 20, (this.centerY - 2 - 1 << 2) + 12, 1, 32);
                }
                if (n8 > 20) {
                    this.drawText(p[2].length() > n8 - 20 ? p[2].substring(0, n8 - 20) : p[2], n2 + 20, (this.centerY - 2 - 1 << 2) + 24, 1, 32);
                }
            } else {
                this.renderer.scrollTo(n9, n5);
            }
            // SKIP label, 4 characters centred.
            this.drawText("SKIP", this.centerX - 4 << 2, (this.centerY - 2 - 1 << 3) + 2, 0, 32);
            ++n8;
            canvas.repaint();
            canvas.serviceRepaints();
            try {
                // The same platform-specific timing as the ending; level 2's scene runs slower, at
                // 180 or 210 ms per frame.
                if (canvas.platformName.startsWith("SonyEricssonZ1010")) {
                    Thread.sleep(this.bonusMode == 2 ? 180L : 60L);
                    continue;
                }
                Thread.sleep(this.bonusMode == 2 ? 210L : 90L);
            }
            catch (Exception exception) {}
        }
        // A normal finish also sets state 55 for run.
        this.screenState = 55;
    }

	/**
	 * Runs one frame of play. run passes back the pair this returned last time: x is the frame
	 * counter, incremented here, and y is the frame a camera shake last began. The order is
	 * timers, input, camera, shots, objects (updateSprites), effects, actors, fade and title,
	 * repaint, then the pause menu if requested, and a wait to fill 35 ms.
	 */
	private FrameState renderFrame(int frame, int startFrame) {
		int px, py;
		if (exitTimer > 0) {
			exitTimer++;
			// 60 frames after the exit is reached on bonus levels 4 to 6, state 12 is set, and run
			// waits while it stays set.
			if (exitTimer >= 60 && bonusMode >= 4 && bonusMode != 7) {
				screenState = 12;
			}
		}
		// After 200 frames the balloon timer drops back to 100, repeating the bobbing range only.
		if (balloonTimer >= 0) {
			balloonTimer++;
			if (balloonTimer > 200) {
				balloonTimer = 100;
			}
		}

		long frameStart = System.currentTimeMillis();
		frame++;

		renderer.clearQueue();

		// Input is read once per frame into the followed actor's [12], and the actor loop reads
		// input from there.
		frameHeader[0] = getInputMask();
		actors[cameraActor][12] = frameHeader[0];

		// The camera centres on the followed actor, offset by the horizontal lead cameraLeadX and
		// the vertical cameraOffsetY. centerX and centerY are in 4-pixel units.
		int cameraX = actors[cameraActor][0] + cameraLeadX - centerX * 4;

		// The view sits centerX * 4 pixels left of the actor plus the lead: with centerX 22, 88
		// pixels. Vertically it uses centerY - 2 rows and 16 more pixels.
		int cameraYAdj = actors[cameraActor][1] + cameraOffsetY - (centerY - 2) * 4 - 16;

		// Camera shake during the first frames after startFrame
		if (frame < startFrame + 8) {
			// random.nextInt() % 3 can be negative, so each shake offset is from -2 to 2; the
			// shake lasts 8 frames from startFrame.
			cameraX += (random.nextInt() % 3);
			cameraYAdj += (random.nextInt() % 3);
		}

		renderer.scrollTo(cameraX, cameraYAdj);

		// Shots stop moving while a script runs or a trigger freezes play.
		for (int slot = 0; slot < 8; slot++) {
			if (pendingAction > -1 || frozen == 1) {
				continue;
			}
			if (shots[slot][0] == 0) {
				continue;
			}
			// Shot positions are in 1/256 pixel, so >> 8 gives pixels.
			int px1 = shots[slot][2] >> 8;
			int py1 = shots[slot][3] >> 8;
			boolean movedAway = true;
			// A negative groundDistance means the point is inside solid ground, which counts as a
			// hit. Type 5 tests with 24 subtracted before the shift, and type 1 tests 8 pixels
			// higher.
			if (groundDistance(frame, px1, py1) < 0) {
				movedAway = true;
			} else {
				movedAway = false;
			}
			if (shots[slot][0] == 5) {
				if (groundDistance(frame, px1, (shots[slot][3] - 24) >> 8) < 0) {
					movedAway = true;
				} else {
					movedAway = false;
				}
			}
			if (shots[slot][0] == 1) {
				if (groundDistance(frame, px1, (shots[slot][3] >> 8) - 8) < 0) {
					movedAway = true;
				} else {
					movedAway = false;
				}
			}
			switch (shots[slot][0]) {
				// Type 1 is the actor's shot. It falls with gravity 32 per frame; on touching
				// ground it leaves effect 2 8 pixels up and frees its slot.
				case 1: {
					if (movedAway) {
						queueEffectShort(2, 0, px1, (py1 - 8));
						releaseShot(slot);
					} else {
						shots[slot][5] += 32;
						shots[slot][2] += shots[slot][4];
						shots[slot][3] += shots[slot][5];
						renderer.queueSprite(shots[slot][2] >> 8, shots[slot][3] >> 8, 17, 2, shots[slot][1] == 0 ? 4 : 0);
					}
					break;
				}
				case 2:
				case 4:
				case 7: {
					// Types 2, 4 and 7 hurt any living actor whose point lies within ±12
					// horizontally and 28 pixels vertically, measured 10 pixels above the feet.
					// Type 7 uses the feet directly.
					for (int actor = 0; actor < actors.length; actor++) {
						px = actors[actor][0];
						py = actors[actor][1];
						int dx = (shots[slot][2] >> 8) - px;
						int dy = (shots[slot][3] >> 8) - (py + 10);
						if (shots[slot][0] == 7) {
							dy += 10;
						}
						// With the balloon head, the vertical hit window reaches 23 px higher,
						// matching its taller pose.
						int clAdj = balloonHead == 1 ? -(16 + 7) : 0;
						if (actors[actor][4] > 0 && dx > -12 && dx < 12 && dy > -28 + clAdj && dy < 0) {
							hitPlayer(actor, frame, dx < 0);
							movedAway = true;
						}
					}
					// A spent shot leaves a puff (effect 5 for type 7, effect 3 otherwise) and
					// frees its slot, whether it hit ground or an actor.
					if (movedAway) {
						if (shots[slot][0] == 7) {
							queueEffectShort(5, 0, (shots[slot][2] >> 8), (shots[slot][3] >> 8));
						} else {
							queueEffectShort(3, 0, (shots[slot][2] >> 8), (shots[slot][3] >> 8) + 8);
						}
						releaseShot(slot);
					} else {
						// Types 2 and 7 gain 128 per frame of downward speed. All three step
						// vertically by half their speed, so a speed of 512 moves 1 pixel per
						// frame.
						if (shots[slot][0] == 2 || shots[slot][0] == 7) {
							shots[slot][5] += (2 << 8) / 4;
						}
						shots[slot][2] += shots[slot][4];
						shots[slot][3] += shots[slot][5] / 2;
						if (shots[slot][0] == 2) {
							renderer.queueSprite(shots[slot][2] >> 8, (shots[slot][3] >> 8) + 8, 69 + (frame & 1), 2, 0);
							break;
						}
						if (shots[slot][0] == 4) {
							renderer.queueSprite(shots[slot][2] >> 8, (shots[slot][3] >> 8), 79, 2, 0);
							break;
						}
						renderer.queueSprite(shots[slot][2] >> 8, (shots[slot][3] >> 8), 159 + ((frame / 2) & 1), 3, shots[slot][4] > 0 ? 0 : 4);
					}
					break;
				}
				case 3:
				case 6: {
					for (int actor = 0; actor < actors.length; actor++) {
						px = actors[actor][0];
						py = actors[actor][1];
						int dx = (shots[slot][2] >> 8) - px;
						int dy = (shots[slot][3] >> 8) - (py);
						// Types 3 and 6 fly straight and use a 24 by 28 box above the actor's
						// feet.
						if (actors[actor][4] > 0 && dx > -12 && dx < 12 && dy > -28 && dy < 0) {
							hitPlayer(actor, frame, dx < 0);
							movedAway = true;
						}
					}
					if (movedAway) {
						queueEffectShort(2, 0, (shots[slot][2] >> 8), (shots[slot][3] >> 8));
						releaseShot(slot);
					} else {
						shots[slot][2] += shots[slot][4];
						shots[slot][3] += shots[slot][5];
						if (shots[slot][0] == 3) {
							renderer.queueSprite(shots[slot][2] >> 8, (shots[slot][3] >> 8) - (128 / 8), 194, 3, shots[slot][1] == 0 ? 4 : 0);
						} else {
							renderer.queueSprite(shots[slot][2] >> 8, (shots[slot][3] >> 8), 188, 3, shots[slot][1] == 0 ? 4 : 0);
						}
					}
					break;
				}
				case 5: {
					// Type 5 is a dropped rock. It only falls, gaining 96 per frame and stepping
					// by half the speed, and its box reaches 16 pixels below the feet.
					for (int actor = 0; actor < actors.length; actor++) {
						px = (actors[actor][0]);
						py = (actors[actor][1]);
						int dx = (shots[slot][2] >> 8) - px;
						int dy = (shots[slot][3] >> 8) - 24 - py;
						if (actors[actor][4] > 0 && dx > -12 && dx < 12 && dy > -28 && dy < 16) {
							hitPlayer(actor, frame, dx < 0);
							movedAway = true;
						}
					}
					if (movedAway) {
						queueEffectShort(2, 0, (shots[slot][2] >> 8), (shots[slot][3] >> 8));
						// A rock that lands restarts the camera shake, through the startFrame
						// value handed to updateSprites and returned as y.
						startFrame = frame;
						releaseShot(slot);
					} else {
						shots[slot][5] += 96;
						shots[slot][3] += shots[slot][5] / 2;
						renderer.queueSprite(shots[slot][2] >> 8, (shots[slot][3] >> 8), 88, 2, 0);
					}
					break;
				}
				default:
					break;
			}
		}

		// activeObjectCount is reset here, before updateSprites refills activeObjects for the
		// ground tests used later this frame.
		activeObjectCount = 0;

		// updateSprites returns frame and startFrame unchanged, so from here px is the frame
		// number and py the frame the shake began.
		FrameState state = updateSprites(frame, startFrame);
		px = state.x;
		py = state.y;

		// The effect queue has exactly 32 entries. entry[0] is the effect type and entry[1] its age
		// in frames; the age is advanced for every entry after the switch, including empty ones.
		for (int block = 0; block < 32; block++) {
			int[] entry = effects[block];
			switch (entry[0]) {
				// Debris drifts sideways by a random -64 to 63 each frame and gains 16 of downward
				// speed. It is removed on touching ground or once 32 pixels below the view.
				case 10: {
					entry[4] += (random.nextInt() & 127) - 64;
					entry[5] += 16;
					entry[2] += entry[4];
					entry[3] += entry[5];
					int dmg = groundDistance(px, entry[2] >> 8, entry[3] >> 8);
					if (dmg < 0 || entry[3] >> 8 > renderer.viewY + (centerY - 2) * 8 + 32) {
						releaseEffect(block);
						break;
					}
					renderer.queueSprite(entry[2] >> 8, entry[3] >> 8, 207 + ((px + block) >> 2 & 1), 7, (((px + block) >> 2 & 3) == 2 ? 4 : 0));
					break;
				}
				// Pickup sparkle: 6 frames in two sprites of 3 frames each. Its position is in
				// pixels, unlike the falling effects, which use 1/256 pixel.
				case 9: {
					int phase1 = entry[1] / 3;
					if (entry[1] >= 6) {
						releaseEffect(block);
						break;
					}
					renderer.queueSprite(entry[2], entry[3], 23 + phase1, 2, 0);
					break;
				}
				// Falling body: the speed gains 80 and keeps 31/32 each frame, so it approaches
				// 2480 (about 9.7 pixels per frame). It is removed once four tiles below the map.
				case 8: {
					entry[5] = ((entry[5] + 80) * 31) >> 5;
					entry[3] += entry[5];
					if (entry[3] > (levelHeight + 4) << 11) {
						releaseEffect(block);
						break;
					}
					renderer.queueSprite(entry[2] >> 8, entry[3] >> 8, 193, 3, ((px & 4) == 0 ? 4 : 0));
					break;
				}
				// Gains 60 per frame; removed once four tiles below the map.
				case 7: {
					entry[5] += 60;
					entry[3] += entry[5];
					if (entry[3] > levelHeight + 4 << 11) {
						releaseEffect(block);
						break;
					}
					renderer.queueSprite(entry[2] >> 8, entry[3] >> 8, 53, 2, (px & 4) == 0 ? 4 : 0);
					break;
				}
				// Defeated flyer falling: gains 60 per frame and is mirrored when [4] is nonzero;
				// removed at the map's bottom edge.
				case 6: {
					entry[5] += 60;
					entry[3] += entry[5];
					if (entry[3] > (levelHeight << 11)) {
						releaseEffect(block);
						break;
					}
					renderer.queueSprite(entry[2] >> 8, entry[3] >> 8, 61, 2, entry[4] != 0 ? 4 : 0);
					break;
				}
				// Puff that stays 6 frames, drawn 4 pixels left and 12 lower.
				case 5: {
					if (entry[1] >= 6) {
						releaseEffect(block);
						break;
					}
					renderer.queueSprite(entry[2] - 4, entry[3] + 8 + 4, 16, 2, 0);
					break;
				}
				// Dust puff of 8 frames, moving to the next sprite every 2 frames (sprites 71 to
				// 74).
				case 3: {
					if (entry[1] >= 8) {
						releaseEffect(block);
						break;
					}
					renderer.queueSprite(entry[2], entry[3], 71 + (entry[1] >> 1), 2, 0);
					break;
				}
				// Hit spark of 3 frames, one sprite per frame.
				case 2: {
					if (entry[1] >= 3) {
						releaseEffect(block);
						break;
					}
					renderer.queueSprite(entry[2], entry[3], 201 + entry[1], 0, 0);
					break;
				}
			}
			entry[1]++;
		}

		// Each actor's fields and bits are copied into locals, changed, and written back in full
		// at the end of the loop body.
		for (int actor = 0; actor < actors.length; actor++) {
			int[] d = actors[actor];
			int x = d[0];
			int y = d[1];
			int xp = d[2];
			int yp = d[3];
			int f = d[9];
			int g = d[10];
			// Bits as used below: 1 faces left, 2 walking, 4 in an Up/Down sequence, 8 hit
			// protection, 16 in control, 32 and 64 one-frame requests to bounce up at 5 or 8
			// pixels per frame, 128 pause requested.
			boolean left = (d[11] & (1 << 0)) != 0;
			boolean right = (d[11] & (1 << 1)) != 0;
			boolean up = (d[11] & (1 << 2)) != 0;
			boolean jump = (d[11] & (1 << 3)) != 0;
			boolean vac = (d[11] & (1 << 4)) != 0;
			boolean slw = (d[11] & (1 << 5)) != 0;
			boolean lid = (d[11] & (1 << 6)) != 0;

			boolean out = (d[11] & (1 << 7)) != 0;
			boolean tick = (d[11] & (1 << 8)) != 0;
			// Key bits: 1 Up, 2 Right, 4 Down, 8 Left, 16 Fire and 32 pause, from getInputMask;
			// bit 64 is added below for kill tiles.
			int key = d[12];

			// A pause press stops every player, sets the pause bit that is handled after drawing,
			// and records the elapsed level time.
			if ((key & (1 << 5)) != 0) {
				try {
					for (int s = 0; s < sounds.length; s++) {
						sounds[s].stop();
					}
				} catch (Exception E) {
				}
				out = true;
				tick = true;
				pauseOffset = System.currentTimeMillis() - pausedAt;
			}
			if (out == false) {
				if ((key & (1 << 5)) != 0) {
					try {
						for (int s = 0; s < sounds.length; s++) {
							sounds[s].stop();
						}
					} catch (Exception E) {
					}
					out = true;
					tick = true;
					pauseOffset = System.currentTimeMillis() - pausedAt;
				}
			}

			int le;

			// d[4] is health. The else branch handles a dead actor that is waiting to respawn.
			if (d[4] != 0) {

				le = 0;
				try {
					// le is the distance from the feet down to the ground: 0 when standing,
					// positive in the air, negative inside ground.
					le = checkSolid(px, x, y, yp);
				} catch (Exception e) {
				}

				// Tile 485 under the feet shows tutorial flash 2 on level 0.
				if (getTile(x, y) == 485) {

					if (bonusMode == 0) {
						GameCanvas.flashIndex = 2;
						GameCanvas.flashState = 1;
					}
				}

				// Tiles 228 to 231, ignoring the top four flag bits, kill at once: health goes to
				// 0 and key bit 64 is set for the death code below.
				int nat = getTile(x, y) & 4095;

				if (nat >= 228 && nat <= 231) {
					if (d[4] > 0) {
						key |= 1 << 6;
						invincible = 0;
						d[4] = 0;
					}
				}

				if (le > 0) {
					idleTimer = 0;
				}
				// On the ground and in control, Fire with a nonzero [7] starts a shot sequence,
				// and Down (when not attacking) starts the Down handling further on. Both reset g
				// and set up.
				if (le == 0 && !up && vac) {
					if ((key & (1 << 4)) != 0 && d[7] > 0 && !refilling && balloonHead == 0) {
						g = 0;
						attackState = 0;
						up = true;
					} else if ((key & (1 << 2)) != 0 && !refilling && balloonHead == 0 && attacking == false) {
						attackState = 0;
						g = 0;
						up = true;
					}
				}

				// Bounce requests from stomping enemies replace the vertical speed for one frame:
				// 0x20 gives 5 pixels per frame upward and 0x40 gives 8.
				if (slw) {
					yp = (-5 << 8);
					slw = false;
				}

				if (lid) {
					yp = (-8 << 8);
					lid = false;
				}

				// With the balloon head the actor hovers at speed 0. Down drops the pickup. Up
				// lifts 5 pixels per frame only while checkSolid 40 pixels up reports open space;
				// otherwise the pickup is lost.
				if (balloonHead == 1) {
					if (!up && vac && (key & (1 << 2)) != 0) {
						balloonHead = 0;
					} else if (!up && vac && (key & (1 << 0)) != 0) {
						if (checkSolid(px, x, y - 40, yp) > 0) {
							yp = (-5 << 8);
						} else {
							balloonHead = 0;
						}
					} else {
						vac = true;
						yp = 0;
					}
				} else {
					// On the ground with no upward speed, Up jumps at 5 pixels per frame. While
					// running (attackState 1) the press instead ends the run and clears two key
					// states.
					if (yp >= 0 && le <= 0) {

						if (!up && vac && (key & (1 << 0)) != 0) {
							idleTimer = 0;
							if (attackState == 1) {
								canvas.setKeyState(-1, false);
								canvas.setKeyState(50, false);
								attackState = 0;
							} else {
								yp = (-5 << 8);
							}

						} else {
							vac = true;
							yp = 0;
						}
					} else {
						// In the air gravity adds 56 and the speed keeps 31/32, so falling
						// approaches 1736 per frame, about 6.8 pixels.
						yp = ((yp + 56) * 31) >> 5;
					}

					// Falling fast onto breakable tiles while attacking breaks them
					if ((getTile(x, y + 8)) == 485 && yp > 100 && attacking) {
						// py = px makes the next frame's shake start now, when tiles break.
						py = px;
						replaceTiles(x, y + 8, 485, 20);
						if (bonusMode == 0) {
							objectStates[0][5] = 1;
						}
					}
					// Tile 509 breaks into a tile that depends on the level: 86 on level 7, 294 on
					// level 3, 118 elsewhere.
					if ((getTile(x, y + 8)) == 509 && yp > 100 && attacking) {
						py = px;
						if (bonusMode == 7) {
							replaceTiles(x, y + 8, 509, 86);
						} else if (bonusMode != 3) {
							replaceTiles(x, y + 8, 509, 118);
						} else {
							replaceTiles(x, y + 8, 509, 294);
						}
					}
				}

				// Rounds the 1/256-pixel speed to whole pixels, so 300 gives (300 + 128) >> 8 = 1.
				int yi = (yp + (1 << 8) / 2) >> 8;

				int pkb = 0;

				// Descending with the balloon head moves by the rounded speed, doubled while
				// attacking, but never past the ground distance le.
				if (balloonHead == 1 && (key & (1 << 2)) != 0) {
					if (yi >= 0) {
						int yv = 1;
						if (attacking) {
							yv = 2;
						}
						if (yi * yv > le) {
							yi = le;
						}
						y += yi * yv;
						le -= yi * yv;
					}
				} else if (yi < 0) {
					if (balloonHead == 0) {
						if (bonusMode == 2 && (x <= 923) && (x >= 871)) {
							y += yi;
						} else if (y > (32)) {
							y += yi;
						} else {
							attacking = false;
						}
					} else {
						if (y > (48)) {
							y += yi;
						} else {
							balloonHead = 0;
							attacking = false;
						}
					}
					// zw is the head height above the feet used by the ceiling push below.
					int zw = 32;
					if (balloonHead != 0) {
						zw = 40;
					}
					// Pushes the actor down one pixel at a time while the head probe (32 px above
					// the feet, 40 with the balloon head) is inside something solid, cancelling
					// attack and balloon head and releasing that character's direction keys.
					while ((le = checkSolid(px, x, y - (zw), yi)) < 0) {
						y += 1;
						attacking = false;
						balloonHead = 0;
						if (screenLayout == 0) {
							canvas.keyStates[1] = false;
							canvas.keyStates[6] = false;
						} else {
							canvas.keyStates[2] = false;
							canvas.keyStates[5] = false;
						}
					}
				} else {
					// Falling: the step doubles while attacking and is clamped to le, so the actor
					// lands exactly on the ground.
					int yv = 1;
					if (attacking) {
						yv = 2;
					}
					// Tiles 487 to 498, 507 and 508 set pkb, which ends an attack early.
					if ((getTile(x, y) & 4095) >= 487 && (getTile(x, y) & 4095) <= 498) {
						pkb = 1;
					}
					if ((getTile(x, y) & 4095) == 507 || (getTile(x, y) & 4095) == 508) {
						pkb = 1;
					}
					// Ground within 1 or 2 pixels below also sets pkb.
					int groundOffset = 1;
					if (groundDistance(px, x, y + groundOffset * 2) != 0 && groundDistance(px, x, y + groundOffset) != 0 && pkb == 0) {
						pkb = 0;
					} else {
						pkb = 1;
					}
					// An attack that meets such ground stops, and the actor snaps to the ground at
					// normal speed.
					if (pkb != 0 && attacking) {
						if (attacking) {
							attacking = false;
						}
						attackState = 0;
						yi = le;
						yv = 1;
					}
					// A step longer than the ground distance also lands and ends the attack.
					if (yi * yv > le) {
						if (attacking) {
							attacking = false;
						}
						attackState = 0;
						yi = le;
					}
					y += yi * yv;
					le -= yi * yv;
				}
				// Death: going below the last 8 pixels of the map or touching a kill tile sets
				// health to 0 and starts the falling-body effect 32 pixels up. It starts at speed
				// -1280 for a kill tile, or at the current speed for a fall. f records the frame,
				// which sets the 60-frame respawn delay.
				if (y > (levelHeight * 8) - 8 || (key & (1 << 6)) != 0) {
					d[4] = 0;

					try {
						for (int v = 0; v < sounds.length; v++) {
							sounds[v].stop();
						}
					} catch (Exception eh) {
					}

					queueEffect(8, 0, (x << 8), (y - 32) << 8, actor, (key & (1 << 6)) != 0 ? -1280 : yp);
					if ((key & (1 << 6)) != 0) {
						d[5] = 1;
					}
					f = px;
				}

				// Only the followed actor's health and counters reach the canvas.
				if (actor == cameraActor) {
					canvas.drawLives(d[4]);
					canvas.drawScoreDigits(d[6]);
					canvas.drawCounter(d[7]);
				}

				// yinto keeps the ground distance from before the horizontal step, so walking off
				// an edge can be detected.
				int yinto = le;

				// to is 0 or ±1 on the four slope tiles and 3 elsewhere.
				int to = slopeDirection(x, y);

				// When in control: in the air and on flat ground, horizontal speed keeps 23/32
				// each frame. On a slope tile it keeps 61/64 and is pushed 24 per frame in the
				// direction of to.
				if (vac) {
					if (le > 0 || to == 3) {
						xp = xp * 23 >> 5;
					} else {
						xp = (xp * 61 >> 6) + to * 24;
					}
				}
				boolean l = false;
				boolean r = false;
				if (!up && vac && (key & (1 << 3)) != 0) {
					l = true;
				}
				if (!up && vac && (key & (1 << 1)) != 0) {
					r = true;
				}
				// Exactly one of Left and Right moves the actor; pressing both counts the same as
				// neither.
				if (l ^ r) {
					if (le == 0 && balloonHead == 1) {
						balloonHead = 0;
					}
					// On tile 210 near the top of the map (y below 44) Right is turned into Left;
					// the flagged copy of tile 210 turns Left into Right.
					if (getTile(x, y) == 210 && r && y < 44) {
						r = false;
						l = true;
					} else if ((getTile(x, y) & 4095) == 210 && getTile(x, y) != 210 && l && y < 44) {
						l = false;
						r = true;
					}
					if (attacking) {
						attacking = false;
					}
					// The walking count restarts in the air, with the balloon head and during a
					// refill, so only ground walking builds up a run.
					if (refilling || balloonHead == 1 || le > 0) {
						levelIndex = 0;
					}
					if (attackState == 0) {
						levelIndex++;
					} else {
						levelIndex = 0;
					}
					if (levelIndex > 20 && attackState == 0) {
						attackState = 1;
					}
					idleTimer = 0;
					if (!right && !up && !refilling) {
						g = 0;
					}
					// Acceleration per frame: 288 on flat ground, 288 in the air with the balloon
					// head, 144 otherwise in the air, 36 on slope tiles; each is doubled when
					// attackState is 1. With the 23/32 friction on flat ground, speed settles
					// where 288 equals 9/32 of it: 1024, or 4 pixels per frame, and 8 when
					// running.
					if (l) {
						if (le > 0 && balloonHead == 1) {
							xp -= (12 * 24) + ((12 * 24) * attackState);
						} else if (le > 0) {
							xp -= ((12 * 24) + ((12 * 24) * attackState)) / 2;
						} else if (le > 0 || to == 3) {
							xp -= ((12 * 24) + ((12 * 24) * attackState));
						} else {
							xp -= 36 + (36 * attackState);
						}
						left = true;
					} else {
						if (le > 0 && balloonHead == 1) {
							xp += (12 * 24) + ((12 * 24) * attackState);
						} else if (le > 0) {
							xp += ((12 * 24) + ((12 * 24) * attackState)) / 2;
						} else if (le > 0 || to == 3) {
							xp += (12 * 24) + ((12 * 24) * attackState);
						} else {
							xp += 36 + (36 * attackState);
						}
						left = false;
					}
					// Bit 2 records that the actor is walking this frame.
					right = true;
				} else {
					levelIndex = 0;
					if (attackState == 1) {
						attackState = 0;
					}
					right = false;
				}

				// Rounds the horizontal speed to whole pixels and moves one pixel at a time toward
				// that total.
				int xi = (xp + (1 << 8) / 2) >> 8;
				int xo = 1;
				if (xi > 0) {
					xo = 1;
				} else {
					xo = -1;
				}

				// Step horizontally one pixel at a time, stopping at walls
				while (xi != 0) {
					// mh probes 8 pixels ahead on the side given by r, 9 pixels above the feet.
					int iy = -8;
					if (r) {
						iy = 8;
					}
					// The probes sit 1, 8, 24, 28 and 40 pixels above the feet at the next column.
					// The call at 16 pixels is not stored.
					int mgr = groundDistance(px, x + xo, y - 1);
					int mb = groundDistance(px, x + xo, y - 8);
					groundDistance(px, x + xo, y - 16);
					int md = groundDistance(px, x + xo, y - 24);
					int me = groundDistance(px, x + xo, y - 28);
					int mf = groundDistance(px, x + xo, y - 40);
					int mh = groundDistance(px, x + iy, y - 8 - 1);
					// The probe 40 px up only counts with the balloon head, since its taller
					// pose is the only one that reaches that height.
					if (balloonHead == 0) mf = 1;
					// Any probe inside solid ground stops the movement and zeroes the speed.
					if (me < 0 || mgr < 0 || mb < 0 || mf < 0 || md < 0 || me < 0 || mh < 0) {
						xp = 0;
						balloonHead = 0;
						break;
					} else {
						x += xo;
						// The probe one pixel up handles steps: ground within 2 pixels makes the
						// actor follow it, e.g. mgr 0 steps up 1 pixel and mgr 2 steps down 1.
						if (mgr < 3) {
							y += (mgr - 1);
							le = 0;
						} else {
							le = mgr - 1;
						}
					}
					xi -= xo;
				}
				// Walking off an edge with no vertical speed gives a small upward speed of 640
				// (2.5 pixels per frame).
				if (yinto == 0 && le != 0 && yp == 0) {
					yp = -5 * 128;
				}

				// Drifts the camera lead cameraLeadX toward the direction of fast movement, one
				// pixel per frame, clamped to the range -32 to 32.
				if (xp <= -(32 * 8) && cameraLeadX > -(4 * 8)) {
					cameraLeadX--;
				}
				if (xp >= +(32 * 8) && cameraLeadX < (4 * 8)) {
					cameraLeadX++;
				}

				// Standing on a moving platform marks it as carrying this actor
				if (le == 0 && yp >= 0) {
					for (int o = 0; o < activeObjectCount; o++) {
						int[] d1 = objectStates[activeObjects[o]];
						switch (d1[0]) {
							case 14:
							case 4: {
								// A platform's offset comes from triangle(frame, range, phase),
								// the same call updateSprites uses to draw it, so the standing
								// test matches the drawn position.
								int loc = triangle(px, d1[5], d1[6]);
								if (x >= d1[2] + loc - 10 - 4 && x <= d1[2] + loc + 10 + 4 && y == d1[3]) {
									// Bit n of d1[7] marks actor n as carried. updateSprites moves
									// those actors by the platform's step on the next frame and
									// clears the bits.
									d1[7] |= 1 << actor;
								}
								break;
							}
							case 5: {
								int loc = triangle(px, d1[5], d1[6]);
								if (x >= d1[2] - 10 - 4 && x <= d1[2] + 10 + 4 && y == d1[3] + loc) {
									d1[7] |= 1 << actor;
								}
								break;
							}
						}
					}
				}

				// g counts frames within the current sequence: walking, idle, refill or shot.
				g++;
				// Down alone during the sequence starts the ground-break attack on tiles within
				// the listed ranges, with an upward hop of -1280. The sequence ends either way.
				if (up && (key & (1 << 2)) != 0 && (key & (1 << 3)) == 0 && (key & (1 << 1)) == 0) {
					int tile = getTile(x, y) & 4095;
					if ((tile > 200 && tile <= 335 || tile >= 340 && tile <= 367 || tile > 372) && tile != 362) {
						attackState = 1;
						yp = -1280;
						attacking = true;
					}
					up = false;
					// Releases the Down keys of the current layout, so one press starts at most
					// one attack.
					switch (screenLayout) {
						case 0:
							canvas.setKeyState(-2, false);
							canvas.setKeyState(56, false);
							break;
						case 1:
							canvas.setKeyState(-4, false);
							canvas.setKeyState(54, false);
							break;
						case 2:
							canvas.setKeyState(-3, false);
							canvas.setKeyState(52, false);
							break;
						default:
							break;
					}
				} else if (up && (key & (1 << 2)) != 0) {
					// Down together with Left or Right cancels the sequence.
					up = false;
				} else if (up && !attacking) {
					// Shot sequence: releasing Fire before g reaches 6 fires one slow shot (3 <<
					// 9) and jumps g to 9. Holding Fire lets g reach 9 naturally and fires a fast
					// shot (3 << 10) instead. Either way the sequence ends at g 12.
					if (g == 6 && (key & (1 << 4)) == 0) {
						if (vac) {
							queueShot(1, left ? 0 : 1,
								(x + (left ? -16 : 16)) << 8,
								y - 14 + 12 << 8,
								left ? -(3 << 9) : (3 << 9),
								-192,
								actor);
							// Each shot costs one from [7], the counter that the ammo pickup
							// raises by 3.
							d[7]--;
						}
						g = 9;
					} else if (g == 9) {
						if (vac) {
							queueShot(1, left ? 0 : 1,
								(x + (left ? -16 : 16)) << 8,
								y - 14 + 12 << 8,
								left ? -(3 << 10) : (3 << 10),
								-192,
								actor);
							d[7]--;
						}
					} else if (g == 12) {
						g = 0;
						up = false;
					}
				} else if (refilling) {
					// The refill animation runs g from 12 up to 55, about 43 frames, and then
					// clears refilling.
					if (g < 12) {
						g = 12;
					}
					g++;
					if (g >= 55) {
						g = 0;
						refilling = false;
					}
				} else if (right) {
					// The walk cycle takes g from 0 to 13; the idle cycle takes it from 0 to 127.
					if (g == 14) {
						g = 0;
					}
				} else {
					if (g == 128) {
						g = 0;
					}
				}
				// After a respawn, health 6 with bit 8 set acts as spawn protection: 64 frames
				// later health drops to 5 and the protection ends. After a hit, protection ends 36
				// frames after f.
				if (jump && px > f + 64 && d[4] == 6) {
					d[4] = 5;
					jump = false;
				} else if (jump && px > f + (12 * 3)) {
					if (d[4] != 6) {
						jump = false;
					}
				}
				// Control returns 24 frames after a hit.
				if (!vac && px > f + (12 * 2)) {
					vac = true;
				}
				// Reaching the exit area ends the level
				if (x >= boundsLeft - (10) && x <= boundsLeft + boundsRight && y >= boundsTop && y <= boundsTop + boundsBottom && !inputLocked) {
					// Reaching a bonus level's exit totals the score; the last bonus level, 7,
					// also deletes the checkpoint. On a normal level the exit asks run to continue
					// with that level's bonus level.
					if (bonusMode >= 4) {
						if (inputLocked == false) {
							if (bonusMode == 7) {
								try {
									RecordStore.deleteRecordStore("game");
								} catch (Exception s) {
									s.printStackTrace();
								}
							}
							frameTimeStamp = System.currentTimeMillis();
							updateScore(true);
						}
					} else {
						bonusNext = 1;
						returnLevel = (byte) bonusMode;
					}
					inputLocked = true;
					refilling = false;
					balloonHead = 0;
					attackState = 0;
					// exitTimer 1 starts the exit countdown, and animState 8 is the idle base for
					// the exit animation.
					exitTimer = 1;
					animState = 8;
				}

				int spryte;

				int flip;
				// Without control the hurt sprite 6 is shown, facing the knockback.
				if (vac == false) {
					spryte = 6;
					flip = xp > 0 ? 4 : 0;
				} else {
					if (!up || attacking) {
						if (refilling) {
							spryte = (g / 12);
							if (spryte > 2) {
								spryte = 1;
							}
							spryte = spryte + (28);
						} else if (yp >= 0 && le <= 0) {
							// The walk frame comes from two bits of a packed constant for each
							// step of g.
							spryte = right ? 1 + (267031808 >> (g << 1) & 3) : 0;
						} else if (yp <= -(128)) {
							spryte = 5;
						} else if (yp < (128)) {
							spryte = 6;
						} else {
							spryte = 7;
						}
					} else {
						// An Up/Down sequence shows frames from 31, changing every 4 frames of g.
						spryte = (g / 4) + (31);
					}
					flip = left ? (1 << 2) : 0;
				}

				// The exit marker: a pulsing sprite with a random sparkle while exitTimer is below
				// 5, then a second sprite until 15, after which nothing is drawn.
				if (exitTimer < 5) {
					for (int sl = 0; sl < 2; sl++) {
						int one = random.nextInt() % 10;
						int two = random.nextInt() % 10;

						if (sl == 1) {
							renderer.queueSprite(boundsLeft + one, boundsTop + two, 204 + ((px - f) % 3), 7, flip);

						}
					}
					renderer.queueSprite(boundsLeft, boundsTop, 174, 3, 0);
				} else if (exitTimer < 15) {
					renderer.queueSprite(boundsLeft, boundsTop, 175, 3, 0);
				}

				// The attack draws the spinning frames 14 and 15, mirrored on alternate steps of 4
				// frames.
				if (attacking) {
					int ply = (((px / 4) % 4));
					int fci = 0;
					if (ply == 2) {
						ply = 0;
						fci = 4;
					}
					if (ply == 3) {
						ply = 1;
						fci = 0;
					}
					renderer.queueSprite(x, y, ply + (0) + 14, 2, fci);
				} else if (attackState == 0) {
					// Idle animation from idleTimer 100 until 300, when it wraps to 0.
					if (idleTimer >= 100 && up == false) {
						if (idleTimer < 300) {
							// lastAnimState records the base used this time, so the next idle run
							// switches to the other base.
							lastAnimState = animState;
							if ((jump && (px & 1) != 0) || animState != 11) {
								if ((jump == false || (px & 1) == 0) && animState == 8) {
									// Idle animation steps every 8 frames across 8 phases, using
									// idleTimer as a frame counter from 100 up to 300, where it
									// resets.
									int an = ((idleTimer / (1 << 3))) % 8;
									int flp = 0;
									if (an == 0) {
										idleTimer++;
									} else if (an == 1) {
										idleTimer++;
									} else if (an == 2) {
										idleTimer++;
										an = 0;
										flp = 4;
									} else if (an == 3) {
										an = 2;
									} else if (an == 4) {
										idleTimer++;
										an = 0;
									} else if (an == 5) {
										idleTimer++;
										an = 1;
									} else if (an == 6) {
										idleTimer++;
										an = 0;
										flp = 4;
									} else if (an == 7) {
										an = 2;
										flp = 4;
									}
									renderer.queueSprite(x, y, 0 + animState + an, 2 + actor, flp);
								}
							} else {
								renderer.queueSprite(x, y, 0 + animState + (((idleTimer / 4) % 3)), 2 + actor, flip);
							}
						} else {
							// Past 300 frames the idle timer starts over.
							idleTimer = 0;
						}
					} else {
						// Not idle: the exit holds the idle timer at 100, so the exit animation
						// plays.
						if (exitTimer > 0) {
							idleTimer = 100;
						}
						// Picks the other idle base for the next run, unless input is locked.
						if (!inputLocked) {
							if (lastAnimState == 8) {
								animState = 11;
							} else {
								animState = 8;
							}
						}
						if (balloonHead == 1) {
							// Balloon animation: one sprite for 5 frames, a two-part sprite until
							// 15, then the pair bobbing.
							if (balloonTimer < 5) {
								renderer.queueSprite(x, y, 25, 2 + actor, 0);
							} else if (balloonTimer < 10) {
								renderer.queueSprite(x, y, 27, 2 + actor, 0);
								renderer.queueSprite(x, y - (16), 26, 2 + actor, 0);
							} else if (balloonTimer < 15) {
								renderer.queueSprite(x, y, 27, 2 + actor, 0);
								renderer.queueSprite(x, y - (16), 26, 2 + actor, 0);
							} else {
								// After 15 frames the pair bobs from -5 to 0 pixels on a 10-frame
								// cycle; balloonTimer 23 gives 3 - 5 = -2.
								int fr = balloonTimer % 10;
								if (fr > 5) {
									fr = 10 - fr;
								}
								fr = fr - 5;
								renderer.queueSprite(x, y + fr, 27, 2 + actor, 0);
								renderer.queueSprite(x, y - 16 + fr, 26, 2 + actor, 0);
							}
						} else if (jump && d[4] == 6) {
							px += 3;
							for (int sp = 0; sp < 4; sp++) {
								int one = random.nextInt() % 10;
								int two = random.nextInt() % 10;
								renderer.queueSprite(x + one, y - 10 + two, 204 + (px - f) % 3, 7, flip);
							}
							renderer.queueSprite(x, y, 34 + (px - f) / 14, 2 + actor, flip);
						} else if (jump) {
							// During hit protection the actor is drawn on even frames only, so it
							// blinks.
							if (px % 2 == 0) {

								renderer.queueSprite(x, y, spryte, 2 + actor, flip);
							}
						} else {
							// The refill shows an extra sprite 16 pixels in front of the actor,
							// stepping every 12 frames of d[10] up to the fourth frame.
							if (refilling) {
								int boy = (d[10] / 12);
								if (boy > 3) {
									boy = 3;
								}
								int ix = 16;
								if (flip > 0) {
									ix *= -1;
								}
								renderer.queueSprite(x + ix, y - 8, 39 + boy, 2 + actor, flip);
							}
							renderer.queueSprite(x, y, spryte, 2 + actor, flip);
						}
					}
				} else {
					int ply = (((px / 4) % 4));
					int fci = 0;
					if (ply == 2) {
						ply = 0;
						fci = 4;
					}
					if (ply == 3) {
						ply = 1;
						fci = 0;
					}
					renderer.queueSprite(x, y, ply + (0) + 14, 2, fci);
				}

				// Invincibility draws a sprite above the head that cycles through four frames
				// every 3 frames and bobs 0 to 3 pixels. It sits 16 pixels higher with the balloon
				// head.
				if (invincible == 1) {
					if (bonusMode == 0) {
						GameCanvas.flashIndex = 6;
						GameCanvas.flashState = 1;
					}
					int vgh = 0;
					int v = -20;
					if (balloonHead == 1 && balloonTimer > 5) {
						v = -20 - 16;
					}
					switch ((px / 3) % 4) {
						case 0:
							vgh = 80 + 2;
							break;
						case 1:
							vgh = 80 + 3;
							break;
						case 2:
							vgh = 28;
							break;
						case 3:
							vgh = 39;
							break;
					}
					int ll = px % ((3) * 2);
					if (ll > 3) {
						ll = (2 * 3) - ll;
					}
					renderer.queueSprite(x, y + v + (ll) - 2, vgh, 2, 0);
				}
				// phase counts invincibility frames; it pauses while play is frozen and ends
				// invincibility after 250.
				if (phase > 0) {
					if (frozen == 0) {
						phase++;
					}
					if (phase > 250) {
						phase = 0;
						invincible = 0;
					}
				}

				// idleTimer advances every living frame; any activity above sets it back to 0.
				idleTimer++;
				// Scripted sequence: one (a, b, c) triple per frame, then a short tail
				if (pendingAction > -1) {
					// One triple is applied per frame. pendingAction then runs 10 frames past the
					// last triple before going back to -1, so a 45-short script (15 triples) holds
					// play for 25 frames.
					if (pendingAction < scripts[scriptIndex].length / 3) {
						placeTile(scripts[scriptIndex][pendingAction * 3], scripts[scriptIndex][pendingAction * 3 + 1],
							scripts[scriptIndex][pendingAction * 3 + 2]);
					}
					if (++pendingAction > scripts[scriptIndex].length / 3 - 1 + 10) {
						pendingAction = -1;
					}
				}

			} else {
				// Respawn
				if (px == f + (60) || respawnNow == 1) {
					// Respawns 60 frames after death, or at once when a grab sets respawnNow. The
					// level map is reloaded, so broken tiles come back; the checkpoint is read
					// from the store and the actor is placed at the saved spawn.
					try {
						loadMap(new DataInputStream(getClass().getResourceAsStream("/" + Integer.toHexString(bonusMode))));
					} catch (Exception rf) {
					}
					loadGame();
					// Extra actors would stand 32 pixels apart, as in resetActors.
					x = savedSpawnX + actor * ((2 * 8) * 2);
					y = savedSpawnY;
					xp = 0;
					yp = 0;
					d[4] = 6;
					f = px;
					g = 0;
					// Levels 3 and 7 put boundsLeft and boundsTop back to fixed values, which the
					// boss defeats in updateSprites also change.
					if (bonusMode == 3) {
						boundsLeft = 452 * 8;
						boundsTop = 13 * 8;
					}
					if (bonusMode == 7) {
						boundsLeft = 157 * 8;
						boundsTop = 56 * 8;
					}
					left = false;
					right = false;
					up = false;
					jump = true;
					vac = true;
					slw = false;
					lid = false;
					refilling = false;
					cameraLeadX = 0;
					cameraOffsetY = 0;
					idleTimer = 0;
					// Clears attack, balloon, exit and other per-life state.
					resetState();
					// The followed actor's camera jumps to the spawn at once, with no scroll.
					if (actor == cameraActor) {
						renderer.setScroll(x - centerX * 4, y - (centerY - 2) * 4 - 16);
					}

					try {
						for (int v = 0; v < sounds.length; v++) {
							sounds[v].stop();
						}
					} catch (Exception fg) {
					}

					// State 11 makes run's level loop wait until it changes elsewhere.
					confirmChoice = 0;
					GameCanvas.cursor = 7;
					screenState = 11;
					GameCanvas.cursor = 7;

				}
				if (actor == cameraActor) {
					canvas.drawLives(d[4]);
					canvas.drawScoreDigits(d[6]);
					canvas.drawCounter(d[7]);
				}
			}
			d[0] = x;
			d[1] = y;
			d[2] = xp;
			d[3] = yp;
			d[9] = f;
			d[10] = g;
			// Repacks the local flags into [11] in the same bit order in which they were unpacked.
			d[11] = (left ? 1 : 0)
				+ (right ? 1 << 1 : 0)
				+ (up ? 1 << 2 : 0)
				+ (jump ? 1 << 3 : 0)
				+ (vac ? 1 << 4 : 0)
				+ (slw ? 1 << 5 : 0)
				+ (lid ? 1 << 6 : 0)
				+ (out ? 1 << 7 : 0)
				+ (tick ? 1 << 8 : 0);
		}

		// Returns (0, 0) early, skipping the fade, pause and timing, when [5] of the followed
		// actor is 0.
		if (actors[cameraActor][5] == 0) {
			return new FrameState(0, 0);
		}
		// The screen fades out when the actor has been dead for more than 48 frames or the level
		// is finished, and fades back in otherwise.
		if ((actors[cameraActor][4] == 0 && px > actors[cameraActor][9] + (6 * 8)) || inputLocked) {
			if (canvas.fadeFrames < 8) {
				canvas.fadeFrames++;
			}
		} else {
			if (canvas.fadeFrames > 0) {
				canvas.fadeFrames--;
			}
		}

		boolean out = (actors[cameraActor][11] & (1 << 7)) != 0;

		// The level title shows for the first 128 frames, except while paused.
		if (px < 16 * 8 && !out) {
			drawText(hudText, (centerX - hudText.length()) * 4, (centerY - 2 - 1) * 4, 1, 32);
		}
		// The game scene is painted before any pause menu, and the menu then draws over it.
		canvas.repaint();
		canvas.serviceRepaints();

		// Pause menu: runs its own loop until resumed or left
		if (out && actorCount == 1) {

			boolean wasUpHeld = false;

			// The pause menu opens on RESUME.
			int row = 3;

			boolean wasDownHeld = false;
			// wasFireHeld starts true, so a Fire key still held when the menu opens is ignored.
			boolean wasFireHeld = true;
			// The menu runs its own loop; bonusMode 100 ends it as well.
			while (bonusMode != 100) {
				long menuFrameStart = System.currentTimeMillis();
				// Resetting spriteQueueLength to this saved length at the end of each pass drops
				// the text queued in that pass, so the game sprites queued before the menu stay
				// and the text does not build up.
				int queueLength = renderer.spriteQueueLength;

				boolean upHeld = isUpHeld();
				boolean downHeld = isDownHeld();
				boolean fireHeld = canvas.keyStates[8];

				// Menu rows 3 to 5 are selectable (RESUME, SOUND, MENU). Each press edge of Up
				// moves up and of Down moves down, wrapping from 3 to 5 and from 5 to 3.
				if (upHeld && !wasUpHeld && row > 3) {
					row--;
				} else if (upHeld && !wasUpHeld) {
					row = 5;
				} else if (downHeld && !wasDownHeld && row < 5) {
					row++;

				} else if (downHeld && !wasDownHeld) {
					row = 3;

				}

				// Acts only on the edge where key 8 goes from released to pressed; wasFireHeld
				// holds last iteration's state and starts true, so a key still held when the menu
				// opens is ignored.
				if ((fireHeld && (!wasFireHeld))) {
					if (row == 3) {
						// RESUME restarts the level music in music mode, clears every key state
						// and moves pausedAt forward so paused time is not counted. Paused at 40 s
						// elapsed, pausedAt becomes now - 40 000.
						if (muted == 0 && soundMode == 0) {
							try {
								// Music track: level + 1, capped at 5, as when the level starts.
								int q = (bonusMode + 1);
								if (q > 4) {
									q = 5;
								}
								for (int s = 0; s < sounds.length; s++) {
									sounds[s].stop();
								}
								if (soundMode == 0) {
									sounds[q].setLoopCount(-1);
								} else {
									sounds[q].setLoopCount(1);
								}
								sounds[q].start();
							} catch (Exception k) {
								System.out.println(" sound started error 1" + k);
							}
						}
						canvas.keyStates[2] = false;
						canvas.keyStates[5] = false;
						canvas.keyStates[1] = false;
						canvas.keyStates[6] = false;
						canvas.keyStates[8] = false;
						canvas.keyStates[13] = false;
						for (int keyIndex = 0; keyIndex < 13 + 1; keyIndex++) {
							canvas.keyStates[keyIndex] = false;
						}
						// The pause offset is added back here.
						pausedAt = System.currentTimeMillis() - pauseOffset;

						break;
					} else if (row != 4) {
						// MENU locks input, stops sound and sets backToMenu. cursor 1 sends run
						// back to the main menu rather than the score screen.
						inputLocked = true;
						GameCanvas.softkeysVisible = false;
						try {
							for (int s = 0; s < sounds.length; s++) {
								sounds[s].stop();
							}
						} catch (Exception h) {
						}
						GameCanvas.cursor = 1;
						backToMenu = 1;
						canvas.keyStates[8] = false;
						canvas.keyStates[13] = false;
						break;
					} else {
						// SOUND toggles muting and stores it under "a"; the menu stays open.
						if (muted == 0) {
							muted = 1;
						} else {
							muted = 0;
						}
						saveSetting("a", muted);
						canvas.keyStates[8] = false;
						canvas.keyStates[13] = false;
					}
				}
				wasFireHeld = fireHeld;

				wasUpHeld = upHeld;
				wasDownHeld = downHeld;

				// Centres the six rows of 12 pixels: the block starts 38 pixels above the centre
				// (6 × 6 + 2).
				int menuY = (centerY << 2) - (pauseMenuItems.length * 6) - 2;
				for (int line = 0; line < pauseMenuItems.length; line++) {
					String s = new String(pauseMenuItems[line]);

					if (line == 4) {
						if (muted == 0) {
							s = s + " On";
						} else {
							s = s + " Off";
						}
					}

					try {
						// Rows 0 to 2 always use style 0; the selectable rows use style 0 only
						// when selected.
						drawText(s, (centerX - s.length()) * 4, menuY + line * 12, line < 3 ? 0 : (line == row ? 0 : 1), 32);
					} catch (Exception pooy) {
					}
				}

				if (canvas.fadeFrames > 0) {
					canvas.fadeFrames--;
				}
				canvas.repaint();
				canvas.serviceRepaints();

				while (System.currentTimeMillis() - menuFrameStart < 35) {
					Thread.yield();
				}
				renderer.spriteQueueLength = queueLength;
			}

			// Clears actor 0's pause bit once the menu closes, so the next frame does not reopen
			// it.
			actors[0][11] &= ~(1 << 7);
		}
		// Fills the rest of the 35 ms frame, about 28 frames per second.
		while (System.currentTimeMillis() - frameStart < 35) {
			Thread.yield();
		}

		final int stateX = px;
		final int stateY = py;
		return new FrameState(stateX, stateY);

	}

	/**
	 * Pair of ints passed between run, renderFrame and updateSprites. renderFrame returns the
	 * frame counter in x and the shake start in y.
	 */
	final class FrameState {

		public int x;
		public int y;

		FrameState(int x, int y) {
			this.x = x;
			this.y = y;
		}

	}

    /**
     * Walks the map cells in view, updates each object once per frame and queues its sprites.
     */
    private FrameState updateSprites(final int frame, final int context) {
        // Visible range in 64-pixel map cells
        int startCol = renderer.viewX >> 6;
        // The view covers centerX * 8 by (centerY - 2) * 8 pixels.
        int startRow = renderer.viewY >> 6;
        // endCol and endRow come from the last visible pixel: viewX 100 with centerX 22 covers
        // pixels 100 to 275, which are cells 1 to 4.
        int endCol = renderer.viewX + (centerX * 8 - 1) >> 6;
        int endRow = renderer.viewY + ((centerY - 2) * 8 - 1) >> 6;
        // The cell index is row-major, with cellColumns cells per row.
        int cell = startCol + startRow * cellColumns;
        // Set to 0 here, then counts the list entries visited below.
        cursorBlink = 0;
        // bossHits is cleared every frame. It stays set only while a qualifying type 7
        // object is in view this frame.
        bossHits = -1;
        int row = startRow;
        while (row <= endRow) {
            int col = startCol;
            while (col <= endCol) {
                // Walks the cell's list until 0xffff, the -1 stored as an unsigned short. An
                // object spanning several cells appears in each of their lists.
                for (int entry = cellHead[cell] & 0xffff; entry != 65535; entry = cellNext[entry] & 0xffff) {
                    cursorBlink++;
                    int objIndex = cellFlags[entry] & 0xff;
                    int[] obj = objectStates[objIndex];
                    // obj[1] holds the frame of the last update, so an object in several visible
                    // cells runs once per frame. While a script runs or play is frozen, only
                    // trigger types 24 and 25 keep running.
                    if ((pendingAction <= -1 && frozen != 1 || obj[0] == 25 || obj[0] == 24) && obj[1] != frame) {
                        obj[1] = frame;
                        int hit = 0;
                        // left to bottom start as the object's point and are widened into a box
                        // per type for the shot test. Types not listed keep a zero-size box, so no
                        // shot can be inside it.
                        int left = obj[2];
                        int top = obj[3];
                        int right = obj[2];
                        int bottom = obj[3];
                        switch (obj[0]) {
                            case 1:
                                if (obj[9] != 5) {
                                    left += (obj[7] >> 1) - 8;
                                    top += (obj[8] >> 1) - 8;
                                    right += (obj[7] >> 1) + 8;
                                    bottom += (obj[8] >> 1) + 20;
                                }
                                break;
                            case 2:
                            case 20:
                                left += obj[6] - 8;
                                top -= 24;
                                right += obj[6] + 8;
                                break;
                            case 7:
                                if (obj[9] != 3 && obj[9] != 6) {
                                    left += obj[6] - 8;
                                    top -= 24;
                                    right += obj[6] + 8;
                                }
                                break;
                            case 23:
                                left += obj[6] - 8;
                                top -= 24;
                                right += obj[6] + 8;
                                bottom += 16;
                                break;
                            case 29:
                                left += obj[6] - 8;
                                top -= 24;
                                bottom += 16;
                                right += obj[6] + 8;
                                break;
                            default:
                                break;
                        }
                        int shot = 0;
                        // The loop first scans the 8 shot slots, where continue moves to the next
                        // slot, for the first player shot (type 1) inside the box. At most one
                        // shot is used up per object per frame. The switch then runs once, and the
                        // final break leaves the loop.
                        dispatch: while (true) {
                            // Find the first active shot inside the object's box
                            if (shot < 8) {
                                int[] shotState = shots[shot];
                                if (shotState[0] != 1) {
                                    shot++;
                                    continue;
                                }
                                // Shot positions are in 1/256 pixel; the box edges themselves do
                                // not count as inside.
                                int shotX = shotState[2] >> 8;
                                int shotY = shotState[3] >> 8;
                                if (shotX <= left || shotX >= right || shotY <= top || shotY >= bottom) {
                                    shot++;
                                    continue;
                                }
                                // A shot in states 4 and 6 still reaches releaseShot below, but
                                // it does not set hit.
                                if (obj[9] != 4 && obj[9] != 6) {
                                    hit = 1;
                                }
                                // Any shot that hits an object also ends the actor's attack.
                                attacking = false;
                                releaseShot(shot);
                            }
                            switch (obj[0]) {
                                // Type 0 is a pickup whose kind is obj[4]: 0 refills health to 5,
                                // 1 gives the balloon head, 2 adds 3 to [7], 3 adds 1 to [6].
                                // Kinds 4 and 5 are only drawn and cannot be collected. obj[5] 1
                                // means collected.
                                case 0:
                                    // A collected balloon pickup (kind 1) comes back about 40
                                    // frames later, counted in obj[11]; on level 0 near the start
                                    // this also resets another object's flag.
                                    if (obj[5] == 1 && obj[4] == 1 && obj[11]++ >= 40) {
                                        obj[11] = 0;
                                        obj[5] = 0;
                                        if (bonusMode == 0 && actors[0][0] < 700) {
                                            objectStates[1][5] = 0;
                                        }
                                    }
                                    // While it is uncollected, obj[11] cycles from 0 to 6 and
                                    // gives a bob from -5 to 0; 6 maps to -1.
                                    if (obj[5] == 0) {
                                        if (obj[11] < 6) {
                                            obj[11]++;
                                        } else {
                                            obj[11] = 0;
                                        }
                                        int bob = obj[11] % 10;
                                        if (bob > 5) {
                                            bob = 10 - bob;
                                        }
                                        bob -= 5;
                                        if (obj[4] == 3) {
                                            bob = 0;
                                        }
                                        int frameOffset = 0;
                                        int flip = 0;
                                        int lift = 0;
                                        // Kind 3 animates through three frames, the last one
                                        // lifted 33 pixels.
                                        if (obj[4] == 3) {
                                            if (obj[11] < 2) {
                                                frameOffset = 0;
                                            } else if (obj[11] >= 2 && obj[11] < 4) {
                                                frameOffset = 1;
                                            } else {
                                                frameOffset = 2;
                                            }
                                            if (frameOffset == 2) {
                                                lift = 33;
                                                frameOffset = 0;
                                                flip = 5;
                                            }
                                        }
                                        for (int n = 0; n < actors.length; n++) {
                                            int[] actor = actors[n];
                                            int dx = obj[2] - actor[0];
                                            int dy = obj[3] - actor[1];
                                            // The balloon head makes the reach taller upward,
                                            // from -32 to -47 pixels.
                                            int reachTop = balloonHead == 1 ? -47 : -32;
                                            // Touch box: within ±18 horizontally and from the
                                            // reach top to 8 pixels below the feet, for an actor
                                            // without hit protection.
                                            if (obj[4] != 4 && obj[4] != 5 && actor[4] > 0 && dx > -18 && dx < 18
                                                    && dy > reachTop && dy < 8 && obj[5] != 1 && (actor[11] & 8) == 0) {
                                                // A sparkle effect marks every pickup touch, even
                                                // one that is then refused.
                                                queueEffect(9, 0, obj[2], obj[3] + 16, 0, 0);
                                                switch (obj[4]) {
                                                    case 0:
                                                        // A health pickup works only below 5 health.
                                                        // Otherwise continue moves to the next actor and
                                                        // leaves the pickup uncollected.
                                                        if (actor[4] < 5) {
                                                            attacking = false;
                                                            actor[10] = 0;
                                                            attackState = 0;
                                                            balloonHead = 0;
                                                            levelIndex = 0;
                                                            refilling = true;
                                                            actor[4] = 5;
                                                            break;
                                                        }
                                                        continue;
                                                    case 1:
                                                        if (balloonHead == 0) {
                                                            attacking = false;
                                                            attackState = 0;
                                                            if (bonusMode == 0 && actors[0][0] < 400) {
                                                                GameCanvas.flashIndex = 3;
                                                                GameCanvas.flashState = 1;
                                                                objectStates[1][5] = 1;
                                                            }
                                                            balloonHead = 1;
                                                            levelIndex = 0;
                                                            balloonTimer = 0;
                                                            break;
                                                        }
                                                        // A continue when the actor already has the
                                                        // balloon head leaves the pickup uncollected.
                                                        continue;
                                                    case 2:
                                                        // On level 0 near the start the first ammo pickup
                                                        // also marks object 2's flag and flashes tutorial 4.
                                                        actor[7] += 3;
                                                        if (bonusMode == 0 && actors[0][0] < 700) {
                                                            GameCanvas.flashIndex = 4;
                                                            GameCanvas.flashState = 1;
                                                            objectStates[2][5] = 1;
                                                            break;
                                                        }
                                                        if (bonusMode == 0 && objectStates[2][5] != 1) {
                                                            GameCanvas.flashIndex = 4;
                                                            GameCanvas.flashState = 1;
                                                        }
                                                        break;
                                                    case 3:
                                                        actor[6]++;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // With effect sounds on, every player is stopped and
                                                // sound 14 is started.
                                                if (muted == 0 && soundMode == 1) {
                                                    try {
                                                        for (int s = 0; s < sounds.length; s++) {
                                                            sounds[s].stop();
                                                        }
                                                        sounds[14].start();
                                                    } catch (Exception e) {}
                                                }
                                                obj[5] = 1;
                                            }
                                        }
                                        // Kinds 4 and 5 use sprite 75 with flags 1 or 3; the other
                                        // kinds use their own frame from 18 up.
                                        if (obj[4] == 4) {
                                            renderer.queueSprite(obj[2], obj[3] + 16 + bob - lift, 75, 2, 1);
                                        } else if (obj[4] == 5) {
                                            renderer.queueSprite(obj[2], obj[3] + 16 + bob - lift, 75, 2, 3);
                                        } else {
                                            renderer.queueSprite(obj[2], obj[3] + 16 + bob - lift, frameOffset + 18 + obj[4], 2, flip);
                                        }
                                        // Kinds 0 to 2 get three jittered sparkles.
                                        if (obj[4] != 3 && obj[4] != 4 && obj[4] != 5) {
                                            for (int k = 0; k < 3; k++) {
                                                int jitterX = random.nextInt() % 3;
                                                int jitterY = random.nextInt() % 3;
                                                renderer.queueSprite(obj[2] + jitterX, obj[3] + 8 + jitterY, 204 + obj[11] % 3, 7, flip);
                                            }
                                        }
                                    }
                                    break;
                                case 1:
                                    // Type 1 is a flying enemy whose offset (obj[7], obj[8]) is in
                                    // half-pixels. obj[9] is its state: 0 hovering, 1 and 3 diving
                                    // toward smaller and larger x, 2 and 4 slowing down, and 5
                                    // defeated, which is no longer updated.
                                    if (obj[9] != 5) {
                                        for (int n = 0; n < actors.length; n++) {
                                            int[] actor = actors[n];
                                            // Offsets are halved to give pixels, measured from the
                                            // object's anchor.
                                            int dx = obj[2] + (obj[7] >> 1) - actor[0];
                                            int dy = obj[3] - 8 + (obj[8] >> 1) - actor[1];
                                            // With the balloon head the hurt box reaches 23 pixels
                                            // higher.
                                            int duckOffset = balloonHead == 1 ? -23 : 0;
                                            if (actor[4] > 0 && dx > -16 && dx < 16 && dy > -40 + duckOffset && dy < 0
                                                    && (actors[0][11] & 8) == 0) {
                                                // Hitting the object needs a falling actor (actor[3]
                                                // > 0) whose feet are low, or an invincible actor.
                                                // Otherwise, contact in the narrower ±12 band hurts
                                                // the actor.
                                                if (dy > -12 && actor[3] > 0 || invincible == 1) {
                                                    hit = 1;
                                                    if (invincible != 1) {
                                                        // Bit 0x20 on actor[11] is set only while not
                                                        // invincible.
                                                        actor[11] |= 0x20;
                                                    }
                                                } else if (dx > -12 && dx < 12) {
                                                    hitPlayer(n, frame, dx < 0);
                                                }
                                            }
                                        }
                                        // The nearest living actor by Manhattan distance steers
                                        // the hover and chooses the dive direction.
                                        int nearestDx = 0;
                                        int nearestDy = 0;
                                        int nearestDist = Integer.MAX_VALUE;
                                        for (int n = 0; n < actors.length; n++) {
                                            if (actors[n][4] > 0) {
                                                int dx = obj[2] + (obj[7] >> 1) - actors[n][0];
                                                int dy = obj[3] + (obj[8] >> 1) - actors[n][1];
                                                int dist = (dx >= 0 ? dx : -dx) + (dy >= 0 ? dy : -dy);
                                                if (dist < nearestDist) {
                                                    nearestDx = dx;
                                                    nearestDy = dy;
                                                    nearestDist = dist;
                                                }
                                            }
                                        }
                                        // Defeat: effect sound 11, one effect 6 falling body
                                        // mirrored toward the nearest actor's side, and three
                                        // debris effects 10 with random speeds.
                                        if (hit != 0) {
                                            obj[9] = 5;
                                            if (muted == 0 && soundMode == 1) {
                                                try {
                                                    for (int s = 0; s < sounds.length; s++) {
                                                        sounds[s].stop();
                                                    }
                                                    sounds[11].start();
                                                } catch (Exception e) {
                                                    System.out.println(new StringBuffer()
                                                            .append(" sound started error 2").append(e).toString());
                                                }
                                            }
                                            queueEffect(6, 0, obj[2] + (obj[7] >> 1) << 8, obj[3] + 16 + (obj[8] >> 1) << 8,
                                                    nearestDx > 0 ? 1 : 0, -320);
                                            for (int k = 0; k < 3; k++) {
                                                queueEffect(10, 0, obj[2] + (obj[7] >> 1) << 8, obj[3] + 16 + (obj[8] >> 1) << 8,
                                                        (random.nextInt() & 0x1ff) - 256, -256 - (random.nextInt() & 0xff));
                                            }
                                        }
                                        switch (obj[9]) {
                                            case 0:
                                                // obj[4] cycles from 0 to 11 for the wing animation.
                                                if (++obj[4] == 12) {
                                                    obj[4] = 0;
                                                }
                                                // Each axis moves its offset by one half-pixel per
                                                // frame: back inside 0 to obj[5] or obj[6] when
                                                // outside, and otherwise one step toward the nearest
                                                // actor.
                                                if (obj[7] >= 0 && (nearestDx >= 0 || obj[7] >= obj[5])) {
                                                    if (obj[7] > obj[5] || nearestDx > 0 && obj[7] > 0) {
                                                        obj[7]--;
                                                    }
                                                } else {
                                                    obj[7]++;
                                                }
                                                if (obj[8] >= 0 && (nearestDy >= 0 || obj[8] >= obj[6])) {
                                                    if (obj[8] > obj[6] || nearestDy > 0 && obj[8] > 0) {
                                                        obj[8]--;
                                                    }
                                                } else {
                                                    obj[8]++;
                                                }
                                                // Sprite jitter comes from dirOffsets, indexed by
                                                // the frame and the list entry, so objects next to
                                                // each other move out of step.
                                                renderer.queueSprite(obj[2] + (obj[7] >> 1) + dirOffsets[frame + cellFlags[entry] * 5 & 0xf],
                                                        obj[3] + 16 + (obj[8] >> 1)
                                                        + dirOffsets[(5 * frame >> 2) + cellFlags[entry] * 7 & 0xf],
                                                        60 + (100 >> (obj[4] / 3 << 1) & 3), 2, nearestDx > 0 ? 4 : 0);
                                                // From inside its range, a 1-in-64 chance each frame
                                                // starts a dive toward the nearest actor.
                                                if (obj[7] >= 0 && obj[7] <= obj[5] && obj[8] >= 0 && obj[8] <= obj[6]
                                                        && (gameRandom.nextInt() & 0x3f) == 0) {
                                                    obj[9] = nearestDx > 0 ? 1 : 3;
                                                    obj[7] += dirOffsets[frame + cellFlags[entry] * 5 & 0xf] << 1;
                                                    obj[8] += dirOffsets[(5 * frame >> 2) + cellFlags[entry] * 7 & 0xf] << 1;
                                                }
                                                break;
                                            case 1:
                                            case 3:
                                                // While diving, speed obj[10] keeps 3/4 and gains
                                                // 512 each frame, approaching 2048, and moves the
                                                // enemy down and sideways by speed >> 8.
                                                obj[10] = (obj[10] * 3 >> 2) + 512;
                                                obj[7] += (obj[9] - 2) * obj[10] >> 8;
                                                obj[8] += obj[10] >> 8;
                                                renderer.queueSprite(obj[2] + (obj[7] >> 1), obj[3] + 16 + (obj[8] >> 1), 63, 2,
                                                        obj[9] == 3 ? 0 : 4);
                                                if (groundDistance(frame, obj[2] + (obj[7] >> 1), obj[3] + (obj[8] >> 1) + 24) < 0) {
                                                    // When groundDistance is negative, the dive moves on to
                                                    // the glide-back state, 2 or 4, which is the next
                                                    // number up.
                                                    obj[9]++;
                                                }
                                                break;
                                            case 2:
                                            case 4:
                                                // Slowing down, the speed keeps 3/4 per frame; below
                                                // 128 hovering resumes.
                                                obj[10] = obj[10] * 3 >> 2;
                                                obj[7] += (obj[9] - 3) * obj[10] >> 8;
                                                obj[8] += obj[10] >> 8;
                                                renderer.queueSprite(obj[2] + (obj[7] >> 1), obj[3] + 16 + (obj[8] >> 1), 61, 2,
                                                        obj[9] == 4 ? 0 : 4);
                                                if (obj[10] < 128) {
                                                    obj[9] = 0;
                                                    obj[7] -= dirOffsets[frame + cellFlags[entry] * 5 & 0xf];
                                                    obj[8] -= dirOffsets[(5 * frame >> 2) + cellFlags[entry] * 7 & 0xf];
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                // Walkers of types 2, 20, 23 and 29: obj[6] is the offset walked
                                // from obj[2], turning at 0 and obj[5] with direction obj[8].
                                // obj[9] 0 is walking, 1 stunned, 2 bounced on, and 3 attacking
                                // (type 23); type 29 reaches 4 five frames after a hit, and
                                // nothing is drawn in state 4.
                                case 2:
                                case 20:
                                case 23:
                                case 29:
                                    {
                                        // Base sprite index per type; types 20 and 23 draw with
                                        // flags 3, the others with 2.
                                        int baseFrame = 54;
                                        if (obj[0] == 20) {
                                            baseFrame = 167;
                                        } else if (obj[0] == 23) {
                                            baseFrame = 179;
                                        } else if (obj[0] == 29) {
                                            baseFrame = 49;
                                        }
                                        int layer = 2;
                                        if (obj[0] == 20 || obj[0] == 23) {
                                            layer = 3;
                                        }
                                        switch (obj[9]) {
                                            case 0:
                                                // The walk animation steps every 3 frames, or every
                                                // 6 for type 29.
                                                renderer.queueSprite(obj[2] + obj[6], obj[3], baseFrame + obj[4] / (obj[0] == 29 ? 6 : 3), layer,
                                                        obj[8] == 0 ? 4 : 0);
                                                if (++obj[4] >= 12) {
                                                    obj[4] = 0;
                                                }
                                                // Type 23 counts obj[11] up to 40 while an actor is
                                                // within 70 by 40 pixels, and switches to its attack
                                                // at 20.
                                                if (obj[0] == 23) {
                                                    for (int n = 0; n < actors.length; n++) {
                                                        if (actors[n][4] > 0 && (actors[0][11] & 8) == 0) {
                                                            int dx = obj[2] + obj[6] - actors[n][0];
                                                            int dy = obj[3] - actors[n][1];
                                                            if (Math.abs(dx) < 70 && Math.abs(dy) < 40) {
                                                                obj[11]++;
                                                                if (obj[11] == 40) {
                                                                    obj[11] = 0;
                                                                }
                                                                if (obj[11] == 20) {
                                                                    obj[4] = 0;
                                                                    obj[9] = 3;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                // Turns at the ends: direction 1 once the offset
                                                // drops below 0, and 0 once it passes obj[5].
                                                if (obj[8] == 0) {
                                                    if (obj[6] < 0) {
                                                        obj[8] = 1;
                                                    }
                                                } else if (obj[6] > obj[5]) {
                                                    obj[8] = 0;
                                                }
                                                // Walking speed keeps 15/16 and is pushed ±40 per
                                                // frame, settling at ±640 (2.5 pixels per frame);
                                                // adding 128 before >> 8 rounds the step.
                                                obj[7] = (obj[7] * 15 >> 4) + obj[8] * 80 - 40;
                                                obj[6] += obj[7] + 128 >> 8;
                                                for (int n = 0; n < actors.length; n++) {
                                                    int[] actor = actors[n];
                                                    int dx = obj[2] + obj[6] - actor[0];
                                                    // Where the stomp and touch tests are measured from:
                                                    // 8 below the anchor for type 20, 16 for type 23, 0
                                                    // for type 29 and 16 above for type 2.
                                                    int yOffset = obj[0] == 20 ? 8 : -16;
                                                    if (obj[0] == 23) {
                                                        yOffset = 16;
                                                    } else if (obj[0] == 29) {
                                                        yOffset = 0;
                                                    }
                                                    int dy = obj[3] + yOffset - actor[1];
                                                    // With the balloon head the touch box reaches 30
                                                    // pixels higher.
                                                    int duckOffset = balloonHead == 1 ? -30 : 0;
                                                    if (actor[4] > 0 && dx > -16 && dx < 20 && dy >= -16 + duckOffset
                                                            && dy <= 16 && (actors[0][11] & 8) == 0) {
                                                        // This is a stomp: the actor is falling with its
                                                        // feet 8..16 pixels below the anchor, or invincible
                                                        // is 1.
                                                        if (dy >= 8 && dy <= 16 && actor[3] > 0 || invincible == 1) {
                                                            attacking = false;
                                                            hit = 1;
                                                            if (invincible != 1) {
                                                                actor[11] |= 0x20;
                                                            }
                                                            if (bonusMode == 0 && actors[0][0] < 1300) {
                                                                GameCanvas.flashIndex = 1;
                                                                GameCanvas.flashState = 1;
                                                            }
                                                            if (muted == 0 && soundMode == 1) {
                                                                try {
                                                                    for (int s = 0; s < sounds.length; s++) {
                                                                        sounds[s].stop();
                                                                    }
                                                                    sounds[11].start();
                                                                } catch (Exception e) {}
                                                            }
                                                        } else {
                                                            // Touching a type 2 walker costs one extra health
                                                            // before hitPlayer's, as long as health stays at
                                                            // least 1.
                                                            if (obj[0] == 2 && actor[4] > 1) {
                                                                actor[4]--;
                                                            }
                                                            hitPlayer(n, frame, dx < 0);
                                                        }
                                                    }
                                                }
                                                // A stomp or a shot stuns the walker and restarts
                                                // its count.
                                                if (hit != 0) {
                                                    obj[4] = 0;
                                                    obj[9] = 1;
                                                }
                                                // The walking state leaves here, so the stunned
                                                // drawing below is skipped.
                                                break dispatch;
                                            // Stunned: a new hit restarts the 75-frame count, and
                                            // sparks show for the whole count, except for type 29.
                                            case 1:
                                                if (hit != 0) {
                                                    obj[4] = 0;
                                                }
                                                if (obj[4] < 75 && obj[0] != 29) {
                                                    int sparkY = 4;
                                                    if (obj[0] == 23) {
                                                        sparkY = 20;
                                                    }
                                                    renderer.queueSprite(obj[2] + obj[6] + obj[8] * 16 - 8, obj[3] + sparkY,
                                                            84 + (frame >> 1 & 3), 2, 0);
                                                }
                                                break;
                                            case 2:
                                                break;
                                            // Type 23 attack: the same stomp and touch tests as
                                            // walking, but any falling contact counts as a stomp.
                                            case 3:
                                                for (int n = 0; n < actors.length; n++) {
                                                    int[] actor = actors[n];
                                                    int dx = obj[2] + obj[6] - actor[0];
                                                    int yOffset = obj[0] == 20 ? 8 : -16;
                                                    if (obj[0] == 23) {
                                                        yOffset = 16;
                                                    } else if (obj[0] == 29) {
                                                        yOffset = -8;
                                                    }
                                                    int dy = obj[3] + yOffset - actor[1];
                                                    int duckOffset = balloonHead == 1 ? -30 : 0;
                                                    if (actor[4] > 0 && dx > -16 && dx < 20 && dy >= -16 + duckOffset
                                                            && dy <= 16 && (actors[0][11] & 8) == 0) {
                                                        if (dy >= -16 && actor[3] > 0 || invincible == 1) {
                                                            attacking = false;
                                                            hit = 1;
                                                            if (invincible != 1) {
                                                                actor[11] |= 0x20;
                                                            }
                                                            if (muted == 0 && soundMode == 1) {
                                                                try {
                                                                    for (int s = 0; s < sounds.length; s++) {
                                                                        sounds[s].stop();
                                                                    }
                                                                    sounds[11].start();
                                                                } catch (Exception e) {}
                                                            }
                                                        } else {
                                                            if (obj[0] == 2 && actor[4] > 1) {
                                                                actor[4]--;
                                                            }
                                                            hitPlayer(n, frame, dx < 0);
                                                        }
                                                    }
                                                }
                                                renderer.queueSprite(obj[2] + obj[6], obj[3], baseFrame + (obj[4] <= 15 ? 7 : 8), layer,
                                                        obj[8] == 0 ? 4 : 0);
                                                // At frame 20 of the attack it fires shot type 6 16
                                                // pixels out on the facing side, at ±1536 (6 pixels
                                                // per frame).
                                                if (obj[4] == 20) {
                                                    queueShotShort(6, obj[8], obj[2] + obj[6] + (obj[8] * 32 - 16) << 8, obj[3] << 8,
                                                            obj[8] * 3072 - 1536, 0);
                                                }
                                                // obj[4] steps by 2, so the attack lasts 15 frames
                                                // before walking resumes.
                                                if (obj[4] == 30) {
                                                    obj[4] = 0;
                                                    obj[9] = 0;
                                                } else {
                                                    obj[4] += 2;
                                                }
                                                if (hit != 0) {
                                                    obj[4] = 0;
                                                    obj[9] = 1;
                                                }
                                                break dispatch;
                                            default:
                                                break dispatch;
                                        }
                                        // States 1 and 2 reach here: the stunned or squashed pose,
                                        // with type 29 animating through its own frames.
                                        if (obj[0] == 29) {
                                            renderer.queueSprite(obj[2] + obj[6], obj[3], baseFrame + 2 + obj[4] / 8, layer, obj[8] == 0 ? 4 : 0);
                                        } else {
                                            renderer.queueSprite(obj[2] + obj[6], obj[3], baseFrame + (obj[9] == 1 ? 4 : 5), layer,
                                                    obj[8] == 0 ? 4 : 0);
                                        }
                                        obj[4]++;
                                        if (obj[0] == 29 && obj[4] == 5) {
                                            obj[9] = 4;
                                        }
                                        // Stunned lasts 75 frames and squashed 8. Each then drops
                                        // one state, so squashed returns to stunned, and stunned
                                        // to walking.
                                        if (obj[9] == 1 && obj[4] == 75 || obj[9] == 2 && obj[4] == 8) {
                                            obj[4] = 0;
                                            obj[9]--;
                                        }
                                        // Speed decays toward 0 while stunned; type 29 does not
                                        // move or bounce.
                                        obj[7] = obj[7] * 15 >> 4;
                                        if (obj[0] == 29) {
                                            break;
                                        }
                                        obj[6] += obj[7] + 128 >> 8;
                                        for (int n = 0; n < actors.length; n++) {
                                            int[] actor = actors[n];
                                            int dx = obj[2] + obj[6] - actor[0];
                                            int yOffset = obj[0] == 20 ? 8 : -8;
                                            if (obj[0] == 23) {
                                                yOffset = 16;
                                            }
                                            int dy = obj[3] + yOffset - actor[1];
                                            // Landing on a stunned walker (falling, feet 4 to 16
                                            // pixels below its top) squashes it and bounces the
                                            // actor: type 23 with 0x20 (5 pixels per frame), the
                                            // others with 0x40 (8 pixels per frame).
                                            if (actor[4] > 0 && dx > -16 && dx < 16 && dy > 4 && dy < 16 && actor[3] > 0
                                                    && (actors[0][11] & 8) == 0) {
                                                obj[4] = 0;
                                                obj[9] = 2;
                                                attacking = false;
                                                if (muted == 0 && soundMode == 1) {
                                                    try {
                                                        for (int s = 0; s < sounds.length; s++) {
                                                            sounds[s].stop();
                                                        }
                                                        sounds[11].start();
                                                    } catch (Exception e) {}
                                                }
                                                if (obj[0] == 23) {
                                                    actor[11] |= 0x20;
                                                } else {
                                                    actor[11] |= 0x40;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                case 3:
                                    // Only the first six ticks register the object in
                                    // activeObjects, and activeObjectCount is never reset in this
                                    // method.
                                    if (obj[4] < 6) {
                                        activeObjects[activeObjectCount++] = objIndex;
                                    }
                                    // Up to three spring segments are drawn, stepping through
                                    // frames 89 to 93 as obj[4] grows.
                                    if (obj[4] < 25) {
                                        if (obj[4] / 3 + 2 < 5) {
                                            renderer.queueSprite(obj[2], obj[3] - 8 + 10 + obj[6], 89 + obj[4] / 3 + 2, 1, 0);
                                        }
                                        if (obj[4] / 3 + 1 < 5) {
                                            renderer.queueSprite(obj[2], obj[3] - 8 + 6 + obj[6] / 2, 89 + obj[4] / 3 + 1, 1, 0);
                                        }
                                        if (obj[4] / 3 < 5) {
                                            if (obj[4] / 3 < 2) {
                                                renderer.queueSprite(obj[2], obj[3] - 8 + obj[6] / 3, 89, 1, 0);
                                            } else {
                                                renderer.queueSprite(obj[2], obj[3] - 8 + obj[6] / 3, 89 + obj[4] / 3, 1, 0);
                                            }
                                        }
                                    }
                                    // obj[5] and obj[6] make an idle wobble: obj[6] climbs by 1 up
                                    // to 9, or by 8 per frame once triggered, then falls back by
                                    // 1.
                                    if (obj[5] == 0) {
                                        if (obj[4] < 1) {
                                            obj[6]++;
                                        } else {
                                            obj[6] += 8;
                                        }
                                        if (obj[6] >= 9 && obj[4] < 1) {
                                            obj[5] = 1;
                                        }
                                    } else {
                                        if (obj[6] <= 0) {
                                            obj[5] = 0;
                                        }
                                        obj[6]--;
                                    }
                                    // Standing still on it (same y, no vertical speed, within ±12)
                                    // for more than 10 frames triggers it. Because of the break,
                                    // an actor later in the list is checked only when the earlier
                                    // ones are off, and an actor that is off resets the count.
                                    if (obj[4] == 0) {
                                        for (int n = 0; n < actors.length; n++) {
                                            int[] actor = actors[n];
                                            int dx = obj[2] - actor[0];
                                            int dy = obj[3] - actor[1];
                                            if (actor[4] > 0 && dx >= -12 && dx <= 12 && dy == 0 && actor[3] == 0) {
                                                obj[11]++;
                                                if (obj[11] > 10) {
                                                    obj[11] = 0;
                                                    obj[4]++;
                                                }
                                                break;
                                            }
                                            obj[11] = 0;
                                        }
                                        break;
                                    }
                                    // Once triggered, obj[4] counts to 50 and then resets
                                    // everything.
                                    obj[4]++;
                                    if (obj[4] > 50) {
                                        obj[4] = 0;
                                        obj[5] = 0;
                                        obj[6] = 0;
                                    }
                                    break;
                                case 4:
                                    {
                                        // Horizontal platform: it is added to activeObjects every
                                        // frame it is in view.
                                        activeObjects[activeObjectCount++] = objIndex;
                                        // Carry the actors standing on the platform
                                        for (int n = 0; n < actorCount; n++) {
                                            if ((obj[7] & 1 << n) != 0) {
                                                // waveSlope is this frame's change in the triangle
                                                // offset, so carried actors move exactly as the
                                                // platform does.
                                                actors[n][0] += waveSlope(frame, obj[5], obj[6]);
                                            }
                                        }
                                        // Carry bits are cleared after use; renderFrame sets them
                                        // again for actors still standing on it.
                                        obj[7] = 0;
                                        int offset = triangle(frame, obj[5], obj[6]);
                                        renderer.queueSprite(obj[2] + offset, obj[3], 94, 5, 0);
                                        break;
                                    }
                                // Vertical platform: the same carry, applied to y.
                                case 5:
                                    {
                                        activeObjects[activeObjectCount++] = objIndex;
                                        for (int n = 0; n < actorCount; n++) {
                                            if ((obj[7] & 1 << n) != 0) {
                                                actors[n][1] += waveSlope(frame, obj[5], obj[6]);
                                            }
                                        }
                                        obj[7] = 0;
                                        // A positive phase obj[6] mirrors the sprite.
                                        int flip = obj[6];
                                        if (flip > 0) {
                                            flip = 4;
                                        }
                                        int offset = triangle(frame, obj[5], obj[6]);
                                        renderer.queueSprite(obj[2], obj[3] + offset, 99, 4, flip);
                                        renderer.queueSprite(obj[2], obj[3] + offset - 30, 96, 4, flip);
                                        renderer.queueSprite(obj[2], obj[3] + offset - 30 - 9, 98, 4, (frame & 1) == 0 ? 0 : 4);
                                        break;
                                    }
                                // Type 6 shoots: obj[4] cycles from 1 to 52, and at 33 it fires
                                // when bit 2 of obj[5] is set.
                                case 6:
                                    {
                                        int baseFrame = 67;
                                        int layer = 2;
                                        // The timer stays at its start while actor 0 is more than
                                        // 120 pixels away, so it only shoots when the actor is
                                        // near.
                                        if (Math.abs(obj[2] - actors[0][0]) > 120) {
                                            obj[4] = 0;
                                        }
                                        if (obj[4] == 52) {
                                            obj[4] = 0;
                                        }
                                        // Bit 1 of obj[5] picks the side: x speed 1600 toward
                                        // larger x or -1200, arcing up at -2200, with a puff at
                                        // the muzzle.
                                        if (++obj[4] == 33 && (obj[5] & 2) != 0) {
                                            int originX = obj[2] + (obj[5] & 1) * 12 - 6;
                                            int originY = obj[3] - 17;
                                            if (obj[0] == 6) {
                                                queueShotShort(2, 0, originX + (obj[5] != 3 && obj[5] != 1 ? 0 : 8) << 8, originY + 16 << 8,
                                                        (obj[5] & 1) * 2800 - 1200, -2200);
                                            } else {
                                                queueShotShort(2, 0, originX << 8, originY << 8, (obj[5] & 1) * 3584 - 1792, -1792);
                                            }
                                            queueEffectShort(3, 0, originX, originY + (obj[0] == 22 ? 25 : 17));
                                        }
                                        // The pose changes when obj[4] reaches 32; bit 1 and bit 2
                                        // of obj[5] together choose whether the sprite is
                                        // mirrored.
                                        int pose = obj[4] >> 5 & 1;
                                        if (obj[5] != 0 && obj[5] != 2) {
                                            renderer.queueSprite(obj[2], obj[3] + (pose == 1 && obj[0] == 18 ? -20 : 0), baseFrame + pose, layer,
                                                    0);
                                            break;
                                        }
                                        renderer.queueSprite(obj[2], obj[3] + (pose == 1 && obj[0] == 18 ? -20 : 0), baseFrame + pose, layer, 4);
                                        break;
                                    }
                                case 7:
                                    // On level 3 the enemy waits at the far end of its range until
                                    // actor 0 passes x 1920.
                                    if (bonusMode == 3 && obj[12] == 0) {
                                        obj[6] = obj[5];
                                        if (actors[0][0] > 1920) {
                                            obj[12] = 1;
                                        }
                                        break;
                                    }
                                    // A multi-hit enemy in view on level 3 or 7 publishes its hit
                                    // count.
                                    if (obj[10] == 1 && bonusMode == 7) {
                                        bossHits = obj[11];
                                    }
                                    if (obj[10] == 1 && bonusMode == 3) {
                                        bossHits = obj[11];
                                    }
                                    // State 3 is defeated: it is neither updated nor drawn.
                                    if (obj[9] != 3) {
                                        for (int n = 0; n < actors.length; n++) {
                                            int[] actor = actors[n];
                                            if (actor[4] > 0 && (actors[0][11] & 8) == 0) {
                                                int dx = obj[2] + obj[6] - actor[0];
                                                int dy = obj[3] - 16 - actor[1];
                                                // Contact box: ±16 horizontally, measured 16 pixels
                                                // above the anchor.
                                                if (dx > -16 && dx < 16 && dy > -24 && dy < 16) {
                                                    // A stomp needs a falling actor with its feet more
                                                    // than 4 pixels below, or an invincible actor. State 4
                                                    // cannot be stomped, and states 2 and 6 neither hurt
                                                    // nor take hits.
                                                    if (obj[9] != 4 && dy > 4 && actor[3] > 0 || invincible == 1) {
                                                        if (obj[9] != 6 && obj[9] != 4) {
                                                            attacking = false;
                                                            hit = 1;
                                                            if (invincible != 1) {
                                                                actor[11] |= 0x20;
                                                            }
                                                        }
                                                    } else if (obj[9] != 2 && obj[9] != 6 && invincible == 0) {
                                                        hitPlayer(n, frame, dx < 0);
                                                    }
                                                }
                                            }
                                        }
                                        if (hit != 0) {
                                            // With obj[10] = 1 the enemy takes several hits. In
                                            // mode 3 two are needed, and elsewhere eight. The last
                                            // hit sets boundsLeft (and boundsTop in mode 3) and goes to
                                            // state 5.
                                            if (obj[10] == 1) {
                                                obj[11]++;
                                                if (bonusMode == 3) {
                                                    if (obj[11] == 1) {
                                                        obj[4] = 0;
                                                        obj[9] = 6;
                                                    } else if (obj[11] == 2) {
                                                        boundsLeft = 2016;
                                                        boundsTop = 104;
                                                        obj[8] = 1;
                                                        obj[4] = 0;
                                                        obj[9] = 5;
                                                    }
                                                } else if (obj[11] < 8) {
                                                    obj[4] = 0;
                                                    obj[9] = 6;
                                                } else {
                                                    boundsLeft = 456;
                                                    obj[4] = 0;
                                                    obj[9] = 5;
                                                }
                                            } else {
                                                obj[4] = 0;
                                                obj[9] = 5;
                                            }
                                        }
                                        // States: 0 walking, 1 shooting, 2 waiting, 4 charging, 5
                                        // dying, 6 hurt.
                                        switch (obj[9]) {
                                            case 0:
                                                renderer.queueSprite(obj[2] + obj[6], obj[3], 43 + obj[4] / 3, 2, obj[8] == 0 ? 4 : 0);
                                                if (obj[8] == 0) {
                                                    if (obj[6] < 0) {
                                                        obj[8] = 1;
                                                    }
                                                } else if (obj[6] > obj[5]) {
                                                    obj[8] = 0;
                                                }
                                                // Walking speed halves each frame and is pushed
                                                // ±256, settling at ±512. It moves at half rate on
                                                // level 2.
                                                obj[7] = (obj[7] >> 1) + obj[8] * 512 - 256;
                                                if (bonusMode == 2) {
                                                    obj[6] += (obj[7] + 128 >> 8) / 2;
                                                } else {
                                                    obj[6] += obj[7] + 128 >> 8;
                                                }
                                                // Every 8 frames there is a 1-in-4 chance to shoot
                                                // (on level 3 only within 60 pixels of actor 0). A
                                                // single-hit enemy that does not shoot may start a
                                                // charge with the same odds.
                                                if (++obj[4] >= 8) {
                                                    obj[4] = 0;
                                                    int canFire = 1;
                                                    if (bonusMode == 3 && Math.abs(obj[2] - actors[0][0]) > 60) {
                                                        canFire = 0;
                                                    }
                                                    if ((gameRandom.nextInt() & 3) == 0 && canFire != 0) {
                                                        obj[9] = 1;
                                                        break;
                                                    }
                                                    if (obj[10] == 0 && (gameRandom.nextInt() & 5) == 0) {
                                                        obj[4] = 0;
                                                        obj[9] = 4;
                                                    }
                                                }
                                                break;
                                            case 1:
                                                renderer.queueSprite(obj[2] + obj[6], obj[3], 46 + obj[4] / 6, 2, obj[8] == 0 ? 4 : 0);
                                                obj[7] = obj[7] * 7 >> 3;
                                                obj[6] += obj[7] + 128 >> 8;
                                                // Fires shot type 3 at frame 12, then goes back to
                                                // walking with obj[4] at 4.
                                                switch (++obj[4]) {
                                                    case 12:
                                                        queueShotShort(3, obj[8], obj[2] + obj[6] + (obj[8] * 32 - 16) << 8,
                                                                obj[3] - 16 + 10 << 8, obj[8] * 3072 - 1536, 0);
                                                        break;
                                                    case 16:
                                                        obj[4] = 4;
                                                        obj[9] = 0;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            // Waits 64 frames in place.
                                            case 2:
                                                renderer.queueSprite(obj[2] + obj[6], obj[3], 43, 2, obj[8] == 0 ? 4 : 0);
                                                if (++obj[4] == 64) {
                                                    obj[4] = 0;
                                                    obj[9] = 0;
                                                }
                                                break;
                                            case 4:
                                                // Charging moves at double the walking step, or the
                                                // normal step on level 2; obj[4] counts to 30 and
                                                // walking resumes.
                                                if (obj[4] > 0) {
                                                    obj[4]++;
                                                }
                                                if (obj[8] == 0) {
                                                    if (obj[6] < 0) {
                                                        obj[8] = 1;
                                                    }
                                                } else if (obj[6] > obj[5]) {
                                                    obj[8] = 0;
                                                }
                                                obj[7] = (obj[7] >> 1) + obj[8] * 512 - 256;
                                                if (bonusMode == 2) {
                                                    obj[6] += obj[7] + 128 >> 8;
                                                } else {
                                                    obj[6] += (obj[7] + 128 >> 8) * 2;
                                                }
                                                renderer.queueSprite(obj[2] + obj[6], obj[3], 14 + obj[4] / 4 % 2, 2, obj[8] == 0 ? 4 : 0);
                                                if (obj[4]++ == 30) {
                                                    obj[4] = 0;
                                                    obj[9] = 0;
                                                    obj[4] = 0;
                                                }
                                                break;
                                            // The dying animation lasts 12 frames, then the state
                                            // becomes the defeated state 3.
                                            case 5:
                                                if (++obj[4] >= 12) {
                                                    obj[4] = 0;
                                                    obj[9] = 3;
                                                    break;
                                                }
                                                renderer.queueSprite(obj[2] + obj[6], obj[3], 51 + obj[4] / 4, 2, obj[8] == 0 ? 4 : 0);
                                                break;
                                            // Hurt: sparks for 20 frames, then it charges.
                                            case 6:
                                                if (++obj[4] >= 20) {
                                                    obj[4] = 0;
                                                    obj[9] = 4;
                                                    break;
                                                }
                                                renderer.queueSprite(obj[2] + obj[6], obj[3] + 4 - 10, 84 + (frame >> 1 & 3), 2, 0);
                                                renderer.queueSprite(obj[2] + obj[6], obj[3], 43, 2, obj[8] == 0 ? 4 : 0);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                // Type 9 moves back and forth near the top of the view. obj[6] is
                                // its offset in 1/256 pixel and obj[4] its height, lowering toward
                                // an actor within 40 pixels and rising otherwise.
                                case 9:
                                    {
                                        int pose = 0;
                                        int layer = 2;
                                        int flip = 0;
                                        // obj[12] counts from 0 to 60 while an actor is near, and
                                        // the shot fires at 55.
                                        for (int n = 0; n < actors.length; n++) {
                                            int[] actor = actors[n];
                                            int dx = obj[2] + (obj[6] >> 8) - actor[0];
                                            if (actor[4] > 0 && dx > -40 && dx < 40) {
                                                pose = 2;
                                                obj[12]++;
                                                if (obj[12] == 61) {
                                                    obj[12] = 0;
                                                }
                                                if (obj[11] == 0) {
                                                    obj[4] = 0;
                                                }
                                                obj[11] = 1;
                                            } else {
                                                obj[11] = 0;
                                                if (obj[4] > 0) {
                                                    pose = 2;
                                                    obj[4]--;
                                                } else {
                                                    pose = 1;
                                                    obj[4]++;
                                                    if (obj[4] > 10) {
                                                        obj[4] = 10;
                                                    }
                                                }
                                            }
                                            // Height stays between -20 and 20.
                                            if (obj[11] == 1 && obj[4] < 20) {
                                                obj[4]++;
                                            }
                                            if (obj[11] == 0 && obj[4] > -20) {
                                                obj[4]--;
                                            }
                                            // Beyond 150 pixels the idle pose is used.
                                            if (Math.abs(dx) > 150) {
                                                pose = 0;
                                            }
                                        }
                                        // Drops shot type 4 with the current speeds, the vertical
                                        // one raised by 2304.
                                        if (obj[12] == 55 && pose == 2) {
                                            queueShotShort(4, 0, obj[2] - 16 + (obj[6] >> 8) << 8, renderer.viewY + 30 + obj[4] << 8, obj[8],
                                                    obj[9] + 2304);
                                        }
                                        renderer.queueSprite(obj[2] + (obj[6] >> 8), renderer.viewY + 20 + obj[4], 76 + pose, layer, 0);
                                        if (pose != 2) {
                                            renderer.queueSprite(obj[2] + (obj[6] >> 8) + 30, renderer.viewY + 20 + obj[4], 76 + pose, layer, 4);
                                        }
                                        if (obj[10] == 0) {
                                            if (obj[6] < 0) {
                                                obj[10] = 1;
                                            }
                                        } else if (obj[6] > obj[5]) {
                                            obj[10] = 0;
                                        }
                                        // Speed keeps 31/32 and is pushed ±8 per frame, settling
                                        // at ±256 (1 pixel per frame); obj[9] decays by 63/64.
                                        obj[8] = obj[8] * 31 >> 5;
                                        obj[8] += obj[10] * 16 - 8;
                                        obj[9] = obj[9] * 63 >> 6;
                                        obj[6] += obj[8];
                                        break;
                                    }
                                case 11:
                                    // Type 11 is a rock. A living actor below it within 32 pixels
                                    // makes it shake, and within 16 pixels it drops as shot type 5
                                    // once; obj[5] 1 then hides it for good.
                                    if (obj[5] == 0) {
                                        int shake = 0;
                                        for (int n = 0; n < actors.length; n++) {
                                            int[] actor = actors[n];
                                            if (actor[4] > 0) {
                                                int dx = obj[2] - actor[0];
                                                int dy = obj[3] - actor[1];
                                                if (dy < 0 && dx > -32 && dx < 32 && dy > -110) {
                                                    if (dx > -16 && dx < 16) {
                                                        queueShotShort(5, 0, obj[2] << 8, obj[3] + 24 << 8, 0, 0);
                                                        obj[5] = 1;
                                                    }
                                                    shake = random.nextInt() % 2;
                                                }
                                            }
                                        }
                                        renderer.queueSprite(obj[2] + shake, obj[3] + 24, 88, 2, 0);
                                    }
                                    break;
                                // Type 12 walks like type 2 and hurts on touch. It cannot be
                                // stomped, and since its box is empty, shots pass through it.
                                case 12:
                                    renderer.queueSprite(obj[2] + obj[6], obj[3], 80 + obj[4] / 3, 2, obj[8] == 0 ? 4 : 0);
                                    if (++obj[4] >= 6) {
                                        obj[4] = 0;
                                    }
                                    if (obj[8] == 0) {
                                        if (obj[6] < 0) {
                                            obj[8] = 1;
                                        }
                                    } else if (obj[6] > obj[5]) {
                                        obj[8] = 0;
                                    }
                                    obj[7] = (obj[7] * 15 >> 4) + obj[8] * 80 - 40;
                                    obj[6] += obj[7] + 128 >> 8;
                                    for (int n = 0; n < actors.length; n++) {
                                        int[] actor = actors[n];
                                        int dx = obj[2] - 8 + obj[6] - actor[0];
                                        int dy = obj[3] - actor[1];
                                        // The hurt box is uneven, from 25 pixels on one side to 4
                                        // on the other.
                                        if (actor[4] > 0 && dx > -25 && dx < 4 && dy > -16 && dy <= 8) {
                                            hitPlayer(n, frame, dx < 0);
                                        }
                                    }
                                    break;
                                case 13:
                                    {
                                        // Swinging chain: positions along the angle in 16.16 fixed point
                                        int angle = waveValue(frame, obj[5]);
                                        // waveValue gives an angle from -256 to 256, a quarter
                                        // turn either way in the 1024-step circle.
                                        int cosValue = cos(angle);
                                        int sinValue = sin(angle);
                                        for (int n = 0; n < actors.length; n++) {
                                            int[] actor = actors[n];
                                            // Only the end 68 pixels out hurts. sin and cos are
                                            // scaled so 65536 is 1, so 68 * cos >> 16 is the
                                            // offset in pixels.
                                            int dx = obj[2] + (68 * cosValue >> 16) - actor[0];
                                            int dy = obj[3] + (68 * sinValue >> 16) - actor[1];
                                            int duckOffset = balloonHead == 1 ? -16 : 0;
                                            if (actor[4] > 0 && dx > -16 && dx < 16 && dy > -16 + duckOffset && dy < 32) {
                                                hitPlayer(n, frame, dx < 0);
                                            }
                                        }
                                        renderer.queueSprite(obj[2], obj[3], 66, 2, 0);
                                        renderer.queueSprite(obj[2], obj[3], 65, 2, 0);
                                        // Chain links every 8 pixels out to 56, then the end piece
                                        // at 68.
                                        renderer.queueSprite(obj[2] + (8 * cosValue >> 16), obj[3] + (8 * sinValue >> 16), 65, 2, 0);
                                        renderer.queueSprite(obj[2] + (16 * cosValue >> 16), obj[3] + (16 * sinValue >> 16), 65, 2, 0);
                                        renderer.queueSprite(obj[2] + (24 * cosValue >> 16), obj[3] + (24 * sinValue >> 16), 65, 2, 0);
                                        renderer.queueSprite(obj[2] + (32 * cosValue >> 16), obj[3] + (32 * sinValue >> 16), 65, 2, 0);
                                        renderer.queueSprite(obj[2] + (40 * cosValue >> 16), obj[3] + (40 * sinValue >> 16), 65, 2, 0);
                                        renderer.queueSprite(obj[2] + (48 * cosValue >> 16), obj[3] + (48 * sinValue >> 16), 65, 2, 0);
                                        renderer.queueSprite(obj[2] + (56 * cosValue >> 16), obj[3] + (56 * sinValue >> 16), 65, 2, 0);
                                        renderer.queueSprite(obj[2] + (68 * cosValue >> 16), obj[3] + (68 * sinValue >> 16), 64, 2, 0);
                                        break;
                                    }
                                // Horizontal platform with phase 0, carrying actors like type 4.
                                case 14:
                                    {
                                        activeObjects[activeObjectCount++] = objIndex;
                                        for (int n = 0; n < actorCount; n++) {
                                            if ((obj[7] & 1 << n) != 0) {
                                                actors[n][0] += waveSlope(frame, obj[5], 0);
                                            }
                                        }
                                        obj[7] = 0;
                                        int offset = triangle(frame, obj[5], 0);
                                        renderer.queueSprite(obj[2] + offset, obj[3] - 32, 100, 4, 0);
                                        renderer.queueSprite(obj[2] + offset, obj[3], 101, 4, 0);
                                        break;
                                    }
                                case 16:
                                    {
                                        // Type 16 extends and retracts: with obj[4] 0, a 15-step
                                        // cycle advancing every 4 frames, otherwise 31 steps every
                                        // 2 frames, offset by obj[2].
                                        int height = 31;
                                        if (obj[4] == 0) {
                                            height = 15;
                                        }
                                        int extent;
                                        if (height != 15) {
                                            extent = frame + obj[2] >> 1 & height;
                                        } else {
                                            extent = frame + obj[2] >> 2 & height;
                                        }
                                        // In the first half it extends segment by segment from the
                                        // top, with side pieces once it passes a sixth and two
                                        // sixths of its length.
                                        if (extent < height / 2) {
                                            for (byte seg = 0; seg < extent; seg++) {
                                                renderer.queueSprite(obj[2], obj[3] + (seg << 3), 153, 3, 0);
                                            }
                                            if (extent > height / 6) {
                                                renderer.queueSprite(obj[2] - 10, obj[3] + (height / 6 << 3), 155, 3, 0);
                                                renderer.queueSprite(obj[2] + 10, obj[3] + (height / 6 << 3), 155, 3, 4);
                                            }
                                            if (extent > height * 2 / 6) {
                                                renderer.queueSprite(obj[2] - 10, obj[3] + (height * 2 / 6 << 3), 155, 3, 0);
                                                renderer.queueSprite(obj[2] + 10, obj[3] + (height * 2 / 6 << 3), 155, 3, 4);
                                            }
                                            // The head hurts and is drawn except at the two
                                            // extents just past the side pieces.
                                            if (extent != height * 2 / 6 + 1 && extent != height / 6 + 1) {
                                                for (int n = 0; n < actors.length; n++) {
                                                    int[] actor = actors[n];
                                                    int dx = obj[2] - 10 - actor[0];
                                                    int dy = obj[3] + (extent << 3) - actor[1];
                                                    int duckOffset = balloonHead == 1 ? -23 : 0;
                                                    if (actor[4] > 0 && dx > -32 && dx < 16 && dy > -32 + duckOffset
                                                            && dy <= 16) {
                                                        hitPlayer(n, frame, dx < 0);
                                                    }
                                                }
                                                renderer.queueSprite(obj[2] - 10, obj[3] + (extent << 3), 154, 3, 0);
                                                renderer.queueSprite(obj[2] + 10, obj[3] + (extent << 3), 154, 3, 4);
                                            }
                                            break;
                                        }
                                        // In the second half it retracts, drawing height - extent
                                        // + 1 segments from the far end.
                                        for (byte seg = 0; seg <= height - extent; seg++) {
                                            renderer.queueSprite(obj[2], obj[3] + (height * 4 - 6) - (height / 2 - seg << 3), 153, 3, 0);
                                        }
                                        if (height - extent > height / 6) {
                                            renderer.queueSprite(obj[2] - 10, obj[3] + (height / 6 << 3), 155, 3, 0);
                                            renderer.queueSprite(obj[2] + 10, obj[3] + (height / 6 << 3), 155, 3, 4);
                                        }
                                        if (height - extent > height * 2 / 6) {
                                            renderer.queueSprite(obj[2] - 10, obj[3] + (height * 2 / 6 << 3), 155, 3, 0);
                                            renderer.queueSprite(obj[2] + 10, obj[3] + (height * 2 / 6 << 3), 155, 3, 4);
                                        }
                                        if (extent != height * 2 / 6 && extent != height / 6 + 1) {
                                            for (int n = 0; n < actors.length; n++) {
                                                int[] actor = actors[n];
                                                int dx = obj[2] - 10 - actor[0];
                                                int dy = obj[3] + (height - extent << 3) - actor[1];
                                                int duckOffset = balloonHead == 1 ? -23 : 0;
                                                if (actor[4] > 0 && dx > -32 && dx < 16 && dy > -32 + duckOffset && dy <= 16) {
                                                    hitPlayer(n, frame, dx < 0);
                                                }
                                            }
                                            renderer.queueSprite(obj[2] - 10, obj[3] + (height - extent << 3), 154, 3, 0);
                                            renderer.queueSprite(obj[2] + 10, obj[3] + (height - extent << 3), 154, 3, 4);
                                        }
                                        break;
                                    }
                                // Type 17 runs a 50-frame cycle; the pose changes at 8, 15 and 18,
                                // and shot type 7 fires at frame 16.
                                case 17:
                                    {
                                        obj[4]++;
                                        if (obj[4] == 50) {
                                            obj[4] = 0;
                                        }
                                        int pose;
                                        if (obj[4] < 8) {
                                            pose = 0;
                                        } else if (obj[4] >= 8 && obj[4] < 15) {
                                            pose = 1;
                                        } else if (obj[4] >= 15 && obj[4] < 18) {
                                            pose = 2;
                                        } else {
                                            pose = 0;
                                        }
                                        // obj[11] is the facing, 0 or 4; the shot goes to the
                                        // facing side at ±1792, arcing up at -1200.
                                        int facingDir = obj[11];
                                        renderer.queueSprite(obj[2], obj[3], 156 + pose, 3, 4 - facingDir);
                                        if (obj[4] == 16) {
                                            queueShotShort(7, 0, obj[2] + (facingDir == 4 ? 24 : -24) << 8, obj[3] << 8,
                                                    (facingDir == 4 ? 1 : 0) * 3584 - 1792, -1200);
                                        }
                                        break;
                                    }
                                // Type 19 is a grabbing hand at (obj[6], obj[7]). It moves
                                // diagonally from 50 pixels up and left down to obj[2], waits 10
                                // frames, and goes back.
                                case 19:
                                    {
                                        if (obj[11] == 0) {
                                            if (obj[10] == 0) {
                                                if (obj[6] < obj[2]) {
                                                    obj[6]++;
                                                    obj[7]++;
                                                } else if (obj[6] == obj[2]) {
                                                    obj[4]++;
                                                    if (obj[4] == 10) {
                                                        obj[4] = 0;
                                                        obj[10] = 1;
                                                    }
                                                }
                                            } else if (obj[6] > obj[2] - 50) {
                                                obj[6]--;
                                                obj[7]--;
                                            } else {
                                                obj[10] = 0;
                                            }
                                        }
                                        int flip = 0;
                                        renderer.queueSprite(obj[6], obj[7], 163, 3, 0);
                                        for (int n = 0; n < actors.length; n++) {
                                            int[] actor = actors[n];
                                            int dx = obj[6] - actor[0];
                                            int dy = obj[7] - actor[1];
                                            // It grabs an actor whose point is 30 to 60 pixels
                                            // below the hand and within 40 horizontally, only to
                                            // its right unless a grab is under way.
                                            if (obj[6] <= actor[0] || obj[11] != 0) {
                                                if (dx > -40 && dx < 40 && dy > -60 && dy < -30) {
                                                    obj[11]++;
                                                    int grabX1 = 16;
                                                    int grabY1 = 32;
                                                    int grabX2 = 40;
                                                    int grabY2 = 46;
                                                    if (flip == 4) {
                                                        grabX1 = -grabX1;
                                                        grabX2 = -grabX2;
                                                    }
                                                    // A grab sets health to 0 at once; obj[11] counts
                                                    // the grab frames.
                                                    actor[4] = 0;
                                                    // Frames 1 to 12 draw the carried actor in two
                                                    // stages, frames 13 to 17 draw nothing, and after
                                                    // that the respawn is forced.
                                                    switch (obj[11]) {
                                                        case 1:
                                                        case 2:
                                                        case 3:
                                                        case 4:
                                                        case 5:
                                                        case 6:
                                                            respawnNow = 0;
                                                            renderer.queueSprite(obj[6] + grabX1 + 10, grabY1 + obj[7], 165, 3, flip);
                                                            renderer.queueSprite(obj[6] + grabX2 + 10, grabY2 + obj[7], 166, 3, flip);
                                                            break;
                                                        case 7:
                                                        case 8:
                                                        case 9:
                                                        case 10:
                                                        case 11:
                                                        case 12:
                                                            respawnNow = 0;
                                                            renderer.queueSprite(obj[6] + grabX1 + 5, Math.abs(grabX1) + 7 + obj[7], 166, 3,
                                                                    flip);
                                                            break;
                                                        case 13:
                                                        case 14:
                                                        case 15:
                                                        case 16:
                                                        case 17:
                                                            respawnNow = 0;
                                                            break;
                                                        default:
                                                            respawnNow = 1;
                                                            // Moves the actor just below the death line, so its
                                                            // position no longer touches the hand.
                                                            actor[1] = levelHeight * 8 - 8 + 1;
                                                            break;
                                                    }
                                                } else {
                                                    obj[11] = 0;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                case 21:
                                    {
                                        // Type 21 teleports: standing within 20 pixels for 10
                                        // frames moves the actor to a fixed point on levels 0 to
                                        // 3.
                                        renderer.queueSprite(obj[2], obj[3], 176, 3, frame & 3);
                                        for (int n = 0; n < actors.length; n++) {
                                            int[] actor = actors[n];
                                            int dx = obj[2] - actor[0];
                                            int dy = obj[3] + 16 - actor[1];
                                            if (actor[4] > 0 && dx > -20 && dx < 20 && dy > -20 && dy < 20
                                                    && !this.inputLocked) {
                                                if (++obj[4] >= 10) {
                                                    switch (bonusMode) {
                                                        case 0:
                                                            spawnX = 624;
                                                            spawnY = 136;
                                                            break;
                                                        case 1:
                                                            spawnX = 216;
                                                            spawnY = 312;
                                                            break;
                                                        case 2:
                                                            spawnX = 648;
                                                            spawnY = 80;
                                                            break;
                                                        case 3:
                                                            spawnX = 768;
                                                            spawnY = 120;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    // Places the actor at the new spawn and snaps the
                                                    // camera there.
                                                    actor[0] = spawnX + n * 32;
                                                    actor[1] = spawnY;
                                                    renderer.setScroll(actor[0] - centerX * 4, actor[1] - (centerY - 2) * 4 - 16);
                                                    bonusScore = 100;
                                                    // resetState runs before invincible and phase are
                                                    // set, so these two values come after whatever it
                                                    // resets.
                                                    resetState();
                                                    // The teleport grants invincibility for 250 frames,
                                                    // counted by phase.
                                                    invincible = 1;
                                                    phase = 1;
                                                }
                                            } else {
                                                obj[4] = 0;
                                            }
                                        }
                                        break;
                                    }
                                case 24:
                                    {
                                        // A trigger whose obj[11] has reached 20 is finished and
                                        // does nothing more.
                                        if (obj[11] >= 20) {
                                            break;
                                        }
                                        // wobble runs from -5 to 0, so the shake is 0 to 10 pixels
                                        // sideways and -15 to 0 vertically.
                                        int wobble = obj[11] % 10;
                                        if (wobble > 5) {
                                            wobble = 10 - wobble;
                                        }
                                        wobble -= 5;
                                        int shakeX = wobble * 2 + 10;
                                        int shakeY = wobble * 3;
                                        // While obj[11] is 0, the sprite slides in as obj[6] rises
                                        // from -40, freezing play.
                                        if (obj[11] == 0) {
                                            if (obj[6] > -40) {
                                                frozen = 1;
                                                renderer.queueSprite(obj[2] + obj[6] - 12, obj[3] + obj[7] + 10, 177, 3, 0);
                                            }
                                        } else {
                                            renderer.queueSprite(obj[2] + obj[6] - 12 + shakeX, obj[3] + obj[7] + 10 + shakeY, 177, 3, 0);
                                        }
                                        for (int n = 0; n < actors.length; n++) {
                                            int[] actor = actors[n];
                                            int dx = obj[2] - actor[0];
                                            int dy = obj[3] - actor[1];
                                            // Within 90 pixels: obj[6] counts up to 5, freezing
                                            // play, and at 4 starts the script chosen by obj[4].
                                            // Then obj[11] counts to 20, unfreezing play at 19.
                                            if (actor[4] > 0 && dx > -90 && dx < 90 && !this.inputLocked) {
                                                scriptIndex = (byte) obj[4];
                                                if (obj[6] < 5) {
                                                    if (obj[6] == 4) {
                                                        pendingAction = 0;
                                                    }
                                                    frozen = 1;
                                                    obj[6]++;
                                                    obj[7]++;
                                                } else if (obj[11] <= 30) {
                                                    if (obj[11] == 19) {
                                                        frozen = 0;
                                                    }
                                                    obj[11]++;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                case 25:
                                    {
                                        if (obj[11] >= 20) {
                                            break;
                                        }
                                        int wobble = obj[11] % 10;
                                        if (wobble > 5) {
                                            wobble = 10 - wobble;
                                        }
                                        wobble -= 5;
                                        int shakeX = wobble * 2 + 10;
                                        int shakeY = wobble * 3;
                                        if (obj[11] == 0) {
                                            if (obj[6] > -40) {
                                                frozen = 1;
                                                renderer.queueSprite(obj[2] + obj[6] - 12, obj[3] + obj[7] + 10, 173, 3, 0);
                                            }
                                        } else {
                                            renderer.queueSprite(obj[2] + obj[6] - 12 + shakeX, obj[3] + obj[7] + 10 + shakeY, 173, 3, 0);
                                        }
                                        for (int n = 0; n < actors.length; n++) {
                                            int[] actor = actors[n];
                                            int dx = obj[2] - actor[0];
                                            int dy = obj[3] - actor[1];
                                            // On level 2 the type 25 trigger at x 1720 is held off
                                            // while an actor is left of it and less than 60 pixels
                                            // above.
                                            int allowed = 1;
                                            if (bonusMode == 2 && obj[2] == 1720 && dx > 0 && dy > -60) {
                                                allowed = 0;
                                            }
                                            if (actor[4] > 0 && dx > -90 && dx < 90 && !this.inputLocked && allowed != 0) {
                                                scriptIndex = (byte) obj[4];
                                                if (obj[6] < 5) {
                                                    if (obj[6] == 4) {
                                                        pendingAction = 0;
                                                    }
                                                    frozen = 1;
                                                    obj[6]++;
                                                    obj[7]++;
                                                } else if (obj[11] <= 30) {
                                                    if (obj[11] == 19) {
                                                        frozen = 0;
                                                    }
                                                    obj[11]++;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                // Type 26 is the mirror of type 19: the hand starts 50 pixels
                                // right and up, grabs only actors to its left, and is drawn
                                // mirrored.
                                case 26:
                                    {
                                        if (obj[11] == 0) {
                                            if (obj[10] == 0) {
                                                if (obj[6] > obj[2]) {
                                                    obj[6]--;
                                                    obj[7]++;
                                                } else if (obj[6] == obj[2]) {
                                                    obj[4]++;
                                                    if (obj[4] == 10) {
                                                        obj[4] = 0;
                                                        obj[10] = 1;
                                                    }
                                                }
                                            } else if (obj[6] < obj[2] + 50) {
                                                obj[6]++;
                                                obj[7]--;
                                            } else {
                                                obj[10] = 0;
                                            }
                                        }
                                        renderer.queueSprite(obj[6], obj[7], 163, 3, 4);
                                        for (int n = 0; n < actors.length; n++) {
                                            int[] actor = actors[n];
                                            int dx = obj[6] - actor[0];
                                            int dy = obj[7] - actor[1];
                                            if (obj[6] >= actor[0] || obj[11] != 0) {
                                                if (dx > -40 && dx < 40 && dy > -60 && dy < -30) {
                                                    obj[11]++;
                                                    int grabX1 = 16;
                                                    int grabY1 = 32;
                                                    int grabX2 = 40;
                                                    int grabY2 = 46;
                                                    int flip = 4;
                                                    if (flip == 4) {
                                                        grabX1 = -grabX1;
                                                        grabX2 = -grabX2;
                                                    }
                                                    actor[4] = 0;
                                                    switch (obj[11]) {
                                                        case 1:
                                                        case 2:
                                                        case 3:
                                                        case 4:
                                                        case 5:
                                                        case 6:
                                                            respawnNow = 0;
                                                            renderer.queueSprite(obj[6] + grabX1 - 11, grabY1 + obj[7], 165, 3, flip);
                                                            renderer.queueSprite(obj[6] + grabX2 - 11, grabY2 + obj[7], 166, 3, flip);
                                                            break;
                                                        case 7:
                                                        case 8:
                                                        case 9:
                                                        case 10:
                                                        case 11:
                                                        case 12:
                                                            respawnNow = 0;
                                                            renderer.queueSprite(obj[6] + grabX1 - 5, Math.abs(grabX1) + obj[7] + 7, 166, 3,
                                                                    flip);
                                                            break;
                                                        case 13:
                                                        case 14:
                                                        case 15:
                                                        case 16:
                                                        case 17:
                                                            respawnNow = 0;
                                                            break;
                                                        default:
                                                            respawnNow = 1;
                                                            actor[1] = levelHeight * 8 - 8 + 1;
                                                            break;
                                                    }
                                                } else {
                                                    obj[11] = 0;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                case 27:
                                    // On level 2 the type 27 object at x 1216 waits until object
                                    // 56's counter [11] reaches 20.
                                    if (bonusMode == 2 && objectStates[56][11] < 20 && obj[2] == 1216) {
                                        break;
                                    }
                                    // States: 0 idle, 1 stunned for 10 frames, 2 squashed for 8
                                    // frames.
                                    switch (obj[9]) {
                                        case 0:
                                            renderer.queueSprite(obj[2] + obj[6], obj[3], 189, 3, 0);
                                            if (++obj[4] >= 12) {
                                                obj[4] = 0;
                                            }
                                            if (obj[8] == 0) {
                                                if (obj[6] < 0) {
                                                    obj[8] = 1;
                                                }
                                            } else if (obj[6] > obj[5]) {
                                                obj[8] = 0;
                                            }
                                            // It stays at its anchor, because the offset is set to
                                            // 0 every frame.
                                            obj[7] = 0;
                                            obj[6] = 0;
                                            for (int n = 0; n < actors.length; n++) {
                                                int[] actor = actors[n];
                                                int dx = obj[2] + obj[6] - actor[0];
                                                int dy = obj[3] + 0 - actor[1];
                                                // Landing on it while falling stuns it and sets the
                                                // 0x40 bounce (8 pixels per frame).
                                                if (actor[4] > 0 && dx > -16 && dx < 16 && dy >= -16 && dy <= 16
                                                        && dy >= -16 && actor[3] > 0) {
                                                    hit = 1;
                                                    actor[11] |= 0x40;
                                                }
                                            }
                                            if (hit != 0) {
                                                obj[4] = 0;
                                                obj[9] = 1;
                                            }
                                            break dispatch;
                                        case 1:
                                            if (hit != 0) {
                                                obj[4] = 0;
                                            }
                                            if (obj[4] < 75) {
                                                renderer.queueSprite(obj[2] + obj[6], obj[3] + 4, 84 + (frame >> 1 & 3), 2, 0);
                                            }
                                            break;
                                        case 2:
                                            break;
                                        default:
                                            break dispatch;
                                    }
                                    renderer.queueSprite(obj[2] + obj[6], obj[3], 190, 3, 0);
                                    obj[4]++;
                                    // The squashed state returns to stunned after 8 frames, and
                                    // stunned to idle after 10.
                                    if (obj[9] == 1 && obj[4] == 10 || obj[9] == 2 && obj[4] == 8) {
                                        obj[4] = 0;
                                        obj[9]--;
                                    }
                                    obj[7] = obj[7] * 15 >> 4;
                                    obj[6] += obj[7] + 128 >> 8;
                                    // Landing on it again while stunned squashes it and bounces
                                    // the actor again.
                                    for (int n = 0; n < actors.length; n++) {
                                        int[] actor = actors[n];
                                        int dx = obj[2] + obj[6] - actor[0];
                                        int dy = obj[3] + 5 - actor[1];
                                        if (actor[4] > 0 && dx > -16 && dx < 16 && dy > 4 && dy < 16 && actor[3] > 0) {
                                            obj[4] = 0;
                                            obj[9] = 2;
                                            actor[11] |= 0x40;
                                        }
                                    }
                                    break;
                                case 28:
                                    {
                                        // A checkpoint already used, with no actor on it, is drawn
                                        // still.
                                        if (obj[5] == 1 && obj[4] == 0) {
                                            renderer.queueSprite(obj[2], obj[3] - 5, 192, 3, 0);
                                            renderer.queueSprite(obj[2], obj[3], 191, 3, 0);
                                            break;
                                        }
                                        if (obj[4] != 0) {
                                            if (obj[4] == 0) {
                                                obj[11]++;
                                            } else {
                                                obj[11] += 2;
                                            }
                                        }
                                        // bob runs from -10 to 0 on a 20-frame cycle, and 15
                                        // pixels higher while an actor stands on it.
                                        int bob = obj[11] % 20;
                                        if (bob > 10) {
                                            bob = 20 - bob;
                                        }
                                        bob -= 10;
                                        int bodyFrame;
                                        if (obj[11] < 10 && obj[4] != 0) {
                                            bodyFrame = 178;
                                        } else {
                                            bodyFrame = 191;
                                        }
                                        int flip = 0;
                                        // An actor on it gets jittered sparkles every other count,
                                        // the raised sprite and the body frame.
                                        if (obj[4] != 0) {
                                            bob -= 15;
                                            for (int k = 0; k < 3; k++) {
                                                int jitterX = random.nextInt() % 20 - 2;
                                                int jitterY = random.nextInt() % 20 + 8;
                                                if (obj[11] % 2 == 0) {
                                                    renderer.queueSprite(obj[2] + jitterX, obj[3] - 10 + jitterY, 204 + obj[11] % 3, 7, 0);
                                                }
                                            }
                                            renderer.queueSprite(obj[2], obj[3] + bob + 16, 192, 3, 0);
                                            renderer.queueSprite(obj[2], obj[3], bodyFrame, 3, flip);
                                        } else {
                                            renderer.queueSprite(obj[2], obj[3], 162, 3, 0);
                                        }
                                        for (int n = 0; n < actors.length; n++) {
                                            int[] actor = actors[n];
                                            int dx = obj[2] - actor[0];
                                            int dy = obj[3] - actor[1];
                                            // The touch box is ±20 horizontally and from 26 pixels
                                            // above to 6 below the anchor.
                                            if (actor[4] > 0 && dx > -20 && dx < 20 && dy >= -26 && dy <= 6) {
                                                if (bonusMode == 0 && actors[0][0] < 700) {
                                                    GameCanvas.flashIndex = 5;
                                                    GameCanvas.flashState = 1;
                                                }
                                                // The first touch snapshots the position, saves, and
                                                // marks the checkpoint used. Staying on it holds
                                                // idleTimer at 100 or more, which plays the idle
                                                // animation.
                                                if (obj[4] == 0) {
                                                    // The checkpoint saves at the object's own position,
                                                    // so a respawn puts the actor there.
                                                    snapshotState(obj[2], obj[3]);
                                                    saveGame();
                                                    obj[4] = 1;
                                                    obj[5] = 1;
                                                }
                                                if (idleTimer < 100) {
                                                    idleTimer = 100;
                                                }
                                            } else {
                                                // Leaving the checkpoint marks tutorial 5 as shown
                                                // on level 0 and re-arms the checkpoint, so it saves
                                                // again on the next touch.
                                                if (bonusMode == 0) {
                                                    GameCanvas.tutorialShown[5] = 1;
                                                }
                                                obj[4] = 0;
                                            }
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                            break;
                        }
                    }
                }
                col++;
                cell++;
            }
            row++;
            // Jumps from past the last visible cell of this row to the first visible cell of the
            // next: with 32 columns and 4 visible, cell advances by 28.
            cell += cellColumns - (endCol - startCol + 1);
        }
        // Returns its inputs unchanged; renderFrame reads them back as the frame number and the
        // shake start.
        return new FrameState(frame, context);
    }

	/**
	 * Applies one script triple given in tiles: it sets the map entry, asks the renderer to redraw
	 * an 8×16 area covering the tile and the one above, and queues a dust effect with a starting
	 * age of 0 or 2.
	 */
	private void placeTile(int tilePixX, int tilePixY, int newTile) {
		renderer.tileMap[ tilePixX + tilePixY * mapWidth ] = (short) newTile;
		renderer.drawRegion(tilePixX << 3, ( tilePixY << 3 ) - 8, 8, 16 );
		queueEffectShort(3, random.nextInt() & 2, tilePixX << 3,
				( tilePixY << 3 ) + 16);
	}

	/**
	 * Breaks a run of oldTile tiles on one map row. Every matching tile from the hit tile
	 * rightward, then leftward from the one before it, becomes newTile with a dust puff, and the
	 * changed span is redrawn.
	 */
	private void replaceTiles(int pixX, int pixY, int oldTile, int newTile) {

// With effect sounds on, every player is stopped and sound 12 is started.
if (muted == 0 && soundMode == 1)
	{
			try {
				for (int lm = 0; lm < sounds.length; lm++) 
				{
			sounds[lm].stop();
		}
		sounds[12].start(); //start the level itself
			} catch (Exception e) {
				System.out.println(new StringBuffer().append(" sound started error 4").append(e).toString());
			}
	}

int horzSlide;

		// For a run of 3 tiles hit at its middle, this loop changes offsets 0 and 1 and stops with
		// horzSlide at 2, and the next loop changes -1 and stops at -2.
		for (horzSlide = 0; renderer.tileMap[ (pixX >> 3) + (pixY >> 3) * mapWidth + horzSlide] == oldTile; horzSlide++) {
		renderer.tileMap[ (pixX >> 3) + (pixY >> 3) * mapWidth + horzSlide] = (short) newTile;
		queueEffectShort(3, random.nextInt() & 3, pixX + (horzSlide << 3),
				pixY + 16);
	}
int horzSlide2;

		for (horzSlide2 = -1; renderer.tileMap[ (pixX >> 3) + (pixY >> 3) * mapWidth + horzSlide2] == oldTile; horzSlide2--) {
		renderer.tileMap[ (pixX >> 3) + (pixY >> 3) * mapWidth + horzSlide2] = (short) newTile;
		queueEffectShort(3, random.nextInt() & 3, pixX + (horzSlide2 << 3),
				pixY + 16);
	}

			// On level 1 the leftmost changed tile becomes tile 460 instead.
			if(bonusMode == 1){
				renderer.tileMap[ (pixX >> 3) + (pixY >> 3) * mapWidth + horzSlide2+1] = 460;
			}
	// Redraws from the tile left of the run across its whole width, from 8 pixels above to 16
	// below the row.
	renderer.drawRegion(pixX + (horzSlide2 << 3), pixY - 8, (Math.abs(horzSlide2) + horzSlide) << 3, 24);

// Breaking tiles ends the attack.
attacking = false;
	}

	/**
	 * Sixteen slots for the platform and spring indices gathered each frame; renderFrame resets
	 * the count every frame.
	 */
	private void allocObjectList() {
		activeObjects = new int[0x10];
	}

	// first quadrant of the sine, 65536 at the quarter turn
	private static int sineEntry(int index) {
		// Index 256 is the quarter turn itself, one past the table's end, so it returns 65536
		// directly.
		if (index < 256) {
			return sineTable[index] & 0xffff;
		}
		return 65536;
	}

	// angle in 1024 steps per full turn
	private static int sin(int angle) {
		int wrapped = angle & 0x3ff;
		// The top two bits choose the quadrant, mirroring or negating the first-quadrant table:
		// angle 300 gives sineEntry(212), and angle 600 gives -sineEntry(88).
		switch (wrapped & 0x300) {
		case 0:
			return sineEntry(wrapped);
		case 256:
			return sineEntry(512 - wrapped);
		case 512:
			return -sineEntry(wrapped - 512);
		case 768:
			return -sineEntry(1024 - wrapped);
		default:
			return 0;
		}
	}

	/**
	 * A quarter turn ahead, 256 steps.
	 */
	private static int cos(int angle) {
		return sin(angle + 256);
	}

	/**
	 * Returns the height byte for pixel column pixX of the tile at (pixX, pixY): 8 bytes per tile,
	 * index tile × 8 + column. Tile 10 at column 3 reads index 83, while the mirrored (negative)
	 * tile 10 reads column 7 - 3 and index 84. Outside the map it returns 8.
	 */
	private int pixelHeight(int pixX, int pixY, int fromY) {
	    int i;
	    int type = getTile(pixX, pixY);

	    if (type == 65535)
	      return 8; 
	    
	    if (type == 65534)
	      return 8;
	    else {
	      if (type < 0) {
	        i = 7 - (pixX & 7);
	        i += ((type & Short.MAX_VALUE) << 3);
	      } else {
	        i = (pixX & 7);
	        i += (type << 3);
	      } 

	      return tileHeights[i] & 0xff;

		}

	}

	/**
	 * Returns the ground distance as groundOffset does, except that tiles 507 and 508 report 8
	 * (open) when moving upward, so they can be passed from below. Anything off the map or above
	 * it reports 0.
	 */
	private int checkSolid(int yPrev, int posX, int posY,
			int oneWay) {
		int type = getTile(posX, posY);
		if ((type == 507 || type == 508) && oneWay < 0)
			return 8;

		if ((type == 65534 || type == 65535))
			return 0;

		return groundOffset(yPrev, posX, posY, oneWay);
	}

	/**
	 * Distance from (posX, posY) down to the nearest surface: positive above, 0 on it, negative
	 * inside. Objects in activeObjects are tested first, with their offset at frame yPrev;
	 * otherwise the tile height bytes decide. oneWay below 0 lets a spring be passed from below.
	 */
	private int groundOffset(int yPrev, int posX, int posY, int oneWay) {
		int moving;

		for (int i = 0; i < activeObjectCount; i++) {
			int[] obj = objectStates[activeObjects[i]];
			switch (obj[0]) {

			case 3: // blue spring
				// A spring covers ±12 pixels around its anchor.
				if (posX < obj[2] - 12 || posX > obj[2] + 12)
					break;

				// Its top counts as ground from 6 pixels above to 2 below.
				if (posY >= obj[3] - 6 && posY <= obj[3] + 2) {
					if (oneWay < 0)
						return 8;
					else
						return obj[3] - posY;
				}
				break;


			case 4:
			case 14: // rising ground
				// Horizontal platforms: ±14 pixels around their moving centre, and from 8 pixels
				// above their top down to it.
				moving = triangle(yPrev, obj[5], obj[6]);
				if (posX >= obj[2] + moving - 14
						&& posX <= obj[2] + moving + 14
						&& posY >= obj[3] - 8 && posY <= obj[3])
					return obj[3] - posY;
				break;
			case 5: // lowering ground
				// Vertical platforms: the same box, moved up and down by the offset.
				moving = triangle(yPrev, obj[5], obj[6]);
				if (posX >= obj[2] - 14 && posX <= obj[2] + 14
						&& posY >= obj[3] + moving - 8
						&& posY <= obj[3] + moving)
					return obj[3] + moving - posY;
				break;
			default:
				break;
			}
		}

		// The high 4 bits are the row where the column's solid part starts, and the low 4 bits the
		// row where the code stops treating it as ground.
		int h = pixelHeight(posX, posY, 0),
		bot = h >> 4;

		// With byte 0x38, row 5 returns 3 - 5 = -2 (inside) and row 1 returns 2 (above). A row at
		// or past the low nibble measures to the next tile's start, 8 pixels on.
		if ((posY & 7) >= (h & 0xF)) { // below ground
			// then find the ground below
			return 8 + (pixelHeight(posX, posY + 8, 1) >> 4) - (posY & 7);
		} else // above ground
		{
			// A column starting at row 0 may continue a tile above whose low nibble is 8; the
			// surface is then measured from that tile's start, 8 pixels higher.
			if (bot == 0) {
				h = pixelHeight(posX, posY - 8, 1);
				if ((h & 0xF) == 8)

					bot = (h >> 4) - 8;
			}
			return bot - (posY & 7);
		}

	}

	/**
	 * groundOffset without the one-way rule; walls, shots, probes and effects use it.
	 */
	private int groundDistance(int yPrev, int posX, int posY) {
		return groundOffset(yPrev, posX, posY, 0);
	}

	/**
	 * Slope push under a point: tiles 445 and 456 give -1 (1 when mirrored), tiles 444 and 457
	 * count as slopes with no push, and any other tile gives 3, which renderFrame treats as flat.
	 */
	private int slopeDirection(int slopeX, int slopeY) {
		int type = getTile(slopeX, slopeY);
		int val;

		switch (type & 0x7FFF) {
		case 444:
		case 457:
			val = 0;
			break;

		case 445:
		case 456:
			val = -1;
			break;

		default:
			return 3; // not slope
		}

		// the high bit marks a mirrored tile
		return (type & 0x8000) == 0 ? val : -val;
	}

	/**
	 * The change in triangle between the previous frame and this one, +1 while rising and -1 while
	 * falling. For length 8 and phase 0, frame 5 gives 5 - 4 = 1 and frame 12 gives 4 - 5 = -1.
	 */
	private int waveSlope(int yPrev, int speed, int startingY) {
		return triangle(yPrev, speed, startingY) -

		triangle(yPrev - 1, speed, startingY);

	}   

	/**
	 * Maps the frame onto a 132-frame cycle of 66 two-frame steps. Steps 0 to 15 read the table
	 * forward, 16 and 17 give 256, 18 to 33 read it backward, 34 to 48 negate it forward, 49 and
	 * 50 give -256, and 51 to 65 negate it backward. Frame 70 is step 35 and gives -(sinTable[2] &
	 * 0xFF).
	 */
	private int waveValue(int yPrev, int yCurr) {
		int i = (yPrev % 132) / 2;
		if (i < 16) // values from sinTable
			return sinTable[i] & 0xFF;
		if (i < 18)
			return 256;
		if (i < 34) // descending values from sinTable
			return sinTable[33 - i] & 0xFF;
		if (i < 49) // descending negative values from sinTable
			return -( sinTable[i - 33] & 0xFF );
		if (i < 51)
			return -256;
		return -( sinTable[66 - i] & 0xFF );
	}

	/**
	 * Triangle wave of period 2 × length, shifted by startOffset: it counts from 0 up to length
	 * and back down. For length 8 and offset 3, xpos 10 gives i = 13 and returns 16 - 13 = 3.
	 */
	private int triangle(int xpos, int length, int startOffset) {
		int i = (xpos + startOffset) % (length << 1); // full up and down
		if (i < length) // ascending
			return i;
		// descending
		return (length << 1) - i;
	}

	// ===== Core =====

	public SOTMApp() {	
		viewHeight = 16;
		backSprite = 0;
		// The canvas must exist before loadResources, which hands it to the renderer and calls
		// canvas.onResume.
		canvas = new GameCanvas(this);

		initStory();

		// The canvas is shown before the long load, so loading progress can be painted.
		Display.getDisplay(this).setCurrent(canvas);
		loadResources();
		// The platform name is read after loading; the cutscenes use it to choose their frame
		// timing.
		canvas.platformName = System.getProperty("microedition.platform");
	}

	/**
	 * Builds the menu text, renderer, sound players, sprites, scripts and palettes, then the
	 * lookup tables. An exception inside the large try is printed and skips the rest of that
	 * block.
	 */
	public void loadResources() {

		// Screens by index: 0 main, 1 continue, 2 and 3 empty, 4 level picker, 5 high scores (nine
		// rows filled at draw time), 6 settings, 7 to 9 help pages, 10 about, 11 sound options, 12
		// new-game confirmation.
		menuTexts = new String[][] {
{"START","HELP","SETTINGS","HIGH SCORES","ABOUT","EXIT"},
{"CONTINUE GAME","NEW GAME","MAIN MENU"},
new String[] {}, new String[] {},

{"ALVEY'S WORLD","OTIS' WORLD","MASK'S WORLD","LOKI'S WORLD","ALVEY'S BONUS WORLD!","OTIS' BONUS WORLD!","MASK'S BONUS WORLD!","LOKI'S BONUS WORLD!"},
{"", "", "", "", "", "", "", "", ""},


{"SOUND SETTINGS","RESET SCORES","MAIN MENU"},

{"HELP","","Odin's furious with","Loki. Thanks to his","mischievousness, a","child has been born","of the Mask! Humans","are not capable of","controlling such","power. Loki's out on","the mission - he wants","his Mask back, and"},

{"HELP","","will stop at nothing,","not even kidnapping,","to get it back.\t","PLAY AS ALVEY AVERY","- THE SON OF THE MASK,","FACING TIM, LOKI AND ","A VARIETY OF","INTERESTING OBSTACLES","IN MAKE-BELIEVE","WORLDS."},

{"Help","","Controls","","/Up    - Jump        ","/Left  - Move left   ","/Right - Move right  ","/Down  - Break ground","5/D-Pad - Shoot       ","          gum-ball    ","right                 ","soft key- pause game  "},

{"Son of the Mask","v1.1.1","February 2005.","TM (05) Film Co.","Pictures Corp.","Copyright 2005,","Example Studio Ltd.","Licensed&Distributed","by Example Studio Ltd.", "support@studio", ".example","www.studio.example"},

{"Music only","Effects only","Mute","back"},
{"yes", "no"}

		};

		// The renderer is handed the canvas, and the canvas the renderer.
		renderer = new TileMapRenderer(canvas);
		canvas.setSprites(renderer);

		try {
			// A failure to load the tile image is ignored.
			renderer.sourceImage = Image
					.createImage("/til.png");
		} catch (Exception e) {

		}

		random = new Random();

		// The checkpoint copy of the 60 object rows, as snapshotState fills it.
		savedObjects = new int[60][13];

			 try {
	for (int i = 0; i < sounds.length; i++) 
	{
		try {

			// A player that cannot be created leaves its slot null. Later stop and start calls on
			// it are wrapped in try blocks that ignore the exception.
			sounds[i] = Manager.createPlayer(
					 getClass().getResourceAsStream("thm" +i + ".mid"), "audio/midi");
			sounds[i].realize();

		}

		catch (Exception e) {
		}

	}

    DataInputStream in = new DataInputStream(getClass().getResourceAsStream(
					"/spr"));

				//sprites
				renderer.spriteData = new byte[264][];

				// /spr holds 264 sprites, each stored as a width byte, a height byte, then width ×
				// height + 58 bytes. Each array keeps the two size bytes at its front, so its
				// length is width × height + 60.
				for (int i = 0; i < 264; i++) {

					int wid = in.readUnsignedByte();
					int hei = in.readUnsignedByte();
					renderer.spriteData[i] = new byte[wid * hei + 12 * 5];
					renderer.spriteData[i][0] = (byte) wid;
					renderer.spriteData[i][1] = (byte) hei;
					in.readFully(renderer.spriteData[i], 2, wid * hei + 58);

				}
				in.close();

				// Script lengths are all multiples of 3: 15, 17, 36, 12, 16 and 8 triples.
				scripts = new short[6][3];
				scripts[0] = new short[45];
				in = new DataInputStream(getClass().getResourceAsStream("/data0"));
				scripts[0] = readShorts(in, scripts[0].length);
				in.close();
 
				scripts[1] = new short[51];
				in = new DataInputStream(getClass().getResourceAsStream("/data1"));
				scripts[1] = readShorts(in, scripts[1].length);
				in.close();

				scripts[2] = new short[108];
				in = new DataInputStream(getClass().getResourceAsStream("/data2"));
				scripts[2] = readShorts(in, scripts[2].length);
				in.close();


				scripts[3] = new short[36];
				in = new DataInputStream(getClass().getResourceAsStream("/data3"));
				scripts[3] = readShorts(in, scripts[3].length);
				in.close();

				scripts[4] = new short[48];
				in = new DataInputStream(getClass().getResourceAsStream("/data4"));
				scripts[4] = readShorts(in, scripts[4].length);
				in.close();

				scripts[5] = new short[24];
				in = new DataInputStream(getClass().getResourceAsStream("/data5"));
				scripts[5] = readShorts(in, scripts[5].length);
				in.close();


				in = new DataInputStream(getClass().getResourceAsStream("/pal"));
				// Eight palettes of 780 bytes each, read from /pal.
				renderer.paletteData = new byte[8][];
				for (int i = 0; i < 8; i++) {
					renderer.paletteData[i] = readBytes(in, 780);
				}
				in.close();

			 } catch (Exception e) {
				e.printStackTrace();

			 }
        		
		// The renderer's tables are allocated, and the canvas told to resume, even when a resource
		// above failed.
		renderer.allocateTables();
        canvas.onResume(); 

		// The sine and height tables load last and outside the large try, each through a helper
		// that returns null when an IOException occurs.
		sineTable = loadShorts("/sin", 0x100);
		tileHeights = loadBytes("/alt", 0x1000);

	}

	/**
	 * This uses the record store to return *only* the value saved.
	 *
	 *
	 * @return the value saved, if it is not found it returns the
	 *         number you sent.
	 */

	private int loadSetting(String fileName, int defaultValue) {
try {
		// Opening with create set to true means asking for a missing setting creates an empty
		// store and returns defaultValue.
		RecordStore hi = RecordStore.openRecordStore(fileName, true);
		RecordEnumeration recEnum = hi.enumerateRecords(null, null, false);
		if (recEnum.hasNextElement()) {
			byte[] tempScr = recEnum.nextRecord();
			hi.closeRecordStore();
			// Only the first two bytes are read, big-endian and unsigned, so the result is 0 to
			// 65535; a saveSetting value of 70000 (0x11170) comes back as 0x1170, which is 4464.
			return (tempScr[0] << 8) & 0xFF00 | (tempScr[1] & 0xFF);
		} else {
			hi.closeRecordStore();
		}
} catch (Exception e) {
  e.printStackTrace();
 }

		// Also reached when the store could not be opened or read.
		return defaultValue;
	}

	/**
	 * Writes the checkpoint to record 1 of the "game" store: a short level, 60 × 13 ints of
	 * objects, spawn x and y as shorts, five stat ints and the elapsed time as a long, 3154 bytes
	 * in all. loadGame reads the fields back in the same order. Any exception abandons the save
	 * silently.
	 */
	public static void saveGame() {
		ByteArrayOutputStream os = null;
		DataOutputStream out = null;
		try {
			os = new ByteArrayOutputStream();
			out = new DataOutputStream(os);

			out.writeShort(savedLevel);

			for (int k = 0; k < 60; k++) {
				for (int i = 0; i < 12 + 1; i++)
				{

					out.writeInt(savedObjects[k][i]);
					
				}            
			}

			out.writeShort(savedSpawnX);
			out.writeShort(savedSpawnY);

			for (int l = 0; l < 5; l++) {
				out.writeInt(savedStats[l]);
				
			}

			out.writeLong(savedElapsed);

			byte[] data = os.toByteArray();

			// The first save adds record 1; later saves overwrite it.
			RecordStore hi = RecordStore.openRecordStore("game", true);
			if (hi.getNumRecords() == 0) {
				hi.addRecord(data, 0, data.length);

			} else {
				int recordId = 1;        

				hi.setRecord(recordId, data, 0, data.length);
			}
			hi.closeRecordStore();
			out.close();
			out = null;
			os.close();
			os = null;
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads the layout that saveGame writes into the saved fields and returns true once a record
	 * has been read. Live state is not changed here; restoreState copies it in. On first use the
	 * store is created empty and the result is false.
	 */
	public boolean loadGame() {
		try {
			RecordStore hi = RecordStore.openRecordStore("game", true);
			if (hi.getNumRecords() > 0) {
				byte[] data = hi.getRecord(1);
				if (data != null) {
					ByteArrayInputStream is = new ByteArrayInputStream(data);
					DataInputStream in = new DataInputStream(is);

					savedLevel = in.readShort() ;

					for (int k = 0; k < 60; k++) {
						for (int i = 0; i < 12 + 1; i++)
							savedObjects[k][i] = in.readInt();
					}

					savedSpawnX = in.readShort();
					savedSpawnY = in.readShort();


					for (int l = 0; l < 5; l++) {
						savedStats[l] = in.readInt();  
						
					}

					savedElapsed = in.readLong();

					in.close();
					in = null;
					is.close();
					is = null;
					hi.closeRecordStore();
					return true;
				}
			}
			hi.closeRecordStore();
		} catch (Exception e) {
			// Any read error also reports that there is no save.
			return false;
		}
		return false;
	}

	/**
	 * This will save only *one* value in the store, in place of any saved
	 * before.
	 *
	 * @param fileName
	 *            the filename to save at, if the file doesn't exist it is
	 *            created.
	 * @param value
	 *            the value to use.
	 */

	private void saveSetting(String fileName, int value) {
		byte[] tempScr = new byte[2];
		// Only the low 16 bits are kept, matching the two bytes loadSetting reads back.
		tempScr[0] = (byte) (value >> 8);
		tempScr[1] = (byte) value;

try {
	// On first use the store does not exist, so the delete throws; that is printed and the add
	// below still runs.
	RecordStore.deleteRecordStore(fileName);
 } catch(Exception e) {
  e.printStackTrace();
	}


try {
		RecordStore hi = RecordStore.openRecordStore(fileName, true);
		hi.addRecord(tempScr, 0, tempScr.length);
		// The store was deleted just before, so this add always creates the store's only record; a
		// failed delete leaves earlier records in place and loadSetting still returns the first one
		// enumerated.
		hi.closeRecordStore();
} catch(Exception e) {
  e.printStackTrace();
 }

	}

	/**
	 * Convenience method for reading fixed-sized byte arrays from files.
	 *
	 * @param in
	 *            the DataInputStream to read from.
	 * @param n
	 *            the amount of bytes to read.
	 * @return the byte array contained within the input stream.
	 * @throws IOException
	 *             if input issues happen.
	 */

	private static byte[] readBytes(DataInputStream in, int n)
	throws IOException {
		// readFully throws when the stream holds fewer than n bytes.
		byte[] data = new byte[n];
		in.readFully(data);
		return data;
	}

	/**
	 * Reads n bytes from a resource; returns null when the read fails with an IOException.
	 */
	public byte[] loadBytes(String fileName, int n) {
		byte[] result = null;
		try {
			DataInputStream in = new DataInputStream(getClass()
					.getResourceAsStream(fileName));
			result = readBytes(in, n);
			in.close();
		} catch (IOException ex) {
		}
		return result;
	}

	/**
	 * Convenience method for reading fixed-sized short arrays from files.
	 *
	 * @param in
	 *            the DataInputStream to read from.
	 * @param n
	 *            the amount of shorts to read.
	 * @return a short array contained within the input stream.
	 * @throws IOException
	 *             if input issues happen.
	 */

	private static short[] readShorts(DataInputStream in, int n)
	throws IOException {
		// Each value is a big-endian short from DataInputStream.
		short[] result = new short[n];
		for (int i = 0; i < n; i++)
			result[i] = in.readShort();
		return result;
	}

	/**
	 * Reads n shorts from a resource; returns null when the read fails with an IOException.
	 */
	private short[] loadShorts(String fileName, int n) {
		short[] result = null;
		try {
			DataInputStream in = new DataInputStream(getClass()
					.getResourceAsStream(fileName));
			result = readShorts(in, n);
			in.close();
		} catch (IOException ex) {
		}
		return result;
	}

	/**
	 * The game thread is started only once; calls after a pause only keep running true.
	 */
	public void startApp() throws MIDletStateChangeException {
		if (!running) {
			gameThread = new Thread(this);
			gameThread.start();
		}
		running = true;
	}

	/**
	 * Records the pause; getInputMask turns it into a pause press on the next frame.
	 */
	public void pauseApp() {
		pausePending = true;
	}

	public void destroyApp(boolean force)
	throws MIDletStateChangeException {
	}

	// one step of resource loading, with progress repaint every fourth step
	private void loadStep(int step, int palette) {

		// Step 79 sets state 0x45 and waits there.
		if (step == 79) 
		{
			screenState = 0x45;

			// Blocks the loading thread until screenState is changed to 0x46, repainting every 10 ms.
			while (screenState != 0x46) {
				try {

					Thread.sleep(10);

				} catch (Exception e) {
				}
				canvas.repaint();
				canvas.serviceRepaints();	
			}
		}

// Step 79 then loads a logo image into the canvas; step 10 loads another.
if (step == 79)
try {
			GameCanvas.logoImage = Image.createImage("/fox.png");
		} catch (IOException e) {
			// skip
		}


if (step == 10)
try {
			GameCanvas.logoImage = Image.createImage("/indiagames.png");
		} catch (IOException e) {
			// skip
		}

// Steps 18 to 21 and 104 to 151 build sprite images; any other step only waits a quarter
// second.
if((step >= 18 && step <= 21) || (step >= 104 && step <= 151) )
{
renderer.buildSpriteImage(step, palette);
}
else {
try {

  Thread.sleep(250);

} catch (Exception ie) {}

}

		// Each step ends with releaseSprite for that index.
		renderer.releaseSprite(step );
		canvas.loadProgress++;
		// Repaints every fourth step, at progress 4, 8, 12 and so on, to limit redraws while
		// loading.
		if ( ( canvas.loadProgress & 3 ) == 0 ) {
			canvas.repaint();
			canvas.serviceRepaints();
		}
	}

	/**
	 * Draws one character of the sprite font; unsupported characters are
	 * skipped.
	 */
	private void drawChar(int number, int pixX, int pixY, int flags) {

int rot = 0, index;

		// Glyph sprites start at 104: letters 0 to 25, digits 26 to 35, then punctuation. '(' and
		// ')' share glyph 45, with ')' mirrored and moved 8 pixels right, as is '&'.
		if (number >= 'A' && number <= 'Z') {
			index = number - 'A';
		} else if (number >= '0' && number <= '9') {
			index = number - '0' + 26;
		}
		else if (number == ':') {
			index = 36;
		} else if (number == '\'') {
			index = 37;
		} else if (number == '.') {
			index = 38;
		} else if (number == '/') {
			index = 39;
		} else if (number == '!') {
			index = 40;
		} else if (number == '?') {
			index = 41;
		} else if (number == '-') {
			index = 42;
		} else if (number == ',') {
			index = 43;
		} else if (number == '(') {
			index = 45;
		} else if (number == ')') {
			index = 45;
			rot = 4;
		} else if (number == '&') {
			rot = 4;
			index = 46;
		} else {
			// Characters not listed, such as the space, draw nothing; drawText still moves 8
			// pixels on for them.
			if (number != '@')
				return;
			index = 44;
		}

		int xAdjust = pixX;

		if (rot != 0) {
			if (index == 45)
				xAdjust = pixX + 8;
			else
				xAdjust = pixX + 8;
		}

		// The view origin is added, so text given in screen pixels stays in place as the view
		// scrolls.
		renderer.queueSprite(renderer.viewX + xAdjust,
				renderer.viewY + pixY, 104 + index, flags, rot);

}

	/**
	 * Prints text in the fixed-width sprite font, eight pixels per character
	 * and ten per line; on the menus plain text is underlined on both sides.
	 */
	public void drawText(String text, int pixX, int pixY, int flags, int lim) {
		if (currentMenu == menuTexts[0]) {
			if (!GameCanvas.softkeysVisible && screenState !=  0x14
			      && screenState !=  0x16 && screenState !=  0x37 && screenState != 0xD) 
			{
				if (flags != 0)
					return;
				// On the main menu in these states, only text with no flags is drawn, and it is
				// moved to a fixed row that depends on screenLayout.
				pixY = 190;
				switch (screenLayout) {
				case 1:
				case 2:
					pixY = 165;
					break;
				default:
					break;
				}
			}
		}
		int nextChar, i;
		int pixXExt = pixX;
		// Upper-cased because the font has letters only in upper case; lim caps the characters
		// drawn, 32 in every call here.
		String upper = text.toUpperCase();

		for (i = 0; i < upper.length() && i < lim; i++) {
			nextChar = upper.charAt(i);

			// A newline returns to the starting x, 10 pixels lower.
			if (nextChar == '\n') {
				pixXExt = pixX;
				pixY += 10;
			}
			else {

drawChar(nextChar, pixXExt, pixY, flags);

			pixXExt += 8;
			}
		}

		// Highlighted (flags 0) text on these screens gets sprite 75 at each side, 20 pixels out
		// and 18 below. It is left out while paused, for the d-pad hint, and for rows above y 50
		// on the settings screens.
		if ((currentMenu == menuTexts[0] || currentMenu == menuTexts[12] ||
				currentMenu == menuTexts[6] ||
				currentMenu == menuTexts[4] || currentMenu == menuTexts[1] || currentMenu == menuTexts[11])
				&& flags == 0 && screenState != 0x16 && screenState != 0x14
				&& screenState != 0xC && screenState != 0xB && screenState != 0x37) {

			try {
				// actors may not exist yet on the first menus; the catch covers that case.
				if ((actors[0][11] & 0x80) != 0) {
					return;
				}
			}
			catch (Exception e) {}

			if (upper.startsWith("D-PAD")) {
				return;
			}

			if (((currentMenu == menuTexts[6] || currentMenu == menuTexts[11] )
					|| currentMenu == menuTexts[12]) && pixY < 50) {
				return;
				}

			renderer.queueSprite(renderer.viewX + pixX - 20,
					renderer.viewY + pixY + 18,
					75, 2, 0);

			renderer.queueSprite(renderer.viewX + pixX + upper.length() * 8 + 20,
					renderer.viewY + pixY + 18,
					75, 2, 4);
		}

	}

	/**
	 * In the default layout the key slots 1, 5, 6 and 2 are Up, Right, Down and Left. Layouts 1
	 * and 2 move that assignment one place round in opposite directions, matching the swapped
	 * width and height that initialize sets for them.
	 */
	public boolean isUpHeld() {
		switch (screenLayout) {
		case 1:
			return canvas.keyStates[2];
		case 2:
			return canvas.keyStates[5];
		default:
			return canvas.keyStates[1];
		}
	}

	public boolean isRightHeld() {
		switch (screenLayout) {
		case 1:
			return canvas.keyStates[1];
		case 2:
			return canvas.keyStates[6];
		default:
			return canvas.keyStates[5];
		}
	}

	public boolean isDownHeld() {
		switch (screenLayout) {
		case 1:
			return canvas.keyStates[5];
		case 2:
			return canvas.keyStates[2];
		default:
			return canvas.keyStates[6];
		}
	}

	public boolean isLeftHeld() {
		switch (screenLayout) {
		case 1:
			return canvas.keyStates[6];

		case 2:
			return canvas.keyStates[1];

		default:
			return canvas.keyStates[2];
		}
	}

	/**
	 * Fire is slot 8 in every layout.
	 */
	public boolean isFireHeld() {
		return canvas.keyStates[8];
	}

	/**
	 * A set pausePending flag counts once as a press and is then cleared.
	 */
	public boolean isPausePressed() {
		// A pause request from pauseApp counts as one press and is then cleared.
		if (pausePending) {
			pausePending = false;
			return true;
		} else {
			return canvas.keyStates[13];
		}
	}

	/**
	 * Returns 0 while a refill plays, during pending actions, freezes, exit countdown, locked
	 * input or when actor flag 8 is set, so no input is taken then.
	 */
	private int getInputMask() {
		if (refilling || pendingAction > -1 || frozen == 1
				|| exitTimer > 0 || inputLocked
				|| (actors[0][11] & 8) != 0) {
			return 0;
		}

		// Bits: 1 Up, 2 Right, 4 Down, 8 Left, 16 Fire, 32 pause.
		int flags = 0;

		if (isUpHeld()) {
			flags |= 1;
		}

		if (isRightHeld()) {
			flags |= 2;
		}

		if (isDownHeld()) {
			flags |= 4;
		}

		if (isLeftHeld()) {
			flags |= 8;
		}

		if (isFireHeld()) {
			flags |= 16;
		}

		// Checked last since isPausePressed clears the pausePending flag as a side effect.
		if (isPausePressed()) {
			flags |= 32;
		}

		return flags;
	}

    /**
     * Loads resources in a fixed order with progress shown, reads settings and scores, then waits
     * for two choices made through the canvas: sound on or off (state 8) and screen layout (state
     * 10). It ends on the main menu.
     */
    public void initialize() {
        canvas.loadProgress++;

        int i;
        // Steps 0 to 89 run through loadStep with palette 2, including the logo wait at step 79.
        for(i = 0; i < 80; ++i) {
            this.loadStep(i, 2);
        }

        for(i = 80; i < 90; ++i) {
            this.loadStep(i, 2);
        }

        try {
            canvas.logoImage = Image.createImage("/title.png");
        } catch (IOException e) {
        }

        // Stored settings: "l" unlocked level, "s" score and "zz" sound mode, each 0 when missing.
        unlockedLevel = loadSetting("l", 0);
        savedScore = loadSetting("s", 0);
        soundMode = loadSetting("zz", 0);
        this.initHighScores();
        this.loadScores();
        // activeObjects must exist before any level runs.
        this.allocObjectList();
        screenState = 7;

        // wait until the sound option has been chosen
        while (bonusMode != 100) {
            // Spins on repaint until screenState becomes 8; canvas.soundOption 0 then means sound
            // on.
            if (screenState != 8) {
                canvas.repaint();
                canvas.serviceRepaints();
                continue;
            }

            if (canvas.soundOption == 0) {
                muted = 0;
            } else {
                muted = 1;
            }

            canvas.soundOption = 0;
            break;
        }

        // The remaining sprite groups are built, each with its own palette index.
        if (bonusMode != 100) {
            for (i = 207; i <= 208; ++i) {
                loadStep(i, 7);
            }
            for (i = 104; i < 151; ++i) {
                loadStep(i, 1);
            }
            loadStep(252, 6);
            for (i = 94; i < 96; ++i) {
                loadStep(i, 5);
            }
            for (i = 96; i < 104; ++i) {
                loadStep(i, 4);
            }
            for (i = 153; i < 189; ++i) {
                loadStep(i, 3);
            }
            screenState = 9;
            canvas.soundOption = 0;
            screenState = 9;
            screenLayout = 0;
            // Starts with the upright layout and simulates a press of key code 53 on the canvas.
            centerX = canvas.canvasWidth >> 3;
            centerY = canvas.canvasHeight >> 3;
            canvas.keyPressed(53);
        }

        // wait until the character has been chosen
        while (bonusMode != 100) {
            // Spins until screenState becomes 10; soundOption is then read as the layout choice 0
            // to 2.
            if (screenState != 10) {
                canvas.repaint();
                canvas.serviceRepaints();
                continue;
            }

            switch (canvas.soundOption) {
                case 0:
                    screenLayout = 0;
                    break;
                case 1:
                    screenLayout = 1;
                    break;
                case 2:
                    screenLayout = 2;
                    break;
            }

            // Turned layouts swap width and height.
            switch (screenLayout) {
                case 0:
                    centerX = canvas.canvasWidth >> 3;
                    centerY = canvas.canvasHeight >> 3;
                    break;
                case 1:
                case 2:
                    centerX = canvas.canvasHeight >> 3;
                    centerY = canvas.canvasWidth >> 3;
                    break;
            }
            break;
        }

        // The main menu is the starting screen for gameLoop.
        currentMenu = menuTexts[0];
        itemCount = currentMenu.length;
    }

	/**
	 * Main loop: after initialize, each pass shows the menus through gameLoop and then plays
	 * levels in the inner loop until a menu is asked for again or the game quits.
	 */
	public void run() {
		this.initialize();

		while (bonusMode != 100) {
			// Map /0 is loaded while bonusMode is 0, before the menu.
			if (bonusMode == 0) {
				try {
                            DataInputStream in = new DataInputStream(this
                                            .getClass().getResourceAsStream("/0"));

                            this.loadMap(in);
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (bonusMode == 0) {
				canvas.rebuildHud();
			}

			if (bonusMode == 0) {
				renderer.initBuffers(centerX, centerY, screenLayout);
			}

			screenState = 15;
			System.gc();

			canvas.gameRunning = true;
			canvas.softkeysVisible = false;

			// The menu starts from level 0 and sets bonusMode to the chosen level.
			bonusMode = 0;
			actorCount = 1;
			cameraActor = 0;

			this.gameLoop();

			// Seed 42 makes object start offsets and enemy choices the same in every game.
			gameRandom = new Random(42L);
			frameHeader = new int[2];
			this.initActors();

			screenState = 100;
			pausePending = false;

			while (bonusMode != 100) {
				// After the ending, state 12 with bonusMode 9 or more sends play to the high-score
				// screen.
				if (screenState == 12 && bonusMode >= 9) {
					menuIndex = 0;
					currentMenu = menuTexts[5];

					itemCount = currentMenu.length;
					backToMenu = 0;
					break;
				}

				// Waits while screenState is 11 or 12, until it is changed elsewhere.
				if (screenState == 11 || screenState == 12) {
					continue;
				}

				if (backToMenu == 1) {
					renderer.setTileGeometry(centerX, centerY,
							screenLayout);

					// cursor 1 returns to the main menu; otherwise the high-score screen opens.
					if (canvas.cursor == 1) {
						currentMenu = menuTexts[0];
					} else {
						menuIndex = 0;
						currentMenu = menuTexts[5];
					}

					itemCount = currentMenu.length;
					backToMenu = 0;
					break;
				}

				canvas.softkeysVisible = false;

				// Normal levels that are not being resumed play their cutscene first; playScene
				// sets state 55 when it is done or skipped.
				while (bonusMode != 100 && !resuming && bonusMode < 4) {
					this.playScene();

					if (screenState != 22) {
						screenState = 55;
						break;
					}
				}

				renderer.clearQueue();

				// The level's intro text stays up until Fire is pressed.
				while (bonusMode != 100 && screenState == 55 && bonusMode < 4) {
					if (levelTextEn == null) {
						this.initStory();
					}

					// The text block starts (lines + 5) × 4 pixels above the centre: 11 lines with
					// centerY 26 start at y 40.
					int y = (centerY - levelTextEn[bonusMode].length - 5) << 2;

					renderer.clearQueue();

					if (isFireHeld()) {
						pausePending = false;
						screenState = 56;
						break;
					}

					for (byte i = 0; i < levelTextEn[bonusMode].length; ++i) {
						try {
							drawText(levelTextEn[bonusMode][i],
									(centerX - levelTextEn[bonusMode][i]
											.length()) << 2,
									y + 12 * i,
									1, 32);
						} catch (Exception ex) {
							System.out.println("error " + ex);
						}
					}

                   drawText("d-pad", (centerX << 2) - (2 << 2), ((centerY - 2) << 3) + 2, 0, 32);
					canvas.repaint();
					canvas.serviceRepaints();
				}

				if (backToMenu == 1) {
					renderer.setTileGeometry(centerX, centerY,
							screenLayout);

					if (canvas.cursor == 1) {
						currentMenu = menuTexts[0];
					} else {
						menuIndex = 0;
						currentMenu = menuTexts[5];
					}

					itemCount = currentMenu.length;
					backToMenu = 0;
					break;
				}

				int prevCamX = 0;

				// Shots and effects start empty on every level.
				this.initShotQueue();
				this.initEffectQueue();

				// "Loading.." is shown for five 60 ms frames before normal and resumed levels.
				if (resuming || bonusMode < 4) {
					byte previousState = screenState;

					for (int i = 0; i < 5; ++i) {
						canvas.softkeysVisible = false;

						screenState = 13;
						renderer.clearQueue();
						drawText("Loading..", (centerX - 9) << 2, (centerY - 2 - 1) << 2, 1, 32);
						canvas.repaint();
						canvas.serviceRepaints();

						try {
							Thread.sleep(60L);
						} catch (Exception exception) {
						}
					}

					screenState = previousState;
				}

				canvas.softkeysVisible = true;

				// Level file "/" + hex level: the map, then spawn and exit rectangle as six shorts
				// in tiles (shifted here to pixels), the title as UTF, an object count, and per
				// object a type byte, x and y shorts and type-specific bytes.
				try {
					DataInputStream dis = new DataInputStream(
							this.getClass().getResourceAsStream(
									"/" + Integer.toHexString(bonusMode)));

					this.loadMap(dis);

					// Reaching a normal level unlocks it for the picker and starts the level
					// clock.
					if (bonusMode < 4) {
						if (unlockedLevel < bonusMode) {
							unlockedLevel = bonusMode;
							this.saveSetting("l", unlockedLevel);
						}

						pausedAt = System.currentTimeMillis();
					}

					this.resetState();

					spawnX = dis.readShort() << 3;
					spawnY = dis.readShort() << 3;

					boundsLeft = dis.readShort() << 3;
					boundsTop = dis.readShort() << 3;
					boundsRight = dis.readShort() << 3;
					boundsBottom = dis.readShort() << 3;

					// A level entered from a completed one clears the per-life state again.
					if (bonusNext == 1) {
						this.resetState();
						bonusNext = 0;
					}

					hudText = dis.readUTF();

					int objCount = dis.readUnsignedByte();
					// Must run after loadMap has set the map size, and before any object is
					// linked.
					this.initMapCells();

					int cellIndex = 0;

					for (int objIndex = 0; objIndex < objCount; ++objIndex) {
						// initMapCells has just allocated zeroed rows, so fields not set below
						// start at 0.
						int obj[] = objectStates[objIndex];
						int type = dis.readUnsignedByte();
						int x = dis.readShort();
						int y = dis.readShort();

						obj[0] = type;

						// Type 3 positions are stored in pixels and the others in tiles. x and y
						// end up in tiles for the cell box either way.
						if (type != 3) {
							obj[2] = x << 3;
							obj[3] = y << 3;
						} else {
							obj[2] = x;
							obj[3] = y;
							x >>= 3;
							y >>= 3;
						}

						int x1 = 0;
						int y1 = 0;
						int x2 = 0;
						int y2 = 0;

						switch (type) {
						case 0:
							obj[4] = dis.readUnsignedByte();
							x1 = x - 1;
							y1 = y - 1;
							x2 = x + 0;
							y2 = y + 0;
							break;

						// Type 1: w tiles × 16 gives the range in half-pixels, since the hover
						// offset is halved when drawn.
						case 1: {
							int w = dis.readUnsignedByte();
							int h = dis.readUnsignedByte();

							obj[5] = w << 4;
							obj[6] = h << 4;
							// & 2147483647 clears the sign, so % gives a start offset from 0 to
							// the range.
							obj[7] = (gameRandom.nextInt() & 2147483647) % (obj[5] + 1);
							obj[8] = (gameRandom.nextInt() & 2147483647) % (obj[6] + 1);

							x1 = x - 1 - 16 - 8;
							y1 = y - 1;
							x2 = x + w + 16 + 8;
							y2 = y + h + 16 + 8;
						}
							break;

						case 2:
						case 12:
						case 20:
						case 27:
						case 29: {
							int speed = dis.readUnsignedByte();

							// Walkers: the byte is the walking range in tiles, turned into pixels,
							// with a random start offset and direction.
							obj[5] = speed << 3;
							obj[6] = (gameRandom.nextInt() & 2147483647) % (obj[5] + 1);
							obj[8] = gameRandom.nextInt() & 1;

							x1 = x - 7;
							y1 = y - 4;
							x2 = x + 0 + speed + 6;
							y2 = y + 0 - 1;
						}
							break;

						case 3:
						case 28: {
							x1 = x - 2;
							y1 = y;
							x2 = x + 1;
							y2 = y + 3;
						}
							break;

						case 4: {
							int w = dis.readUnsignedByte();
							int h = dis.readUnsignedByte();

							obj[5] = w << 3;
							obj[6] = h << 3;

							x1 = x - 2;
							y1 = y;
							x2 = x + 0 + w + 1;
							y2 = y + 0;
						}
							break;

						case 5: {
							int w = dis.readUnsignedByte();
							int h = dis.readUnsignedByte();

							obj[5] = w << 3;
							obj[6] = h << 3;

							x1 = x - 2;
							y1 = y;
							x2 = x + 0 + 1;
							y2 = y + 0 + w;
						}
							break;

						case 6: {
							obj[5] = dis.readUnsignedByte();

							x1 = x - 2;
							y1 = y - 3;
							x2 = x + 0 + 1;
							y2 = y + 0 - 1;
						}
							break;

						case 9: {
							int w = dis.readUnsignedByte();

							// Type 9: the range is shifted by 11, pixels times 256, matching its
							// 1/256-pixel offset.
							obj[5] = w << 11;
							obj[6] = (gameRandom.nextInt() & 2147483647) % (obj[5] + 1);
							obj[10] = gameRandom.nextInt() & 1;

							x1 = x - 4;
							y1 = y - 4;
							x2 = x + 0 + w + 3;
							y2 = y + 0 + 6;
						}
							break;

						case 7: {
							int w = dis.readUnsignedByte();
							int h = dis.readUnsignedByte();

							obj[5] = w << 3;
							obj[6] = (gameRandom.nextInt() & 2147483647) % (obj[5] + 1);
							obj[8] = gameRandom.nextInt() & 1;
							obj[10] = h;

							x1 = x - 6;
							y1 = y - 4;
							x2 = x + 0 + w + 6;
							y2 = y + 0 - 1;
						}
							break;

						case 11:
						case 21: {
							x1 = x - 1;
							y1 = y;
							x2 = x + 0;
							y2 = y + 2;
						}
							break;

						case 13: {
							int moveType = dis.readUnsignedByte();

							// The chain's pivot sits at the centre of its tile.
							obj[2] += 4;
							obj[3] += 4;
							obj[5] = moveType;

							x1 = x - 10;
							y1 = y - 2;
							x2 = x + 10;
							y2 = y + 10;
						}
							break;

						case 14: {
							int w = dis.readUnsignedByte();
							int h = dis.readUnsignedByte();

							obj[5] = w << 3;
							obj[6] = h << 3;

							x1 = x - 2;
							y1 = y;
							x2 = x + 0 + w + 1;
							y2 = y + 0;
						}
							break;

						case 16: {
							obj[4] = dis.readUnsignedByte();

							x1 = x - 1;
							y1 = y - 1;
							x2 = x + 0;
							y2 = y + 8;
						}
							break;

						case 17: {
							obj[11] = dis.readUnsignedByte();

							x1 = x - 1;
							y1 = y - 1;
							x2 = x + 0;
							y2 = y + 0;
						}
							break;

						case 19: {
							int range = dis.readUnsignedByte();

							obj[10] = 0;
							// The hand starts 50 pixels up and left of its anchor.
							obj[6] = obj[2] - 50;
							obj[7] = obj[3] - 50;

							x1 = x - 6;
							y1 = y - 6;
							x2 = x + 0 + range + 5;
							y2 = y + 0 + 3;
						}
							break;

						case 24:
						case 25: {
							// Triggers start 40 below their resting offset and play when an actor
							// comes near.
							obj[4] = dis.readUnsignedByte();
							obj[6] = -40;
							obj[7] = -40;

							x1 = x - 1;
							y1 = y - 1;
							x2 = x + 0;
							y2 = y + 0;
						}
							break;

						case 23: {
							int w = dis.readUnsignedByte();

							obj[5] = w << 3;
							obj[6] = (gameRandom.nextInt() & 2147483647) % (obj[5] + 1);
							obj[8] = gameRandom.nextInt() & 1;

							x1 = x + 0;
							y1 = y - 4;
							x2 = x + 0 + w + 6;
							y2 = y + 0 - 1;
						}
							break;

						case 26: {
							int w = dis.readUnsignedByte();

							obj[10] = 1;
							obj[6] = obj[2] + 50;
							obj[7] = obj[3] - 50;

							x1 = x - 6 - 5;
							y1 = y - 6;
							x2 = x + 0 + w + 5 + 16;
							y2 = y + 0 + 3;
						}
							break;
						}

						// x1 to y2 are in tiles; >> 3 turns them into 64-pixel cells, clamped to
						// the grid.
						int tileX1 = x1 >> 3;
						int tileY1 = y1 >> 3;
						int tileX2 = x2 >> 3;
						int tileY2 = y2 >> 3;

						if (tileX1 < 0) {
							tileX1 = 0;
						}

						if (tileY1 < 0) {
							tileY1 = 0;
						}

						if (tileX2 >= cellColumns) {
							tileX2 = cellColumns - 1;
						}

						if (tileY2 >= cellRows) {
							tileY2 = cellRows - 1;
						}

						int baseIndex = tileX1 + tileY1 * cellColumns;

						// link the object into the list of every map cell it covers
						for (int ty = tileY1; ty <= tileY2; ++ty, baseIndex += cellColumns
								- (tileX2 - tileX1 + 1)) {
							for (int tx = tileX1; tx <= tileX2; ++tx, ++baseIndex) {
								// New entries go to the front of each list. One entry is used per
								// covered cell, up to 512 across all objects.
								cellFlags[cellIndex] = (byte) objIndex;
								cellNext[cellIndex] = cellHead[baseIndex];
								cellHead[baseIndex] = (short) cellIndex++;
							}
						}
					}

					// A resume loads and restores the checkpoint before the actors are placed at
					// its spawn.
					if (resuming) {
						this.loadGame();
						this.restoreState();
					}

					this.resetActors();

					if (resuming) {
						resuming = false;
					}

					// A fresh checkpoint is saved at every level start, at the spawn point; a
					// resume saves again what it has just restored.
					this.snapshotState(spawnX, spawnY);
					saveGame();

					dis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// The play view uses centerY - 2, 16 pixels shorter than the menu view.
				renderer.setTileGeometry(centerX, centerY - 2, screenLayout);

				cameraLeadX = 0;
				cameraOffsetY = 0;

				int prevCamY = -16;

				// The camera starts centred on the followed actor, matching the position
				// renderFrame computes.
				renderer.setScroll(actors[cameraActor][0] - (centerX << 2),
						actors[cameraActor][1] - ((centerY - 2) << 2) - 16);

				if (muted == 0) {
					if (soundMode == 0) {
						try {
							// Music track: level + 1, capped at 5, looping.
							int id = bonusMode + 1;

							if (id > 4) {
								id = 5;
							}

							for (int a = 0; a < sounds.length; ++a) {
								sounds[a].stop();
							}

							if (soundMode == 0) {
								sounds[id].setLoopCount(-1);
							} else {
								sounds[id].setLoopCount(1);
							}

							sounds[id].start();
						} catch (Exception ex) {
							System.out
									.println(" sound started error 5" + ex);
						}
					}
				}


				this.inputLocked = false;

				// Runs frames until the level is left. Once inputLocked is set, the loop continues
				// until the fade completes and the exit countdown reaches 60; screenState 1 or
				// bonusMode 100 also ends it.
				while ((!this.inputLocked || canvas.fadeFrames < 8 || exitTimer < 60
						&& exitTimer > 0)
						&& bonusMode != 100
						&& screenState != 1) {
					// States 11 and 12 pause the level: the loop repaints until they change,
					// without running frames.
					if (screenState == 11 || screenState == 12) {
						// Dialog states 11 and 12 spin on repaint until another thread changes
						// screenState; pausePending is cleared so a queued press is not taken as
						// action.
						while (screenState == 11 || screenState == 12) {
							pausePending = false;
							canvas.repaint();
							canvas.serviceRepaints();
						}
						continue;
					}

					// The frame counter and shake start are carried from one frame to the next.
					FrameState pos = this.renderFrame(prevCamX, prevCamY);
					prevCamX = pos.x;
					prevCamY = pos.y;
				}

				// An actor [5] of 0 leaves the level loop.
				if (actors[cameraActor][5] != 0) {
					// Finishing a normal level continues with its bonus level, bonusMode + 4.
					if (bonusNext == 1) {
						bonusMode = 4 + bonusMode;
						continue;
					}

					if (bonusNext == 2) {
						bonusMode = returnLevel;
						continue;
					}

					// Finishing bonus level n + 4 (other than 7) goes on to normal level n + 1;
					// bonus 5 leads to level 2.
					if (bonusMode >= 4 && bonusMode != 7 && this.inputLocked) {
						bonusMode -= 4;
						bonusMode++;
					}

					// Finishing the last bonus level leads to the ending.
					if (bonusMode == 7 && this.inputLocked) {
						bonusMode = 8;
					}

					while (bonusMode == 8 && backToMenu == 0 && bonusMode != 100) {
						this.playEnding();

						if (screenState != 22) {
							bonusMode = 9;
							break;
						}
					}

					// After the ending, state 12 is held until bonusMode is changed elsewhere.
					while (bonusMode == 9) {
						screenState = 12;
						canvas.repaint();
						canvas.serviceRepaints();
					}
				} else
					break;
			}

			// A request to go back to the menu resets the geometry and opens the main menu before
			// the next pass.
			if (backToMenu == 1) {
				renderer.setTileGeometry(centerX, centerY, screenLayout);
				currentMenu = menuTexts[0];
				itemCount = currentMenu.length;
			}
		}
	}
}
