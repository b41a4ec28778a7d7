import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SavedProgressTest {

    @Test
    public void aLevelIsSavedAsItsMissionSceneStartsAndTheNextStartOffersToContinueIt() throws Exception {
        // The emulator keeps record stores as files under the user's home: a new one for this test.
        File home = Files.createTempDirectory("volkodav").toFile();
        // Set before the emulator starts, so both runs below read and write the same record store
        // files.
        System.setProperty("user.home", home.getPath());
        Emulator.continueAt(12, "--rms", "file");
        Emulator.skipMission();
        // Level 13 has no mission scene, so reaching it leaves level 12 saved.
        Emulator.toLevelThirteen();
        // Leaves play for the main menu (Volkodav state 1) and quits from there.
        Emulator.press(Emulator.LEFT_SOFT, 50, 53);
        Emulator.waitFor("the main menu", () -> Emulator.num(Emulator.get("Volkodav", "state")) == 1);
        Emulator.press(Emulator.RIGHT_SOFT, 56, 53);
        // The second start must wait until the first run's thread has ended.
        Emulator.waitFor("the end", () -> !((Thread) Emulator.get("Volkodav", "thread")).isAlive());

        Emulator.startAtMenu(false, "--rms", "file");
        // Six items with 151 first, one more than after a first start: the menu offers to
        // continue.
        assertEquals(6L, Emulator.num(Emulator.get("MenuScreen", "itemCount")));
        assertEquals(151, ((int[]) Emulator.get("MenuScreen", "itemIds"))[0]);
        Emulator.press(53);
        Emulator.waitFor("level 12's mission scene", () -> Emulator.mode() == 2
                && Emulator.num(Emulator.get(Emulator.game, "sceneId")) == 0);
        assertEquals(12L, Emulator.num(Emulator.get("GameScreen", "levelIndex")));
        // The scene has set the view.
        assertEquals(240L, Emulator.num(Emulator.get("Engine", "viewportWidth")));
    }
}
