/*
 * Plays from level 12 through level 13 and checks that finishing it returns to main-menu state
 * with menu scene 0.
 */
import org.junit.Test;

public class LastLevelTest {

    @Test
    public void afterLevelTwelveComeDuelFourTheBigMinigameAndLevelThirteenThenTheMainMenu() throws Exception {
        Emulator.play(12);
        Emulator.toLevelThirteen();
        Emulator.finishLevel();
        Emulator.waitFor("the main menu", () -> Emulator.num(Emulator.get("Volkodav", "state")) == 1
                && Emulator.num(Emulator.get("MenuScreen", "scene")) == 0);
    }
}
