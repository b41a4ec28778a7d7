import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SavedProgressTest {

    @Test
    public void aBuiltLevelIsSavedAndTheNextStartOffersToContinueIt() throws Exception {
        // The emulator keeps record stores as files under the user's home: a new one for this test.
        File home = Files.createTempDirectory("volkodav").toFile();
        System.setProperty("user.home", home.getPath());
        Emulator.startAtMenu(false, "--rms", "file");
        assertEquals(5L, Emulator.num(Emulator.get("MenuScreen", "itemCount")));
        Emulator.press(53);
        Emulator.waitFor("the intro", () -> Emulator.mode() == 1);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.skipMission();
        Emulator.press(Emulator.LEFT_SOFT, 50, 53);
        Emulator.waitFor("the main menu", () -> Emulator.num(Emulator.get("Volkodav", "state")) == 1);
        Emulator.press(Emulator.RIGHT_SOFT, 56, 53);
        Emulator.waitFor("the end", () -> !((Thread) Emulator.get("Volkodav", "thread")).isAlive());

        Emulator.startAtMenu(false, "--rms", "file");
        assertEquals(6L, Emulator.num(Emulator.get("MenuScreen", "itemCount")));
        assertEquals(151, ((int[]) Emulator.get("MenuScreen", "itemIds"))[0]);
        Emulator.press(53);
        Emulator.waitFor("level 1 again", () -> Emulator.mode() == 2 && "101".equals(Emulator.get(Emulator.game, "sceneName")));
        assertEquals(1L, Emulator.num(Emulator.get("GameScreen", "levelIndex")));
    }
}
