/*
 * Exercises enemy behaviour in level 3 of a running game, reading and writing its fields through
 * the Emulator helpers. A patrol turns back, and a guard chases, strikes, loses the player behind
 * the wall and walks back to his post. Two enemies are killed by one raised-damage attack each:
 * one respawns and the other is removed, leaving a drop. A hook thrower then hits from range. Each
 * step places the player and polls a field until the expected mode shows, so later steps depend on
 * the state earlier ones leave behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemiesTest {

    /**
     * Reads the unit's mode as a long, so it can be compared with the numeric modes the waits
     * below name.
     */
    private static long mode(Object unit) throws Exception {
        return Emulator.num(Emulator.get(unit, "mode"));
    }

    private static long health(Object unit) throws Exception {
        return Emulator.num(Emulator.get(unit, "health"));
    }

    /**
     * Lets a dead unit's waits run out at once.
     */
    private static void hurry(Object unit) throws Exception {
        // Waits until the dead unit's delay has been set to 10000, then backdates its stateTime
        // 40000 ms behind game time. For example, a gameTime of 50000 gives a stateTime of 10000,
        // so its waits have already passed.
        Emulator.waitFor("the body lying", () -> Emulator.num(Emulator.get(unit, "delay")) == 10000);
        Emulator.set(unit, "stateTime", new Long(Emulator.num(Emulator.get("GameScreen", "gameTime")) - 40000L));
    }

    @Test
    public void enemiesPatrolSeeChaseStrikeWalkBackDieAndRespawnAndHooksHurt() throws Exception {
        Emulator.play(3);
        Object player = Emulator.player();
        Object patrol = Emulator.unit(1, 2);
        // A negative pathIndex is taken as the patrol heading back, at which point it stands at x
        // 200.
        Emulator.waitFor("the patrol turning back", () -> Emulator.num(Emulator.get(patrol, "pathIndex")) < 0);
        assertEquals(200, Emulator.x(patrol));

        Object guard = Emulator.unit(1, 1);
        // The player stands 80 px left of the guard on the same row.
        Emulator.put(player, Emulator.x(guard) - 80, Emulator.y(guard), 4);
        Emulator.waitFor("the chase", () -> mode(guard) == 4);
        assertEquals(Boolean.TRUE, Emulator.get(guard, "alert"));
        Emulator.waitFor("a blow", () -> health(player) < 200);
        assertEquals(6L, mode(guard));

        // Behind the wall the guard loses sight of the player and walks back to his post.
        Emulator.put(player, 60, 300, 1);
        Emulator.waitFor("the walk back", () -> mode(guard) == 3);
        Emulator.waitFor("the guard at his post", () -> mode(guard) == 1);
        assertEquals(192, Emulator.x(guard));
        assertEquals(96, Emulator.y(guard));
        assertEquals(Boolean.FALSE, Emulator.get(guard, "alert"));

        Object respawner = Emulator.unit(1, 3);
        // With 500 damage a single attack is enough for each of the two units below.
        Emulator.set(player, "damage", new Integer(500));
        Object now = Emulator.get("GameScreen", "gameTime");
        Emulator.call(player, "attack", guard, now);
        // hitDone is cleared between the two attacks so the second one, at the same game time,
        // still lands.
        Emulator.set(player, "hitDone", Boolean.FALSE);
        Emulator.call(player, "attack", respawner, now);
        assertEquals(8L, mode(respawner));
        // Only a body in view plays out its death: the view rises to the player and turns right.
        Emulator.put(player, 240, 100, 4);
        hurry(guard);
        hurry(respawner);
        Emulator.waitFor("the respawn", () -> mode(respawner) == 1);
        // The respawned unit comes back at full health and at x 300.
        assertEquals(health(respawner), Emulator.num(Emulator.get(respawner, "maxHealth")));
        assertEquals(300, Emulator.x(respawner));
        Emulator.waitFor("the guard removed", () -> Emulator.unit(1, 1) == null);
        assertNotNull(Emulator.unit(6, 0));

        // Hook throwers throw from farther than they see.
        Emulator.removeEnemies(4);
        Object thrower = Emulator.unit(1, 4);
        Emulator.put(player, 140, 300, 4);
        long before = health(player);
        // A unit of type 20 appearing is taken as a hook in flight; the wait below ends when that
        // object is gone from its slot.
        Emulator.waitFor("a hook", () -> Emulator.unit(20, 0) != null);
        assertEquals(7L, mode(thrower));
        Object hook = Emulator.unit(20, 0);
        Emulator.waitFor("the hook landing", () -> Emulator.unit(20, 0) != hook);
        // A hook landing costs the player exactly 30 health.
        assertEquals(before - 30, health(player));
        // The hook ends within 3 px of y 280, which is 20 above the player's y of 300.
        assertTrue(Math.abs(Emulator.y(hook) - (300 - 20)) <= 3);
    }
}
