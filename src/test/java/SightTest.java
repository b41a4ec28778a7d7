import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SightTest {

    /**
     * Returns the distance seen in px, or -1; the last argument is the highest passability the
     * look can pass.
     */
    private static int trace(int range, int fromX, int fromY, int toX, int toY, int limit) throws Exception {
        return ((Integer) Emulator.call("GameScreen", "traceLine", range, fromX, fromY, toX, toY, limit)).intValue();
    }

    @Test
    public void sightFollowsPassabilityRangeAndWhatEachLookCanPass() throws Exception {
        Emulator.play(3);
        // A distance of 100 is within range 120 and is returned as is. Range 90 gives -1.
        assertEquals(100, trace(120, 100, 100, 200, 100, 1));
        assertEquals("out of range", -1, trace(90, 100, 100, 200, 100, 1));
        assertEquals("no range", 300, trace(3000, 40, 60, 340, 60, 1));
        // The wall across the middle (passability 3) blocks sight and throws.
        assertEquals(-1, trace(300, 100, 180, 100, 300, 1));
        assertEquals(-1, trace(300, 100, 180, 100, 300, 2));
        assertEquals(120, trace(300, 190, 180, 190, 300, 1));
        // The pond (passability 1) stops walkers, not eyes.
        assertEquals(80, trace(300, 260, 100, 340, 100, 1));
        assertEquals(-1, trace(300, 260, 100, 340, 100, 0));

        // A guard at his post looking across the wall does not notice the player.
        Object guard = Emulator.unit(1, 1);
        Emulator.put(Emulator.player(), 60, 300, 1);
        Emulator.waitFor("the guard at his post", () -> Emulator.num(Emulator.get(guard, "mode")) < 2
                && Boolean.FALSE.equals(Emulator.get(guard, "alert")));
        // Put at the guard's x. 1.5 s of game time gives him the chance to notice if sight got
        // across the wall.
        Emulator.put(Emulator.player(), Emulator.x(guard), 260, 2);
        Emulator.gameTimePasses(1500L);
        assertEquals(Boolean.FALSE, Emulator.get(guard, "alert"));
    }
}
