/*
 * Plays level 8 and checks weapon choice against ammoCounts, changed in place through the array
 * that GameScreen holds. The right soft key opens the choice on the first slot with ammo, and keys
 * 52 and 54 move it. Taking an empty slot, or opening the choice with no ammo at all, shows Engine
 * text 130 or 129 as a hint and goes back to play mode 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WeaponRulesTest {

    private static long weapon() throws Exception {
        return Emulator.num(Emulator.get("GameScreen", "weaponIndex"));
    }

    /**
     * Waits for the message image, keeps its first line, then presses 53 to close it; callers
     * compare that line with the start of an Engine text.
     */
    private static String shown() throws Exception {
        Emulator.waitFor("a hint", () -> Emulator.get("GameScreen", "messageImage") != null);
        String line = ((String[]) Emulator.get(Emulator.game, "messageLines"))[0];
        Emulator.press(53);
        return line;
    }

    @Test
    public void choiceSkipsUnavailableSlotsAndEmptyOnesOnlyGiveHints() throws Exception {
        Emulator.play(8);
        byte[] ammo = (byte[]) Emulator.get("GameScreen", "ammoCounts");
        assertEquals(0, ammo[0]);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals("the first slot with ammo", 1L, weapon());
        Emulator.press(52);
        assertEquals("an empty slot can be chosen", 0L, weapon());
        Emulator.press(53);
        assertTrue(((String) Emulator.call("Engine", "text", 130)).startsWith(shown()));
        assertEquals(6, Emulator.mode());

        // With -1 in slot 2, key 54 leaves the choice on slot 1.
        ammo[2] = -1;
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(54);
        assertEquals("slot 2 is not in this level", 1L, weapon());
        Emulator.press(52, 52);
        assertEquals(0L, weapon());
        Emulator.press(Emulator.RIGHT_SOFT);

        // Slots 0 to 2 now hold no ammo, so the right soft key shows only hint 129.
        ammo[1] = 0;
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue(((String) Emulator.call("Engine", "text", 129)).startsWith(shown()));
        assertEquals(6, Emulator.mode());
    }
}
