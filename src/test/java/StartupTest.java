import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Splash and loading, the sound question, then the main menu. */
public class StartupTest {

    @Test
    public void soundQuestionLeadsToTheMainMenu() throws Exception {
        // Answering the sound question with RSK leaves the game muted.
        MidletRun.startToMenu(MidletRun.RSK);
        assertEquals(1, SOTMApp.muted);
    }
}
