/*
 * Finishes level 3 to reach the memory minigame and checks its rules text, its 4 by 4 grid and its
 * starting entry of 60000. Two different open cards block a third and close again, leaving both on
 * the board. The test then removes every card except card 0 and its mate, and turns those two.
 * That clears the board, starts track 3 and moves on to level 4's mission scene.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MinigameTest {

    @Test
    public void pairsVanishOthersCloseAndAClearedBoardGoesOnToTheNextLevel() throws Exception {
        Emulator.play(3);
        Emulator.set("SoundPlayer", "enabled", Boolean.TRUE);
        Emulator.finishLevel();
        Emulator.waitFor("the closing scene", () -> Emulator.mode() == 5 && Emulator.get(Emulator.game, "messageInfo") != null);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the rules", () -> Emulator.mode() == 11 && Emulator.get("GameScreen", "messageImage") != null);
        assertTrue(((String) Emulator.call("Engine", "text", 163)).startsWith(((String[]) Emulator.get(Emulator.game, "messageLines"))[0]));
        Emulator.press(53);
        assertEquals(4L, Emulator.num(Emulator.get(Emulator.game, "gridSize")));
        long[] times = (long[]) Emulator.get(Emulator.game, "cardTimes");
        assertEquals(60000L, times[17]);
        byte[] cards = (byte[]) Emulator.get(Emulator.game, "cards");
        byte[] states = (byte[]) Emulator.get(Emulator.game, "cardStates");

        // other is the first card whose picture differs from card 0's; third is the card after it.
        int other = 1;
        while (cards[other] == cards[0]) {
            other++;
        }
        int third = other + 1;
        Emulator.turn(0);
        Emulator.turn(other);
        Emulator.turn(third);
        // With two cards already open, the third stays closed at -1.
        assertEquals(-1, states[third]);
        Emulator.waitFor("the pair closed", () -> Emulator.num(Emulator.get(Emulator.game, "firstCard")) == -1);
        assertEquals(-1, states[0]);
        assertEquals(-1, states[other]);
        // A mismatched pair is closed, not removed, so both cards keep their pictures.
        assertTrue(cards[0] != -1 && cards[other] != -1);

        // All but one pair of cards 0's picture are taken away; that pair is found by the keys.
        int mate = 1;
        while (cards[mate] != cards[0]) {
            mate++;
        }
        for (int i = 0; i < cards.length; i++) {
            if (i != 0 && i != mate) {
                cards[i] = -1;
            }
        }
        Emulator.turn(0);
        Emulator.turn(mate);
        Emulator.waitFor("the board cleared", () -> Emulator.mode() != 11);
        // Clearing the board starts track 3.
        assertEquals(3L, Emulator.num(Emulator.get("SoundPlayer", "current")));
        Emulator.waitFor("level 4", () -> Emulator.num(Emulator.get("GameScreen", "levelIndex")) == 4
                && Emulator.mode() == 2);
    }
}
