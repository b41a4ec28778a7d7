/*
 * Starts at the menu with sound on and walks through the Options screen, menu scene 7. Each press
 * of 5 on the first item flips vibrateMode between 1 and 0. On the second item, 5 turns sound off,
 * which releases the music player, and a further 5 turns it back on. The right soft key returns to
 * scene 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void vibrationAndSoundToggleAndTurningSoundOffStopsTheMusic() throws Exception {
        Emulator.startAtMenu(true);
        assertNotNull(Emulator.get("SoundPlayer", "player"));
        // Two presses of 6 move to the third menu item, which opens Options.
        Emulator.press(54, 54);
        Emulator.settled();
        Emulator.press(53);
        assertEquals(7L, Emulator.num(Emulator.get("MenuScreen", "scene")));
        assertEquals(1L, Emulator.num(Emulator.get("Volkodav", "vibrateMode")));

        Emulator.press(53);
        assertEquals(0L, Emulator.num(Emulator.get("Volkodav", "vibrateMode")));
        Emulator.press(53);
        assertEquals(1L, Emulator.num(Emulator.get("Volkodav", "vibrateMode")));

        // 8 moves to the sound item, and 5 both disables sound and drops the player object.
        Emulator.press(56, 53);
        assertEquals(Boolean.FALSE, Emulator.get("SoundPlayer", "enabled"));
        assertNull(Emulator.get("SoundPlayer", "player"));
        Emulator.press(53);
        assertEquals(Boolean.TRUE, Emulator.get("SoundPlayer", "enabled"));

        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(0L, Emulator.num(Emulator.get("MenuScreen", "scene")));
    }
}
