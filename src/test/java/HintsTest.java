/*
 * Checks that, with hints turned on, each hint shows once: first the opening hint, then hints near
 * a trigger, near an enemy and near two enemies. hint() waits for the message box, reads its first
 * line, closes it with 5, and matches the line to one of the texts 125 to 128.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HintsTest {

    /**
     * Waits for a hint and closes it, returning its string index.
     */
    private static int hint() throws Exception {
        Emulator.waitFor("a hint", () -> Emulator.get("GameScreen", "messageImage") != null);
        // Only the first wrapped line is shown, so texts are matched by prefix; if none of 125 to
        // 128 match, -1 is returned and the caller's assertion fails.
        String line = ((String[]) Emulator.get(Emulator.game, "messageLines"))[0];
        Emulator.press(53);
        for (int id = 125; id <= 128; id++) {
            if (((String) Emulator.call("Engine", "text", id)).startsWith(line)) {
                return id;
            }
        }
        return -1;
    }

    @Test
    public void withHintsOnTheyShowOnceNearATriggerAnEnemyAndTwoEnemies() throws Exception {
        Emulator.continueAt(1);
        Emulator.waitFor("the mission scene", () -> Emulator.mode() == 2
                && Emulator.num(Emulator.get(Emulator.game, "sceneId")) == 0);
        // The right soft key skips the mission scene; the two presses of 5 then close the level
        // hint and answer yes to the hints question.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the level hint", () -> Emulator.get("GameScreen", "messageImage") != null);
        Emulator.press(53);
        Emulator.waitFor("the hint question", () -> Emulator.get(Emulator.game, "menu") != null);
        Emulator.press(53);
        assertEquals(125, hint());

        // Beside the lower trigger.
        Object player = Emulator.player();
        // Placing the player at 40, 400 puts him beside the lower trigger.
        Emulator.put(player, 40, 400, 4);
        assertEquals(128, hint());
        Object guard = Emulator.unit(1, 1);
        // The player stands 50 px left of the guard and 30 px below him.
        Emulator.put(player, Emulator.x(guard) - 50, Emulator.y(guard) + 30, 4);
        assertEquals(127, hint());
        Emulator.put(player, 250, 130, 4);
        assertEquals(126, hint());
        assertEquals(7L, Emulator.num(Emulator.get(Emulator.game, "shownHints")));
    }
}
