/*
 * Plays level 7 after Emulator.removeEnemies(1, 3) and fires each weapon slot at the enemies that
 * are left. The right soft key opens choice mode 9, and 53 takes aim in mode 7 with
 * GameScreen.activeItem as the marker. Holding 54 moves the marker, and a second right soft press
 * cancels to mode 6 and clears the item. fire puts the marker just above the enemy and waits until
 * it lights with next on that enemy before firing. Slot 0 leaves a type-9 item and the guard
 * reaches mode 9. Slot 1 holds the other enemy in mode 5, and slot 2 ends in mode 8 with the item
 * gone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class WeaponsTest {

    private static long weapon() throws Exception {
        return Emulator.num(Emulator.get("GameScreen", "weaponIndex"));
    }

    private static byte[] ammo() throws Exception {
        return (byte[]) Emulator.get("GameScreen", "ammoCounts");
    }

    private static Object item() throws Exception {
        return Emulator.get("GameScreen", "activeItem");
    }

    /**
     * Chooses a slot, takes aim, puts the marker on the enemy and fires.
     */
    private static void fire(int slot, Object enemy) throws Exception {
        Emulator.press(Emulator.RIGHT_SOFT);
        while (weapon() != slot) {
            Emulator.press(54);
        }
        Emulator.press(53);
        assertEquals(7, Emulator.mode());
        // The marker goes 10 above the enemy's point; it lights only once it has settled on that
        // enemy.
        Emulator.put(item(), Emulator.x(enemy), Emulator.y(enemy) - 10, 1);
        Emulator.waitFor("the marker lit", () -> Emulator.num(Emulator.get(item(), "animation")) == 1);
        assertSame(enemy, Emulator.get(item(), "next"));
        Emulator.press(53);
        assertEquals(6, Emulator.mode());
    }

    @Test
    public void theRightSoftKeyChoosesAWeaponAndEachShotHitsTheMarkedEnemy() throws Exception {
        Emulator.play(7);
        Emulator.removeEnemies(1, 3);
        Object player = Emulator.player();
        Emulator.put(player, 60, 180, 1);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(9, Emulator.mode());
        assertEquals(0L, weapon());
        // From slot 0, three presses of 54 come back to 0 and one press of 52 gives 2, so the
        // choice wraps around three slots.
        Emulator.press(54, 54, 54);
        assertEquals(0L, weapon());
        Emulator.press(52);
        assertEquals(2L, weapon());
        Emulator.press(53);
        assertEquals(7, Emulator.mode());
        int x = Emulator.x(item());
        Emulator.call(Emulator.game, "keyPressed", 54);
        Emulator.waitFor("the marker steered", () -> Emulator.x(item()) > x + 20);
        Emulator.call(Emulator.game, "keyReleased", 54);
        // Once the key is released the marker stays put: its position after 100 ms matches its
        // position after another 200.
        Emulator.gameTimePasses(100L);
        int steered = Emulator.x(item());
        Emulator.gameTimePasses(200L);
        assertEquals(steered, Emulator.x(item()));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(6, Emulator.mode());
        assertNull(item());

        Object guard = Emulator.unit(1, 1);
        fire(0, guard);
        assertEquals(1, ammo()[0]);
        assertEquals(9L, Emulator.num(Emulator.get(item(), "type")));
        Emulator.waitFor("the guard stunned", () -> Emulator.num(Emulator.get(guard, "mode")) == 9);

        Object other = Emulator.unit(1, 3);
        Emulator.waitFor("the trap gone", () -> item() == null);
        fire(1, other);
        assertEquals(1, ammo()[1]);
        Emulator.waitFor("the enemy held", () -> Emulator.num(Emulator.get(other, "mode")) == 5);
        // After 25 s the companion lets go and comes back.
        Emulator.set(item(), "stateTime", new Long(Emulator.num(Emulator.get("GameScreen", "gameTime")) - 25001L));
        Emulator.waitFor("the companion back", () -> item() == null);
        assertEquals(1L, Emulator.num(Emulator.get(other, "mode")));

        // The next shot waits until the player's animation is below 8 again.
        Emulator.waitFor("the player free", () -> Emulator.num(Emulator.get(player, "animation")) < 8);
        fire(2, other);
        assertEquals(2, ammo()[2]);
        Emulator.waitFor("the hooked enemy dead", () -> Emulator.num(Emulator.get(other, "mode")) == 8);
        assertNull(item());
    }
}
