/*
 * Checks each pause-menu item in level 3: continue, restart, hint, help, options and main menu.
 * choose opens the menu with the left soft key and presses 8 once per place before 5. shown reads
 * the box's first line and closes it with 5. Restart puts the player back at x 48 and replays the
 * mission scene, which skipMission passes before the next item is tried.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PauseMenuTest {

    /**
     * Opens the pause menu and selects its item at the given place.
     */
    private static void choose(int item) throws Exception {
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(4L, Emulator.num(Emulator.get("MenuScreen", "scene")));
        assertEquals(Boolean.TRUE, Emulator.get("GameScreen", "paused"));
        // The number of 8 presses equals the item's place, counting from 0 for the first item.
        for (int i = 0; i < item; i++) {
            Emulator.press(56);
        }
        Emulator.press(53);
    }

    private static String shown() throws Exception {
        // The first line is read before 5 closes the box.
        String[] lines = (String[]) Emulator.get(Emulator.game, "messageLines");
        Emulator.press(53);
        return lines[0];
    }

    @Test
    public void continueRestartHintHelpOptionsAndTheMainMenu() throws Exception {
        Emulator.play(3);
        Emulator.press(Emulator.LEFT_SOFT);
        assertArrayEquals(new int[]{151, 152, 153, 154, 155, 135},
                Arrays.copyOf((int[]) Emulator.get("MenuScreen", "itemIds"), 6));
        Emulator.press(53);
        assertNull(Emulator.get(Emulator.game, "menu"));
        assertEquals(Boolean.FALSE, Emulator.get("GameScreen", "paused"));

        // The player is moved away first so the restart is seen to put him back at x 48.
        Emulator.put(Emulator.player(), 100, 100, 1);
        choose(1);
        Emulator.waitFor("the level again", () -> Emulator.mode() == 2);
        assertEquals(48, Emulator.x(Emulator.player()));
        // The restart replays the mission scene, which is skipped before the next menu opens.
        Emulator.skipMission();

        choose(2);
        assertTrue(((String) Emulator.call("Engine", "text", 115)).startsWith(shown()));
        choose(3);
        assertTrue(((String) Emulator.call("Engine", "text", 162)).startsWith(shown()));
        choose(4);
        assertEquals(7L, Emulator.num(Emulator.get("MenuScreen", "scene")));
        assertEquals(Boolean.TRUE, Emulator.get("GameScreen", "paused"));
        // The first right soft key returns from Options to the pause menu; the second closes it.
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(4L, Emulator.num(Emulator.get("MenuScreen", "scene")));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertNull(Emulator.get(Emulator.game, "menu"));

        choose(5);
        Emulator.waitFor("the main menu", () -> Emulator.num(Emulator.get("Volkodav", "state")) == 1
                && Emulator.num(Emulator.get("MenuScreen", "scene")) == 0);
    }
}
