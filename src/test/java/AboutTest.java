/*
 * Walks the main menu to the screen of the JAD's vendor, name and version, checks its three lines
 * and backs out with the right soft key.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AboutTest {

    @Test
    public void aboutShowsTheVendorNameAndVersionOfTheJad() throws Exception {
        Emulator.startAtMenu(false);
        Emulator.press(52);
        // The menu takes the next move only once its popup has settled.
        Emulator.settled();
        Emulator.press(52);
        Emulator.settled();
        Emulator.press(53);
        assertEquals(6L, Emulator.num(Emulator.get("MenuScreen", "scene")));
        assertArrayEquals(new String[]{"Volkodav project", "Volkodav", "1.0.0"},
                (String[]) Emulator.get("MenuScreen", "lines"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(0L, Emulator.num(Emulator.get("MenuScreen", "scene")));
    }
}
