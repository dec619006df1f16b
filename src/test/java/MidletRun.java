import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/**
 * Runs SOTMApp in MicroEmulator's headless host, as the phone would, and presses its keys
 * through GameCanvas.keyPressed/keyReleased. The game is one static state per JVM, so each test
 * class plays one scenario with its test methods in name order.
 */
final class MidletRun {

    /**
     * The negative key codes the canvas receives for the direction keys, Fire and the two soft
     * keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    private MidletRun() {
    }

    /** Starts the MIDlet and waits for the sound question. */
    static void start() throws Exception {
        Thread host = new Thread(new Runnable() {
            public void run() {
                // The system class loader lets the tests read the same static SOTMApp fields the
                // game runs on. RMS is kept in memory.
                Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "SOTMApp"});
            }
        });
        // A daemon thread, so the emulator does not keep the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        waitFor("the sound question", 120000, new Condition() {
            public boolean holds() {
                // Keys go through TileMapRenderer.canvas, so it must be set before any press.
                return SOTMApp.screenState == 7 && TileMapRenderer.canvas != null;
            }
        });
    }

    /** Starts the MIDlet, answers the sound question with the given soft key and waits for the main menu. */
    static void startToMenu(int soundKey) throws Exception {
        start();
        press(soundKey);
        waitFor("the main menu", 120000, new Condition() {
            public boolean holds() {
                // Menus are told apart by identity with their menuTexts entry.
                return SOTMApp.screenState == 1 && SOTMApp.currentMenu == SOTMApp.menuTexts[0];
            }
        });
        pause(300);
    }

    /** In a world (not a scene, story page or dialog) with the hero alive. */
    static boolean playing() {
        // Screens 100 and 56 are play. HP above 0 excludes a death still falling.
        return (SOTMApp.screenState == 100 || SOTMApp.screenState == 56) && SOTMApp.actors[0][4] > 0;
    }

    static int[] hero() {
        return SOTMApp.actors[0];
    }

    static int[] obj(int i) throws Exception {
        return ((int[][]) get("objectStates"))[i];
    }

    /** Answers "Life Lost! Continue?" with Yes. */
    static void continueAfterLifeLost() throws Exception {
        // Releases every direction, so a key held from play does not move the dialog cursor.
        for (int key : new int[] {UP, DOWN, LEFT, RIGHT}) {
            up(key);
        }
        pause(300);
        // Row 7 is Yes.
        if (GameCanvas.cursor != 7) {
            press(DOWN);
        }
        press(FIRE);
        waitFor("play after continue", 120000, MidletRun::playing);
    }

    /** Skips the world's scene and story page as a player would, until the hero is in control (HP 5, not 6). */
    static void enterWorld(int world) throws Exception {
        waitFor("the scene of world " + world, 120000, () -> SOTMApp.screenState == 22);
        org.junit.Assert.assertEquals(world, SOTMApp.bonusMode);
        pressUntil(FIRE, "the story page", () -> SOTMApp.screenState == 55);
        org.junit.Assert.assertEquals(world, SOTMApp.bonusMode);
        pressUntil(FIRE, "play", MidletRun::playing);
        // HP 5 marks the hero in control; the doc notes it is not 6.
        waitFor("control", 120000, () -> hero()[4] == 5);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screenState " + SOTMApp.screenState
                        + ", bonusMode " + SOTMApp.bonusMode + ")");
            }
            // Polls every 20 ms.
            Thread.sleep(20);
        }
    }

    static void pause(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    static void down(int key) {
        TileMapRenderer.canvas.keyPressed(key);
    }

    static void up(int key) {
        TileMapRenderer.canvas.keyReleased(key);
    }

    /** A key pressed for a few frames, then released for a few frames. */
    static void press(int key) throws InterruptedException {
        hold(key, 150);
    }

    static void hold(int key, long millis) throws InterruptedException {
        down(key);
        pause(millis);
        up(key);
        // Released for 150 ms so the next press is seen as a new one.
        pause(150);
    }

    static void press(int key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Presses a key again and again until the condition holds (frames may be slow). */
    static void pressUntil(int key, String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screenState " + SOTMApp.screenState + ")");
            }
            // Each try holds for 200 ms, then waits 200 ms before checking again.
            hold(key, 200);
            pause(200);
        }
    }

    /** The first record of an RMS store of the running MIDlet. */
    static byte[] record(String store) throws Exception {
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(store, false);
        try {
            // RMS record ids start at 1.
            return rs.getRecord(1);
        } finally {
            // Closed in finally, so every open is matched even if getRecord throws.
            rs.closeRecordStore();
        }
    }

    private static Field field(String name) throws Exception {
        Field f = SOTMApp.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Reads a field of SOTMApp, private ones included; instance fields of the running MIDlet. */
    static Object get(String name) throws Exception {
        // Static fields ignore the object; instance fields are read on the running MIDlet.
        return field(name).get(GameCanvas.app);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(GameCanvas.app, value);
    }

    /** Calls a method of SOTMApp, private ones included, found by name and argument count; null gives 0. */
    static int call(String name, Object... args) throws Exception {
        for (Method m : SOTMApp.class.getDeclaredMethods()) {
            // The first method matching name and argument count is used, so overloads with equal
            // counts must not be meant. Boxed arguments are unboxed by invoke.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                Object r = m.invoke(GameCanvas.app, args);
                // A void method returns null and is reported as 0.
                return r == null ? 0 : ((Number) r).intValue();
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int menu() {
        for (int i = 0; i < SOTMApp.menuTexts.length; i++) {
            // Identity comparison, the same one the game's currentMenu uses; -1 means no listed
            // menu.
            if (SOTMApp.currentMenu == SOTMApp.menuTexts[i]) {
                return i;
            }
        }
        return -1;
    }
}
