import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoveFightTest {

    private static long animation(Object unit) throws Exception {
        return Emulator.num(Emulator.get(unit, "animation"));
    }

    /**
     * Strikes the guard facing him until his health is down to the given value; the guard's own
     * blows may interrupt a strike.
     */
    private static void strike(Object player, Object guard, int health) throws Exception {
        for (int i = 0; i < 10 && Emulator.num(Emulator.get(guard, "health")) > health; i++) {
            Emulator.put(player, Emulator.x(guard) - 25, Emulator.y(guard), 4);
            Thread.sleep(600L);
            Emulator.press(53);
            Thread.sleep(400L);
        }
        assertEquals(health, Emulator.num(Emulator.get(guard, "health")));
    }

    @Test
    public void theKeysWalkUntilReleasedAndWallsStopAndFiveStrikesAFacedEnemy() throws Exception {
        Emulator.play(3);
        Object player = Emulator.player();
        int x = Emulator.x(player);
        long cameraX = Emulator.num(Emulator.get("Engine", "cameraX"));
        Emulator.call(Emulator.game, "keyPressed", 54);
        Thread.sleep(600L);
        assertEquals(7L, animation(player));
        Emulator.call(Emulator.game, "keyReleased", 54);
        int walked = Emulator.x(player);
        assertTrue(walked > x + 20);
        Thread.sleep(200L);
        assertEquals(walked, Emulator.x(player));
        Emulator.put(player, 340, 72, 4);
        Emulator.waitFor("the camera following", () -> Emulator.num(Emulator.get("Engine", "cameraX")) > cameraX);

        // The wall across the middle of the map starts at y 224.
        Emulator.put(player, 100, 200, 1);
        Emulator.hold(56, 800L);
        assertTrue(Emulator.y(player) > 215 && Emulator.y(player) < 224);

        Emulator.put(player, 100, 200, 1);
        Thread.sleep(600L);
        Emulator.press(53);
        assertEquals(8L, animation(player));
        Emulator.waitFor("the blow done", () -> animation(player) == 0);
        Emulator.press(53);
        Thread.sleep(150L);
        assertEquals("a second blow within 500 ms", 0L, animation(player));

        Object guard = Emulator.unit(1, 1);
        Emulator.put(player, Emulator.x(guard) - 25, Emulator.y(guard), 3);
        Emulator.waitFor("the guard fighting", () -> Emulator.num(Emulator.get(guard, "mode")) == 6);
        Thread.sleep(600L);
        Emulator.put(player, Emulator.x(guard) - 25, Emulator.y(guard), 3);
        Emulator.press(53);
        Thread.sleep(600L);
        assertEquals("facing away", 60L, Emulator.num(Emulator.get(guard, "health")));
        strike(player, guard, 20);
        Emulator.waitFor("a drop", () -> Emulator.unit(6, 0) != null);
        strike(player, guard, 0);
        Emulator.waitFor("the guard dead", () -> Emulator.num(Emulator.get(guard, "mode")) == 8);
        assertEquals(16L, animation(guard));

        Object drop = Emulator.unit(6, 0);
        assertNotNull(drop);
        Emulator.set(drop, "createTime", new Long(Emulator.num(Emulator.get("GameScreen", "gameTime")) - 30000L));
        Emulator.waitFor("the drop gone", () -> Emulator.unit(6, 0) != drop);
    }
}
