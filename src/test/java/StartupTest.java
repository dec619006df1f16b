import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** J1/J2: splash and loading, the sound question, then the main menu. */
public class StartupTest {

    @Test
    public void soundQuestionLeadsToTheMainMenu() throws Exception {
        MidletRun.start();
        MidletRun.press(MidletRun.RSK);
        MidletRun.waitFor("the main menu", 120000, new MidletRun.Condition() {
            public boolean holds() {
                return SOTMApp.dirY == 1 && SOTMApp.currentMenu == SOTMApp.levelData2[0];
            }
        });
        assertEquals(1, SOTMApp.keyState);
        assertSame(SOTMApp.levelData2[0], SOTMApp.currentMenu);
        assertEquals("START", SOTMApp.currentMenu[0]);
    }
}
