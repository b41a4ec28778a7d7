/*
 * Starts a new game and follows the intro in mode 1 and scene "1", with the letterbox on and a 30
 * px top bar. The first two dialogs arrive with info {1,0} and then {2,1}, the box sliding to y 0
 * before 5 moves on. The right soft key skips the rest, shows the loading label and reaches level
 * 1's scene "101". Finally, loading a scene mapped to a .png file sets the background image.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Hashtable;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void theIntroPlaysItsDialogsInTheLetterboxAndLevelOneLoadsAfterIt() throws Exception {
        Emulator.startAtMenu(false);
        Emulator.press(53);
        Emulator.waitFor("the intro", () -> Emulator.mode() == 1 && "1".equals(Emulator.get(Emulator.game, "sceneName"))
                && Emulator.get("Engine", "currentMap") != null);
        assertEquals(1L, Emulator.num(Emulator.get("GameScreen", "letterboxOn")));
        assertEquals(30L, Emulator.num(Emulator.get("GameScreen", "topBarHeight")));

        Emulator.waitFor("the first dialog", () -> Emulator.get(Emulator.game, "messageInfo") != null);
        // messageInfo is compared as a pair of ints and changes from {1,0} to {2,1} once 5
        // advances the dialog.
        assertArrayEquals(new int[]{1, 0}, (int[]) Emulator.get(Emulator.game, "messageInfo"));
        // The box slides in from above.
        Emulator.waitFor("the box in place", () -> Emulator.num(Emulator.get(Emulator.game, "messageY")) == 0);
        Emulator.press(53);
        Emulator.waitFor("the second dialog", () -> Emulator.get(Emulator.game, "messageInfo") != null);
        assertArrayEquals(new int[]{2, 1}, (int[]) Emulator.get(Emulator.game, "messageInfo"));

        // The right soft key skips the rest of the intro.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the loading label", () -> Boolean.TRUE.equals(Emulator.get(Emulator.game, "transition")));
        Emulator.waitFor("level 1", () -> Emulator.mode() == 2 && "101".equals(Emulator.get(Emulator.game, "sceneName")));
        assertEquals(1L, Emulator.num(Emulator.get("GameScreen", "levelIndex")));

        // A scene named by a plain image shows that image as its background.
        ((Hashtable) Emulator.get("Engine", "sceneNames")).put("cover", "cover.png");
        Emulator.call("Engine", "loadScene", "cover");
        assertNotNull(Emulator.get("Engine", "backgroundImage"));
    }
}
