/*
 * Tests the game's movement rules one method at a time against the loaded map: distance to ground
 * tiles and moving platforms, slope lookup, fixed-point sin and cos, triangle waves, and the
 * fixed-size shot and effect queues. Each test calls a named game method through MidletRun with
 * int arguments and compares the int it returns. Tests that change shared state (the object table,
 * a map tile, the queues) restore it afterwards, so later tests see the map as loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules moving, jumping and platforms rest on: ground, platform and slope collision, sin/cos,
 * the platform waves, the shot and effect queues. Run on the world-0 map that run() loads before the main menu.
 */
public class PlayRulesTest {

    /**
     * Runs once for the class. It boots the game and answers the first prompt with the right soft
     * key, so the map is loaded before any assertion measures against it.
     */
    @BeforeClass
    public static void boot() throws Exception {
        MidletRun.startToMenu(MidletRun.RSK);
    }

    @Test
    public void groundOffsetMeasuresTheGapToTheFloorAndDepthIntoIt() throws Exception {
        // With no active objects, only map tiles count. The floor is row 28, so at 8 px a tile its
        // top is at y 224, and each expected value is the distance from y to it: 224 - 220 = 4.
        MidletRun.set("activeObjectCount", 0);
        assertEquals(0, MidletRun.call("groundOffset", 0, 32, 224, 0));      // feet on the floor (row 28)
        assertEquals(4, MidletRun.call("groundOffset", 0, 32, 220, 0));      // 4 px above it
        assertEquals(12, MidletRun.call("groundOffset", 0, 32, 212, 0));     // two tiles up: next tile counted
        assertEquals(-6, MidletRun.call("groundOffset", 0, 32, 230, 0));     // inside the top floor tile
        assertEquals(-9, MidletRun.call("groundOffset", 0, 32, 241, 0));     // under another floor tile
        assertEquals(0, MidletRun.call("groundOffset", 0, 84, 216, 0));      // on the step at (10, 27)
        assertEquals(0, MidletRun.call("groundDistance", 0, 152, 224));      // breakable 485 is solid
        assertTrue(MidletRun.call("groundDistance", 0, 432, 240) > 8);       // the pit: no floor below
        assertEquals(0, MidletRun.call("checkSolid", 0, 100, -3, 0));        // above the map
        assertEquals(0, MidletRun.call("checkSolid", 0, -1, 224, 0));        // beside the map
    }

