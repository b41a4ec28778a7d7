/*
 * Checks level 4's exit rules by calling checkTriggers directly while the game is paused. The exit
 * refuses while a required trigger is left, and one trigger fires only while attackPressed is set.
 * The exit also waits for enough mission time before it switches the game to mode 10 and scene
 * 204. Before this, it checks that the mission clock stands still while the pause menu is open.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitRulesTest {

    private static Boolean check() throws Exception {
        return (Boolean) Emulator.call(Emulator.game, "checkTriggers", Emulator.player());
    }

    @Test
    public void theExitWaitsForRequiredTriggersAndTheMissionTimeAndTriggersWaitForTheirKey() throws Exception {
        Emulator.play(4);
        Emulator.removeEnemies();
        // The mission clock runs in free play only.
        long start = Emulator.num(Emulator.get("GameScreen", "missionTime"));
        // Once the clock is seen moving, the left soft key opens the pause menu; the sampled time
        // must not change over 300 ms, and 5 then closes the menu.
        Emulator.waitFor("the mission clock", () -> Emulator.num(Emulator.get("GameScreen", "missionTime")) > start);
        Emulator.press(Emulator.LEFT_SOFT);
        long time = Emulator.num(Emulator.get("GameScreen", "missionTime"));
        Thread.sleep(300L);
        assertEquals(time, Emulator.num(Emulator.get("GameScreen", "missionTime")));
        Emulator.press(53);

        Object player = Emulator.player();
        // checkTriggers runs here on the test's own thread, so the game is held off its update.
        Emulator.set("GameScreen", "paused", Boolean.TRUE);
        // The short sleep lets the game loop see the pause flag before the player is moved.
        Thread.sleep(100L);
        Emulator.put(player, 340, 400, 1);
        assertEquals("a required trigger is left", Boolean.FALSE, check());
        Emulator.put(player, 64, 400, 1);
        assertEquals("this one waits for 5", Boolean.FALSE, check());
        Emulator.set(Emulator.game, "attackPressed", Boolean.TRUE);
        assertEquals(Boolean.TRUE, check());
        Emulator.set(Emulator.game, "attackPressed", Boolean.FALSE);
        // After the key-bound trigger fires one required trigger is still left, and standing at
        // 192, 300 takes the count to 0.
        assertEquals(1L, Emulator.num(Emulator.get(Emulator.game, "requiredTriggers")));
        Emulator.put(player, 192, 300, 1);
        assertEquals(Boolean.TRUE, check());
        assertEquals(0L, Emulator.num(Emulator.get(Emulator.game, "requiredTriggers")));

        // 19000 ms is refused and 21000 ms passes, so the mission's time limit lies between the
        // two.
        Emulator.set("GameScreen", "missionTime", new Long(19000L));
        Emulator.put(player, 340, 400, 1);
        assertEquals("the mission's time has not run", Boolean.FALSE, check());
        Emulator.set("GameScreen", "missionTime", new Long(21000L));
        assertEquals(Boolean.TRUE, check());
        assertEquals(10, Emulator.mode());
        assertEquals(204L, Emulator.num(Emulator.get(Emulator.game, "sceneId")));
    }
}
