/*
 * Walks each main menu entry in one run, then pins the rules those screens rest on (ranking, the
 * RMS score table, the stored sound mode). The methods run in name order, and each starts on the
 * main menu where the previous one left it. boot starts the MIDlet once for the whole class.
 * pressUntil, toRow and fireTo retry a key until its effect shows, since a slow frame can miss a
 * short press. Later tests swap in score tables and actors and call SOTMApp's score methods
 * directly. The last test exits the MIDlet, so no test may follow it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Main menu, help, settings, sound mode, reset scores, high scores, about and exit played from
 * the main menu in one run, then the rules they rest on (score ranking, the score table in RMS,
 * the sound mode read back). EXIT comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuWalkTest {

    @BeforeClass
    public static void boot() throws Exception {
        // The left soft key answers the sound question, and every test starts from the main menu
        // this reaches.
        MidletRun.startToMenu(MidletRun.LSK);
    }

    /** Holds the key until the game shows its effect, pressing again if a slow frame missed it. */
    static void pressUntil(int key, String what, MidletRun.Condition effect) throws Exception {
        // Makes up to five attempts, each holding the key for at most 3 s while polling every 20
        // ms, so a missed frame costs one retry.
        for (int attempt = 0; attempt < 5; attempt++) {
            long end = System.currentTimeMillis() + 3000;
            MidletRun.down(key);
            while (!effect.holds() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            MidletRun.up(key);
            // The key is released and the game settles before the last check, so an effect that
            // shows only on release still counts.
            MidletRun.pause(250);
            if (effect.holds()) {
                return;
            }
        }
        throw new AssertionError("no " + what + " (screenState " + SOTMApp.screenState + ", menu " + MidletRun.menu()
                + ", row " + SOTMApp.lastSelection + ")");
    }

    /**
     * Presses one key until the selection (lastSelection) reaches the row.
     */
    static void toRow(final int key, final int row) throws Exception {
        pressUntil(key, "row " + row, new MidletRun.Condition() {
            public boolean holds() {
                return SOTMApp.lastSelection == row;
            }
        });
    }

    /**
     * Fires until the current menu is the given one; MidletRun.menu finds it by identity in
     * menuTexts.
     */
    static void fireTo(final int menu) throws Exception {
        pressUntil(MidletRun.FIRE, "menu " + menu, new MidletRun.Condition() {
            public boolean holds() {
                return MidletRun.menu() == menu;
            }
        });
    }

    static boolean storeExists(String store) {
        // listRecordStores gives null when the MIDlet has no stores, and that counts as absent.
        String[] names = RecordStore.listRecordStores();
        return names != null && Arrays.asList(names).contains(store);
    }

    @Test
    public void a_mainMenuSelectionWrapsBothWays() throws Exception {
        assertEquals(0, SOTMApp.lastSelection);
        // Six rows: Up from row 0 wraps to 5, and Down from 5 wraps to 0.
        toRow(MidletRun.UP, 5);
        toRow(MidletRun.DOWN, 0);
        toRow(MidletRun.DOWN, 1);
        assertEquals(0, MidletRun.menu());
    }

    @Test
    public void b_helpShowsThreePagesInTurnThenTheMainMenu() throws Exception {
        fireTo(7);
        // Down on a help page leaves the selection at 0; Fire steps through pages 7, 8 and 9, then
        // back to the main menu.
        MidletRun.press(MidletRun.DOWN);
        MidletRun.pause(300);
        assertEquals("Up/Down do not move on help pages", 0, SOTMApp.lastSelection);
        fireTo(8);
        fireTo(9);
        fireTo(0);
        assertEquals(1, SOTMApp.screenState);
    }

    @Test
    public void c_aboutAndBack() throws Exception {
        toRow(MidletRun.DOWN, 1);
        toRow(MidletRun.DOWN, 2);
        toRow(MidletRun.DOWN, 3);
        toRow(MidletRun.DOWN, 4);
        fireTo(10);
        fireTo(0);
    }

    @Test
    public void d_soundSettingsChoiceIsKeptInZz() throws Exception {
        toRow(MidletRun.DOWN, 1);
        toRow(MidletRun.DOWN, 2);
        // Row 2 opens settings (menu 6), and Fire on its first row opens the sound modes (menu
        // 11).
        fireTo(6);
        fireTo(11);

        toRow(MidletRun.DOWN, 1);
        // Row 1 picks mode 1, which unmutes and stores bytes {0, 1} in record 1 of "zz";
        // loadSetting reads the 1 back.
        pressUntil(MidletRun.FIRE, "Effects only", new MidletRun.Condition() {
            public boolean holds() {
                return SOTMApp.soundMode == 1;
            }
        });
        assertEquals(0, SOTMApp.muted);
        assertArrayEquals(new byte[] {0, 1}, MidletRun.record("zz"));
        assertEquals(1, MidletRun.call("loadSetting", "zz", -1));

        toRow(MidletRun.UP, 0);
        pressUntil(MidletRun.FIRE, "Music only", new MidletRun.Condition() {
            public boolean holds() {
                return SOTMApp.soundMode == 0;
            }
        });
        assertArrayEquals("Music only is stored", new byte[] {0, 0}, MidletRun.record("zz"));
        assertEquals(0, MidletRun.call("loadSetting", "zz", -1));

        // Down is pressed while Fire is held: Down still moves to row 1, but Fire neither repeats
        // nor acts on the new row, so the menu stays 11.
        MidletRun.down(MidletRun.FIRE);
        MidletRun.pause(200);
        MidletRun.press(MidletRun.DOWN);
        MidletRun.up(MidletRun.FIRE);
        MidletRun.pause(250);
        assertEquals("a held Fire acts once, Down only moves", 11, MidletRun.menu());
        assertEquals(1, SOTMApp.lastSelection);
        toRow(MidletRun.DOWN, 2);
        // Mute (row 2) sets muted but keeps soundMode and the stored bytes as they were.
        pressUntil(MidletRun.FIRE, "Mute", new MidletRun.Condition() {
            public boolean holds() {
                return SOTMApp.muted == 1;
            }
        });
        assertEquals("Mute keeps the mode and is not stored", 0, SOTMApp.soundMode);
        assertArrayEquals(new byte[] {0, 0}, MidletRun.record("zz"));

        // Row 3 leaves the sound modes for settings.
        toRow(MidletRun.DOWN, 3);
        fireTo(6);
    }

    @Test
    public void e_highScoresShowTheTableAndLeavingStoresIt() throws Exception {
        toRow(MidletRun.DOWN, 1);
        toRow(MidletRun.DOWN, 2);
        // Settings row 2 returns to the main menu; row 3 there opens the high scores (menu 5), in
        // neither reset nor naming mode.
        fireTo(0);
        toRow(MidletRun.DOWN, 1);
        toRow(MidletRun.DOWN, 2);
        toRow(MidletRun.DOWN, 3);
        fireTo(5);
        assertFalse(SOTMApp.confirmReset);
        assertEquals(-1, SOTMApp.namingRow);
        SOTMApp app = GameCanvas.app;
        // Writing first makes record 1 exist, so leaving must overwrite it rather than add a
        // second record.
        app.saveScores();                       // record 1 exists: leaving overwrites it
        app.highScoreNames = new String[] {"ANNA", "BOB", "CY", "DEE", "EVE"};
        app.highScores = new long[] {90000L, 7000L, 600L, 50L, 4L};
        // Leaving stores the table; initHighScores then resets it in memory, so loadScores must
        // bring every value back from RMS.
        fireTo(0);
        assertEquals("one record, overwritten", 1, RecordStore.openRecordStore("scores", false).getNumRecords());
        app.initHighScores();
        app.loadScores();
        assertArrayEquals(new String[] {"ANNA", "BOB", "CY", "DEE", "EVE"}, app.highScoreNames);
        assertArrayEquals(new long[] {90000L, 7000L, 600L, 50L, 4L}, app.highScores);
    }

    @Test
    public void f_resetScoresNoKeepsThenYesClearsTableAndStore() throws Exception {
        SOTMApp app = GameCanvas.app;
        // A marker entry shows whether answering No keeps the table.
        app.highScoreNames[0] = "ZZZZ";
        app.highScores[0] = 900;

        toRow(MidletRun.DOWN, 1);
        toRow(MidletRun.DOWN, 2);
        fireTo(6);
        toRow(MidletRun.DOWN, 1);
        // Settings row 1 opens menu 5 in reset mode, with Yes selected first.
        fireTo(5);
        assertTrue(SOTMApp.confirmReset);
        assertEquals("Yes first", 0, SOTMApp.confirmChoice);
        pressUntil(MidletRun.DOWN, "No", new MidletRun.Condition() {
            public boolean holds() {
                return SOTMApp.confirmChoice == 1;
            }
        });
        // No returns to settings with both the table and the store untouched.
        fireTo(6);
        assertFalse(SOTMApp.confirmReset);
        assertEquals("ZZZZ", app.highScoreNames[0]);
        assertTrue(storeExists("scores"));

        toRow(MidletRun.DOWN, 1);
        fireTo(5);
        // Yes deletes the scores store and stays on menu 5; loadScores then finds no store and the
        // table holds the default names with zero scores.
        pressUntil(MidletRun.FIRE, "Yes", new MidletRun.Condition() {
            public boolean holds() {
                return !SOTMApp.confirmReset;
            }
        });
        assertEquals(5, MidletRun.menu());
        assertFalse("the scores store is deleted", storeExists("scores"));
        app.loadScores();
        assertArrayEquals("no store keeps the defaults",
                new String[] {"AAAA", "BBBB", "CCCC", "DDDD", "EEEE"}, app.highScoreNames);
        assertArrayEquals(new long[5], app.highScores);
        fireTo(0);
    }

    @Test
    public void g_findScoreRankPlacesShiftsAndSkips() throws Exception {
        SOTMApp app = GameCanvas.app;
        // findScoreRank reads the score from actors[0][8], so a one-row array lets the test set it
        // freely; finally puts the live actors and a default table back.
        int[][] kept = SOTMApp.actors;
        SOTMApp.actors = new int[1][13];
        try {
            String[] names = {"A", "B", "C", "D", "E"};
            long[] scores = {500, 400, 300, 200, 100};

            app.highScoreNames = names.clone();
            app.highScores = scores.clone();
            // Worked case: 350 falls between 400 and 300, so the result is 1 with menuIndex 2.
            // Rows from index 2 shift down one, row 2 keeps a copy of C and 300, and E drops out.
            SOTMApp.actors[0][8] = 350;
            assertEquals(1, app.findScoreRank());
            assertEquals(2, app.menuIndex);
            assertArrayEquals(new String[] {"A", "B", "C", "C", "D"}, app.highScoreNames);
            assertArrayEquals(new long[] {500, 400, 300, 300, 200}, app.highScores);

            app.highScoreNames = names.clone();
            app.highScores = scores.clone();
            SOTMApp.actors[0][8] = 500;
            // A tie with 500 ranks below it, at index 1.
            assertEquals("an equal score ranks below", 1, app.findScoreRank());
            assertEquals(1, app.menuIndex);

            app.highScores = scores.clone();
            // 100 does not beat the last entry's 100, so nothing ranks and the scores stay as they
            // were.
            SOTMApp.actors[0][8] = 100;
            assertEquals("not above the last", 0, app.findScoreRank());
            assertArrayEquals(scores, app.highScores);

            app.highScores = new long[5];
            SOTMApp.actors[0][8] = 0;
            // A score of 0 does not rank even against an all-zero table.
            assertEquals("0 never ranks", 0, app.findScoreRank());
        } finally {
            SOTMApp.actors = kept;
            app.initHighScores();
        }
    }

    @Test
    public void z_exitEndsTheMidlet() throws Exception {
        // The game thread is taken before exiting, so its end can be awaited.
        final Thread game = (Thread) MidletRun.get("gameThread");
        final SOTMApp app = GameCanvas.app;
        // Row 5 exits. Once the thread ends, bonusMode is 100 and the MIDlet's private destroyed
        // flag, read by reflection, is true.
        toRow(MidletRun.UP, 5);
        MidletRun.press(MidletRun.FIRE);
        MidletRun.waitFor("the game thread to end", 20000, new MidletRun.Condition() {
            public boolean holds() {
                return !game.isAlive();
            }
        });
        assertEquals(100, SOTMApp.bonusMode);
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(app));
    }
}
