/*
 * Starts a new game, skips the intro and follows level 1's mission scene. It checks that the
 * player and guard are placed while the letterbox opens, then that play begins with the bottom bar
 * at 280 and the HUD shown. The level hint opens once and is followed by the hints question.
 * Answering yes shows hint 125 and turns hints on; closing it leaves no menu and hintId at 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelStartTest {

    @Test
    public void theMissionScenePlacesTheUnitsOpensTheLetterboxAndShowsTheLevelHintOnce() throws Exception {
        Emulator.startAtMenu(false);
        Emulator.press(53);
        Emulator.waitFor("the intro", () -> Emulator.mode() == 1);
        Emulator.press(Emulator.RIGHT_SOFT);
        // Mode 2 with scene name "101" is level 1's mission scene.
        Emulator.waitFor("the mission scene", () -> Emulator.mode() == 2 && "101".equals(Emulator.get(Emulator.game, "sceneName")));
        Emulator.waitFor("its dialog", () -> Emulator.get(Emulator.game, "messageInfo") != null);
        Emulator.press(53);
        // Units are already in place by mode 8, before play mode 6 is reached.
        Emulator.waitFor("the letterbox opening", () -> Emulator.mode() == 8);
        Object player = Emulator.player();
        assertEquals(56, Emulator.x(player));
        assertEquals(72, Emulator.y(player));
        assertEquals(4L, Emulator.num(Emulator.get(player, "direction")));
        Object guard = Emulator.unit(1, 1);
        assertEquals(192, Emulator.x(guard));
        assertEquals(110, Emulator.y(guard));

        Emulator.waitFor("play", () -> Emulator.mode() == 6);
        assertEquals(320L - 40, Emulator.num(Emulator.get("GameScreen", "bottomBarY")));
        assertEquals(Boolean.TRUE, Emulator.get(Emulator.game, "hudVisible"));
        Emulator.waitFor("the level hint", () -> Emulator.get("GameScreen", "messageImage") != null);
        String[] lines = (String[]) Emulator.get(Emulator.game, "messageLines");
        // The box wraps text, so only the first line is compared, as a prefix of string 114.
        assertTrue(((String) Emulator.call("Engine", "text", 114)).startsWith(lines[0]));
        assertNotNull(Emulator.get(Emulator.game, "hudImage"));

        Emulator.press(53);
        Emulator.waitFor("the hint question", () -> Emulator.get(Emulator.game, "menu") != null);
        // The hints question is menu scene 3.
        assertEquals(3L, Emulator.num(Emulator.get("MenuScreen", "scene")));
        Emulator.press(53);
        Emulator.waitFor("hint 125", () -> Emulator.get("GameScreen", "messageImage") != null);
        lines = (String[]) Emulator.get(Emulator.game, "messageLines");
        assertTrue(((String) Emulator.call("Engine", "text", 125)).startsWith(lines[0]));
        assertEquals(Boolean.TRUE, Emulator.get(Emulator.game, "hintsEnabled"));
        Emulator.press(53);
        // The 300 ms sleep gives the game time to close the box before the menu and hintId are
        // read.
        Thread.sleep(300L);
        assertEquals(null, Emulator.get(Emulator.game, "menu"));
        assertEquals(0L, Emulator.num(Emulator.get("GameScreen", "hintId")));
    }
}
