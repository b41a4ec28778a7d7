import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LastLevelTest {

    @Test
    public void afterLevelTwelveComeDuelFourTheBigMinigameAndLevelThirteenThenTheMainMenu() throws Exception {
        Emulator.play(12);
        Emulator.finishLevel();
        Emulator.waitFor("duel 4", () -> Emulator.mode() == 13);
        assertEquals(4L, Emulator.num(Emulator.get("GameScreen", "duelIndex")));
        Emulator.press(48);
        Emulator.waitFor("the closing scene", () -> Emulator.mode() == 5 && "32".equals(Emulator.get(Emulator.game, "sceneName")));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the minigame", () -> Emulator.mode() == 11);
        assertEquals(6L, Emulator.num(Emulator.get(Emulator.game, "gridSize")));
        assertEquals(200000L, ((long[]) Emulator.get(Emulator.game, "cardTimes"))[37]);
        Emulator.press(48);
        Emulator.waitFor("level 13", () -> Emulator.mode() == 6 && Emulator.num(Emulator.get("GameScreen", "levelIndex")) == 13
                && Boolean.FALSE.equals(Emulator.get(Emulator.game, "transition")));
        Emulator.finishLevel();
        Emulator.waitFor("the main menu", () -> Emulator.num(Emulator.get("Volkodav", "state")) == 1
                && Emulator.num(Emulator.get("MenuScreen", "scene")) == 0);
    }
}
