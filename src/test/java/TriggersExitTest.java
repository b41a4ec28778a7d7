/*
 * Plays level 7 after Emulator.removeEnemies() and moves the player by putting him on chosen
 * spots. The spot at (340, 400) does nothing while requiredTriggers is 1. Reaching a trigger
 * starts its scene, which sceneThenPlay waits out and closes with key 53 before play mode 6
 * returns. Once the count is 0, the same spot closes the letterbox (mode 10), runs scene 207 and
 * loads level 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TriggersExitTest {

    /**
     * Waits until the scene name matches and messageInfo is set, so the key press comes while that
     * scene's message is up.
     */
    private static void sceneThenPlay(String scene) throws Exception {
        Emulator.waitFor("scene " + scene, () -> scene.equals(Emulator.get(Emulator.game, "sceneName"))
                && Emulator.get(Emulator.game, "messageInfo") != null);
        Emulator.press(53);
        Emulator.waitFor("play", () -> Emulator.mode() == 6);
    }

    @Test
    public void triggersStartTheirScenesAndTheOpenExitLeadsToTheNextLevel() throws Exception {
        Emulator.play(7);
        Emulator.removeEnemies();
        Object player = Emulator.player();
        assertEquals(1L, Emulator.num(Emulator.get(Emulator.game, "requiredTriggers")));
        Emulator.put(player, 340, 400, 1);
        // After 300 ms the mode is still 6, so the spot has not started anything while one trigger
        // is still required.
        Thread.sleep(300L);
        assertEquals("the exit is shut", 6, Emulator.mode());

        Emulator.put(player, 197, 300, 1);
        Emulator.waitFor("the walk to the trigger", () -> Emulator.mode() == 3);
        sceneThenPlay("307");
        // He was put at 197 but reads 192 once the scene is over.
        assertEquals(192, Emulator.x(player));
        assertEquals(0L, Emulator.num(Emulator.get(Emulator.game, "requiredTriggers")));

        // This one waits for 5, walks the player to it, leaves a trap and then plays its scene.
        Emulator.put(player, 70, 404, 1);
        Emulator.readyToStrike();
        assertEquals(6, Emulator.mode());
        Emulator.press(53);
        Emulator.waitFor("the walk", () -> Emulator.num(Emulator.get("GameScreen", "autoMove")) == 1);
        sceneThenPlay("327");
        assertEquals(64, Emulator.x(player));
        // The trigger has left Emulator.unit(9, 0) behind; that unit is gone once level 8 has
        // loaded.
        assertNotNull(Emulator.unit(9, 0));

        Emulator.put(player, 340, 400, 1);
        Emulator.waitFor("the letterbox closing", () -> Emulator.mode() == 10);
        Emulator.waitFor("the exit scene", () -> "207".equals(Emulator.get(Emulator.game, "sceneName")));
        assertEquals(336, Emulator.x(player));
        Emulator.waitFor("level 8", () -> Emulator.num(Emulator.get("GameScreen", "levelIndex")) == 8
                && Emulator.mode() == 2);
        assertNull(Emulator.unit(9, 0));
    }
}
