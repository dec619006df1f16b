import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One play-through: world 0 (J26 walker hit, J27 checkpoint, J29 Mask bridge), bonus world 4
 * (J28 warp, J32 pause menu), world 1 (J26 hazard tile and falling off the map); then the rules
 * these rest on, run on the game while it waits in the "Life Lost!" dialog.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HazardsCheckpointPauseTest {

    static final long T = 60000;

    static int[] hero() {
        return SOTMApp.actors[0];
    }

    static boolean onGround() {
        return hero()[1] == 224 && hero()[3] == 0;
    }

    static int[] obj(int i) throws Exception {
        return ((int[][]) MidletRun.get("objectStates"))[i];
    }

    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = SOTMApp.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(MidletRun.app(), args);
    }

    /** From the cutscene (or story page) to play: Fire skips the scene, Fire leaves the story. */
    static void skipToPlay() throws Exception {
        MidletRun.waitFor("the cutscene", T, () -> SOTMApp.dirY == 22);
        MidletRun.press(MidletRun.FIRE);
        MidletRun.waitFor("the story page", T, () -> SOTMApp.dirY == 55);
        MidletRun.press(MidletRun.FIRE);
        MidletRun.waitFor("play", T, () -> (SOTMApp.dirY == 56 || SOTMApp.dirY == 100) && hero()[4] == 5);
    }

    /** J26: flying into the walker (type 2) costs 2 HP, knocks back away from it, and blinks without control. */
    @Test
    public void a_walkerHitCostsHealthKnocksBackAndBlinks() throws Exception {
        MidletRun.startToMenu(MidletRun.RSK);
        MidletRun.press(MidletRun.FIRE);
        skipToPlay();
        MidletRun.down(MidletRun.RIGHT);
        MidletRun.hold(MidletRun.UP, 300); // over the step at column 10, onto the balloon head
        MidletRun.waitFor("the walker's hit", T, () -> (hero()[11] & 8) != 0);
        int[] h = hero().clone();
        int[] mask = (int[]) MidletRun.get("frameHeader");
        assertEquals("type 2 costs 2 HP", 3, h[4]);
        assertTrue("knocked back left, away from the walker", h[2] < 0 && h[0] < 200);
        assertTrue("knocked upward", h[3] < 0 || h[1] < 224);
        MidletRun.pause(150);
        assertTrue("still hurt", (hero()[11] & 8) != 0);
        assertEquals("no control while hurt, Right held", 0, mask[0]);
        MidletRun.up(MidletRun.RIGHT);
        MidletRun.waitFor("the blinking to end", T, () -> (hero()[11] & 8) == 0);
        assertEquals(h[9], hero()[9]);
        assertEquals(3, hero()[4]);
    }

    /** J27: touching the checkpoint saves the game at its position and shows "Check Point!". */
    @Test
    public void b_checkpointSavesTheGame() throws Exception {
        MidletRun.down(MidletRun.UP);
        MidletRun.down(MidletRun.RIGHT);
        MidletRun.waitFor("flying past the walker", T, () -> hero()[0] > 250);
        MidletRun.up(MidletRun.RIGHT);
        MidletRun.up(MidletRun.UP);
        MidletRun.press(MidletRun.DOWN); // ends a balloon flight
        MidletRun.waitFor("landing", T, HazardsCheckpointPauseTest::onGround);
        long end = System.currentTimeMillis() + T;
        while (obj(4)[5] != 1 && System.currentTimeMillis() < end) {
            int key = hero()[0] < 256 ? MidletRun.RIGHT : MidletRun.LEFT;
            MidletRun.hold(key, 60);
        }
        assertEquals(28, obj(4)[0]);
        assertEquals(5, GameCanvas.flashIndex); // "Check Point!"
        assertEquals("Check Point!", GameCanvas.tutorialTexts[GameCanvas.flashIndex][0]);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(MidletRun.record("game")));
        assertEquals("level", 0, in.readShort());
        in.skipBytes(60 * 13 * 4);
        assertEquals("spawn x", 256, in.readShort());
        assertEquals("spawn y", 224, in.readShort());
        assertEquals("HP", 3, in.readShort());
    }

    /** J29: the Mask (type 24) freezes the world with letterbox bars and its script bridges the pit. */
    @Test
    public void c_maskFreezesAndBridgesThePit() throws Exception {
        MidletRun.down(MidletRun.RIGHT);
        MidletRun.waitFor("the freeze", T, () -> MidletRun.app().frozen == 1);
        MidletRun.pause(200);
        assertEquals(1, MidletRun.app().frozen);
        assertEquals(0, ((int[]) MidletRun.get("frameHeader"))[0]);
        assertTrue("letterbox shown", GameCanvas.softkeysVisible);
        assertEquals(0, SOTMApp.renderer.tileMap[53 + 28 * 64]);
        MidletRun.waitFor("the script", T, () -> SOTMApp.pendingAction > -1);
        MidletRun.waitFor("the script's end", T, () -> SOTMApp.pendingAction == -1 && MidletRun.app().frozen == 0);
        for (int x = 53; x <= 56; x++) {
            assertEquals("bridge tile at column " + x, 400, SOTMApp.renderer.tileMap[x + 28 * 64]);
        }
        MidletRun.waitFor("bonus world 4 across the bridge", T, () -> SOTMApp.bonusMode == 4 && hero()[0] == 32);
        MidletRun.up(MidletRun.RIGHT);
    }

    /** J28: 10 frames in the warp (type 21) send the hero to the spawn, invincible with 100 bonus points, for 250 frames. */
    @Test
    public void d_warpMakesInvincible() throws Exception {
        MidletRun.waitFor("control", T, () -> (hero()[11] & 8) == 0 && MidletRun.app().exitTimer == 0);
        assertEquals(21, obj(8)[0]);
        MidletRun.down(MidletRun.LEFT);
        MidletRun.waitFor("the warp box", T, () -> hero()[0] < 24);
        MidletRun.up(MidletRun.LEFT);
        MidletRun.waitFor("the warp", T, () -> SOTMApp.bonusState == 1);
        assertEquals(100, SOTMApp.bonusScore);
        assertTrue(SOTMApp.phase >= 1);
        assertEquals("back at the spawn", 32, hero()[0]);
        assertEquals(224, hero()[1]);
        MidletRun.waitFor("the invincibility to run out", 2 * T, () -> SOTMApp.bonusState == 0);
        assertEquals(0, SOTMApp.phase);
    }

    static boolean pauseOpen() {
        return (hero()[11] & 0x80) != 0;
    }

    /** J32: RSK opens GAME PAUSED; SOUND toggles and is kept in RMS "a"; RESUME plays on with the clock rebased; MENU leaves. */
    @Test
    public void e_pauseMenu() throws Exception {
        long clock = (Long) MidletRun.get("pausedAt");
        MidletRun.press(MidletRun.RSK);
        MidletRun.waitFor("the pause menu", T, HazardsCheckpointPauseTest::pauseOpen);
        assertEquals(1, SOTMApp.keyState);
        MidletRun.press(MidletRun.DOWN);
        MidletRun.press(MidletRun.FIRE);
        MidletRun.waitFor("sound on", T, () -> SOTMApp.keyState == 0);
        assertArrayEquals(new byte[] {0, 0}, MidletRun.record("a"));
        MidletRun.press(MidletRun.FIRE);
        MidletRun.waitFor("sound off", T, () -> SOTMApp.keyState == 1);
        assertArrayEquals(new byte[] {0, 1}, MidletRun.record("a"));
        MidletRun.pause(1500);
        MidletRun.press(MidletRun.UP);
        MidletRun.press(MidletRun.FIRE);
        MidletRun.waitFor("resume", T, () -> !pauseOpen());
        assertTrue("clock rebased past the pause", (Long) MidletRun.get("pausedAt") - clock >= 1500);
        int x = hero()[0];
        MidletRun.hold(MidletRun.RIGHT, 400);
        assertTrue("play goes on", hero()[0] > x);
        MidletRun.press(MidletRun.RSK);
        MidletRun.waitFor("the pause menu", T, HazardsCheckpointPauseTest::pauseOpen);
        MidletRun.press(MidletRun.DOWN, 2);
        MidletRun.press(MidletRun.FIRE);
        MidletRun.waitFor("the main menu", T, () -> SOTMApp.dirY == 1 && MidletRun.menu() == 0);
    }

    /** J26: walking left from the spawn of OTIS' WORLD onto hazard tile 228 kills through input bit 6. */
    @Test
    public void f_hazardTileKills() throws Exception {
        java.lang.reflect.Field unlocked = SOTMApp.class.getDeclaredField("unlockedLevel");
        unlocked.setAccessible(true);
        unlocked.setInt(null, 1); // a phone that reached OTIS' WORLD before
        MidletRun.press(MidletRun.FIRE); // START: a save exists
        MidletRun.waitFor("continue menu", T, () -> MidletRun.menu() == 1);
        MidletRun.press(MidletRun.DOWN);
        MidletRun.press(MidletRun.FIRE); // NEW GAME
        MidletRun.waitFor("overwrite question", T, () -> MidletRun.menu() == 12);
        MidletRun.press(MidletRun.FIRE);
        MidletRun.waitFor("world picker", T, () -> MidletRun.menu() == 4);
        MidletRun.press(MidletRun.DOWN);
        MidletRun.press(MidletRun.FIRE);
        skipToPlay();
        assertEquals(1, SOTMApp.bonusMode);
        assertEquals(228, SOTMApp.renderer.tileMap[2 + 28 * 64]);
        MidletRun.down(MidletRun.LEFT);
        MidletRun.waitFor("death", T, () -> hero()[4] == 0);
        MidletRun.up(MidletRun.LEFT);
        assertEquals("died on the hazard column", 2, hero()[0] >> 3);
        assertTrue(hero()[1] <= 224);
        assertEquals("the tile path (bit 6) marks the body", 1, hero()[5]);
    }

    /** J26: after Continue? Yes, jumping left over the hazard into the pit at columns 0-1 kills by falling off the map. */
    @Test
    public void g_fallingOffTheMapKills() throws Exception {
        MidletRun.waitFor("Life Lost!", T, () -> SOTMApp.dirY == 11);
        MidletRun.press(MidletRun.FIRE);
        MidletRun.waitFor("play", T, () -> SOTMApp.dirY == 100 && hero()[4] == 5);
        MidletRun.down(MidletRun.LEFT);
        MidletRun.down(MidletRun.UP);
        MidletRun.waitFor("death", T, () -> hero()[4] == 0);
        MidletRun.up(MidletRun.UP);
        MidletRun.up(MidletRun.LEFT);
        assertTrue("in the pit", hero()[0] < 16);
        assertTrue("below the last row", hero()[1] > 31 * 8);
        MidletRun.waitFor("Life Lost!", T, () -> SOTMApp.dirY == 11);
    }

    static final Class<?>[] HIT = {int.class, int.class, boolean.class};

    /** hitPlayer: knock-back toward the given side, one HP, hurt flag; ignored while hurt or invincible; the last HP drops the body. */
    @Test
    public void h_hitPlayerRules() throws Exception {
        int[] h = hero();
        h[4] = 3;
        h[11] = 16;
        call("hitPlayer", HIT, 0, 500, true);
        assertEquals(2, h[4]);
        assertEquals(768, h[2]);
        assertEquals(-1280, h[3]);
        assertEquals(500, h[9]);
        assertEquals("hurt set, ground flag cleared", 8, h[11]);
        call("hitPlayer", HIT, 0, 510, false);
        assertEquals("ignored while hurt", 2, h[4]);
        h[11] = 16;
        SOTMApp.bonusState = 1;
        call("hitPlayer", HIT, 0, 520, false);
        assertEquals("ignored while invincible", 2, h[4]);
        SOTMApp.bonusState = 0;
        call("hitPlayer", HIT, 0, 530, false);
        assertEquals(-768, h[2]);
        h[11] = 16;
        h[2] = 0;
        call("hitPlayer", HIT, 0, 540, false);
        assertEquals(0, h[4]);
        assertEquals("no knock-back on the last HP", 0, h[2]);
        assertEquals(16, h[11]);
        int[][] blocks = (int[][]) MidletRun.get("blockEvents");
        boolean body = false;
        for (int[] b : blocks) {
            body |= b[0] == 8 && b[2] == h[0] << 8 && b[5] == -1280;
        }
        assertTrue("falling body queued", body);
    }

    /** snapshotState + saveGame: the record round-trips through loadGame, and a used Mask is stored unused so it replays. */
    @Test
    public void i_snapshotSavesAndRestoresAnUnusedMask() throws Exception {
        int[] mask = obj(7);
        mask[6] = 5;
        mask[7] = 5;
        mask[11] = 20;
        hero()[4] = 4;
        hero()[6] = 7;
        call("snapshotState", new Class<?>[] {int.class, int.class}, 120, 200);
        call("saveGame", new Class<?>[0]);
        assertEquals(20, mask[11]);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(MidletRun.record("game")));
        assertEquals(1, in.readShort());
        in.skipBytes((7 * 13 + 6) * 4);
        assertEquals(-40, in.readInt());
        assertEquals(-40, in.readInt());
        hero()[4] = 1;
        java.lang.reflect.Field f = SOTMApp.class.getDeclaredField("savedSpawnX");
        f.setAccessible(true);
        f.setInt(null, 0);
        assertTrue((Boolean) call("loadGame", new Class<?>[0]));
        MidletRun.app().restoreState();
        assertEquals(120, MidletRun.getInt("spawnX"));
        assertEquals(200, MidletRun.getInt("spawnY"));
        assertEquals(4, hero()[4]);
        assertEquals(7, hero()[6]);
        assertEquals(-40, obj(7)[6]);
        assertEquals(0, obj(7)[11]);
    }
}
