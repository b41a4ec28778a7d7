/*
 * Opens Help from the main menu and checks that its message box holds the four help texts, has
 * more lines than fit, and scrolls with 8 and 2. The right soft key then closes it and returns to
 * menu scene 0. It also checks that the engine's width of a long text equals the widths of its two
 * parts plus one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {

    @Test
    public void helpShowsItsTextInAMessageBoxThatTwoAndEightScroll() throws Exception {
        Emulator.startAtMenu(false);
        Emulator.press(54);
        Emulator.settled();
        Emulator.press(53);
        assertEquals(8L, Emulator.num(Emulator.get("MenuScreen", "scene")));
        assertNotNull(Emulator.get("GameScreen", "messageImage"));
        String[] lines = (String[]) Emulator.get(Emulator.game, "messageLines");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]).append(' ');
        }
        // Lines are joined with spaces, so a text wrapped across lines is still found by its first
        // 20 characters.
        for (int id : new int[]{162, 166, 167, 168}) {
            String line = (String) Emulator.call("Engine", "text", id);
            assertTrue(text.toString().contains(line.substring(0, 20)));
        }
        // The text is longer than the box, so scrolling has somewhere to go.
        assertTrue(lines.length > Emulator.num(Emulator.get(Emulator.game, "visibleLines")));
        // A text of more than 127 characters is measured as its two parts and the space between.
        String help = (String) Emulator.call("Engine", "text", 162);
        assertEquals(Emulator.num(Emulator.call("Engine", "stringWidth", help.substring(0, 100), (byte) 0)) + 1
                + Emulator.num(Emulator.call("Engine", "stringWidth", help.substring(100), (byte) 0)),
                Emulator.num(Emulator.call("Engine", "stringWidth", help, (byte) 0)));

        Emulator.press(56, 56);
        assertEquals(2L, Emulator.num(Emulator.get(Emulator.game, "scrollLine")));
        Emulator.press(50);
        assertEquals(1L, Emulator.num(Emulator.get(Emulator.game, "scrollLine")));

        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(0L, Emulator.num(Emulator.get("MenuScreen", "scene")));
        // Closing the box releases its image.
        assertEquals(null, Emulator.get("GameScreen", "messageImage"));
    }
}
