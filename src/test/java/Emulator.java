import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packaged MIDlet in MicroEmulator, headless, inside the test JVM, and reaches the
 * running game through the MIDlet's own class loader. Each test class runs in a fresh JVM, so the
 * game's statics start anew.
 */
final class Emulator {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static Object midlet;
    static Object game;

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Starts the MIDlet as the README's command does and waits until its game thread runs.
     */
    static void start(String... options) throws Exception {
        // The packaged jar and jad must already be built under target; the screen is 240 by 320.
        String[] args = {"--quiet", "--resizableDevice", "240", "320", "--propertiesjad", "target/volkodav.jad",
                "--appclasspath", "target/volkodav.jar"};
        // One slot more for the MIDlet's class name, which goes last.
        String[] all = new String[args.length + options.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(options, 0, all, args.length, options.length);
        all[all.length - 1] = "Volkodav";
        // The MIDlet from an earlier start is remembered, so the wait below takes only a new one.
        Object before = midlet;
        Headless.main(all);
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != before
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Volkodav"));
        midlet = MIDletBridge.getCurrentMIDlet();
        game = get("Volkodav", "game");
    }

    /**
     * Starts the MIDlet and lets the logos pass at once, up to the sound question.
     */
    private static void toSoundQuestion(String... options) throws Exception {
        start(options);
        waitFor("the sound question", () -> {
            set("GameScreen", "logoStartTime", new Long(0L));
            return num(get("Volkodav", "state")) == 1 && num(get("MenuScreen", "scene")) == 2;
        });
    }

    /**
     * Starts the MIDlet, lets the logos pass at once and answers the sound question, leaving the
     * main menu open.
     */
    static void startAtMenu(boolean sound, String... options) throws Exception {
        toSoundQuestion(options);
        if (!sound) {
            // 56 moves to the second answer before 53 picks it.
            press(56);
        }
        press(53);
        waitFor("the main menu", () -> num(get("MenuScreen", "scene")) == 0);
    }

    /**
     * Starts the MIDlet with the given level as saved progress and continues it.
     */
    static void continueAt(int level, String... options) throws Exception {
        toSoundQuestion(options);
        set("GameScreen", "levelIndex", new Integer(level));
        // Answers the sound question with its second answer, as startAtMenu(false) does.
        press(56, 53);
        waitFor("Continue", () -> num(get("MenuScreen", "scene")) == 0);
        press(53);
    }

    /**
     * Continues the given level and skips its mission scene, leaving the player free to move
     * (mode 6) with no message open.
     */
    static void play(int level) throws Exception {
        continueAt(level);
        skipMission();
    }

    /**
     * Skips the level's mission scene and closes the hints that follow, leaving the player free to
     * move (mode 6).
     */
    static void skipMission() throws Exception {
        // In mode 2, scene 0 is the level's mission scene.
        waitFor("the mission scene", () -> mode() == 2 && num(get(game, "sceneId")) == 0);
        press(RIGHT_SOFT);
        waitFor("play", () -> mode() == 6 && num(get("GameScreen", "hintId")) == 0);
        // Hints and menus may follow one another. A menu here is answered with its second item.
        while (get("GameScreen", "messageImage") != null || get(game, "menu") != null) {
            if (get(game, "menu") != null) {
                press(56);
            }
            press(53);
            waitFor("the hint done", () -> num(get("GameScreen", "hintId")) == 0);
        }
        // Play takes keys once the first soft key stands for pause (2).
        waitFor("the pause key", () -> ((int[]) get("GameScreen", "softKeys"))[0] == 2);
    }

    /**
     * Takes the level's enemies away but those of the given kinds (info[1]).
     */
    static void removeEnemies(int... keep) throws Exception {
        // Removing while walking works because remove keeps the unit's own next.
        for (Object unit = get("Unit", "head"); unit != null; unit = get(unit, "next")) {
            if (num(get(unit, "type")) == 1) {
                int kind = ((int[]) get(unit, "info"))[1];
                boolean kept = false;
                for (int k : keep) {
                    kept |= k == kind;
                }
                // With no kinds given, every enemy is removed.
                if (!kept) {
                    call(unit, "remove");
                }
            }
        }
    }

    static Object player() throws Exception {
        return get("GameScreen", "player");
    }

    /**
     * The first unit in the level's list of the given type, and for enemies (type 1) of the given
     * kind (info[1]); kind 0 takes any.
     */
    static Object unit(int type, int kind) throws Exception {
        for (Object unit = get("Unit", "head"); unit != null; unit = get(unit, "next")) {
            // info[1] is read only for a nonzero kind, so units without info are matched by type
            // alone.
            if (num(get(unit, "type")) == type && (kind == 0 || ((int[]) get(unit, "info"))[1] == kind)) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Puts a unit somewhere standing still, as the level's own placing does.
     */
    static void put(Object unit, int x, int y, int direction) throws Exception {
        // setPosition also sets the start and target, so the unit does not walk back to where it
        // was.
        call(unit, "setPosition", x, y, (byte) direction);
    }

    static int x(Object unit) throws Exception {
        return (int) num(get(unit, "x"));
    }

    static int y(Object unit) throws Exception {
        return (int) num(get(unit, "y"));
    }

    /**
     * Removes the level's enemies, fires its required trigger and walks into its exit.
     */
    static void finishLevel() throws Exception {
        removeEnemies();
        put(player(), 197, 300, 1);
        waitFor("the trigger's scene", () -> get(game, "messageInfo") != null);
        press(RIGHT_SOFT);
        waitFor("play", () -> mode() == 6);
        put(player(), 340, 400, 1);
        waitFor("the exit", () -> mode() == 10);
    }

    /**
     * Finishes level 12, gives up duel 4 and the big minigame after its closing scene, and waits
     * for level 13 in play.
     */
    static void toLevelThirteen() throws Exception {
        finishLevel();
        waitFor("duel 4", () -> mode() == 13);
        assertEquals(4L, num(get("GameScreen", "duelIndex")));
        // 48 gives up the duel, and later the minigame.
        press(48);
        waitFor("the closing scene", () -> mode() == 5 && "32".equals(get(game, "sceneName")));
        press(RIGHT_SOFT);
        waitFor("the minigame", () -> mode() == 11);
        assertEquals(6L, num(get(game, "gridSize")));
        assertEquals(200000L, ((long[]) get(game, "cardTimes"))[37]);
        press(48);
        waitFor("level 13", () -> mode() == 6 && num(get("GameScreen", "levelIndex")) == 13
                && Boolean.FALSE.equals(get(game, "transition")));
    }

    /**
     * Finishes level 3 and skips the closing scene after it, leaving the minigame that follows
     * with its rules closed.
     */
    static void minigame() throws Exception {
        play(3);
        finishLevel();
        waitFor("the closing scene", () -> mode() == 5 && get(game, "messageInfo") != null);
        press(RIGHT_SOFT);
        waitFor("the minigame's rules", () -> mode() == 11 && get("GameScreen", "messageImage") != null);
        press(53);
    }

    /**
     * Slides the minigame's cursor to a card and turns it.
     */
    static void turn(int card) throws Exception {
        int size = (int) num(get(game, "gridSize"));
        while (num(get(game, "cursor")) != card) {
            int at = (int) num(get(game, "cursor"));
            // Rows come first, then columns. With size 6, going from cursor 2 to card 15 presses
            // down twice to 14, then right once.
            press(card / size > at / size ? 56 : card / size < at / size ? 50 : card > at ? 54 : 52);
            // Waits until the cursor's slide has caught up, or the next press would be taken
            // mid-slide.
            waitFor("the cursor", () -> num(get(game, "prevCursor")) == num(get(game, "cursor")));
        }
        press(53);
    }

    private static Class type(String name) throws Exception {
        // Classes must come through the MIDlet's own loader; loaded any other way they would be
        // separate classes with separate statics.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    private static Field field(Object target, String name) throws Exception {
        Class c = target instanceof String ? type((String) target) : target.getClass();
        Field f = c.getDeclaredField(name);
        // Opens private members such as moveTime to the tests.
        f.setAccessible(true);
        return f;
    }

    /**
     * A field of an object, or a static field when target is a class name.
     */
    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof String ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field f = field(target, name);
        Object owner = target instanceof String ? null : target;
        // Field.set does not narrow an Integer into a byte field, so such values are set as bytes
        // here.
        if (value instanceof Integer && f.getType() == byte.class) {
            f.setByte(owner, ((Integer) value).byteValue());
        } else {
            f.set(owner, value);
        }
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        Class c = target instanceof String ? type((String) target) : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            // Methods are matched by name and argument count only, and the first match wins.
            // Arguments come boxed, and invoke unboxes them.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof String ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static long num(Object value) {
        return ((Number) value).longValue();
    }

    static int mode() throws Exception {
        return (int) num(get("GameScreen", "gameMode"));
    }

    /**
     * Presses and releases each key as the phone does, one game tick apart: the game keeps only
     * the last press before a tick.
     */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            call(game, "keyPressed", key);
            // pendingKey back at 1000 marks that a tick has taken the press. Releasing earlier
            // could let the press be lost.
            waitFor("key " + key, () -> num(get(game, "pendingKey")) == 1000);
            call(game, "keyReleased", key);
        }
    }

    /**
     * Waits until the main menu's popup has closed onto the newly selected item, after which
     * the menu takes the next move.
     */
    static void settled() throws Exception {
        waitFor("the selection settled", () -> get("MenuScreen", "lastSelected").equals(get("MenuScreen", "selected")));
    }

    /**
     * Waits until the game's own clock has run on by the given time.
     */
    static void gameTimePasses(long millis) throws Exception {
        // Counted in game time, so time the game clock stands still does not count.
        long end = num(get("GameScreen", "gameTime")) + millis;
        waitFor(millis + " ms of game time", () -> num(get("GameScreen", "gameTime")) >= end);
    }

    /**
     * Waits until the player may strike: 500 ms of game time after his last change of state.
     */
    static void readyToStrike() throws Exception {
        waitFor("the player ready to strike", () -> num(get("GameScreen", "gameTime"))
                - num(get(player(), "stateTime")) > 500);
    }

    static void waitFor(String what, Condition condition) throws Exception {
        // The limit is 15 seconds of wall-clock time.
        long end = System.currentTimeMillis() + 15000L;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (Exception e) {
                // not there yet
            }
            Thread.sleep(20L);
        }
        fail("timed out waiting for " + what);
    }
}
