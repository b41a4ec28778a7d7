/*
 * Checks the minigame's pause menu and its loss by time. timeOut pauses the game, optionally
 * clears every card, then backdates one cardTimes entry by 60 s so the time runs out on the next
 * update. It then expects the loss menu (scene 5) in mode 11 with track 2 playing. The first loss
 * is taken even with a cleared board and restarts with a new 16-card board; the second leaves for
 * the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class MinigameLossTest {

    /**
     * Runs the minigame's time out; with cleared, its board is cleared at the same moment.
     */
    private static void timeOut(boolean cleared) throws Exception {
        // The arrays are changed from the test thread, so the game is paused first and given 100
        // ms to stop updating.
        Emulator.set("GameScreen", "paused", Boolean.TRUE);
        Thread.sleep(100L);
        byte[] cards = (byte[]) Emulator.get(Emulator.game, "cards");
        if (cleared) {
            // A value of -1 marks a card as taken from the board.
            Arrays.fill(cards, (byte) -1);
        }
        ((long[]) Emulator.get(Emulator.game, "cardTimes"))[cards.length] -= 60000L;
        Emulator.set("GameScreen", "paused", Boolean.FALSE);
        Emulator.waitFor("the loss menu", () -> Emulator.get(Emulator.game, "menu") != null);
        assertEquals(5L, Emulator.num(Emulator.get("MenuScreen", "scene")));
        assertEquals(11, Emulator.mode());
        assertEquals(2L, Emulator.num(Emulator.get("SoundPlayer", "current")));
    }

    @Test
    public void itsPauseMenuAndRunningOutOfTimeWhichRestartsOrLeaves() throws Exception {
        Emulator.minigame();
        Emulator.set("SoundPlayer", "enabled", Boolean.TRUE);
        Emulator.press(Emulator.LEFT_SOFT);
        assertArrayEquals(new int[]{151, 152, 154, 155, 135},
                Arrays.copyOf((int[]) Emulator.get("MenuScreen", "itemIds"), 5));
        // 8, 8 then 5 opens the third pause item, whose box starts with string 163.
        Emulator.press(56, 56, 53);
        String[] lines = (String[]) Emulator.get(Emulator.game, "messageLines");
        assertTrue(((String) Emulator.call("Engine", "text", 163)).startsWith(lines[0]));
        Emulator.press(53);

        // Clearing the board as the time runs out still loses.
        timeOut(true);
        // The old array is kept so the restart can be shown to build a new one.
        byte[] old = (byte[]) Emulator.get(Emulator.game, "cards");
        Emulator.press(53);
        Emulator.waitFor("a new board", () -> Emulator.get(Emulator.game, "menu") == null);
        byte[] cards = (byte[]) Emulator.get(Emulator.game, "cards");
        assertNotSame(old, cards);
        assertEquals(16, cards.length);
        for (int i = 0; i < cards.length; i++) {
            // Each card on the new board is one of four pictures, 0 to 3.
            assertTrue(cards[i] >= 0 && cards[i] < 4);
        }

        timeOut(false);
        // On the loss menu, 8 then 5 picks the second item, which leaves for the main menu.
        Emulator.press(56, 53);
        Emulator.waitFor("the main menu", () -> Emulator.num(Emulator.get("Volkodav", "state")) == 1);
    }
}
