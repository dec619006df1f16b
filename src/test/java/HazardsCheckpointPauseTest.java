import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One play-through: world 0 (walker hit, checkpoint, Mask bridge), bonus world 4 (warp, pause
 * menu), world 1 (hazard tile and falling off the map); then the rules
 * these rest on, run on the game while it waits in the "Life Lost!" dialog.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HazardsCheckpointPauseTest {

    /**
     * One minute per wait.
     */
    static final long T = 60000;

    static boolean onGround() {
        // 224 is row 28 * 8, the ground row here. hero[3] of 0 means no vertical speed.
        return MidletRun.hero()[1] == 224 && MidletRun.hero()[3] == 0;
    }

    /** Flying into the walker (type 2) costs 2 HP, knocks back away from it, and blinks without control. */
    @Test
    public void a_walkerHitCostsHealthKnocksBackAndBlinks() throws Exception {
        MidletRun.startToMenu(MidletRun.RSK);
        MidletRun.press(MidletRun.FIRE);
        MidletRun.enterWorld(0);
        MidletRun.down(MidletRun.RIGHT);
        MidletRun.hold(MidletRun.UP, 300); // over the step at column 10, onto the balloon head
        // Bit 8 of hero[11] is set while the hero is hurt and blinking.
        MidletRun.waitFor("the walker's hit", T, () -> (MidletRun.hero()[11] & 8) != 0);
        int[] h = MidletRun.hero().clone();
        // Entry 0 holds the keys the game accepts this frame.
        int[] mask = (int[]) MidletRun.get("frameHeader");
        assertEquals("type 2 costs 2 HP", 3, h[4]);
        // hero[2] is the x speed, so a negative value means pushed left.
        assertTrue("knocked back left, away from the walker", h[2] < 0 && h[0] < 200);
        assertTrue("knocked upward", h[3] < 0 || h[1] < 224);
        MidletRun.pause(150);
        assertTrue("still hurt", (MidletRun.hero()[11] & 8) != 0);
        assertEquals("no control while hurt, Right held", 0, mask[0]);
        MidletRun.up(MidletRun.RIGHT);
        MidletRun.waitFor("the blinking to end", T, () -> (MidletRun.hero()[11] & 8) == 0);
        // hero[9] is unchanged by the whole hit.
        assertEquals(h[9], MidletRun.hero()[9]);
        assertEquals(3, MidletRun.hero()[4]);
    }

    /** Touching the checkpoint saves the game at its position and shows "Check Point!". */
    @Test
    public void b_checkpointSavesTheGame() throws Exception {
        MidletRun.down(MidletRun.UP);
        MidletRun.down(MidletRun.RIGHT);
        MidletRun.waitFor("flying past the walker", T, () -> MidletRun.hero()[0] > 250);
        MidletRun.up(MidletRun.RIGHT);
        MidletRun.up(MidletRun.UP);
        MidletRun.press(MidletRun.DOWN); // ends a balloon flight
        MidletRun.waitFor("landing", T, HazardsCheckpointPauseTest::onGround);
        long end = System.currentTimeMillis() + T;
        // The checkpoint (object 4, type 28) sets its [5] to 1 once touched.
        while (MidletRun.obj(4)[5] != 1 && System.currentTimeMillis() < end) {
            int key = MidletRun.hero()[0] < 256 ? MidletRun.RIGHT : MidletRun.LEFT;
            MidletRun.hold(key, 60);
        }
        assertEquals(28, MidletRun.obj(4)[0]);
        assertEquals(5, GameCanvas.flashIndex); // "Check Point!"
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(MidletRun.record("game")));
        assertEquals("level", 0, in.readShort());
        // Skips 60 × 13 ints of 4 bytes (3120 bytes) to reach the spawn.
        in.skipBytes(60 * 13 * 4);
        assertEquals("spawn x", 256, in.readShort());
        assertEquals("spawn y", 224, in.readShort());
        // 3 HP, as left by the walker's hit.
        assertEquals("HP", 3, in.readInt());
    }

    /** The Mask (type 24) freezes the world with letterbox bars and its script bridges the pit. */
    @Test
    public void c_maskFreezesAndBridgesThePit() throws Exception {
        MidletRun.down(MidletRun.RIGHT);
        MidletRun.waitFor("the freeze", T, () -> GameCanvas.app.frozen == 1);
        MidletRun.pause(200);
        assertEquals(1, GameCanvas.app.frozen);
        assertEquals(0, ((int[]) MidletRun.get("frameHeader"))[0]);
        assertTrue("letterbox shown", GameCanvas.softkeysVisible);
        // tileMap is 64 columns wide and row-major, so x + 28 * 64 is column x of the ground row.
        // Column 53 is the pit, empty before the script.
        assertEquals(0, SOTMApp.renderer.tileMap[53 + 28 * 64]);
        // pendingAction stays above -1 while the Mask's script runs.
        MidletRun.waitFor("the script", T, () -> SOTMApp.pendingAction > -1);
        MidletRun.waitFor("the script's end", T, () -> SOTMApp.pendingAction == -1 && GameCanvas.app.frozen == 0);
        for (int x = 53; x <= 56; x++) {
            assertEquals("bridge tile at column " + x, 400, SOTMApp.renderer.tileMap[x + 28 * 64]);
        }
        MidletRun.waitFor("bonus world 4 across the bridge", T, () -> SOTMApp.bonusMode == 4 && MidletRun.hero()[0] == 32);
        MidletRun.up(MidletRun.RIGHT);
    }

    /** 10 frames in the warp (type 21) send the hero to the spawn, invincible with 100 bonus points, for 250 frames. */
    @Test
    public void d_warpMakesInvincible() throws Exception {
        // Wait until the hero is not hurt and exitTimer is 0, so Left is obeyed.
        MidletRun.waitFor("control", T, () -> (MidletRun.hero()[11] & 8) == 0 && GameCanvas.app.exitTimer == 0);
        assertEquals(21, MidletRun.obj(8)[0]);
        MidletRun.down(MidletRun.LEFT);
        MidletRun.waitFor("the warp box", T, () -> MidletRun.hero()[0] < 24);
        MidletRun.up(MidletRun.LEFT);
        MidletRun.waitFor("the warp", T, () -> SOTMApp.invincible == 1);
        assertEquals(100, SOTMApp.bonusScore);
        assertTrue(SOTMApp.phase >= 1);
        assertEquals("back at the spawn", 32, MidletRun.hero()[0]);
        assertEquals(224, MidletRun.hero()[1]);
        MidletRun.waitFor("the invincibility to run out", 2 * T, () -> SOTMApp.invincible == 0);
        assertEquals(0, SOTMApp.phase);
    }

    static boolean pauseOpen() {
        return (MidletRun.hero()[11] & 0x80) != 0;
    }

    /** RSK opens GAME PAUSED; SOUND toggles and is kept in RMS "a"; RESUME plays on with the clock rebased; MENU leaves. */
    @Test
    public void e_pauseMenu() throws Exception {
        long clock = SOTMApp.pausedAt;
        MidletRun.press(MidletRun.RSK);
        MidletRun.waitFor("the pause menu", T, HazardsCheckpointPauseTest::pauseOpen);
        // Muted because startToMenu answered the sound question with RSK.
        assertEquals(1, SOTMApp.muted);
        MidletRun.press(MidletRun.DOWN);
        MidletRun.press(MidletRun.FIRE);
        MidletRun.waitFor("sound on", T, () -> SOTMApp.muted == 0);
        // The second byte of "a" is the muted flag.
        assertArrayEquals(new byte[] {0, 0}, MidletRun.record("a"));
        MidletRun.press(MidletRun.FIRE);
        MidletRun.waitFor("sound off", T, () -> SOTMApp.muted == 1);
        assertArrayEquals(new byte[] {0, 1}, MidletRun.record("a"));
        // Long enough that rebasing pausedAt past the pause is measurable.
        MidletRun.pause(1500);
        MidletRun.press(MidletRun.UP);
        MidletRun.press(MidletRun.FIRE);
        MidletRun.waitFor("resume", T, () -> !pauseOpen());
        assertTrue("clock rebased past the pause", SOTMApp.pausedAt - clock >= 1500);
        int x = MidletRun.hero()[0];
        MidletRun.hold(MidletRun.RIGHT, 400);
        assertTrue("play goes on", MidletRun.hero()[0] > x);
        MidletRun.press(MidletRun.RSK);
        MidletRun.waitFor("the pause menu", T, HazardsCheckpointPauseTest::pauseOpen);
        // MENU is two rows below RESUME.
        MidletRun.press(MidletRun.DOWN, 2);
        MidletRun.press(MidletRun.FIRE);
        MidletRun.waitFor("the main menu", T, () -> SOTMApp.screenState == 1 && MidletRun.menu() == 0);
    }

    /** Walking left from the spawn of OTIS' WORLD onto hazard tile 228 kills through input bit 6. */
    @Test
    public void f_hazardTileKills() throws Exception {
        MidletRun.set("unlockedLevel", 1); // a phone that reached OTIS' WORLD before
        MidletRun.press(MidletRun.FIRE); // START: a save exists
        MidletRun.waitFor("continue menu", T, () -> MidletRun.menu() == 1);
        MidletRun.press(MidletRun.DOWN);
        MidletRun.press(MidletRun.FIRE); // NEW GAME
        MidletRun.waitFor("overwrite question", T, () -> MidletRun.menu() == 12);
        MidletRun.press(MidletRun.FIRE);
        MidletRun.waitFor("world picker", T, () -> MidletRun.menu() == 4);
        MidletRun.press(MidletRun.DOWN);
        MidletRun.press(MidletRun.FIRE);
        MidletRun.enterWorld(1);
        // Tile 228, the hazard, is at column 2 of the ground row.
        assertEquals(228, SOTMApp.renderer.tileMap[2 + 28 * 64]);
        MidletRun.down(MidletRun.LEFT);
        MidletRun.waitFor("death", T, () -> MidletRun.hero()[4] == 0);
        MidletRun.up(MidletRun.LEFT);
        // x >> 3 turns pixels into the tile column.
        assertEquals("died on the hazard column", 2, MidletRun.hero()[0] >> 3);
        assertTrue(MidletRun.hero()[1] <= 224);
        assertEquals("the tile path (bit 6) marks the body", 1, MidletRun.hero()[5]);
    }

    /** After Continue? Yes, jumping left over the hazard into the pit at columns 0-1 kills by falling off the map. */
    @Test
    public void g_fallingOffTheMapKills() throws Exception {
        MidletRun.waitFor("Life Lost!", T, () -> SOTMApp.screenState == 11);
        MidletRun.continueAfterLifeLost();
        MidletRun.down(MidletRun.LEFT);
        MidletRun.down(MidletRun.UP);
        MidletRun.waitFor("death", T, () -> MidletRun.hero()[4] == 0);
        MidletRun.up(MidletRun.UP);
        MidletRun.up(MidletRun.LEFT);
        assertTrue("in the pit", MidletRun.hero()[0] < 16);
        // 31 * 8 = 248, the top of the last row.
        assertTrue("below the last row", MidletRun.hero()[1] > 31 * 8);
        MidletRun.waitFor("Life Lost!", T, () -> SOTMApp.screenState == 11);
    }

    /** hitPlayer's branches that a hit in play does not take: knock-back to the right, ignored while hurt or invincible, the last HP drops the body. */
    @Test
    public void h_hitPlayerRules() throws Exception {
        int[] h = MidletRun.hero();
        h[4] = 3;
        // 16 with bit 8 clear: not hurt, so the first hit counts.
        h[11] = 16;
        MidletRun.call("hitPlayer", 0, 500, true);
        // With true the knock-back goes right, at x speed 768.
        assertEquals(768, h[2]);
        // Bit 8 is set by now, so this hit must not cost HP.
        MidletRun.call("hitPlayer", 0, 510, false);
        assertEquals("ignored while hurt", 2, h[4]);
        // Clears the hurt bit again, so only invincibility can block the next hit.
        h[11] = 16;
        SOTMApp.invincible = 1;
        MidletRun.call("hitPlayer", 0, 520, false);
        assertEquals("ignored while invincible", 2, h[4]);
        SOTMApp.invincible = 0;
        h[4] = 1;
        h[2] = 0;
        MidletRun.call("hitPlayer", 0, 540, false);
        assertEquals(0, h[4]);
        // The last HP drops the body instead of knocking back, so hero[11] is untouched.
        assertEquals("no knock-back on the last HP", 0, h[2]);
        assertEquals(16, h[11]);
        boolean body = false;
        for (int[] b : (int[][]) MidletRun.get("effects")) {
            // The body effect is type 8, at h[0] << 8 (x with 8 fraction bits), with a [5] of
            // -1280.
            body |= b[0] == 8 && b[2] == h[0] << 8 && b[5] == -1280;
        }
        assertTrue("falling body queued", body);
    }
}
