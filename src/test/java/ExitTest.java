/*
 * Checks that the right soft key opens the exit question, and that 5 on its first answer returns
 * to the main menu. Choosing Exit from the menu asks the same question, and its second answer ends
 * the game thread, clears ready and leaves the MIDlet destroyed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    private static void question() throws Exception {
        // The question is menu scene 1, with item 139 first and the first item selected.
        assertEquals(1L, Emulator.num(Emulator.get("MenuScreen", "scene")));
        assertEquals(139, ((int[]) Emulator.get("MenuScreen", "itemIds"))[0]);
        assertEquals(0L, Emulator.num(Emulator.get("MenuScreen", "selected")));
    }

    @Test
    public void theRightSoftKeyAndExitAskFirstAndYesEndsTheGameLoop() throws Exception {
        Emulator.startAtMenu(false);
        Emulator.press(Emulator.RIGHT_SOFT);
        question();
        Emulator.press(53);
        assertEquals(0L, Emulator.num(Emulator.get("MenuScreen", "scene")));

        // The 4 key moves back from the first item to the Exit item; settled waits for the menu
        // before 5 is pressed.
        Emulator.press(52);
        Emulator.settled();
        Emulator.press(53);
        question();
        // 8 moves to the second answer and 5 confirms it.
        Emulator.press(56, 53);
        Thread thread = (Thread) Emulator.get("Volkodav", "thread");
        // The join is bounded at 5 s so a loop that never ends fails the assertion instead of
        // hanging.
        thread.join(5000L);
        assertFalse(thread.isAlive());
        assertEquals(Boolean.FALSE, Emulator.get("Volkodav", "ready"));
        Emulator.waitFor("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != Emulator.midlet);
        assertNotSame(Emulator.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
