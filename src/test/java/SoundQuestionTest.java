/*
 * Starts at the menu answering true to sound and checks the result: SoundPlayer enabled, track 0
 * current, its Player in the STARTED state, and a main menu of five items.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundQuestionTest {

    @Test
    public void yesTurnsSoundOnAndPlaysTheMenuMusicThenTheMainMenuOpens() throws Exception {
        Emulator.startAtMenu(true);
        assertEquals(Boolean.TRUE, Emulator.get("SoundPlayer", "enabled"));
        assertEquals(0L, Emulator.num(Emulator.get("SoundPlayer", "current")));
        Player player = (Player) Emulator.get("SoundPlayer", "player");
        assertNotNull(player);
        assertEquals(Player.STARTED, player.getState());
        assertEquals(5L, Emulator.num(Emulator.get("MenuScreen", "itemCount")));
    }
}
