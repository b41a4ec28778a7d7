/*
 * Drives duel 2 blow by blow: the panels slide in to 240, the player's power bar fills, and each
 * press of 5 strikes with a blow whose animation and damage fall in the band of the power it was
 * pressed at. The shared player and enemy fields are set once the duel starts and are read by
 * strike. The enemy gets 1000 health so that three strikes can be measured. It is then brought to
 * 1 to check the win: its fall, the winner's pose, the win music and the closing scene.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class DuelTest {

    private static Object player;
    private static Object enemy;

    private static long get(Object unit, String field) throws Exception {
        return Emulator.num(Emulator.get(unit, field));
    }

    /**
     * Power as a percent of the bar: with the bar 60 pixels past its start and 120 wide, 60 * 100
     * / 120 = 50.
     */
    private static int power() throws Exception {
        long bar = Emulator.num(Emulator.get("GameScreen", "playerBarPos"))
                - Emulator.num(Emulator.get("GameScreen", "playerBarStartX"));
        return (int) (bar * 100 / Emulator.num(Emulator.get("GameScreen", "powerBarWidth")));
    }

    /**
     * Strikes once the player's bar has reached from; a strike whose power the bar has carried to
     * or past to is played out and tried again. Returns the damage dealt.
     */
    private static long strike(int from, int to, int animation) throws Exception {
        // The bar keeps filling while the test waits, so a press can come after it has passed to;
        // up to five tries are made.
        for (int i = 0; i < 5; i++) {
            Emulator.waitFor("power " + from, () -> power() >= from && get(player, "animation") < 2);
            long health = get(enemy, "health");
            Emulator.press(53);
            // playerPower is the power read at the press; below to, the blow is the one asked for.
            if (Emulator.num(Emulator.get("GameScreen", "playerPower")) < to) {
                assertEquals(animation, get(player, "animation"));
                Emulator.waitFor("the blow", () -> get(enemy, "health") < health && get(enemy, "animation") >= 8);
                assertEquals("the enemy, facing left, is hit", 8L, get(enemy, "animation"));
                return health - get(enemy, "health");
            }
            // A strike that is too strong is let finish, back to an animation below 2, before the
            // next try.
            Emulator.waitFor("the strike over", () -> get(player, "animation") < 2);
        }
        fail("no strike below power " + to);
        return 0;
    }

    @Test
    public void panelsSlideInBarsFillAndBlowsGoByPowerUntilTheLoserFalls() throws Exception {
        Emulator.play(5);
        Emulator.set("SoundPlayer", "enabled", Boolean.TRUE);
        Emulator.finishLevel();
        Emulator.waitFor("duel 2", () -> Emulator.mode() == 13 && Emulator.get("GameScreen", "duelEnemy") != null);
        assertEquals(2L, Emulator.num(Emulator.get("GameScreen", "duelIndex")));
        player = Emulator.get("GameScreen", "duelPlayer");
        enemy = Emulator.get("GameScreen", "duelEnemy");
        assertEquals(100L, get(player, "health"));
        assertEquals(120L, get(enemy, "health"));
        Emulator.waitFor("the panels sliding", () -> Emulator.num(Emulator.get("GameScreen", "slideOffset")) > 0);
        Emulator.waitFor("the panels in", () -> Emulator.num(Emulator.get("GameScreen", "slideOffset")) == 240);
        // The enemy's bar stands still and the player's blows knock nothing back here.
        ((int[]) Emulator.get(enemy, "info"))[9] = 0;
        ((int[]) Emulator.get(player, "info"))[7] = 0;
        Emulator.set(enemy, "health", new Integer(1000));

        // The player's bar stands still at 0 for a press below the first threshold.
        int[] info = (int[]) Emulator.get(player, "info");
        int speed = info[9];
        info[9] = 0;
        Emulator.waitFor("the bar at 0", () -> power() == 0 && get(player, "animation") < 2);
        Emulator.press(53);
        // Animation 1 rather than a strike animation shows that no blow was thrown.
        assertEquals("no blow below the first threshold", 1L, get(player, "animation"));
        info[9] = speed;

        long light = strike(20, 50, 3);
        assertTrue(light >= 10 && light <= 15);
        long medium = strike(50, 80, 5);
        assertTrue(medium >= 40 && medium <= 60);
        // 101 lets a full bar of 100 count as heavy.
        long heavy = strike(80, 101, 7);
        assertTrue(heavy >= 40 && heavy <= 61);

        Emulator.set(enemy, "health", new Integer(1));
        Emulator.waitFor("the bar", () -> power() >= 20 && get(player, "animation") < 2);
        Emulator.press(53);
        Emulator.waitFor("the enemy down", () -> get(enemy, "animation") >= 10);
        Emulator.waitFor("the winner's pose", () -> get(player, "animation") == 13);
        assertEquals(3L, Emulator.num(Emulator.get("SoundPlayer", "current")));
        Emulator.waitFor("the level's closing scene", () -> Emulator.mode() == 5
                && "15".equals(Emulator.get(Emulator.game, "sceneName")));
    }
}
