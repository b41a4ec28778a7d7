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
            shown[logo] = System.currentTimeMillis();
        }
        Emulator.waitFor("the menu", () -> Emulator.num(Emulator.get("Volkodav", "state")) == 1);
        shown[3] = System.currentTimeMillis();
        for (int logo = 0; logo < 3; logo++) {
            long time = shown[logo + 1] - shown[logo];
            assertTrue("logo " + logo + " shown " + time + " ms", time > 1900 && time < 3000);
        }
        assertNotNull(Emulator.get("Engine", "sceneAnimations"));
        assertEquals(Boolean.TRUE, Emulator.get(Emulator.game, "loadingShown"));
        assertEquals(2L, Emulator.num(Emulator.get("MenuScreen", "scene")));
    }
}
