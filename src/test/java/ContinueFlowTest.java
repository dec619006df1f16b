/*
 * Plays one scenario in world 0 and then pins the rules it rests on. The methods run in name
 * order, so each one starts wherever the previous one left the game. Test a reaches the checkpoint
 * and keeps its saved stats in snapshot. Test b gives up and computes score, c enters a name and
 * reads the stored table back, d resumes the save and e starts a new game over it. Tests f and g
 * set the state directly to check updateScore and the snapshot, save, load and restore round trip,
 * all through MidletRun's keys and reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A life lost in world 0 after the checkpoint: continue, give up (with and without a ranking
 * score), name entry, continue the saved game, new game over a save; then
 * the rules these rest on: updateScore's time bonus, snapshotState/restoreState, saveGame/loadGame.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueFlowTest {

    /**
     * Milliseconds allowed for one wait; loseALife allows twice this, since the hero may pass the
     * walker several times before contact.
     */
    static final long WAIT = 120000;
    /**
     * 32 * 8 = 256, the x the checkpoint writes into savedSpawnX; a new game over the save resets
     * it to 32.
     */
    static final int CHECKPOINT_X = 32 * 8;

    /** Walks into the walker of world 0 (object #3) until the life is lost and "Life Lost!" opens. */
    static void loseALife() throws Exception {
        long end = System.currentTimeMillis() + 2 * WAIT;
        // Runs until screenState 11, the "Life Lost!" dialog, and fails with the hero's x if it
        // times out.
        while (SOTMApp.screenState != 11) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out walking into the walker (x " + MidletRun.hero()[0] + ")");
            }
            int[] walker = MidletRun.obj(3);
            // Holds Left for 150 ms if walker[2] + walker[6] lies left of the hero's x, else
            // Right, so the hero keeps turning back into the walker.
            MidletRun.hold(walker[2] + walker[6] < MidletRun.hero()[0] ? MidletRun.LEFT : MidletRun.RIGHT, 150);
        }
        // Lets the dialog settle before callers read its cursor and choice.
        MidletRun.pause(300);
    }

    static int[] saved() throws Exception {
        // A copy, so later asserts compare against the values at this moment even if the game
        // writes savedStats again.
        return ((int[]) MidletRun.get("savedStats")).clone();
    }

    /**
     * Shared by the ordered tests: a fills snapshot and d checks the resumed hero against it; b
     * fills score and c checks that it was stored.
     */
    static int[] snapshot;
    static int score;

    @Test
    public void a_lifeLostContinueReturnsToTheCheckpoint() throws Exception {
        MidletRun.startToMenu(MidletRun.RSK);
        MidletRun.press(MidletRun.FIRE);
        MidletRun.enterWorld(0);
        WorldFlowTest.walkRightUntil("past the walker", () -> MidletRun.hero()[0] > 228);
        long end = System.currentTimeMillis() + WAIT;
        // Nudges the hero toward x 256 in 100 ms holds until the game records it as the spawn; on
        // timeout the loop just stops and the asserts below fail.
        while (MidletRun.getInt("savedSpawnX") != CHECKPOINT_X && System.currentTimeMillis() < end) {
            MidletRun.hold(MidletRun.hero()[0] < CHECKPOINT_X ? MidletRun.RIGHT : MidletRun.LEFT, 100);
        }
        snapshot = saved();
        // A non-zero index 1 keeps the later comparisons with hero index 6 from passing trivially.
        assertTrue(snapshot[1] > 0);
        loseALife();
        // The dialog opens on Yes, choice 0 with cursor 7, so continueAfterLifeLost fires without
        // pressing Down.
        assertEquals(0, SOTMApp.confirmChoice);
        assertEquals(7, GameCanvas.cursor);
        MidletRun.continueAfterLifeLost();
        // Continue puts the hero back at the checkpoint with 5 HP and restores saved indices 1 and
        // 3 into hero indices 6 and 8.
        assertEquals(CHECKPOINT_X, MidletRun.hero()[0]);
        assertEquals(5, MidletRun.hero()[4]);
        assertEquals(snapshot[1], MidletRun.hero()[6]);
        assertEquals(snapshot[3], MidletRun.hero()[8]);
    }

    @Test
    public void b_noShowsTheScoreAndARankingScoreGoesToNameEntry() throws Exception {
        loseALife();
        // Down moves the cursor from 7 to 8; Fire keeps the dialog open (screenState 11) but
        // switches it to choice 1.
        MidletRun.press(MidletRun.DOWN);
        assertEquals(8, GameCanvas.cursor);
        MidletRun.press(MidletRun.FIRE);
        assertEquals(11, SOTMApp.screenState);
        assertEquals(1, SOTMApp.confirmChoice);
        // Expected final total: index 8 plus 100 per unit of index 6 plus bonusScore, e.g. 800 + 2
        // * 100 + 100 = 1100.
        score = MidletRun.hero()[8] + MidletRun.hero()[6] * 100 + SOTMApp.bonusScore;
        MidletRun.press(MidletRun.FIRE);
        MidletRun.waitFor("the high scores", WAIT, () -> SOTMApp.screenState == 1 && MidletRun.menu() == 5);
        assertEquals(score, MidletRun.hero()[8]);
        assertEquals(3, SOTMApp.namingRow);
        assertEquals("NAME", GameCanvas.app.highScoreNames[0]);
        assertEquals(score, GameCanvas.app.highScores[0]);
    }

    /** The five (name, score) pairs of RMS "scores" as the game writes them. */
    static Object[] storedTable() throws Exception {
        // Record 1 of store "scores" holds five entries in order, each a UTF name followed by a
        // long score.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(MidletRun.record("scores")));
        String[] names = new String[5];
        long[] scores = new long[5];
        for (int i = 0; i < 5; i++) {
            names[i] = in.readUTF();
            scores[i] = in.readLong();
        }
        return new Object[] {names, scores};
    }

    static void key(int key, String name, int cursor) throws Exception {
        // Checks both the first name and the cursor (menuIndex), so each key's effect on letter
        // and position is pinned.
        MenuWalkTest.pressUntil(key, name + " at " + cursor,
                () -> name.equals(GameCanvas.app.highScoreNames[0]) && GameCanvas.app.menuIndex == cursor);
    }

    @Test
    public void c_nameEntryLettersAndCursorWrapAndFireSavesTheName() throws Exception {
        // The cursor starts at 0: Left wraps it to 3, Right wraps 3 back to 0 and then moves it to
        // 1.
        key(MidletRun.LEFT, "NAME", 3);
        key(MidletRun.RIGHT, "NAME", 0);
        key(MidletRun.RIGHT, "NAME", 1);
        // Up turns A backward into Z, and Down turns Z into A and A into B, so letters wrap both
        // ways.
        key(MidletRun.UP, "NZME", 1);
        key(MidletRun.DOWN, "NAME", 1);
        key(MidletRun.DOWN, "NBME", 1);
        key(MidletRun.LEFT, "NBME", 0);
        key(MidletRun.UP, "MBME", 0);
        // Fire ends naming and writes the table: the new entry comes first, the defaults move down
        // one row and EEEE drops out.
        MenuWalkTest.fireTo(0);
        assertEquals(-1, SOTMApp.namingRow);
        Object[] stored = storedTable();
        assertArrayEquals(new String[] {"MBME", "AAAA", "BBBB", "CCCC", "DDDD"}, (String[]) stored[0]);
        assertArrayEquals(new long[] {score, 0, 0, 0, 0}, (long[]) stored[1]);
    }

    @Test
    public void d_continueGameResumesTheSaveAndAScoreThatDoesNotRankGoesToTheMenu() throws Exception {
        MidletRun.pause(500);
        MidletRun.pressUntil(MidletRun.FIRE, "continue or new game", () -> MidletRun.menu() == 1);
        final boolean[] scene = {false};
        MidletRun.press(MidletRun.FIRE);
        // scene notes whether the scene (22) or story page (55) ever showed; resuming the save
        // must skip both.
        MidletRun.waitFor("play", WAIT, () -> {
            scene[0] |= SOTMApp.screenState == 22 || SOTMApp.screenState == 55;
            return MidletRun.playing() && !SOTMApp.resuming;
        });
        assertTrue(!scene[0]);
        assertEquals(0, SOTMApp.bonusMode);
        assertEquals(CHECKPOINT_X, MidletRun.hero()[0]);
        assertEquals(snapshot[0], MidletRun.hero()[4]);
        assertEquals(snapshot[1], MidletRun.hero()[6]);
        assertEquals(snapshot[3], MidletRun.hero()[8]);

        loseALife();
        MidletRun.press(MidletRun.DOWN);
        MidletRun.press(MidletRun.FIRE);
        assertEquals(1, SOTMApp.confirmChoice);
        // With every table score at one million the next total cannot rank, so giving up leads to
        // the main menu, not naming.
        java.util.Arrays.fill(GameCanvas.app.highScores, 1000000L);
        MidletRun.press(MidletRun.FIRE);
        MidletRun.waitFor("the main menu", WAIT, () -> SOTMApp.screenState == 1 && MidletRun.menu() == 0);
        assertEquals(-1, SOTMApp.namingRow);
    }

    @Test
    public void e_newGameAsksBeforeOverwritingTheSave() throws Exception {
        MidletRun.pause(500);
        MidletRun.pressUntil(MidletRun.FIRE, "continue or new game", () -> MidletRun.menu() == 1);
        // The second row asks before overwriting (menu 12); its second row returns to menu 1 and
        // keeps the save.
        MidletRun.press(MidletRun.DOWN);
        MidletRun.press(MidletRun.FIRE);
        assertEquals(12, MidletRun.menu());
        MidletRun.press(MidletRun.DOWN);
        MidletRun.press(MidletRun.FIRE);
        assertEquals(1, MidletRun.menu());
        MidletRun.press(MidletRun.UP);
        MidletRun.press(MidletRun.FIRE);
        assertEquals(0, MidletRun.menu());
        assertEquals(CHECKPOINT_X, MidletRun.getInt("savedSpawnX"));

        MidletRun.press(MidletRun.FIRE);
        assertEquals(1, MidletRun.menu());
        MidletRun.press(MidletRun.DOWN);
        MidletRun.press(MidletRun.FIRE);
        assertEquals(12, MidletRun.menu());
        // Fire on menu 12's first row starts world 0 at x 32 and rewrites the save with spawn 32
        // and zeroed stats.
        MidletRun.press(MidletRun.FIRE);
        MidletRun.enterWorld(0);
        assertEquals(32, MidletRun.hero()[0]);
        assertTrue(GameCanvas.app.loadGame());
        assertEquals(32, MidletRun.getInt("savedSpawnX"));
        assertEquals(0, saved()[1]);
        assertEquals(0, saved()[3]);
    }

    @Test
    public void f_updateScoreFloorsTheTimeBonusAtZeroAndUntimedLeavesItAndHealthOut() throws Exception {
        int[] h = MidletRun.hero();
        h[4] = 3;
        h[6] = 2;
        h[8] = 1000;
        SOTMApp.bonusScore = 100;
        // Ten minutes ago floors the time bonus at 0: 1000 + 0 + 2 * 100 + 100 + 3 * 100 = 1600.
        SOTMApp.pausedAt = System.currentTimeMillis() - 600000L;
        GameCanvas.app.updateScore(true);
        assertEquals(1000 + 0 + 200 + 100 + 300, h[8]);
        // Untimed adds only index 6 times 100 and bonusScore to the current total: 1600 + 200 +
        // 100 = 1900.
        GameCanvas.app.updateScore(false);
        assertEquals(1600 + 200 + 100, h[8]);
    }

    @Test
    public void g_snapshotSaveLoadRestoreBringsBackTheCheckpointWithAnUnusedMask() throws Exception {
        SOTMApp app = GameCanvas.app;
        int[][] objects = (int[][]) MidletRun.get("objectStates");
        // Object 7 becomes a Mask (type 24) part way through, with counters 5, 5 and 20; object 3
        // gets a marker value.
        objects[7][0] = 24;
        objects[7][6] = 5;
        objects[7][7] = 5;
        objects[7][11] = 20;
        objects[3][9] = 123456;
        int[] h = MidletRun.hero();
        h[4] = 4;
        h[6] = 7;
        h[7] = 9;
        h[8] = 40000;
        SOTMApp.bonusScore = 100;
        SOTMApp.bonusMode = 2;
        SOTMApp.pausedAt = System.currentTimeMillis() - 90000L;
        // Snapshot with spawn (1000, 216), then write it to RMS; neither step may reset the live
        // Mask.
        MidletRun.call("snapshotState", 1000, 216);
        SOTMApp.saveGame();
        assertEquals("the live Mask is left as it is", 20, objects[7][11]);

        // Clears both the live and the saved values, so only loadGame and restoreState can bring
        // them back.
        objects[3][9] = 0;
        h[4] = 1;
        h[6] = 0;
        h[7] = 0;
        h[8] = 0;
        SOTMApp.bonusScore = 0;
        SOTMApp.bonusMode = 0;
        MidletRun.set("savedLevel", 0);
        MidletRun.set("savedSpawnX", 0);
        for (int[] row : (int[][]) MidletRun.get("savedObjects")) {
            java.util.Arrays.fill(row, -1);
        }
        assertTrue(app.loadGame());
        assertEquals(2, MidletRun.getInt("savedLevel"));
        app.restoreState();
        assertEquals(123456, objects[3][9]);
        // the Mask replays: its entry and shake counters start over
        assertEquals(-40, objects[7][6]);
        assertEquals(-40, objects[7][7]);
        assertEquals(0, objects[7][11]);
        assertEquals(1000, MidletRun.getInt("spawnX"));
        assertEquals(216, MidletRun.getInt("spawnY"));
        assertArrayEquals(new int[] {4, 7, 9, 40000}, new int[] {h[4], h[6], h[7], h[8]});
        assertEquals(100, SOTMApp.bonusScore);
        // The elapsed play time survives: pausedAt is set back about 90 s, with 5 s allowed for
        // the test's own steps.
        long elapsed = System.currentTimeMillis() - SOTMApp.pausedAt;
        assertTrue(elapsed >= 90000L && elapsed < 95000L);
    }
}
