/*
 * Checks the main menu's first five item ids and that the arrow animation table is loaded. The 6
 * and 4 keys move the selection, wrapping from the first item to the last. On each move the popup
 * shrinks to 10 px or less before it grows back toward its open width. item() looks up the id of
 * the selected entry.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

public class MainMenuTest {

    private static int item() throws Exception {
        int[] ids = (int[]) Emulator.get("MenuScreen", "itemIds");
        return ids[(int) Emulator.num(Emulator.get("MenuScreen", "selected"))];
    }

    @Test
    public void fourAndSixMoveThroughTheItemsWhileThePopupShrinksAndGrows() throws Exception {
        Emulator.startAtMenu(false);
        int[] ids = (int[]) Emulator.get("MenuScreen", "itemIds");
        // Only the first five ids are compared, so any longer array still passes.
        assertArrayEquals(new int[]{131, 132, 133, 134, 135}, Arrays.copyOf(ids, 5));
        assertNotNull(((Hashtable) Emulator.get("Engine", "animationTables")).get("/strel.anm2"));
        // A width over 60 is taken as fully open, and that width is kept as the reference.
        Emulator.waitFor("the popup open", () -> Emulator.num(Emulator.get("MenuScreen", "popupWidth")) > 60);
        long open = Emulator.num(Emulator.get("MenuScreen", "popupWidth"));

        Emulator.press(54);
        assertEquals(132, item());
        // The popup closes down to the frame before the next label grows out of it.
        Emulator.waitFor("the popup shrunk", () -> Emulator.num(Emulator.get("MenuScreen", "popupWidth")) <= 10);
        // The regrown popup may fall up to 20 px short of the first item's width, since another
        // label can be narrower.
        Emulator.waitFor("the popup grown", () -> Emulator.num(Emulator.get("MenuScreen", "popupWidth")) >= open - 20);

        Emulator.settled();
        Emulator.press(52);
        assertEquals(131, item());
        Emulator.settled();
        // A second press of 4 from the first item wraps around to the last, 135.
        Emulator.press(52);
        assertEquals(135, item());
        // The wrapped selection is checked right after the press, while the popup is still
        // narrower than it was when open.
        assertTrue(Emulator.num(Emulator.get("MenuScreen", "popupWidth")) < open);
    }
}