    @Test
    public void platformsComeBeforeTheTilesAndFollowTheirWave() throws Exception {
        Object saved = MidletRun.get("objectStates");
        // Each row holds 13 ints: field 0 is the kind, 2 and 3 are x and y, and 5 is the travel
        // range. The first groundOffset argument is how far along its travel each platform stands.
        int[][] objs = new int[60][13];
        objs[5] = new int[] {3, 0, 280, 208, 0, 0, 0, 0, 0, 0, 0, 0, 0};     // collapsing step
        objs[6] = new int[] {4, 0, 304, 200, 0, 16, 0, 0, 0, 0, 0, 0, 0};    // sideways, 16 px
        objs[7] = new int[] {5, 0, 16, 152, 0, 24, 0, 0, 0, 0, 0, 0, 0};     // lift, 24 px
        MidletRun.set("objectStates", objs);
        // Only the rows listed here, up to the count of 3, are checked: rows 5, 6 and 7.
        MidletRun.set("activeObjects", new int[] {5, 6, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        MidletRun.set("activeObjectCount", 3);
        try {
            // The step top at 208 wins over the tiles: 208 - 206 = 2. At x 266 the tiles alone
            // give 10.
            assertEquals(2, MidletRun.call("groundOffset", 0, 290, 206, 0));     // step top at 208
            assertEquals(8, MidletRun.call("groundOffset", 0, 290, 206, -1));    // rising: the step says 8
            assertEquals(10, MidletRun.call("groundOffset", 0, 266, 206, 0));    // beside it: the tiles
            assertEquals(4, MidletRun.call("groundOffset", 4, 318, 196, 0));     // platform moved 4 px right
            assertEquals(12, MidletRun.call("groundOffset", 0, 320, 196, 0));    // not moved: missed
            // The lift top starts at y 152. Shifted 10 px down it sits at 162, so y 162 gives 0
            // and y 158 gives 4.
            assertEquals(0, MidletRun.call("groundOffset", 10, 16, 162, 0));     // lift 10 px down
            assertEquals(4, MidletRun.call("groundOffset", 10, 16, 158, 0));
        } finally {
            MidletRun.set("activeObjectCount", 0);
            MidletRun.set("objectStates", saved);
        }
    }

    @Test
    public void slopeDirectionKnowsTheFourSlopeTilesAndTheirMirrors() throws Exception {
        short[] map = SOTMApp.renderer.tileMap;
        // Pixel (44, 44) lies in tile (5, 5), since 44 / 8 = 5, so this is the index
        // slopeDirection reads.
        int at = 5 + 5 * MidletRun.getInt("mapWidth");
        short was = map[at];
        try {
            // Pairs of tile value and expected result. Bit 0x8000 mirrors 445 from -1 to 1, and
            // any tile that is not a slope, even 0, gives 3.
            int[][] cases = {{444, 0}, {457, 0}, {445, -1}, {456, -1}, {445 | 0x8000, 1}, {400, 3}, {0, 3}};
            for (int[] c : cases) {
                map[at] = (short) c[0];
                assertEquals("tile " + c[0], c[1], MidletRun.call("slopeDirection", 44, 44));
            }
        } finally {
            map[at] = was;
        }
    }

    @Test
    public void sinAndCosTurnIn1024StepsWith65536AsOne() throws Exception {
        // A full turn is 1024 steps, so 256 is a quarter turn, and results are fixed point with
        // 65536 as one.
        assertEquals(0, MidletRun.call("sin", 0));
        assertEquals(65536, MidletRun.call("sin", 256));
        assertEquals(0, MidletRun.call("sin", 512));
        assertEquals(-65536, MidletRun.call("sin", 768));
        assertEquals(-65536, MidletRun.call("sin", -256));                   // wraps
        assertEquals(MidletRun.call("sin", 212), MidletRun.call("sin", 300));           // second quadrant mirrors
        assertEquals(46341, MidletRun.call("sin", 128), 2);                   // sqrt(1/2)
        assertEquals(65536, MidletRun.call("cos", 0));
        // cos is sin shifted a quarter turn, cos(a) = sin(a + 256), so cos(100 - 256) equals
        // sin(100).
        assertEquals(MidletRun.call("sin", 100), MidletRun.call("cos", 100 - 256));
    }

    @Test
    public void triangleClimbsAndFallsAndWaveSlopeIsItsStep() throws Exception {
        assertEquals(0, MidletRun.call("triangle", 0, 10, 0));
        // The wave climbs to 10 and then falls back, so at 13 it is 10 - 3 = 7.
        assertEquals(7, MidletRun.call("triangle", 13, 10, 0));
        assertEquals(10, MidletRun.call("triangle", 10, 10, 0));
        assertEquals(3, MidletRun.call("triangle", 0, 10, 3));                // start offset
        assertEquals(1, MidletRun.call("waveSlope", 5, 10, 0));
        assertEquals(-1, MidletRun.call("waveSlope", 15, 10, 0));
        assertEquals(256, MidletRun.call("waveValue", 32, 0));
        assertEquals(-256, MidletRun.call("waveValue", 100, 0));
    }

    @Test
    public void shotQueueHoldsEightAndReusesFreedSlots() throws Exception {
        MidletRun.call("initShotQueue");
        for (int i = 0; i < 9; i++) {
            MidletRun.call("queueShot", 1, 0, i << 8, 0, 0, 0, 0);
        }
        int[][] q = (int[][]) MidletRun.get("shots");
        for (int i = 0; i < 8; i++) {
            assertEquals(i << 8, q[i][2]);                          // the ninth was dropped
        }
        // Freeing slot 3 zeroes its kind, and the next queueShot must reuse that slot rather than
        // go past the end.
        MidletRun.call("releaseShot", 3);
        assertEquals(0, q[3][0]);
        MidletRun.call("queueShot", 2, 1, 99, 7, -5, 6, 0);
        assertEquals(2, q[3][0]);
        assertEquals(99, q[3][2]);
        assertEquals(-5, q[3][4]);
        MidletRun.call("initShotQueue");
    }

    @Test
    public void effectQueueHoldsThirtyTwoAndTheShortFormClearsSpeeds() throws Exception {
        MidletRun.call("initEffectQueue");
        for (int i = 0; i < 33; i++) {
            MidletRun.call("queueEffect", 3, 0, i, 0, 4, 5);
        }
        int[][] q = (int[][]) MidletRun.get("effects");
        assertEquals(31, q[31][2]);
        MidletRun.call("releaseEffect", 7);
        // The four-argument form must land in freed slot 7 and zero fields 4 and 5, even though
        // the earlier calls left 4 and 5 there.
        MidletRun.call("queueEffectShort", 9, 2, 40, 50);
        assertEquals(9, q[7][0]);
        assertEquals(40, q[7][2]);
        assertEquals(50, q[7][3]);
        assertEquals(0, q[7][4]);
        assertEquals(0, q[7][5]);
        MidletRun.call("initEffectQueue");
    }
}
