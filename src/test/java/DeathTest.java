/*
 * Lets a guard kill the player in level 3 and checks the loss: the death animation, the loss music
 * and the loss menu. The menu's first item restarts the level at full health, and its second
 * leaves for the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeathTest {

    @Test
    public void deathPlaysTheLossMusicAndTheLossMenuRestartsTheLevelOrLeaves() throws Exception {
        Emulator.play(3);
        Emulator.set("SoundPlayer", "enabled", Boolean.TRUE);
        Object player = Emulator.player();
        Object guard = Emulator.unit(1, 1);
        // A kind-1 guard's blow does 10 + 5 * 1 = 15, so at 1 health one blow kills, and health is
        // clamped to 0.
        Emulator.set(player, "health", new Integer(1));
        Emulator.put(player, Emulator.x(guard) - 25, Emulator.y(guard), 4);
        Emulator.waitFor("the loss menu", () -> Emulator.get(Emulator.game, "menu") != null);
        assertEquals(0L, Emulator.num(Emulator.get(player, "health")));
        assertEquals(16L, Emulator.num(Emulator.get(player, "animation")));
        assertEquals(5L, Emulator.num(Emulator.get("MenuScreen", "scene")));
        assertEquals(2L, Emulator.num(Emulator.get("SoundPlayer", "current")));

        Emulator.press(53);
        Emulator.waitFor("the level again", () -> Emulator.mode() == 2);
        assertEquals(200L, Emulator.num(Emulator.get(player, "health")));
        Emulator.skipMission();

        // The guard is looked up again after the restart rather than reused.
        Object again = Emulator.unit(1, 1);
        Emulator.set(player, "health", new Integer(1));
        Emulator.put(player, Emulator.x(again) - 25, Emulator.y(again), 4);
        Emulator.waitFor("the loss menu", () -> Emulator.get(Emulator.game, "menu") != null);
        Emulator.press(56, 53);
        Emulator.waitFor("the main menu", () -> Emulator.num(Emulator.get("Volkodav", "state")) == 1);
    }
}
