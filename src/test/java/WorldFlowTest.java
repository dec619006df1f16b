/*
 * Plays the whole game in one session, in test-name order, with state carried between tests by
 * scoreBefore and the running game. walkRightUntil and beatBoss act as the player: they press and
 * hold keys in a polling loop until a condition holds or a deadline in multiples of WAIT passes,
 * continuing after any lost life. Assertions follow screen states, bonusMode, the level bounds,
 * the score formula and the "l" record store through to the ending, game over, the high scores and
 * the level picker.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One run through every world as a player: bonus worlds, "Level up!", unlocks, the bosses of
 * worlds 3 and 7, the ending, "Game over!" and its high score, then the level picker the unlocks
 * offer.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldFlowTest {

    /**
     * Base timeout in ms, two minutes; the walking and boss loops allow 3 and 5 times this.
     */
    static final long WAIT = 120000;

    /** Walks right, jumping now and then (backing off first when stuck at a wall), until the condition holds. */
    static void walkRightUntil(String what, MidletRun.Condition c) throws Exception {
        long end = System.currentTimeMillis() + 3 * WAIT;
        int i = 0;
        int lastX = -1;
        try {
            // Each pass holds RIGHT for 200 ms, and every fourth pass also jumps with UP for 300
            // ms.
            while (!c.holds()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out walking to " + what + where());
                }
                // screenState 11 follows a lost life, and continuing there keeps the walk going.
                if (SOTMApp.screenState == 11) {
                    MidletRun.continueAfterLifeLost();
                }
                if (++i % 4 == 0) {
                    // If x has not changed since the previous fourth pass, the hero is stuck, so
                    // it backs off left for 300 ms before jumping.
                    if (MidletRun.hero()[0] == lastX) {
                        MidletRun.up(MidletRun.RIGHT);
                        MidletRun.hold(MidletRun.LEFT, 300);
                    }
                    lastX = MidletRun.hero()[0];
                    MidletRun.down(MidletRun.RIGHT);
                    MidletRun.hold(MidletRun.UP, 300);
                }
                MidletRun.down(MidletRun.RIGHT);
                MidletRun.pause(200);
            }
        } finally {
            MidletRun.up(MidletRun.RIGHT);
        }
    }

    static int recordValue(String store) throws Exception {
        byte[] b = MidletRun.record(store);
        // Reads two bytes big-endian as an unsigned 16-bit value: {0x01, 0x2C} gives 300. The mask
        // on the shifted byte clears the sign bits a negative byte would bring.
        return (b[0] << 8) & 0xFF00 | (b[1] & 0xFF);
    }

    static String where() throws Exception {
        return " (hero " + Arrays.toString(MidletRun.hero()) + ", screenState " + SOTMApp.screenState + ", bonusMode " + SOTMApp.bonusMode + ", boss " + Arrays.toString(boss()) + ")";
    }

    /** The boss (type 7 taking several hits), or null where there is none. */
    static int[] boss() throws Exception {
        for (int[] o : (int[][]) MidletRun.get("objectStates")) {
            // Field 11 of the row found here is the hit count that beatBoss compares against.
            if (o[0] == 7 && o[10] == 1) {
                return o;
            }
        }
        return null;
    }

    /**
     * Beats the boss: jumps on it, or (warp) fetches invincibility at the warp behind the spawn
     * and runs into it while invincible, as a player short of health would.
     */
    static void beatBoss(int hits, boolean warp) throws Exception {
        long end = System.currentTimeMillis() + 5 * WAIT;
        int lastX = -1;
        int i = 0;
        try {
            while (boss()[11] < hits) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("boss not beaten: " + boss()[11] + " hits" + where());
                }
                if (SOTMApp.screenState == 11) {
                    MidletRun.continueAfterLifeLost();
                }
                if (SOTMApp.balloonHead == 1) {
                    MidletRun.press(MidletRun.DOWN);
                }
                // Horizontal distance from the hero to the boss, whose x is field 2 plus field 6.
                int dx = boss()[2] + boss()[6] - MidletRun.hero()[0];
                // In warp mode, while the hero is not invincible or phase is past 220, dx is
                // forced to -1000 so the hero heads left.
                if (warp && (SOTMApp.invincible == 0 || SOTMApp.phase > 220)) {
                    dx = -1000;
                }
                int toward = dx > 0 ? MidletRun.RIGHT : MidletRun.LEFT;
                int away = dx > 0 ? MidletRun.LEFT : MidletRun.RIGHT;
                // Releasing the opposite key on every pass stops both directions being held after
                // dx changes sign.
                MidletRun.up(away);
                if (Math.abs(dx) > 4 && MidletRun.hero()[0] == lastX) {
                    // stuck at the step: back off, then jump it
                    MidletRun.up(toward);
                    MidletRun.hold(away, 300);
                    MidletRun.down(toward);
                    MidletRun.hold(MidletRun.UP, 300);
                }
                lastX = MidletRun.hero()[0];
                // Within 4 px the hero stops rather than swinging back and forth across the boss.
                if (Math.abs(dx) > 4) {
                    MidletRun.down(toward);
                } else {
                    MidletRun.up(toward);
                }
                // && binds tighter than ||, and ++i runs only when |dx| is over 100. So far from
                // the boss the hero jumps every fourth such pass, and without warp it jumps
                // whenever it is within 40 px.
                if (!warp && Math.abs(dx) < 40 || Math.abs(dx) > 100 && ++i % 4 == 0) {
                    // on the boss, or over the walker on the way back to it
                    MidletRun.hold(MidletRun.UP, 300);
                } else {
                    MidletRun.pause(100);
                }
            }
        } finally {
            MidletRun.up(MidletRun.LEFT);
            MidletRun.up(MidletRun.RIGHT);
        }
    }

    /**
     * Score at a checkpoint, carried from one test to the next.
     */
    static int scoreBefore;

    @Test
    public void a_mainWorldExitOpensItsBonusWorld() throws Exception {
        MidletRun.startToMenu(MidletRun.RSK);
        assertEquals(0, MidletRun.getInt("unlockedLevel"));
        MidletRun.press(MidletRun.FIRE);
        MidletRun.enterWorld(0);
        walkRightUntil("the exit of world 0", () -> SOTMApp.bonusMode != 0);
        assertEquals(4, SOTMApp.bonusMode);
        MidletRun.waitFor("bonus world 4", WAIT, MidletRun::playing);
        // straight in: no scene, no story page; the hero stands at the new map's spawn
        assertEquals(4, SOTMApp.bonusMode);
        assertEquals(32, MidletRun.hero()[0]);
        assertEquals(0, GameCanvas.app.exitTimer);
        scoreBefore = MidletRun.hero()[8];
    }

    @Test
    public void b_bonusWorldExitShowsLevelUpThenTheNextWorld() throws Exception {
        walkRightUntil("the exit of world 4", () -> SOTMApp.screenState == 12);
        int[] h = MidletRun.hero();
        // Elapsed whole seconds. The bonus is 500 minus that, floored at 0.
        long seconds = (SOTMApp.frameTimeStamp - SOTMApp.pausedAt) / 1000L;
        int timeBonus = (int) Math.max(0, 500 - seconds);
        // The time shows as m:ss: 75 s gives 1:15, and 65 s gives 1:05.
        assertEquals(seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60, SOTMApp.currentMessage);
        // The score gain is the time bonus, plus 100 per candy and per HP, plus bonusScore. For 75
        // s, 3 candy, 5 HP and no bonusScore, that adds 425 + 300 + 500 = 1225.
        assertEquals(scoreBefore + timeBonus + h[6] * 100 + SOTMApp.bonusScore + h[4] * 100, h[8]);
        assertTrue(timeBonus > 0 && h[4] > 0 && h[6] > 0);
        MidletRun.pressUntil(MidletRun.FIRE, "the next world's scene", () -> SOTMApp.screenState != 12);
        MidletRun.enterWorld(1);
    }

    @Test
    public void c_reachingAWorldUnlocksIt() throws Exception {
        assertEquals(1, MidletRun.getInt("unlockedLevel"));
        // The "l" store holds the unlocked world, checked again as each world is entered.
        assertEquals(1, recordValue("l"));
        walkRightUntil("bonus world 5", () -> SOTMApp.bonusMode == 5);
        walkRightUntil("level up 5", () -> SOTMApp.screenState == 12);
        MidletRun.pressUntil(MidletRun.FIRE, "world 2", () -> SOTMApp.screenState != 12);
        MidletRun.enterWorld(2);
        assertEquals(2, recordValue("l"));
        walkRightUntil("bonus world 6", () -> SOTMApp.bonusMode == 6);
        walkRightUntil("level up 6", () -> SOTMApp.screenState == 12);
        MidletRun.pressUntil(MidletRun.FIRE, "world 3", () -> SOTMApp.screenState != 12);
        MidletRun.enterWorld(3);
        assertEquals(3, recordValue("l"));
    }

    @Test
    public void d_bossOfWorld3OpensTheExit() throws Exception {
        // World 3 starts with the left bound at 452 * 8 = 3616 px. After two hits it must be 2016,
        // with the top bound at 104.
        assertEquals(452 * 8, SOTMApp.boundsLeft);
        walkRightUntil("the boss", () -> MidletRun.hero()[0] > 1930);
        MidletRun.waitFor("the boss meter", WAIT, () -> SOTMApp.bossHits == 0);
        beatBoss(2, false);
        MidletRun.waitFor("the meter at 2 hits", WAIT, () -> SOTMApp.bossHits == 2);
        assertEquals(2016, SOTMApp.boundsLeft);
        assertEquals(104, SOTMApp.boundsTop);
        walkRightUntil("the exit of world 3", () -> SOTMApp.bonusMode == 7);
    }

    @Test
    public void e_bossOfWorld7OpensTheExitToTheEnding() throws Exception {
        MidletRun.waitFor("world 7", WAIT, MidletRun::playing);
        assertEquals(157 * 8, SOTMApp.boundsLeft);
        walkRightUntil("the boss", () -> SOTMApp.bossHits == 0);
        // World 7's boss takes 8 hits and is fought with the warp's invincibility.
        beatBoss(8, true);
        assertEquals(456, SOTMApp.boundsLeft);
        // into the exit box (x 446 to 472, on the floor), without jumping over it
        long end = System.currentTimeMillis() + WAIT;
        while (SOTMApp.screenState != 22) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out walking to the ending" + where());
            }
            // Short 100 ms steps toward x 460 keep the hero inside the exit box rather than
            // jumping past it.
            MidletRun.hold(MidletRun.hero()[0] < 460 ? MidletRun.RIGHT : MidletRun.LEFT, 100);
        }
    }

    @Test
    public void f_endingIsSkippableAndLeadsToGameOver() throws Exception {
        assertEquals(8, SOTMApp.bonusMode);
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("game"));
        scoreBefore = MidletRun.hero()[8];
        MidletRun.pressUntil(MidletRun.FIRE, "game over", () -> SOTMApp.screenState == 12);
        // Skipping the ending moves bonusMode to 9 and leaves the score unchanged.
        assertEquals(9, SOTMApp.bonusMode);
        assertEquals(scoreBefore, MidletRun.hero()[8]);
    }

    @Test
    public void g_gameOverLeadsToTheHighScores() throws Exception {
        int score = MidletRun.hero()[8];
        MidletRun.pressUntil(MidletRun.FIRE, "name entry", () -> SOTMApp.screenState == 1);
        MidletRun.waitFor("name entry", WAIT, () -> MidletRun.menu() == 5);
        // The new score must head the table under the default name NAME, with namingRow at 3.
        assertEquals(3, SOTMApp.namingRow);
        SOTMApp app = GameCanvas.app;
        assertEquals("NAME", app.highScoreNames[0]);
        assertEquals(score, app.highScores[0]);
        MidletRun.pressUntil(MidletRun.FIRE, "the main menu", () -> MidletRun.menu() == 0);
    }

    @Test
    public void h_startOffersTheUnlockedWorlds() throws Exception {
        MidletRun.pause(500);
        MidletRun.pressUntil(MidletRun.FIRE, "the level picker", () -> MidletRun.menu() == 4);
        // The picker lists the four worlds 0 to 3 that the run unlocked, and one UP then FIRE
        // enters world 3.
        assertEquals(4, MidletRun.getInt("itemCount"));
        MidletRun.press(MidletRun.UP);
        MidletRun.press(MidletRun.FIRE);
        MidletRun.enterWorld(3);
    }
}
