import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The damage of a duel blow by the power the bar reached, band by band.
 */
public class DuelDamageTest {

    @Test
    public void noBlowBelowTheFirstThresholdThenLightMediumAndHeavyBands() throws Exception {
        Method damage = GameScreen.class.getDeclaredMethod("duelDamage", Unit.class, int.class);
        damage.setAccessible(true);
        Unit duelist = new Unit((byte) 21, 0L);
        duelist.power = 10;
        duelist.info = new int[]{0, 4, 100, 10, 20, 50, 80, 30, 50, 40};
        int[][] cases = {{0, 0}, {19, 0}, {20, 10}, {35, 12}, {49, 15}, {50, 40}, {65, 51}, {80, 40}, {90, 51}, {100, 61}};
        for (int i = 0; i < cases.length; i++) {
            assertEquals("power " + cases[i][0], cases[i][1], damage.invoke(null, duelist, cases[i][0]));
        }
    }
}
