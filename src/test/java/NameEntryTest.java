import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J14: a game of world 0 lost to the walker, given up with No on "Life Lost!", then Fire on
 * "Your Score!" opens name entry on the scores screen; the name is edited and saved.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NameEntryTest {

    static int score;

    @BeforeClass
    public static void boot() throws Exception {
        MidletRun.startToMenu(MidletRun.RSK);
    }

    static String name() throws Exception {
        return MidletRun.app().highScoreNames[SOTMApp.currentRoom - 3];
    }

    static void key(int key, final String name, final int cursor) throws Exception {
        MenuWalkTest.pressUntil(key, name + " at " + cursor, new MidletRun.Condition() {
            public boolean holds() throws Exception {
                return name.equals(name()) && MidletRun.app().menuIndex == cursor;
            }
        });
    }

    @Test
    public void a_givingUpWithARankingScoreOpensNameEntry() throws Exception {
        MenuWalkTest.pressUntil(MidletRun.FIRE, "the cutscene", new MidletRun.Condition() {
            public boolean holds() {
                return SOTMApp.dirY == 22;
            }
        });
        MenuWalkTest.pressUntil(MidletRun.FIRE, "the story page", new MidletRun.Condition() {
            public boolean holds() {
                return SOTMApp.dirY == 55;
            }
        });
        MenuWalkTest.pressUntil(MidletRun.FIRE, "play", new MidletRun.Condition() {
            public boolean holds() {
                return SOTMApp.dirY == 56 || SOTMApp.dirY == 100;
            }
        });
        // Right past the candy, a jump over the step, then into the walker until HP runs out.
        MidletRun.down(MidletRun.RIGHT);
        MidletRun.waitFor("the step", 60000, new MidletRun.Condition() {
            public boolean holds() {
                return SOTMApp.actors[0][0] >= 72;
            }
        });
        while (SOTMApp.actors[0][0] < 88 && SOTMApp.dirY != 11) {
            MidletRun.hold(MidletRun.UP, 300);
            MidletRun.pause(700);
        }
        MidletRun.waitFor("Life Lost!", 180000, new MidletRun.Condition() {
            public boolean holds() {
                return SOTMApp.dirY == 11;
            }
        });
        MidletRun.up(MidletRun.RIGHT);
        MidletRun.pause(300);
        assertEquals(0, SOTMApp.confirmChoice);
        MenuWalkTest.pressUntil(MidletRun.DOWN, "No", new MidletRun.Condition() {
            public boolean holds() {
                return GameCanvas.cursor == 8;
            }
        });
        MenuWalkTest.pressUntil(MidletRun.FIRE, "Your Score!", new MidletRun.Condition() {
            public boolean holds() {
                return SOTMApp.confirmChoice == 1;
            }
        });
        score = SOTMApp.actors[0][8] + SOTMApp.actors[0][6] * 100 + SOTMApp.bonusScore;
        MenuWalkTest.pressUntil(MidletRun.FIRE, "name entry", new MidletRun.Condition() {
            public boolean holds() {
                return SOTMApp.dirY == 1 && MidletRun.menu() == 5;
            }
        });
        assertTrue("the candy picked up on the way scores", score > 0);
        assertEquals(score, SOTMApp.actors[0][8]);
        assertEquals("first place on an empty table", 3, SOTMApp.currentRoom);
        assertEquals(0, MidletRun.app().menuIndex);
        assertEquals("NAME", name());
        assertEquals(score, MidletRun.app().timestamps[0]);
    }

    @Test
    public void b_lettersAndCursorWrapAndFireSavesTheName() throws Exception {
        key(MidletRun.LEFT, "NAME", 3);
        key(MidletRun.RIGHT, "NAME", 0);
        key(MidletRun.RIGHT, "NAME", 1);
        key(MidletRun.UP, "NZME", 1);
        key(MidletRun.DOWN, "NAME", 1);
        key(MidletRun.DOWN, "NBME", 1);
        key(MidletRun.LEFT, "NBME", 0);
        key(MidletRun.UP, "MBME", 0);
        MenuWalkTest.fireTo(0);
        assertEquals(-1, SOTMApp.currentRoom);
        Object[] stored = MenuWalkTest.storedTable();
        assertArrayEquals(new String[] {"MBME", "AAAA", "BBBB", "CCCC", "DDDD"}, (String[]) stored[0]);
        assertArrayEquals(new long[] {score, 0, 0, 0, 0}, (long[]) stored[1]);
    }
}
