/*
 * Checks that hideNotify pauses play and showNotify resumes it, reading GameScreen and SoundPlayer
 * fields through the emulator: while paused the sound player is dropped and gameTime stands still,
 * and after resuming the clock moves on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    @Test
    public void hideNotifyPausesTheGameAndStopsTheSoundAndShowNotifyResumes() throws Exception {
        // With true, startAtMenu leaves a live SoundPlayer.player, so the pause has a player to
        // drop.
        Emulator.startAtMenu(true);
        assertNotNull(Emulator.get("SoundPlayer", "player"));
        Emulator.call(Emulator.game, "hideNotify");
        assertEquals(Boolean.TRUE, Emulator.get("GameScreen", "paused"));
        assertNull(Emulator.get("SoundPlayer", "player"));
        long time = Emulator.num(Emulator.get("GameScreen", "gameTime"));
        // gameTime unchanged after 400 ms of wall time shows the clock is frozen, not just slow.
        Thread.sleep(400L);
        assertEquals(time, Emulator.num(Emulator.get("GameScreen", "gameTime")));

        Emulator.call(Emulator.game, "showNotify");
        assertEquals(Boolean.FALSE, Emulator.get("GameScreen", "paused"));
        Emulator.waitFor("the clock going on", () -> Emulator.num(Emulator.get("GameScreen", "gameTime")) > time + 200);
        assertTrue(Emulator.num(Emulator.get("GameScreen", "gameTime")) > time);
    }
}
