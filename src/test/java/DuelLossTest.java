/*
 * Takes the pause menu of duel 2 and a lost duel 2 through their choices. The rules item shows
 * text 164. The restart item and the loss menu's first item both start the duel afresh with a new
 * player unit at 100 health, and the loss menu's second item leaves for the main menu. afresh and
 * lose are shared checks that each step relies on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class DuelLossTest {

    /**
     * Checks that the same duel has started afresh with its rules shown, and closes them.
     */
    private static Object afresh(Object before) throws Exception {
        // A new duelPlayer object marks the restart; waiting also for the rules keeps the next 53
        // from landing before they show.
        Emulator.waitFor("the duel again", () -> Emulator.get("GameScreen", "duelPlayer") != before
                && Emulator.get("GameScreen", "messageImage") != null);
        assertEquals(2L, Emulator.num(Emulator.get("GameScreen", "duelIndex")));
        Object player = Emulator.get("GameScreen", "duelPlayer");
        assertEquals(100L, Emulator.num(Emulator.get(player, "health")));
        String[] lines = (String[]) Emulator.get(Emulator.game, "messageLines");
        assertTrue(((String) Emulator.call("Engine", "text", 164)).startsWith(lines[0]));
        Emulator.press(53);
        return player;
    }

    private static void lose(Object player) throws Exception {
        // At 1 health the enemy's next blow ends the duel.
        Emulator.set(player, "health", new Integer(1));
        Emulator.waitFor("the loss menu", () -> Emulator.get(Emulator.game, "menu") != null);
        assertEquals(5L, Emulator.num(Emulator.get("MenuScreen", "scene")));
        assertTrue(Emulator.num(Emulator.get(player, "animation")) >= 10);
        assertEquals(2L, Emulator.num(Emulator.get("SoundPlayer", "current")));
    }

    @Test
    public void itsPauseMenuAndALostDuelWhichRestartsAfreshOrLeaves() throws Exception {
        Emulator.play(5);
        Emulator.set("SoundPlayer", "enabled", Boolean.TRUE);
        Emulator.finishLevel();
        Emulator.waitFor("duel 2", () -> Emulator.mode() == 13 && Emulator.get("GameScreen", "duelEnemy") != null);
        Object first = Emulator.get("GameScreen", "duelPlayer");
        Emulator.press(Emulator.LEFT_SOFT);
        // Only the first five ids are compared; the array may be longer.
        assertArrayEquals(new int[]{151, 152, 154, 155, 135},
                Arrays.copyOf((int[]) Emulator.get("MenuScreen", "itemIds"), 5));
        // Down twice picks the third item, 154, the rules; 53 then closes them, and down once
        // picks 152, which restarts.
        Emulator.press(56, 56, 53);
        String[] lines = (String[]) Emulator.get(Emulator.game, "messageLines");
        assertTrue(((String) Emulator.call("Engine", "text", 164)).startsWith(lines[0]));
        Emulator.press(53);
        Emulator.press(Emulator.LEFT_SOFT, 56, 53);
        Object second = afresh(first);

        lose(second);
        Emulator.press(53);
        Object third = afresh(second);
        assertNotSame(second, third);

        lose(third);
        Emulator.press(56, 53);
        Emulator.waitFor("the main menu", () -> Emulator.num(Emulator.get("Volkodav", "state")) == 1);
    }
}
