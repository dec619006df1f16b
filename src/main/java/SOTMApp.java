import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class SOTMApp extends MIDlet implements Runnable {

        public static boolean paused = false;
        public static boolean confirmReset = false;
        public static int phase = 0;
        public static int health = 0;
        public static int levelIndex = 0;
        public static int stepSize = 8;
        public static byte attackState = 0;
        public static byte bonusState = 0;
        public static int loopMode = 0;
        public static int lastSelection = -1;
        public static int bonusScore = 0;
        public static boolean bossDefeated;
        public static boolean attacking;
        public static int checkpoint = 0;
        public static byte facing = 0;
        public static int blinkTimer = 0;
        public static byte currentRoom = -1;
        public static int centerX;
        public static int centerY;
        public static int reserveCount;
        public static int characterId = 0;
        public byte animFrame = 0;
        public byte climbState = 0;
        public byte frozen = 0;
        public static int lastAnimState;
        public static Player[] sounds = new Player[16];
        // Ring buffer of queued events, 7 values each
        private static int eventQueue[][];
        private static byte soundsLoading[];
        private static int scrollX;
        private static int soundTail;
        public boolean waiting = false;
        public static byte menuState = 0;
        public static byte subState = 0;
        public static int timer = 0;
        public short exitTimer = 0;
        public static byte difficulty = 0;
        public static long pausedAt = 0L;
        private static short levelData[][];
        public static long lastFrameTime = 0L;
        public static short pendingAction = -1;
        public static String currentMessage;
        public static long frameTimeStamp = 0L;
        public static String levelTextEn[][];
        public String highScoreNames[];
        public long timestamps[];
        public int newScoreRank = 0;
        // Ring buffer of queued block events, 6 values each
        private static int blockEvents[][];
        private static byte blockFreeSlots[];
        private static int blockHead;
        private static int blockTail;
        private static int mapWidth2Shift;
        private static int mapHeight;
        private static short cellTiles[];
        private static short cellIndices[];
        private static byte cellFlags[];
        private static int objectStates[][];
        private static int levelScores[][];
        private static int savedSpawnX = 0;
        private static int bonusCount = 0;
        private static int savedLevel = 0;
        private static int highScores[] = new int[5];
        private static long lastUpdate = 0L;
        private static byte debugSkip;
        public static byte climbing;
        public static short shakeTimer = -1;
        private final byte dirOffsets[] = {
                0, 1, 1, 2, 2, 2, 1, 1, 0, -1, -1, -2, -2, -2, -1, -1
        };
        private static int enemyCount;
        private static int currentRoomIndex;
        public static int[][] actors;
        private static int mapWidth;
        private static int levelHeight;
        private final int maxLevel;
        private int mapId;
        private int frameData[];
        private static short sineTable[];
        private static byte tileBytes[];
        private static final byte sinTable[] = {
                0, 25, 51, 76, 100, 123, -112, -92, -74, -58, -44, -31, -21, -13, -7, -3
        };
        private static Thread gameThread;
        public static TileMapRenderer renderer;
        private static GameScreen gameScreen;
        private boolean running;
        public boolean loaded;
        public static String[][] menuTexts;
        public static final String[] pauseMenu = {
                "GAME PAUSED", "", "", "RESUME", "SOUND", "MENU"
        };
        public static int soundMode;
        private static int keyState;
        private static int itemCount;
        private static Random random;
        private static Random gameRandom;
        public static String currentMenu[];
        private static int totalBytesToLoad;
        public static int bonusMode;
        private static int spawnX;
        private static int spawnY;
        public static int boundsLeft;
        public static int boundsTop;
        public static int boundsRight;
        public static int boundsBottom;
        private static String hudText;
        private static int cameraY;
        private static int scrollOffsetY;
        private static int frameHeader[];
        public int frameCounter;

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
     * Adds the level result to the total in actors[0][8]. Example: 125 s since pausedAt gives the
     * message "2:05" and a time bonus of 500 - 125 = 375. The bonus stays at 0 once 500 s have
     * passed.
     */
    public void updateScore(boolean timed) {
        frameTimeStamp = System.currentTimeMillis();
        if ((((frameTimeStamp - pausedAt) / 1000L) % 60L) < 10) {
            currentMessage = (((frameTimeStamp - pausedAt) / 1000L) / 60L) + ":0" + (((frameTimeStamp - pausedAt) / 1000L) % 60L);
        } else {
            currentMessage = (((frameTimeStamp - pausedAt) / 1000L) / 60L) + ":" + (((frameTimeStamp - pausedAt) / 1000L) % 60L);
        }
        int i = (int) (500L - ((frameTimeStamp - pausedAt) / 1000L));
        if (i < 0) {
            i = 0;
        }
        // Without the timer, the bonus is set to minus the lives term so that the two cancel and
        // only actors[0][6] * 100 + bonusScore remains.
        if (!timed) {
            i = -(actors[0][4] * 100);
        }
        int j = i + (actors[0][6] * 100 + bonusScore + actors[0][4] * 100);
        actors[0][8] += j;
    }

    public void initHighScores() {
        highScoreNames = new String[]{
            "AAAA", "BBBB", "CCCC", "DDDD", "EEEE"
        };
        timestamps = new long[]{
            0L, 0L, 0L, 0L, 0L
        };
    }

    /**
     * Returns 1 when the score in actors[0][8] beats a table entry and records that place in
     * newScoreRank. Entries from that place down are shifted one step to open the slot, and the
     * last one falls off. The score and name themselves are not written here. A strict comparison
     * means an equal score ranks below the existing one. A score of 0 never ranks.
     */
    public byte findScoreRank() {
        if (actors[0][8] == 0) {
            return 0;
        }
        for (byte byte0 = 0; byte0 < 5; byte0++) {
            if (timestamps[byte0] < actors[0][8] && actors[0][8] != 0) {
                byte byte1 = 4;
                do {
                    if (byte1 <= byte0) {
                        break;
                    }
                    timestamps[byte1] = timestamps[byte1 - 1];
                    highScoreNames[byte1] = highScoreNames[byte1 - 1];
                    byte1--;
                } while (true);
                newScoreRank = byte0;
                return 1;
            }
        }

        return 0;
    }

    /**
     * Record 1 holds five pairs of (UTF name, long score) in rank order. Any read error leaves the
     * tables as they were or partly filled.
     */
    public void loadScores() {
        ByteArrayInputStream bytearrayinputstream = null;
        DataInputStream datainputstream = null;
        try {
            RecordStore recordstore = RecordStore.openRecordStore("scores", true);
            if (recordstore.getNumRecords() > 0) {
                byte abyte0[] = recordstore.getRecord(1);
                if (abyte0 != null) {
                    bytearrayinputstream = new ByteArrayInputStream(abyte0);
                    datainputstream = new DataInputStream(bytearrayinputstream);
                    for (byte byte0 = 0; byte0 < 5; byte0++) {
                        highScoreNames[byte0] = datainputstream.readUTF();
                        timestamps[byte0] = datainputstream.readLong();
                    }

                }
                datainputstream.close();
                bytearrayinputstream.close();
            }
            recordstore.closeRecordStore();
        } catch (Exception _ex) {
        }
    }

    public void saveScores() {
        ByteArrayOutputStream bytearrayoutputstream = null;
        DataOutputStream dataoutputstream = null;
        try {
            bytearrayoutputstream = new ByteArrayOutputStream();
            dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            for (byte byte0 = 0; byte0 < 5; byte0++) {
                dataoutputstream.writeUTF(highScoreNames[byte0]);
                dataoutputstream.writeLong(timestamps[byte0]);
            }

            byte abyte0[] = bytearrayoutputstream.toByteArray();
            // The first save creates record 1, and later saves overwrite it, so the layout must
            // match loadScores.
            RecordStore recordstore = RecordStore.openRecordStore("scores", true);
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

    private static void initSoundQueue() {
        eventQueue = new int[8][7];
        soundsLoading = new byte[8];
        scrollX = 0;
        soundTail = 0;
        for (int i = 0; i < 8; i++) {
            soundsLoading[i] = (byte) i;
        }

    }

    /**
     * blockFreeSlots-style scheme with 8 slots: scrollX counts slots taken and soundTail counts
     * slots returned. The queue is full when scrollX reaches soundTail + 8, and a further event is
     * then dropped silently. Both counters only grow, and "& 7" maps them onto the 8-entry free
     * list.
     */
    private static void queueSoundEvent(int type, int x, int y, int dx, int dy, int duration, int flags) {
        if (soundMode == 0 && loopMode == 1) {
            try {
                for (int j = 10; j < sounds.length; j++) {
                    sounds[j].stop();
                }

                sounds[10].start();
            } catch (Exception _ex) {
            }
        }
        // A full queue drops the event, but the sound above has already been started.
        if (scrollX < soundTail + 8) {
            int ai[] = eventQueue[soundsLoading[scrollX++ & 7]];
            ai[0] = type;
            ai[1] = x;
            ai[2] = y;
            ai[3] = dx;
            ai[4] = dy;
            ai[5] = duration;
            ai[6] = flags;
        }
    }

    private static void queueSoundEventShort(int type, int x, int y, int dx, int dy, int duration) {
        queueSoundEvent(type, x, y, dx, dy, duration, 0);
    }

    /**
     * Hands slot i back by writing it at the tail of the free list. Type 0 marks the slot as
     * unused. Each slot must be returned at most once, or two events would share one row.
     */
    private static void queueSoundId(int i) {
        eventQueue[i][0] = 0;
        soundsLoading[soundTail++ & 7] = (byte) i;
    }

    private static void initBlockQueue() {
        blockEvents = new int[32][6];
        blockFreeSlots = new byte[32];
        blockHead = 0;
        blockTail = 0;
        for (int i = 0; i < 32; i++) {
            blockFreeSlots[i] = (byte) i;
        }

    }

    /**
     * Same ring scheme as the sound queue with 32 slots: blockHead counts takes, blockTail counts
     * returns, and "& 31" wraps both. When all 32 slots are taken the event is dropped without
     * notice.
     */
    private static void queueBlockEvent(int type, int x, int y, int dx, int dy, int duration) {
        if (blockHead < blockTail + 32) {
            int ai[] = blockEvents[blockFreeSlots[blockHead++ & 31]];
            ai[0] = type;
            ai[1] = x;
            ai[2] = y;
            ai[3] = dx;
            ai[4] = dy;
            ai[5] = duration;
        }
    }

    private static void queueBlockEventShort(int type, int x, int y, int dx) {
        queueBlockEvent(type, x, y, dx, 0, 0);
    }

    /**
     * Returns block slot i to the free list and marks it unused with type 0. Each slot must be
     * returned only once.
     */
    private static void queueBlockId(int i) {
        blockEvents[i][0] = 0;
        blockFreeSlots[blockTail++ & 31] = (byte) i;
    }

    /**
     * Cells are 8 map units on a side. -1 marks a cell with nothing assigned.
     */
    private void initMapCells() {
        mapWidth2Shift = mapWidth >> 3;
        mapHeight = levelHeight >> 3;
        cellTiles = new short[mapWidth2Shift * mapHeight];
        for (int i = 0; i < mapWidth2Shift * mapHeight; i++) {
            cellTiles[i] = -1;
        }

        cellIndices = new short[512];
        cellFlags = new byte[512];
        objectStates = new int[60][13];
    }

    /**
     * Copies all 60 object rows for a later restore. Types 24 and 25 are stored with fields 6 and
     * 7 at -40 and field 11 cleared, so a restore brings them back in that state. The elapsed play
     * time is kept rather than the clock, so restoreState can rebase pausedAt and exclude the time
     * spent in between.
     */
    private void snapshotState(int x, int y) {
        savedLevel = bonusMode;
        levelScores = new int[60][13];
        for (int k = 0; k < 60; k++) {
            if (objectStates[k][0] == 24 || objectStates[k][0] == 25) {
                for (int m = 0; m < 13; m++) {
                    levelScores[k][m] = objectStates[k][m];
                }

                levelScores[k][6] = -40;
                levelScores[k][7] = -40;
                levelScores[k][11] = 0;
                continue;
            }
            for (int l = 0; l < 13; l++) {
                levelScores[k][l] = objectStates[k][l];
            }

        }

        savedSpawnX = x;
        bonusCount = y;
        highScores[0] = actors[0][4];
        highScores[1] = actors[0][6];
        highScores[2] = actors[0][7];
        highScores[3] = actors[0][8];
        highScores[4] = bonusScore;
        lastUpdate = System.currentTimeMillis() - pausedAt;
    }

    /**
     * Requires snapshotState to have run first, since levelScores is created there. Example: 90
     * 000 ms saved gives pausedAt = now - 90 000, so the timer shows 1:30 again.
     */
    public void restoreState() {
        for (int i = 0; i < 60; i++) {
            for (int j = 0; j < 13; j++) {
                objectStates[i][j] = levelScores[i][j];
            }

        }

        spawnX = savedSpawnX;
        spawnY = bonusCount;
        actors[0][4] = highScores[0];
        actors[0][6] = highScores[1];
        actors[0][7] = highScores[2];
        actors[0][8] = highScores[3];
        bonusScore = highScores[4];
        pausedAt = System.currentTimeMillis() - lastUpdate;
    }

    /**
     * Every actor starts with field 5 at 3.
     */
    private void initObjects() {
        GameScreen.frameOffsets = new byte[]{
            0, 0, 0, 0, 0, 0
        };
        actors = new int[enemyCount][13];
        for (int i = 0; i < actors.length; i++) {
            actors[i][5] = 3;
        }
    }

    /**
     * Places actors 32 apart starting at the spawn point. Lives (6) and counters are reset only
     * when bonusMode is below 4 and the game is not paused. Otherwise the loop stops after the
     * first actor, leaving the others in place.
     */
    public void resetObjects() {
        currentRoom = -1;
        for (int i = 0; i < actors.length; i++) {
            actors[i][0] = spawnX + i * 32;
            actors[i][1] = spawnY;
            actors[i][2] = 0;
            actors[i][3] = 0;
            actors[i][9] = 0;
            actors[i][10] = 0;
            actors[i][11] = 24;
            if (bonusMode < 4 && !paused) {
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
     * Does nothing after the boss is beaten or while bonusState is 1. A hit with lives left knocks
     * the actor back by 768 sideways (toward the side given by flag) and 1280 upward, sets the hit
     * bit and clears bit 16. Losing the last life stops every sound and queues block event type 8
     * at the actor's position scaled by 256.
     */
    private void hitPlayer(int i, int j, boolean flag) {
        if (bossDefeated || bonusState == 1) {
            return;
        }
        int[] ai = actors[i];
        // Bit 8 of the state flags marks the actor as already hit
        if ((ai[11] & 8) == 0) {
            ai[9] = j;
            attackState = 0;
            attacking = false;
            health = 0;
            if (climbing == 1) {
                shakeTimer = -1;
                climbing = 0;
            }
            ai[4]--;
            if (ai[4] > 0) {
                if (soundMode == 0 && loopMode == 1) {
                    try {
                        for (int k = 10; k < sounds.length; k++) {
                            sounds[k].stop();
                        }

                        sounds[13].start();
                    } catch (Exception _ex) {
                    }
                }
                ai[2] = flag ? 768 : -768;
                ai[3] = -1280;
                ai[11] |= 8;
                ai[11] &= 0xffffffef;
            } else {
                if (soundMode == 0 && loopMode == 1) {
                    try {
                        for (int l = 0; l < sounds.length; l++) {
                            sounds[l].stop();
                        }

                        sounds[15].start();
                    } catch (Exception _ex) {
                    }
                }
                queueBlockEvent(8, 0, ai[0] << 8, ai[1] << 8, i, -1280);
            }
        }
    }

    /**
     * Each dimension is read as an exponent: a byte of 6 gives 64 tiles. The old map is released
     * and collected first so that both arrays are never held together. A read error leaves the map
     * partly loaded.
     */
    private void loadMap(DataInputStream datainputstream) {
        try {
            renderer.tileMap = null;
            System.gc();
            // Map dimensions are stored as powers of two
            mapWidth = (short) (1 << (int) datainputstream.readUnsignedByte());
            levelHeight = (short) (1 << (int) datainputstream.readUnsignedByte());
            renderer.mapWidthTiles = mapWidth;
            renderer.spareInt = levelHeight;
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
     * Clears per-life state only. Lives, score and level stay as they are.
     */
    public void resetState() {
        phase = 0;
        bonusState = 0;
        phase = 0;
        bossDefeated = false;
        climbing = 0;
        attackState = 0;
        exitTimer = 0;
        health = 0;
        attacking = false;
        debugSkip = 0;
    }

    /**
     * Takes coordinates in map units, 8 per tile. Outside the sides or below the bottom it returns
     * 0xffff, and above the top it returns 0xfffe, so callers can tell the two apart from real
     * tiles.
     */
    private int getTile(int i, int j) {
        if (i < 0 || i >= mapWidth << 3 || j >= levelHeight << 3) {
            return 0xffff;
        }
        if (j < 0) {
            return 65534;
        }
        return renderer.tileMap[(i >> 3) + (j >> 3) * mapWidth];
    }

}
