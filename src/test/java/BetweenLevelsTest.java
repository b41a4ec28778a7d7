/*
 * Plays level 1 to its end and follows what comes between it and level 2: the closing scene in a
 * map of its own, level 2's opening scene, duel 0 given up, and level 2's pause menu. Each step
 * waits on the game's mode and scene name, because the game thread moves on by itself between key
 * presses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BetweenLevelsTest {

    @Test
    public void closingAndOpeningScenesPlayInTheirOwnMapsAndZeroGivesUpTheDuel() throws Exception {
        Emulator.play(1);
        // skipMission answered the hint question by moving down before choosing, which the message
        // calls No.
        assertEquals("No to the hint question", Boolean.FALSE, Emulator.get(Emulator.game, "hintsEnabled"));
        Object levelMap = Emulator.get("GameScreen", "level");
        Emulator.finishLevel();
        Emulator.waitFor("the closing scene's dialog", () -> Emulator.mode() == 5
                && "8".equals(Emulator.get(Emulator.game, "sceneName")) && Emulator.get(Emulator.game, "messageInfo") != null);
        // While the closing scene plays, the level is dropped and the engine holds a different
        // map.
        assertNull(Emulator.get("GameScreen", "level"));
        Object sceneMap = Emulator.get("Engine", "currentMap");
        assertNotNull(sceneMap);
        assertNotSame(levelMap, sceneMap);
        Emulator.press(Emulator.RIGHT_SOFT);

        Emulator.waitFor("level 2's opening scene", () -> Emulator.mode() == 1 && "9".equals(Emulator.get(Emulator.game, "sceneName")));
        assertEquals(2L, Emulator.num(Emulator.get("GameScreen", "levelIndex")));
        Emulator.waitFor("its dialog", () -> Emulator.get(Emulator.game, "messageInfo") != null);
        Emulator.press(Emulator.RIGHT_SOFT);

        Emulator.waitFor("duel 0 and its rules", () -> Emulator.mode() == 13
                && Emulator.get("GameScreen", "messageImage") != null);
        assertEquals(0L, Emulator.num(Emulator.get("GameScreen", "duelIndex")));
        // 53 closes the duel's rules and 0 (48) gives the duel up, going straight to level 2.
        Emulator.press(53, 48);
        Emulator.waitFor("level 2", () -> Emulator.mode() == 2 && "102".equals(Emulator.get(Emulator.game, "sceneName")));
        assertNull(Emulator.get("GameScreen", "duelPlayer"));

        // Level 2 has no hint: the pause menu's Hint closes the menu and play goes on.
        Emulator.skipMission();
        // Down twice reaches Hint in the pause menu.
        Emulator.press(Emulator.LEFT_SOFT, 56, 56, 53);
        assertNull(Emulator.get(Emulator.game, "menu"));
        assertNull(Emulator.get("GameScreen", "messageImage"));
        assertEquals(Boolean.FALSE, Emulator.get("GameScreen", "paused"));
        Emulator.gameTimePasses(100L);
        assertEquals(6, Emulator.mode());
    }
}
