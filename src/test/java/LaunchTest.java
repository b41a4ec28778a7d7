/*
 * Starts the MIDlet and checks the launch sequence. Three logos each stay longer than 2 s by the
 * start times the game stamps on them. Then the scene animations load, the loading screen has been
 * shown, and the menu opens on scene 2. Each logo's start is sampled once its index and image are
 * both set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchTest {

    @Test
    public void threeLogosTwoSecondsEachThenTheSceneDataLoadsAndTheSoundQuestionOpens() throws Exception {
        Emulator.start();
        long[] shown = new long[4];
        for (int logo = 0; logo < 3; logo++) {
            final int index = logo;
            Emulator.waitFor("logo " + logo, () -> Emulator.num(Emulator.get("GameScreen", "logoIndex")) == index
                    && Emulator.get(Emulator.game, "logoImage") != null);
            // logoStartTime is the game's own stamp, so the gap is measured in its clock rather
            // than by when the poll noticed the change.
            shown[logo] = Emulator.num(Emulator.get("GameScreen", "logoStartTime"));
        }
        Emulator.waitFor("the menu", () -> Emulator.num(Emulator.get("Volkodav", "state")) == 1);
        // The wall-clock time at which the menu is seen closes the third logo's span.
        shown[3] = System.currentTimeMillis();
        // Each logo gives way only after 2 s from the time the game stamped on it.
        for (int logo = 0; logo < 3; logo++) {
            assertTrue("logo " + logo, shown[logo + 1] - shown[logo] > 2000);
        }
        assertNotNull(Emulator.get("Engine", "sceneAnimations"));
        assertEquals(Boolean.TRUE, Emulator.get(Emulator.game, "loadingShown"));
        assertEquals(2L, Emulator.num(Emulator.get("MenuScreen", "scene")));
    }
}
