import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoveFightTest {

    private static long animation(Object unit) throws Exception {
        return Emulator.num(Emulator.get(unit, "animation"));
    }

    private static long health(Object unit) throws Exception {
        return Emulator.num(Emulator.get(unit, "health"));
    }

    /**
     * Waits until a press of 5 has played out: 400 ms of game time after the player's last change
     * of state, with no blow going on.
     */
    private static void playedOut(Object player) throws Exception {
        // Animations 8 to 11 are a blow.
        Emulator.waitFor("the blow over", () -> Emulator.num(Emulator.get("GameScreen", "gameTime"))
                - Emulator.num(Emulator.get(player, "stateTime")) > 400
                && (animation(player) < 8 || animation(player) > 11));
    }

    /**
     * Strikes the guard facing him until his health is down to the given value; the guard's own
     * blows may interrupt a strike, which is then tried again.
     */
    private static void strike(Object player, Object guard, int health) throws Exception {
        // At most 20 tries, so a run that never gets there fails at the assert instead of looping.
        for (int i = 0; i < 20 && health(guard) > health; i++) {
            // Direction 4, 25 to the guard's left, faces him, while direction 3 below faces away.
            Emulator.put(player, Emulator.x(guard) - 25, Emulator.y(guard), 4);
            Emulator.readyToStrike();
            Emulator.press(53);
            playedOut(player);
        }
        assertEquals(health, health(guard));
    }

    @Test
    public void theKeysWalkUntilReleasedAndWallsStopAndFiveStrikesAFacedEnemy() throws Exception {
        Emulator.play(3);
        Object player = Emulator.player();
        int x = Emulator.x(player);
        long cameraX = Emulator.num(Emulator.get("Engine", "cameraX"));
        // keyPressed is called directly so the key stays down until keyReleased.
        Emulator.call(Emulator.game, "keyPressed", 54);
        Emulator.waitFor("the walk", () -> animation(player) == 7 && Emulator.x(player) > x + 20);
        Emulator.call(Emulator.game, "keyReleased", 54);
        // 100 ms for the release to take hold, then 200 ms more in which the player must not move.
        Emulator.gameTimePasses(100L);
        int walked = Emulator.x(player);
        Emulator.gameTimePasses(200L);
        assertEquals(walked, Emulator.x(player));
        Emulator.put(player, 340, 72, 4);
        Emulator.waitFor("the camera following", () -> Emulator.num(Emulator.get("Engine", "cameraX")) > cameraX);

        // The wall across the middle of the map starts at y 224.
        Emulator.put(player, 100, 200, 1);
        Emulator.call(Emulator.game, "keyPressed", 56);
        // Starting at y 200 and walking down, the player gets past 215 but never to 224.
        Emulator.waitFor("the wall", () -> Emulator.y(player) > 215);
        Emulator.gameTimePasses(300L);
        Emulator.call(Emulator.game, "keyReleased", 56);
        assertTrue(Emulator.y(player) < 224);

        Emulator.put(player, 100, 200, 1);
        Emulator.readyToStrike();
        Emulator.press(53);
        Emulator.waitFor("the blow", () -> animation(player) == 8);
        // This is the game time the first blow started.
        long first = Emulator.num(Emulator.get(player, "stateTime"));
        Emulator.waitFor("the blow done", () -> animation(player) == 0);
        Emulator.press(53);
        long second = Emulator.num(Emulator.get(player, "stateTime"));
        // Game time past the second stamp means the press has been handled.
        Emulator.waitFor("the press played out", () -> Emulator.num(Emulator.get("GameScreen", "gameTime")) > second);
        // A press starts a blow only 500 ms of game time after the last one.
        assertEquals("a second blow within 500 ms", second - first > 500,
                Emulator.num(Emulator.get(player, "animStart")) == second);

        Object guard = Emulator.unit(1, 1);
        // His blows still break the player's, but leave him alive however long this takes.
        Emulator.set(guard, "damage", new Integer(0));
        Emulator.put(player, Emulator.x(guard) - 25, Emulator.y(guard), 3);
        // Mode 6 means the guard is fighting.
        Emulator.waitFor("the guard fighting", () -> Emulator.num(Emulator.get(guard, "mode")) == 6);
        Emulator.readyToStrike();
        // He is placed again, facing away, right before the press.
        Emulator.put(player, Emulator.x(guard) - 25, Emulator.y(guard), 3);
        Emulator.press(53);
        playedOut(player);
        assertEquals("facing away", 60L, health(guard));
        // Health 20 is where the drop appears, and 0 kills.
        strike(player, guard, 20);
        Emulator.waitFor("a drop", () -> Emulator.unit(6, 0) != null);
        strike(player, guard, 0);
        Emulator.waitFor("the guard dead", () -> Emulator.num(Emulator.get(guard, "mode")) == 8);
        // Animation 16 is the dead body.
        assertEquals(16L, animation(guard));

        Object drop = Emulator.unit(6, 0);
        assertNotNull(drop);
        // Setting createTime 30000 ms of game time back ages the drop enough for it to go.
        Emulator.set(drop, "createTime", new Long(Emulator.num(Emulator.get("GameScreen", "gameTime")) - 30000L));
        Emulator.waitFor("the drop gone", () -> Emulator.unit(6, 0) != drop);
    }
}
