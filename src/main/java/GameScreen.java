/*
 * Runs the whole game on a full-screen MIDP canvas. start hands it to a thread whose run loop
 * steps tick in 50 ms slices of game time, repaints, and waits on this object until paint marks
 * the frame drawn. keyPressed only queues a key; tick passes it to handleKey, which routes by
 * Volkodav.state to the menu or to gameKey. Shared static state, chiefly gameMode, selects scenes,
 * free play, aiming, letterbox slides, a card round or a duel; update advances it and the paint
 * methods draw it. The transition flag makes update wait until paint has shown the loading label
 * before loadLevel rebuilds a level.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable, CommandListener {
    public Volkodav midlet;
    /**
     * Label text ids for the soft keys, indexed by the values stored in softKeys. Only nonzero
     * softKeys values are looked up, and the values this class sets are 2, 5, 7 and 11.
     */
    public static int[] softKeyTextIds;
    /**
     * Current left [0] and right [1] soft key assignments. A value of 0 or less turns the key off,
     * so handleKey drops the matching -6 or -7 press and paintSoftKeys skips it.
     */
    public static int[] softKeys = new int[2];
    /**
     * Logical screen size, fixed at 240 by 320 in the constructor rather than read from the
     * canvas; every layout computation in this class uses these values.
     */
    public static short screenWidth;
    public static short screenHeight;
    /**
     * Height used for the paint clip and for placing the soft key strip; it starts equal to
     * screenHeight.
     */
    public static short viewHeight;
    /**
     * Screen centre, used to centre the logo, the loading label and the duel camera.
     */
    public static short centerX;
    public static short centerY;
    /**
     * Frame handshake with run: run clears it and calls repaint, paint sets it and calls
     * notifyAll, and run waits on this object while it is false.
     */
    private boolean painted;
    /**
     * Re-entry guard, so a paint call that arrives while another is still drawing is ignored.
     */
    private boolean painting;
    public static boolean keyDown;
    /**
     * Key queued by keyPressed for the next tick. 1000 marks the queue as empty, and only the
     * latest press between two ticks is kept.
     */
    private int pendingKey = 1000;
    public static long logoStartTime = 0L;
    /**
     * Gameplay sub-state while Volkodav.state is 2. Modes 1 and 5 play a scene on its own map
     * before and after a level, and 2 plays the level's mission scene. Modes 3 and 4 play scenes
     * started by a trigger or by the exit, 6 is free play, 7 steers an aiming cursor, and 8 and 10
     * slide the letterbox bars open and closed. Mode 9 picks a weapon, 11 and 12 run and finish
     * the card round, and 13 and 14 run and finish a duel.
     */
    public static byte gameMode;
    /**
     * Menu shown as the main menu or over the game. While it is non-null it receives keys, is
     * painted last, and holds back hints and the default soft keys.
     */
    public MenuScreen menu;
    /**
     * Set by pause and by paintMessage while a plain message box is up. While it is set,
     * frameDelta moves wall time into pausedTime instead of game time, and modes 11 and 13 stop
     * updating.
     */
    public static boolean paused = false;
    /**
     * Set once paintGame has drawn a full game frame. While paused, later frames draw only the
     * menu or the message.
     */
    public static boolean gameDrawn;
    /**
     * Nonzero while the framed letterbox view is used; on screens taller than 170, paintGame then
     * draws a border between the bars.
     */
    public static byte letterboxOn;
    /**
     * Index of the UI sprite sheet in Engine.frames, looked up in run; it is -1 until then.
     */
    public static byte uiSprites = -1;
    /**
     * Top edge of the bottom black bar, which is also where the HUD is drawn. screenHeight hides
     * it, screenHeight - 40 shows the 40 pixel HUD in full, and modes 8 and 10 move it 3 pixels
     * per tick.
     */
    public static int bottomBarY;
    /**
     * Height of the top black bar, kept between 0 and 30.
     */
    public static int topBarHeight;
    /**
     * Wall-clock time at construction; frameDelta measures all progress from it.
     */
    public static long startTime;
    /**
     * Game clock in milliseconds. It is advanced by run and by the one-off catch-ups in paintGame
     * and paintDuel, so it stands still while paused. Every animation start, delay and timeout in
     * this class is compared to it.
     */
    public static long gameTime;
    /**
     * Wall-clock milliseconds spent paused, which frameDelta subtracts so that a pause never
     * reaches gameTime.
     */
    public static long pausedTime;
    /**
     * Unpaused wall-clock milliseconds already handed to the game; frameDelta returns the part of
     * wall time not yet counted here.
     */
    public static long elapsedTime;
    /**
     * gameTime at the last loadLevel; the card round's cursor and timer-marker animations are
     * timed from it.
     */
    public static long levelStartTime;
    public static Level level;
    public static Unit player;
    /**
     * Milliseconds of free play in the current level, counted by tick in 50 ms steps. Timed
     * missions compare it, in seconds, with exitInfo[1].
     */
    public static long missionTime;
    /**
     * Set when a level or scene has ended. Until paint has shown the loading label (loadingShown),
     * update then does nothing else; after that it loads whatever comes next.
     */
    public boolean transition;
    /**
     * Set by paint after it draws the loading label, and cleared whenever new work is queued.
     * update waits on it so that the label is on screen before a slow load or a mode switch.
     */
    public boolean loadingShown;
    /**
     * Parsed key of the type 1 object. [1] equal to 2 makes the mission timed, and a nonzero [3]
     * is the id of the mission scene played on entry.
     */
    public int[] missionInfo;
    /**
     * Parsed key of the exit object: [1] is the number of seconds before a timed mission's exit
     * opens, and [2] is the scene played on leaving.
     */
    public int[] exitInfo;
    /**
     * Exit object data: [0] is the shape (only 3, a rectangle, is handled), [1] and [2] its
     * centre, and [3] and [4] its half width and half height.
     */
    public int[] exitData;
    /**
     * Number of triggers whose info[2] is 1 that have not fired yet. The exit is only drawn and
     * checked once this drops below 1.
     */
    public byte requiredTriggers;
    /**
     * Trigger object data laid out like exitData, one row per type 3 object. A row becomes null
     * once its trigger fires.
     */
    public int[][] triggerData;
    /**
     * Parsed trigger keys, parallel to triggerData. [1] is 1 to fire on entry or 2 to need the
     * attack key, and [2] is 1 for required triggers. [3] equal to 2 makes the player walk in and
     * place a trap first, and [5] is the scene to play.
     */
    public int[][] triggerInfo;
    /**
     * Scene waiting to start, matched against the last number of a scene animation's key; 0 means
     * none. update clears it once the scene has started.
     */
    public int sceneId;
    /**
     * Key of the running scene in Engine.sceneAnimations. An empty string means none; when it is
     * not empty, loadLevel clears the scene map and animations.
     */
    public String sceneName = "";
    /**
     * Scene clock: gameTime minus scenePauseOffset, so it stands still while a dialog is open.
     */
    public long sceneTime;
    public long sceneStart;
    /**
     * Total game time spent in scene dialogs; closeMessage grows it by the time passed since
     * sceneTime was last set.
     */
    public long scenePauseOffset;
    /**
     * Set when the scene animation has finished or has been skipped. update ends the scene once
     * this is set and all text frames are used.
     */
    public boolean sceneDone;
    /**
     * Scene text cues from Engine.buildFrameList, read in pairs: an Integer time in scene
     * milliseconds, then the String key of the dialog to show.
     */
    public Object[] textFrames;
    /**
     * Spot the player must walk to before a trigger or exit scene starts; 0,0 means there is no
     * target.
     */
    public static int targetX;
    public static int targetY;
    /**
     * 1 while the player walks automatically to a trigger that places a trap; gameKey ignores
     * every key in the meantime.
     */
    public static byte autoMove;
    /**
     * Parsed key of the scene dialog on screen, null when none is up. [0] selects the portrait: 0
     * for none, 1 on the left, other values on the right, using frame 35 + [0] - 1. [1] indexes
     * Engine.strings.
     */
    public int[] messageInfo;
    public byte textFrameIndex;
    /**
     * Rendered message box: a scene dialog when messageInfo is set, or a hint or info box when
     * messageInfo is null. Non-null means a message is showing, and gameKey then sends keys to the
     * message instead of the game.
     */
    public static Image messageImage;
    /**
     * Wrapped lines of the current message. They are wrapped once and kept until closeMessage, so
     * redraws after scrolling reuse them.
     */
    public String[] messageLines;
    /**
     * Index of the first line shown; keys 2 and 8 move it.
     */
    public byte scrollLine;
    /**
     * Set when the message must be drawn again into messageImage, for example after scrolling.
     */
    public boolean messageDirty;
    /**
     * Vertical offset of a portrait dialog. It starts at -30 and update adds 4 per tick until it
     * reaches 0, so the box slides in over 8 ticks.
     */
    public int messageY;
    /**
     * Number of lines that fit in the text area, set by the last render. It bounds scrolling and
     * decides whether the down arrow is shown.
     */
    public int visibleLines;
    /**
     * Hint requested for the next update in modes 6, 7 or 9, with 0 meaning none. 1 shows the
     * level hint, 2 opens menu screen 3, and 3 to 8 show fixed texts.
     */
    public static byte hintId;
    /**
     * Hint last shown; closing hint 1 in level 1 chains hint 2.
     */
    public static byte shownHint;
    /**
     * True once a free-play level has been loaded, so that the HUD strip is drawn.
     */
    public boolean hudVisible;
    public Image hudImage;
    /**
     * Nonzero while the HUD image needs a redraw. Callers set 1, 4 or 8, but updateHud only tests
     * for nonzero and resets it to 0.
     */
    public byte hudDirty;
    /**
     * Set by key 5 in free play. It is cleared at the end of each update in modes 6, 7 and 9, and
     * in modes 3 and 4 while the player walks, so an attack press counts for one tick only.
     */
    public boolean attackPressed = false;
    /**
     * Camera follow state per axis. Direction on X is 3 for left and 4 for right, on Y 2 for up
     * and 1 for down, and 0 means braking or idle. Acceleration is ±4 while chasing and ±2 while
     * braking, speed is clamped to ±12, and scrollTime is the gameTime the last camera step was
     * measured from.
     */
    public byte scrollDirX;
    public byte scrollDirY;
    public byte scrollAccelX;
    public byte scrollAccelY;
    public int scrollSpeedX;
    public int scrollSpeedY;
    public long scrollTime;
    /**
     * False until paintGame draws the first frame of a scene. That frame resets the scene clock,
     * so time spent loading is not played through.
     */
    public boolean sceneStarted;
    /**
     * Set once the start time of the trigger marker animation has been fixed for this level.
     */
    public boolean markerLoaded;
    /**
     * Set when paint drew the loading label itself; the soft keys are then not drawn over it.
     */
    public boolean overlayDrawn;
    /**
     * Current level, counted from 1, and 0 before a game has started. Tables indexed by level use
     * levelIndex - 1, except levelHintIds.
     */
    public static byte levelIndex;
    /**
     * Three rows of per-level file names, each indexed by levelIndex - 1: the object table, then
     * the map and its image, then the pass map.
     */
    public static String[][] levelFiles;
    /**
     * Item the player is using: the aiming cursor (type 7), a thrown companion (8) or trap (9), or
     * the player's hook (20). Its next field names the unit it targets.
     */
    public static Unit activeItem;
    /**
     * Two scene ids per level: [2 * (level - 1)] plays before the level in mode 1 and [2 * (level
     * - 1) + 1] after it in mode 5. -1 means none.
     */
    public static byte[] levelScenes;
    /**
     * Selected weapon slot, from 0 to 2.
     */
    public static byte weaponIndex;
    /**
     * Entries 0 to 2 are the live counts for the three weapon slots. From index 3 on, the array
     * holds one triple per level, which loadLevel copies in from levelIndex * 3. -1 marks a slot
     * that the level does not offer.
     */
    public static byte[] ammoCounts;
    /**
     * Text id of the hint shown after each level's mission scene, indexed by levelIndex itself; -1
     * means no hint.
     */
    public static int[] levelHintIds;
    /**
     * Proximity hints are only on in a level started from a new game; loadLevel turns them off for
     * any index above 1.
     */
    public boolean hintsEnabled = true;
    /**
     * One-shot proximity hints already shown in this level, as bits: 1 near an enemy, 2 near a
     * trigger, and 4 with two enemies close by.
     */
    public byte shownHints = 0;
    /**
     * gameMode to restore after a card round or duel, so that update resumes the transition that
     * started it.
     */
    public byte returnMode;
    /**
     * Kind of countdown round; only type 1, the card-matching round, sets up cards.
     */
    public byte miniGameType;
    /**
     * Picture of each grid cell, row by row; a cell becomes -1 once its pair has been removed.
     */
    public byte[] cards;
    /**
     * Per-cell state driven by drawCard: -1 face down, 2 turning up, 0 face up, 1 turning back,
     * and 3 vanishing.
     */
    public byte[] cardStates;
    /**
     * Per-cell animation start times plus two extra slots: [cells] is when the round started and
     * [cells + 1] its length in milliseconds.
     */
    public long[] cardTimes;
    public static byte miniSprites = -1;
    public Image miniGameImage;
    /**
     * Cells picked in the current turn; -1 when not yet picked.
     */
    public byte secondCard;
    public byte firstCard;
    /**
     * Cell under the cursor and the cell it is sliding from. The two are equal once the slide
     * ends, and cards can only be picked then.
     */
    public byte cursor;
    public byte prevCursor;
    /**
     * Width in pixels of the filled part of the timer bar at the last paint.
     */
    public int timerWidth;
    public byte gridSize;
    /**
     * Set when a card round or duel ends. The transition code that started the round sees it,
     * clears it, and goes on instead of starting the round again.
     */
    public boolean miniGameDone;
    /**
     * gameTime of the last cursor move, which starts the 250 ms slide.
     */
    public long cursorMoveTime;
    public Image logoImage;
    /**
     * Current duel. It picks the object-table and map pair in duelFiles and the enemy portrait in
     * duelPortraits.
     */
    public static byte duelIndex;
    public static String pendingText;
    /**
     * Object table name and map name for each duel, stored in pairs.
     */
    public static String[] duelFiles;
    /**
     * Portrait frame offset, counted from frame 35, for each duel's enemy.
     */
    public static byte[] duelPortraits;
    public static Unit duelPlayer;
    public static Unit duelEnemy;
    public static byte duelSprites = -1;
    /**
     * Duel panels pre-rendered by createDuelPanel on the first duel frame; null means they still
     * have to be built.
     */
    public static Image enemyPanel;
    public static Image playerPanel;
    /**
     * Width in pixels of the power bar inside a duel panel; both panels share it.
     */
    public static int powerBarWidth;
    /**
     * gameTime when the panels began to slide in; once the slide ends it is reset to the moment
     * the bars start.
     */
    public static long slideStart;
    /**
     * gameTime from which each power bar's fill is measured. duelHit moves these back so that a
     * pushed-back bar keeps growing smoothly.
     */
    public static long enemyBarStart;
    public static long playerBarStart;
    /**
     * How far the panels have slid in, from 0 to screenWidth.
     */
    public static int slideOffset;
    public static int healthBarY;
    public static int enemyHealthX;
    public static int playerHealthX;
    /**
     * Current x of each power bar marker within its panel; the StartX fields hold the marker's
     * zero point.
     */
    public static int enemyBarPos;
    public static int playerBarPos;
    public static int enemyBarStartX;
    public static int playerBarStartX;
    /**
     * Top of the marker above the power bar within a panel; the lower marker is placed the same
     * distance from the panel's bottom.
     */
    public static int markerY;
    /**
     * Power percentage at which the enemy will strike; 0 means a new one must be drawn.
     */
    public static int enemyTargetPower;
    /**
     * Power percentage of each side's last strike. duelHit uses it to work out how far the
     * victim's bar is pushed back.
     */
    public static int enemyPower;
    public static int playerPower;
    /**
     * gameTime when the player's closing animation started; the duel ends 3 s later.
     */
    public static long duelEndTime;
    /**
     * Set around slow loads. paint then only shows the loading label and does not count the frame
     * as painted.
     */
    public static boolean loading;
    /**
     * Set after the first level load has run its one-time garbage collection.
     */
    public static boolean firstLevelLoaded = false;
    /**
     * Index of the logo on screen; setState advances it each time the logo state is left.
     */
    public static byte logoIndex;
    public static String[] logoNames;
    /**
     * Music resources registered by loadMusic, each under "/" plus its name.
     */
    public static String[] musicNames;
    /**
     * Cycles through 0, 1 and 2, which show one to three dots after the loading text.
     */
    public static byte loadingDots;

    static {
        softKeyTextIds = new int[]{-1, 136, 137, 138, 139, 140, -1, 141, 142, 143, 144, 145, -1, -1};
        logoNames = new String[]{"logo_shamrock", "logo_cp", "logo_mts"};
        musicNames = new String[]{"menu", "mission", "lose", "miniwin", "battle", "win"};
        // Even entries are object tables and odd entries are maps; duel n uses entries 2n and 2n +
        // 1.
        duelFiles = new String[]{"11", "level_91", "13", "level_3", "12", "level_4", "14", "level_92", "15", "level_8"};
        duelPortraits = new byte[]{2, 11, 1, 12, 1};
        // Thirteen levels. Some levels share a map and pass map in rows 1 and 2 while loading
        // their own object table from row 0.
        levelFiles = new String[][]{{"1", "91", "2", "3", "4", "5", "9", "6", "7", "92", "8", "10", "93"},
                {"level_1", "level_91", "level_2", "level_3", "level_4", "level_5", "level_5", "level_6", "level_6",
                "level_92", "level_7", "level_8", "level_8"},
                {"1", "91", "2", "3", "4", "5", "5", "6", "94", "92", "7", "8", "93"}};
        levelHintIds = new int[]{-1, 114, -1, 115, 116, 117, 118, 119, 120, 121, -1, 122, 123};
        // 26 entries: two per level for 13 levels.
        levelScenes = new byte[]{1, 8, 9, -1, -1, 4, -1, -1, 12, 15, -1, 18, -1, -1, -1, -1, -1, 35, -1, -1, 37, -1, -1,
                32, -1, -1};
        // Three live slots followed by 13 level triples, 42 entries in all, so levelIndex 13 reads
        // entries 39 to 41.
        ammoCounts = new byte[]{3, 3, 3, 3, -1, -1, 0, -1, -1, 2, -1, -1, 2, 3, -1, 3, 3, -1, 0, 0, -1, 2, 2, 3, 0, 2, 3,
                3, 3, 7, 0, 0, 0, 2, 3, 3, 3, 3, 3, 0, 0, 0};
        loadingDots = 0;
    }

    /**
     * Soft keys start off and all clocks start at zero against startTime. The screen is taken as
     * 240 by 320 whatever the canvas reports.
     */
    public GameScreen(Volkodav midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
        softKeys[1] = 0;
        softKeys[0] = 0;
        screenWidth = 240;
        centerX = (short) (screenWidth >> 1);
        screenHeight = 320;
        centerY = (short) (screenHeight >> 1);
        viewHeight = screenHeight;
        startTime = System.currentTimeMillis();
        pausedTime = 0L;
        elapsedTime = 0L;
        gameTime = 0L;
    }

    /**
     * Creates the game thread running run, makes this canvas current, then starts the thread.
     */
    public final synchronized void start() {
        Volkodav.thread = new Thread(this);
        (Volkodav.display = Display.getDisplay(midlet)).setCurrent(this);
        Volkodav.thread.start();
    }

    /**
     * Game loop. Sheets are loaded and the logo state is entered first; then each pass asks
     * frameDelta for unconsumed time. With more than 50 ms pending, one tick runs per whole 50 ms
     * and the remainder only advances the clocks: 130 ms gives two ticks and 100 ms, then 30 ms
     * more. While paused with a menu or message open, ticks run with the clocks held, so those
     * overlays still take keys. The loop ends when Volkodav.ready turns false, and the MIDlet is
     * then destroyed.
     */
    public final void run() {
        Engine.loadSheets(midlet, "/gfx.obj");
        // Sheet indices are stored as bytes for use with Engine.frames and Engine.drawSprite.
        uiSprites = (byte) Engine.indexOfSheet("narezka");
        miniSprites = (byte) Engine.indexOfSheet("mini");
        duelSprites = (byte) Engine.indexOfSheet("geimboi");
        setState((byte) 0);
        painted = false;
        repaint();
        while (Volkodav.ready) {
            int delta = frameDelta();
            // Only a frame that paint has finished may be followed by further ticks, so logic
            // never runs ahead of drawing.
            if (painted) {
                if (delta > 50) {
                    for (int i = 0; i < delta / 50; i++) {
                        tick();
                        gameTime += 50L;
                        elapsedTime += 50L;
                    }
                    elapsedTime += delta % 50;
                    // gameTime and elapsedTime advance together here.
                    gameTime += delta % 50;
                    painted = false;
                    repaint();
                } else if (paused && (menu != null || messageImage != null)) {
                    tick();
                    painted = false;
                    repaint();
                }
            }
            // Waits until paint sets painted. When it is already set, the wait is skipped and the
            // loop polls frameDelta again.
            synchronized (this) {
                try {
                    while (!painted) {
                        wait();
                    }
                } catch (Exception e) {}
            }
        }
        try {
            midlet.destroyApp(false);
        } catch (Exception e) {}
    }

    public final void commandAction(Command command, Displayable displayable) {
        // An OK command maps to the left soft key and a CANCEL command to the right.
        if (command.getCommandType() == Command.OK) {
            // keyPressed only queues the code, so the command takes effect at the next tick, like
            // a pressed soft key.
            keyPressed(-6);
            return;
        }
        if (command.getCommandType() == Command.CANCEL) {
            keyPressed(-7);
        }
    }

    /**
     * Runs on the UI thread and only records the code; tick hands it to handleKey.
     */
    public final void keyPressed(int keyCode) {
        this.pendingKey = keyCode;
        keyDown = true;
    }

    /**
     * Unlike presses, releases act at once on the UI thread. Releasing a direction key stops the
     * player, or in mode 7 the cursor, only if it still faces that key's direction, so letting go
     * of an old key after turning does not stop the new move. Keys 1, 4 and 7 map to direction 3
     * (left), keys 3, 6 and 9 to 4 (right), 2 to 2 (up) and 8 to 1 (down).
     */
    public final void keyReleased(int keyCode) {
        keyDown = false;
        switch (Volkodav.state) {
            case 2: {
                int direction = -1;
                switch (mapKey(keyCode)) {
                    case KEY_NUM1:
                    case KEY_NUM4:
                    case KEY_NUM7:
                        direction = 3;
                        break;
                    case KEY_NUM2:
                        direction = 2;
                        break;
                    case KEY_NUM3:
                    case KEY_NUM6:
                    case KEY_NUM9:
                        direction = 4;
                        break;
                    case KEY_NUM8:
                        direction = 1;
                        break;
                    default:
                        break;
                }
                if (direction > -1) {
                    if (gameMode == 7) {
                        if (direction == activeItem.direction) {
                            // Moving to its own position stops the cursor; steering is then
                            // cleared for the next setAnimation calls made in updateEnemies.
                            activeItem.moveTo(gameTime, activeItem.x, activeItem.y);
                            activeItem.steering = false;
                            return;
                        }
                        // In mode 7 a release that does not match the cursor's direction leaves
                        // both the cursor and the player alone.
                        break;
                    }
                    if (player != null && direction == player.direction) {
                        player.moveTo(gameTime, player.x, player.y);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws one frame while holding this object's monitor. A frame is drawn only when run has
     * asked for one (painted false), or while loading; during loading, the black screen and label
     * are drawn only if loadingShown is still false. notifyAll at the end wakes run, which is
     * waiting in its loop.
     */
    public final synchronized void paint(Graphics graphics) {
        if (!painting && (!painted || loading)) {
            painting = true;
            graphics.setClip(0, 0, screenWidth, viewHeight);
            // paintGame may set this when it draws the loading label; it suppresses the soft keys
            // for this frame.
            overlayDrawn = false;
            if (loading) {
                if (!loadingShown) {
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, screenWidth, viewHeight);
                    drawLabel(graphics, Engine.text(148), centerY);
                    loadingShown = true;
                    overlayDrawn = true;
                }
            } else {
                switch (Volkodav.state) {
                    case 0:
                        paintLogo(graphics);
                        break;
                    case 1:
                        menu.paint(graphics);
                        break;
                    case 2:
                        paintGame(graphics);
                        break;
                    default:
                        break;
                }
                if (!overlayDrawn) {
                    paintSoftKeys(graphics);
                }
            }
            painting = false;
            // A frame drawn during loading does not count, so run still waits for a normal frame
            // after the load.
            if (!loading) {
                painted = true;
            }
            notifyAll();
        }
    }

    /**
     * White background with the current logo centred; paintSoftKeys draws nothing in state 0.
     */
    private void paintLogo(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, viewHeight);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, screenWidth, viewHeight);
        if (logoImage != null) {
            graphics.drawImage(logoImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Redraws one grid cell into the card buffer and advances that card's state, so drawing and
     * card logic move one step per painted frame. The layout matches paintMiniGame: the cell size
     * is card frame 2's height plus 2, and the grid is centred in the space above the timer bar.
     * Face-up cards wait until both picks are up; 400 ms later they either vanish as a pair (state
     * 3) or turn back (state 1).
     */
    private void drawCard(Graphics graphics, int column, int row) {
        int border = Engine.frames[miniSprites][24].height;
        int cellSize = Engine.frames[miniSprites][2].height + 2;
        // + binds tighter than >>, so this halves the border plus the spare height, while left
        // adds the border to half the spare width.
        int top = border + (screenHeight - (2 * border + cellSize * gridSize + 2
                + Engine.frames[miniSprites][31].height + 2)) >> 1;
        int left = border + (screenWidth - (2 * border + cellSize * gridSize) >> 1);
        int index = row * gridSize + column;
        graphics.setClip(left + cellSize * column, top + cellSize * row, cellSize, cellSize);
        // Repaints only the background tiles that overlap this cell, clipped to it, to wipe out
        // the previous card image.
        for (int y = 0; y < screenHeight; y += Engine.frames[miniSprites][22].height) {
            for (int x = 0; x < screenWidth; x += Engine.frames[miniSprites][22].width) {
                if (x < left + cellSize * (column + 1) && x + Engine.frames[miniSprites][22].width > left + cellSize * column
                        && y < top + cellSize * (row + 1)
                        && y + Engine.frames[miniSprites][22].height > top + cellSize * row) {
                    Engine.drawSprite(graphics, miniSprites, 22, x, y);
                }
            }
        }
        if (cards[index] != -1) {
            switch (cardStates[index]) {
                // Face down: the time is reset to -1, which updateMiniGame reads as this pick
                // being over.
                case -1:
                    Engine.drawSprite(graphics, miniSprites, 1, left + cellSize * column, top + cellSize * row);
                    cardTimes[index] = -1L;
                    break;
                case 0:
                    Engine.drawSprite(graphics, miniSprites, 2 + cards[index], left + cellSize * column,
                            top + cellSize * row);
                    // Runs only once both picks are face up and share a start time. After 400 ms
                    // both cells compare the same pair, so both take the same branch.
                    if (cardTimes[index] > 0L && Math.abs(gameTime - cardTimes[index]) > 400L) {
                        if (cards[firstCard] == cards[secondCard]) {
                            cardStates[index] = 3;
                        } else {
                            cardStates[index] = 1;
                        }
                        cardTimes[index] = gameTime;
                    }
                    break;
                case 1:
                    if (!Engine.drawAnimation(graphics, "2", "/mini.anm2", left + cellSize * column, top + cellSize * row,
                            gameTime, cardTimes[index], false, false)) {
                        cardStates[index] = -1;
                    }
                    break;
                case 2:
                    if (!Engine.drawAnimation(graphics, "1", "/mini.anm2", left + cellSize * column, top + cellSize * row,
                            gameTime, cardTimes[index], false, false)) {
                        // When the first pick finishes turning it parks with time 0; when the
                        // second one finishes, both cards get the same start time.
                        if (index != firstCard) {
                            cardTimes[index] = cardTimes[firstCard] = gameTime;
                        } else {
                            cardTimes[index] = 0L;
                        }
                        cardStates[index] = 0;
                    }
                    break;
                case 3:
                    if (!Engine.drawAnimation(graphics, "5", "/mini.anm2", left + cellSize * column, top + cellSize * row,
                            gameTime, cardTimes[index], false, false)) {
                        // Removing the picture makes the cell draw as empty background from now
                        // on, and its time stays -1.
                        cardStates[index] = -1;
                        cards[index] = -1;
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Empty cells also report -1, so a removed pair frees the picks in updateMiniGame.
            cardTimes[index] = -1L;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the card round through the off-screen miniGameImage. The first call builds the whole
     * board: tiled background, border, every card and the empty timer bar. Later calls redraw only
     * the two picked cells, since no other cell changes state. The timer fill, the cursor and the
     * timer marker are then drawn on top, with the cursor sliding between cells.
     */
    private void paintMiniGame(Graphics graphics) {
        int border = Engine.frames[miniSprites][24].height;
        int barY = screenHeight - (border + 2 + Engine.frames[miniSprites][31].height);
        int barWidth = screenWidth - 2 * (15 + Engine.frames[miniSprites][30].width);
        boolean firstDraw = false;
        if (miniGameImage == null) {
            miniGameImage = Image.createImage(screenWidth, screenHeight);
            firstDraw = true;
        }
        Graphics buffer;
        (buffer = miniGameImage.getGraphics()).setClip(0, 0, screenWidth, screenHeight);
        if (firstDraw) {
            for (int y = 0; y < screenHeight; y += Engine.frames[miniSprites][22].height) {
                for (int x = 0; x < screenWidth; x += Engine.frames[miniSprites][22].width) {
                    Engine.drawSprite(buffer, miniSprites, 22, x, y);
                }
            }
            for (int x = 0; x < screenWidth; x += Engine.frames[miniSprites][34].width) {
                Engine.drawSprite(buffer, miniSprites, 34, x, 0);
                Engine.drawSprite(buffer, miniSprites, 34, x, screenHeight - Engine.frames[miniSprites][34].height);
            }
            for (int y = 0; y < screenHeight; y += Engine.frames[miniSprites][33].height) {
                Engine.drawSprite(buffer, miniSprites, 33, 0, y);
                Engine.drawSprite(buffer, miniSprites, 33, screenWidth - Engine.frames[miniSprites][33].width, y);
            }
            Engine.drawSprite(buffer, miniSprites, 35, 0, 0);
            Engine.drawSprite(buffer, miniSprites, 35, screenWidth - Engine.frames[miniSprites][35].width, 0);
            Engine.drawSprite(buffer, miniSprites, 35, 0, screenHeight - Engine.frames[miniSprites][35].height);
            Engine.drawSprite(buffer, miniSprites, 35, screenWidth - Engine.frames[miniSprites][35].width,
                    screenHeight - Engine.frames[miniSprites][35].height);
            Engine.drawSprite(buffer, miniSprites, 24, Engine.frames[miniSprites][35].width, 0);
            Engine.drawSprite(buffer, miniSprites, 24,
                    screenWidth - Engine.frames[miniSprites][24].width - Engine.frames[miniSprites][35].width, 0);
            Engine.drawSprite(buffer, miniSprites, 24, Engine.frames[miniSprites][35].width,
                    screenHeight - Engine.frames[miniSprites][35].height);
            Engine.drawSprite(buffer, miniSprites, 24,
                    screenWidth - Engine.frames[miniSprites][24].width - Engine.frames[miniSprites][35].width,
                    screenHeight - Engine.frames[miniSprites][24].height);
            Engine.drawSprite(buffer, miniSprites, 26, 0, Engine.frames[miniSprites][35].height);
            Engine.drawSprite(buffer, miniSprites, 26, screenWidth - Engine.frames[miniSprites][35].width,
                    Engine.frames[miniSprites][35].height);
            Engine.drawSprite(buffer, miniSprites, 26, 0,
                    screenHeight - Engine.frames[miniSprites][26].height - Engine.frames[miniSprites][35].height);
            Engine.drawSprite(buffer, miniSprites, 26, screenWidth - Engine.frames[miniSprites][35].width,
                    screenHeight - Engine.frames[miniSprites][26].height - Engine.frames[miniSprites][35].height);
            for (int row = 0; row < gridSize; row++) {
                for (int column = 0; column < gridSize; column++) {
                    drawCard(buffer, column, row);
                }
            }
            // Timer bar frame: left cap 30 at x 15, middle tiles 31 clipped to barWidth, and right
            // cap 32.
            Engine.drawSprite(buffer, miniSprites, 30, 15, barY);
            int barStart = 15 + Engine.frames[miniSprites][30].width;
            buffer.setClip(barStart, barY, barWidth, Engine.frames[miniSprites][31].height);
            for (int x = barStart; x < barStart + barWidth; x += Engine.frames[miniSprites][31].width) {
                Engine.drawSprite(buffer, miniSprites, 31, x, barY);
            }
            buffer.setClip(0, 0, screenWidth, screenHeight);
            Engine.drawSprite(buffer, miniSprites, 32, barStart + barWidth, barY);
        } else {
            if (firstCard != -1) {
                drawCard(buffer, firstCard % gridSize, firstCard / gridSize);
            }
            if (secondCard != -1) {
                drawCard(buffer, secondCard % gridSize, secondCard / gridSize);
            }
        }
        buffer.setClip(0, 0, screenWidth, screenHeight);
        int fullWidth = barWidth + 2 * Engine.frames[miniSprites][30].width;
        int elapsed;
        // Time since the round started, capped at its length; slots [cards.length] and
        // [cards.length + 1] are the extra ones set by startCountdown.
        if ((elapsed = (int) (gameTime - cardTimes[cards.length])) > cardTimes[cards.length + 1]) {
            elapsed = (int) cardTimes[cards.length + 1];
        }
        // Fill width in proportion to elapsed time: with fullWidth 200 and a 60000 ms round, 15000
        // ms gives 50 pixels.
        int progress = fullWidth * elapsed / (int) cardTimes[cards.length + 1];
        buffer.setClip(15, barY, progress, Engine.frames[miniSprites][31].height);
        // Each frame draws only the piece that straddles the fill's leading edge; pieces behind it
        // were drawn on earlier frames and stay in the buffer.
        if (15 < 15 + progress && 15 + Engine.frames[miniSprites][30].width > 15 + progress) {
            Engine.drawSprite(buffer, miniSprites, 48, 15, barY);
        }
        buffer.setClip(15 + Engine.frames[miniSprites][30].width, barY, barWidth, Engine.frames[miniSprites][31].height);
        for (int x = 15 + Engine.frames[miniSprites][30].width; x < 15 + barWidth;
                x += Engine.frames[miniSprites][31].width) {
            if (x < 15 + progress && x + Engine.frames[miniSprites][31].width > 15 + progress) {
                Engine.drawSprite(buffer, miniSprites, 49, x, barY);
            }
        }
        buffer.setClip(15 + barWidth, barY, 15 + progress - (15 + barWidth), Engine.frames[miniSprites][31].height);
        if (15 + barWidth < 15 + progress && 15 + barWidth + Engine.frames[miniSprites][30].width > 15 + progress) {
            Engine.drawSprite(buffer, miniSprites, 50, 15 + barWidth, barY);
        }
        buffer.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(miniGameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        int cellSize = Engine.frames[miniSprites][2].height + 2;
        int top = border + (screenHeight - (2 * border + cellSize * gridSize + 2
                + Engine.frames[miniSprites][31].height + 2)) >> 1;
        int left;
        int cursorX = (left = border + (screenWidth - (2 * border + cellSize * gridSize) >> 1))
                + cellSize * (cursor % gridSize);
        int cursorY = top + cellSize * (cursor / gridSize);
        // The cursor slides over 250 ms from the previous cell; adjacent indices mean a horizontal
        // move, anything else a vertical one. When the slide reaches the cell, prevCursor catches
        // up, which allows picking again.
        if (prevCursor != cursor) {
            if (Math.abs(prevCursor - cursor) == 1) {
                int movedX = Engine.interpolate(left + cellSize * (prevCursor % gridSize), cursorX, 250L,
                        gameTime - cursorMoveTime, 20L);
                if (cursorX == movedX) {
                    prevCursor = cursor;
                }
                cursorX = movedX;
            } else {
                int movedY = Engine.interpolate(top + cellSize * (prevCursor / gridSize), cursorY, 250L,
                        gameTime - cursorMoveTime, 20L);
                if (cursorY == movedY) {
                    prevCursor = cursor;
                }
                cursorY = movedY;
            }
        }
        Engine.drawAnimation(graphics, "4", "/mini.anm2", cursorX, cursorY, gameTime, levelStartTime, true, false);
        Engine.drawAnimation(graphics, "3", "/mini.anm2", 15 + progress, barY + Engine.frames[miniSprites][31].height,
                gameTime, levelStartTime, true, false);
        timerWidth = progress;
    }

    /**
     * Builds one duel panel image, as wide as the screen and as tall as portrait frame 12, and
     * records where its health and power bars sit in static fields used by paintDuel and
     * updateDuel. info[0] of 0 is the player (portrait 0) and any other value is the enemy
     * (portrait from duelPortraits). info[1] of 3 puts the portrait block at the right end. The
     * power bar is tiled in four zones split at info[4], info[5] and info[6].
     */
    private static Image createDuelPanel(Unit duelist) {
        Image image;
        Graphics graphics;
        drawFrame(graphics = (image = Image.createImage(screenWidth, Engine.frames[uiSprites][12].height)).getGraphics(),
                0, 0, screenWidth, Engine.frames[uiSprites][12].height, true);
        int barWidth = screenWidth - (Engine.frames[uiSprites][12].width + Engine.frames[uiSprites][72].width);
        byte portrait = duelist.info[0] == 0 ? (byte) 0 : duelPortraits[duelIndex];
        int portraitX = duelist.info[1] == 3 ? barWidth : 0;
        int offsetX = Engine.frames[uiSprites][12].width - Engine.frames[uiSprites][35 + portrait].width >> 1;
        int offsetY = Engine.frames[uiSprites][12].height - Engine.frames[uiSprites][35 + portrait].height >> 1;
        Engine.drawSprite(graphics, uiSprites, 12, portraitX, 0);
        Engine.drawSprite(graphics, uiSprites, 35 + portrait, portraitX + offsetX, offsetY);
        int healthX = portraitX + Engine.frames[uiSprites][12].width;
        Engine.drawSprite(graphics, duelSprites, 14, healthX - Engine.frames[duelSprites][14].width,
                Engine.frames[uiSprites][12].height - Engine.frames[duelSprites][14].height);
        Engine.drawSprite(graphics, uiSprites, 72, healthX, 0);
        if (duelist.info[0] != 0) {
            enemyHealthX = healthX;
        } else {
            playerHealthX = healthX;
        }
        int panelEnd = healthX + Engine.frames[uiSprites][72].width;
        // Health sprite 71 is centred vertically inside health frame 72.
        healthBarY = Engine.frames[uiSprites][72].height - Engine.frames[uiSprites][71].height >> 1;
        // The power bar takes the side of the panel that the portrait block does not.
        int barX = panelEnd == screenWidth ? 0 : screenWidth - barWidth;
        int innerWidth = barWidth - Engine.frames[duelSprites][1].width * 2;
        Engine.drawSprite(graphics, duelSprites, 1, barX, 0);
        int innerX = barX + Engine.frames[duelSprites][1].width;
        Engine.drawSprite(graphics, duelSprites, 2, innerX + innerWidth, 0);
        int borderHeight = Engine.frames[uiSprites][27].height;
        graphics.setClip(innerX, 0, innerWidth, Engine.frames[uiSprites][12].height);
        for (int x = innerX; x < innerX + innerWidth; x += Engine.frames[duelSprites][12].width) {
            Engine.drawSprite(graphics, duelSprites, 12, x, borderHeight);
            Engine.drawSprite(graphics, duelSprites, 13, x,
                    Engine.frames[uiSprites][12].height - borderHeight - Engine.frames[duelSprites][13].height);
        }
        graphics.setClip(0, 0, screenWidth, Engine.frames[uiSprites][12].height);
        int startX = innerX + 1;
        if (duelist.info[0] != 0) {
            enemyBarPos = startX;
            enemyBarStartX = startX;
        } else {
            playerBarPos = startX;
            playerBarStartX = startX;
        }
        // Leaves one pixel inside the bar's caps on each side. The field is shared by both panels,
        // and the second call writes the same value again.
        powerBarWidth = innerWidth - 2;
        graphics.setClip(startX, 0, powerBarWidth, Engine.frames[uiSprites][12].height);
        int segmentWidth = Engine.frames[duelSprites][6].width;
        int previous = -1;
        int segmentY;
        markerY = (segmentY = Engine.frames[uiSprites][12].height - Engine.frames[duelSprites][6].height >> 1)
                - Engine.frames[duelSprites][16].height;
        // the power bar is split into zones by the duelist's thresholds
        for (int x = 0; x < powerBarWidth; x += segmentWidth) {
            int percent;
            int segment;
            // The zone comes from Engine.percentOf(x, powerBarWidth) checked against info[4],
            // info[5] and info[6] in turn, falling through to frame 8 past the last threshold.
            if ((percent = Engine.percentOf(x, powerBarWidth)) <= duelist.info[4]) {
                segment = 6;
            } else if (percent <= duelist.info[5]) {
                segment = 10;
            } else if (percent <= duelist.info[6]) {
                segment = 4;
            } else {
                segment = 8;
            }
            // At a zone change, the old zone's end piece, a divider (frame 3) and the new zone's
            // start are drawn, and x skips two segments ahead. Inside a zone, frame segment + 1 is
            // the repeating middle piece, and the very first segment draws frame 6 as the start of
            // the bar.
            if (segment != previous) {
                if (previous == -1) {
                    Engine.drawSprite(graphics, duelSprites, 6, startX + x, segmentY);
                } else {
                    Engine.drawSprite(graphics, duelSprites, previous, startX + x - 2 * segmentWidth, segmentY);
                    Engine.drawSprite(graphics, duelSprites, 3, startX + x - segmentWidth, segmentY);
                    Engine.drawSprite(graphics, duelSprites, segment, startX + x + 2 * segmentWidth, segmentY);
                    x += 2 * segmentWidth;
                }
            } else {
                Engine.drawSprite(graphics, duelSprites, segment + 1, startX + x, segmentY);
            }
            previous = segment;
        }
        return image;
    }

    /**
     * Draws the duel: the map, the enemy panel sliding in from the left at the top, and the player
     * panel sliding in from the right at the bottom. Each panel shows a health column and two
     * markers at its power position, and both fighters are drawn last. The first call also builds
     * the panels and folds pending wall time into the clocks, so the 2 s slide is timed from after
     * that work.
     */
    private void paintDuel(Graphics graphics) {
        if (enemyPanel == null) {
            enemyPanel = createDuelPanel(duelEnemy);
            playerPanel = createDuelPanel(duelPlayer);
            slideOffset = 0;
            int delta = frameDelta();
            elapsedTime += delta;
            gameTime += delta;
            slideStart = gameTime;
        }
        Engine.drawMap(graphics, level);
        int enemyX = slideOffset - screenWidth;
        graphics.drawImage(enemyPanel, enemyX, 0, Graphics.TOP | Graphics.LEFT);
        // Health shows as the bottom part of sprite 71, with a height proportional to health: a 30
        // pixel sprite at 50 of 200 health shows 7 pixels.
        int enemyHealth = Engine.frames[uiSprites][71].height * duelEnemy.health / duelEnemy.maxHealth;
        graphics.setClip(0, healthBarY + Engine.frames[uiSprites][71].height - enemyHealth, screenWidth, enemyHealth);
        Engine.drawSprite(graphics, uiSprites, 71, enemyHealthX + enemyX, healthBarY);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        Engine.drawSprite(graphics, duelSprites, 16, enemyX + enemyBarPos - Engine.frames[duelSprites][16].width / 2,
                markerY);
        Engine.drawSprite(graphics, duelSprites, 15, enemyX + enemyBarPos - Engine.frames[duelSprites][15].width / 2,
                enemyPanel.getHeight() - markerY - Engine.frames[duelSprites][15].height);
        int playerY = screenHeight - playerPanel.getHeight();
        int playerX = screenWidth - slideOffset;
        graphics.drawImage(playerPanel, playerX, playerY, Graphics.TOP | Graphics.LEFT);
        int playerHealth = Engine.frames[uiSprites][71].height * duelPlayer.health / duelPlayer.maxHealth;
        graphics.setClip(0, playerY + healthBarY + Engine.frames[uiSprites][71].height - playerHealth, screenWidth,
                playerHealth);
        Engine.drawSprite(graphics, uiSprites, 71, playerHealthX + playerX, playerY + healthBarY);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        Engine.drawSprite(graphics, duelSprites, 16, playerX + playerBarPos - Engine.frames[duelSprites][16].width / 2,
                playerY + markerY);
        Engine.drawSprite(graphics, duelSprites, 15, playerX + playerBarPos - Engine.frames[duelSprites][15].width / 2,
                playerY + playerPanel.getHeight() - markerY - Engine.frames[duelSprites][15].height);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        String enemyFile = Unit.animFiles[duelEnemy.type];
        // A false return from drawAnimation marks the fighter's animation as done, which the duel
        // updates read.
        if (!Engine.drawAnimation(graphics, duelEnemy.animationName(), enemyFile,
                duelEnemy.x - Engine.cameraX + Engine.viewportX, duelEnemy.y - Engine.cameraY + Engine.viewportY,
                gameTime, duelEnemy.animStart, duelEnemy.looping, false)) {
            duelEnemy.animDone = true;
        }
        String playerFile = Unit.animFiles[duelPlayer.type];
        if (!Engine.drawAnimation(graphics, duelPlayer.animationName(), playerFile,
                duelPlayer.x - Engine.cameraX + Engine.viewportX, duelPlayer.y - Engine.cameraY + Engine.viewportY,
                gameTime, duelPlayer.animStart, duelPlayer.looping, false)) {
            duelPlayer.animDone = true;
        }
    }

    /**
     * Draws the game state. While paused after a full frame, it draws only the menu or message.
     * The first frame after a load draws only the loading label and sets loadingShown, which
     * update waits for. Modes 11 and 13 hand off to the card and duel painters. Other modes draw
     * the scene, or the map with markers, units, the current item and enemy health slots, followed
     * by the bars, message, HUD and menu.
     */
    private void paintGame(Graphics graphics) {
        byte mode = gameMode;
        if (paused && gameDrawn) {
            if (this.menu != null) {
                this.menu.paint(graphics);
                return;
            }
            paintMessage(graphics);
            return;
        }
        gameDrawn = true;
        if (!loadingShown) {
            graphics.setClip(0, 0, screenWidth, viewHeight);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, viewHeight);
            drawLabel(graphics, Engine.text(148), centerY);
            loadingShown = true;
            overlayDrawn = true;
            return;
        }
        if (gameMode == 11) {
            paintMiniGame(graphics);
            paintMessage(graphics);
            return;
        }
        if (gameMode == 13) {
            paintDuel(graphics);
            paintMessage(graphics);
            return;
        }
        graphics.setClip(Engine.viewportX, Engine.viewportY, Engine.viewportWidth, Engine.viewportHeight);
        // Modes 3 and 4 show the map while the player is still walking to the scene's start
        // (sceneId still pending), and the scene once update has started it.
        if (gameMode == 3 || gameMode == 4) {
            mode = sceneId != 0 ? (byte) 6 : (byte) 2;
        }
        switch (mode) {
            case 1:
            case 2:
            case 5:
                // On a scene's first frame the clocks absorb pending wall time and the scene clock
                // starts, so loading time is not played through.
                if (!sceneStarted) {
                    int delta = frameDelta();
                    elapsedTime += delta;
                    gameTime += delta;
                    sceneTime = sceneStart = gameTime;
                    scenePauseOffset = 0L;
                    sceneStarted = true;
                }
                // A finished scene animation only counts as done when no dialog is open.
                if (!Engine.drawSceneAnimation(graphics, sceneName, sceneTime, sceneStart, false, true) && messageInfo == null) {
                    sceneDone = true;
                }
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10: {
                Engine.drawMap(graphics, level);
                graphics.setColor(255, 0, 0);
                if (!markerLoaded) {
                    Engine.setAnimationStart("257", "/vse.anm2", gameTime);
                    markerLoaded = true;
                }
                if (triggerData != null) {
                    for (int i = 0; i < triggerData.length; i++) {
                        // Trigger markers are drawn within 20 pixels of the view, and hidden while
                        // any enemy is alerted.
                        if (triggerData[i] != null && !player.alert && triggerData[i][1] + 20 > Engine.cameraX
                                && triggerData[i][1] - 20 < Engine.cameraX + Engine.viewportWidth
                                && triggerData[i][2] + 20 > Engine.cameraY
                                && triggerData[i][2] - 20 < Engine.cameraY + Engine.viewportHeight) {
                            Engine.drawAnimation(graphics, "257", "/vse.anm2",
                                    triggerData[i][1] - Engine.cameraX + Engine.viewportX,
                                    triggerData[i][2] - Engine.cameraY + Engine.viewportY, gameTime, -1L, true, false);
                        }
                        // Hint 6 shows once per level when the player comes within 30 pixels of a
                        // trigger. Every proximity hint also needs hints on and no message, menu
                        // or pending hint.
                        if ((shownHints & 2) == 0 && messageImage == null && hintsEnabled && hintId == 0
                                && this.menu == null && triggerData[i] != null
                                && Math.abs(player.x - triggerData[i][1]) < 30
                                && Math.abs(player.y - triggerData[i][2]) < 30) {
                            shownHints |= 2;
                            hintId = 6;
                        }
                    }
                }
                // The exit marker appears once no required trigger remains and no enemy is
                // alerted; on a timed mission, only after more than exitInfo[1] seconds of mission
                // time.
                if (requiredTriggers < 1 && !player.alert
                        && (this.missionInfo[1] != 2 || this.missionInfo[1] == 2 && exitInfo[1] < missionTime / 1000L)) {
                    Engine.drawAnimation(graphics, "257", "/vse.anm2", exitData[1] - Engine.cameraX + Engine.viewportX,
                            exitData[2] - Engine.cameraY + Engine.viewportY, gameTime, -1L, true, false);
                }
                byte nearbyEnemies = 0;
                for (Unit unit = Unit.head; unit != null; unit = unit.next) {
                    // Units within 20 pixels of the view are drawn, and the player (type 0) is
                    // drawn in every case.
                    if (unit.x + 20 > Engine.cameraX && unit.x - 20 < Engine.cameraX + Engine.viewportWidth
                            && unit.y + 20 > Engine.cameraY && unit.y - 20 < Engine.cameraY + Engine.viewportHeight
                            || unit.type == 0) {
                        // For type 1, the file index is 1 + info[1] - 1, that is info[1] itself.
                        String file = Unit.animFiles[unit.type == 1 ? unit.type + unit.info[1] - 1 : unit.type];
                        if (unit.type != 20) {
                            // An animation error skips that unit for this frame instead of
                            // stopping the paint.
                            try {
                                if (!Engine.drawAnimation(graphics, unit.animationName(), file,
                                        unit.x - Engine.cameraX + Engine.viewportX,
                                        unit.y - Engine.cameraY + Engine.viewportY, gameTime, unit.animStart,
                                        unit.looping, false)) {
                                    unit.animDone = true;
                                }
                            } catch (Exception e) {}
                        } else {
                            drawRope(graphics, unit);
                        }
                        // Hint 5 shows once when an enemy on screen is within 60 pixels of the
                        // player, and hint 4 once when at least two drawn enemies are within 100
                        // pixels.
                        if (unit.type == 1 && (shownHints & 1) == 0 && messageImage == null && hintsEnabled
                                && hintId == 0 && this.menu == null && Math.abs(player.x - unit.x) < 60
                                && Math.abs(player.y - unit.y) < 60) {
                            shownHints |= 1;
                            hintId = 5;
                        }
                        if (unit.type == 1 && Math.abs(player.x - unit.x) < 100 && Math.abs(player.y - unit.y) < 100) {
                            nearbyEnemies++;
                            if (unit.type == 1 && (shownHints & 4) == 0 && messageImage == null && hintsEnabled
                                    && hintId == 0 && this.menu == null && nearbyEnemies > 1) {
                                shownHints |= 4;
                                hintId = 4;
                            }
                        }
                    }
                }
                if (mode == 7) {
                    String file = Unit.animFiles[activeItem.type];
                    Engine.drawAnimation(graphics, activeItem.animationName(), file,
                            activeItem.x - Engine.cameraX + Engine.viewportX,
                            activeItem.y - Engine.cameraY + Engine.viewportY, gameTime, activeItem.animStart,
                            activeItem.looping, false);
                } else if (activeItem != null) {
                    if (activeItem.type != 8 && activeItem.type != 9) {
                        drawRope(graphics, activeItem);
                    } else {
                        String file = Unit.animFiles[activeItem.type];
                        // The companion (type 8) is drawn with a jitter of Engine.random(8) - 4 on
                        // each axis; the trap (type 9) is drawn without jitter.
                        int shakeX = Engine.random(8) - 4;
                        int shakeY = Engine.random(8) - 4;
                        if (activeItem.type == 9) {
                            shakeY = 0;
                            shakeX = 0;
                        }
                        Engine.drawAnimation(graphics, activeItem.animationName(), file,
                                activeItem.x - Engine.cameraX + Engine.viewportX + shakeX,
                                activeItem.y - Engine.cameraY + Engine.viewportY + shakeY, gameTime,
                                activeItem.animStart, activeItem.looping, false);
                    }
                }
                // Each alerted enemy gets a portrait slot counted from the right edge, slot n at
                // screenWidth minus n slot widths, with a health column clipped like the duel one.
                int slot = 1;
                int borderHeight = Engine.frames[uiSprites][27].height;
                for (Unit unit = Unit.head; unit != null; unit = unit.next) {
                    if (unit.type == 1 && unit.alert) {
                        int x = screenWidth - (Engine.frames[uiSprites][12].width + Engine.frames[uiSprites][72].width + 1)
                                * slot;
                        Engine.drawSprite(graphics, uiSprites, 12, x, borderHeight);
                        int offsetX = Engine.frames[uiSprites][12].width - Engine.frames[uiSprites][39].width >> 1;
                        int offsetY = Engine.frames[uiSprites][12].height - Engine.frames[uiSprites][39].height >> 1;
                        Engine.drawSprite(graphics, uiSprites, 39, x + offsetX, Engine.frames[uiSprites][27].height + offsetY);
                        int barX = x + Engine.frames[uiSprites][12].width;
                        Engine.drawSprite(graphics, uiSprites, 5, barX - Engine.frames[uiSprites][5].width,
                                borderHeight + Engine.frames[uiSprites][12].height - Engine.frames[uiSprites][5].height);
                        Engine.drawSprite(graphics, uiSprites, 72, barX, borderHeight);
                        int healthHeight;
                        if ((healthHeight = Engine.frames[uiSprites][71].height * unit.health / unit.maxHealth) > 0) {
                            int barOffset = Engine.frames[uiSprites][72].height - Engine.frames[uiSprites][71].height >> 1;
                            graphics.setClip(Engine.viewportX,
                                    borderHeight + barOffset + Engine.frames[uiSprites][71].height - healthHeight,
                                    Engine.viewportWidth, healthHeight);
                            Engine.drawSprite(graphics, uiSprites, 71, barX, borderHeight + barOffset);
                        }
                        graphics.setClip(Engine.viewportX, Engine.viewportY, Engine.viewportWidth, Engine.viewportHeight);
                        slot++;
                    }
                }
                if (this.missionInfo[1] == 2) {
                    int remaining;
                    // Remaining seconds, floored at 0 and shown as m:ss: 75 gives 1:15 and 65
                    // gives 1:05.
                    if ((remaining = (int) (exitInfo[1] - missionTime / 1000L)) < 0) {
                        remaining = 0;
                    }
                    drawTimer(graphics,
                            new StringBuffer().append("").append(remaining / 60).append(":")
                            .append(remaining % 60 >= 10 ? "" : "0").append(remaining % 60).toString(), borderHeight);
                }
                break;
            }
            default:
                break;
        }
        // The bottom black bar starts no lower than screenHeight - 30, so at least the last 30
        // pixels are filled even when bottomBarY is lower; the HUD is drawn over them afterwards.
        int barY = bottomBarY > screenHeight - 30 ? screenHeight - 30 : bottomBarY;
        if (letterboxOn != 0 && screenHeight > 170) {
            drawFrame(graphics, 0, topBarHeight, screenWidth, barY - topBarHeight, false);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, topBarHeight);
        graphics.fillRect(0, barY, screenWidth, screenHeight - barY);
        paintMessage(graphics);
        if (hudVisible) {
            if (hudImage == null || hudDirty > 0) {
                updateHud();
            }
            if (bottomBarY < screenHeight) {
                graphics.drawImage(hudImage, 0, bottomBarY, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (this.menu != null) {
            this.menu.paint(graphics);
        }
    }

    /**
     * Draws the current message. A scene dialog (messageInfo set) is rebuilt by createDialog when
     * it is missing or dirty: a portrait dialog is 36 pixels tall and slides by messageY, and one
     * without a portrait covers the screen above the soft key line. A plain box pauses the game,
     * is redrawn after scrolling, and is centred above a 40 pixel margin (30 in the card round and
     * duel): a 100 pixel box on a 320 screen lands at y (320 - 40 - 100) >> 1 = 90.
     */
    public final void paintMessage(Graphics graphics) {
        if (messageInfo != null && (messageImage == null || messageDirty)) {
            if (messageInfo[0] != 0) {
                createDialog((byte) 0, screenWidth, 36);
            } else {
                createDialog((byte) 0, screenWidth, screenHeight - Engine.fontHeights[0] - 2);
            }
            messageDirty = false;
        }
        if (messageImage != null) {
            if (messageInfo != null) {
                if (messageInfo[0] != 0) {
                    graphics.drawImage(messageImage, 0, messageY, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                graphics.drawImage(messageImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                return;
            }
            paused = true;
            if (messageDirty) {
                // messageLines is already set, so the empty text is not wrapped and the old lines
                // are drawn at the new scroll position.
                showMessage("");
            }
            messageDirty = false;
            int margin = 40;
            if (gameMode == 11 || gameMode == 13) {
                margin = 30;
            }
            int y = screenHeight - margin - messageImage.getHeight() >> 1;
            int x = screenWidth - messageImage.getWidth() >> 1;
            graphics.drawImage(messageImage, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Repaints the 40 pixel HUD strip: the frame, the health heart and three weapon slots. The
     * heart's filled part scales with health out of 200, so a 20 pixel heart at 150 health shows
     * 15 pixels. Slots with a count show a box with the count right-aligned, and frame 63 marks
     * the selected slot in modes 7 and 9. Slots at -1 show frame 21 and another icon.
     */
    private void updateHud() {
        if (hudImage == null) {
            hudImage = Image.createImage(screenWidth, 40);
            hudDirty = 8;
        }
        Graphics graphics = hudImage.getGraphics();
        int borderHeight = Engine.frames[uiSprites][27].height;
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, 40);
        graphics.setClip(0, 0, screenWidth, 40);
        for (int x = 0; x < screenWidth; x += Engine.frames[uiSprites][11].width) {
            Engine.drawSprite(graphics, uiSprites, 11, x, borderHeight);
        }
        drawFrame(graphics, 0, 0, screenWidth, 40, true);
        Engine.drawSprite(graphics, uiSprites, 20, screenWidth - Engine.frames[uiSprites][20].width, 0);
        int cornerHeight = Engine.frames[uiSprites][20].height;
        Engine.drawSprite(graphics, uiSprites, 1, screenWidth - Engine.frames[uiSprites][1].width, cornerHeight);
        Engine.drawSprite(graphics, uiSprites, 20, 0, 0);
        Engine.drawSprite(graphics, uiSprites, 20, screenWidth - Engine.frames[uiSprites][20].width, 0);
        int sideY = Engine.frames[uiSprites][20].height;
        Engine.drawSprite(graphics, uiSprites, 1, 0, sideY);
        Engine.drawSprite(graphics, uiSprites, 10, 0, 40 - Engine.frames[uiSprites][10].height);
        int x = Engine.frames[uiSprites][1].width;
        Engine.drawSprite(graphics, uiSprites, 3, x, 0);
        Engine.drawSprite(graphics, uiSprites, 9, x, sideY);
        int dividerX = x + Engine.frames[uiSprites][9].width;
        Engine.drawSprite(graphics, uiSprites, 20, dividerX, 0);
        Engine.drawSprite(graphics, uiSprites, 1, dividerX, sideY);
        int healthX;
        int slotsX = (healthX = dividerX + Engine.frames[uiSprites][20].width) + Engine.frames[uiSprites][23].width;
        Engine.drawSprite(graphics, uiSprites, 23, healthX, 0);
        int heartX = healthX + (Engine.frames[uiSprites][23].width - Engine.frames[uiSprites][31].width >> 1);
        int heartY = Engine.frames[uiSprites][23].height - Engine.frames[uiSprites][31].height >> 1;
        int healthHeight = Engine.frames[uiSprites][31].height * player.health / 200;
        graphics.setClip(borderHeight, heartY + Engine.frames[uiSprites][31].height - healthHeight,
                screenWidth - 2 * borderHeight, healthHeight);
        Engine.drawSprite(graphics, uiSprites, 31, heartX, heartY);
        graphics.setClip(0, 0, screenWidth, 40);
        int endX = screenWidth - Engine.frames[uiSprites][18].width;
        Engine.drawSprite(graphics, uiSprites, 18, endX, 40 - Engine.frames[uiSprites][18].height);
        int iconTop;
        int iconY = (iconTop = Engine.frames[uiSprites][21].height - Engine.frames[uiSprites][12].height >> 1)
                + borderHeight;
        // The three slots share the width between the health block and the end piece, with equal
        // gaps before, between and after them.
        int gap = (endX - slotsX - 3 * Engine.frames[uiSprites][21].width) / 4;
        int slotX = slotsX + gap;
        for (int slot = 0; slot < 3; slot++) {
            if (ammoCounts[slot] > -1) {
                int frame;
                if (gameMode != 9 && gameMode != 7) {
                    frame = 12;
                } else {
                    frame = slot == weaponIndex ? 63 : 12;
                }
                int offset = Engine.frames[uiSprites][21].width - Engine.frames[uiSprites][12].width >> 1;
                Engine.drawSprite(graphics, uiSprites, frame, slotX + offset, iconY);
                Engine.drawString(graphics,
                        slotX + offset + Engine.frames[uiSprites][12].width
                        - Engine.stringWidth(new StringBuffer().append("").append(ammoCounts[slot]).toString(),
                                (byte) 0) - 1,
                        iconY + Engine.frames[uiSprites][12].height - Engine.fontHeights[0],
                        new StringBuffer().append("").append(ammoCounts[slot]).toString(), 0);
            } else {
                Engine.drawSprite(graphics, uiSprites, 21, slotX, borderHeight);
            }
            int icon;
            if (slot == 1) {
                icon = ammoCounts[slot] > -1 ? 24 : 75;
            } else if (slot == 0) {
                icon = ammoCounts[slot] > -1 ? 17 : 76;
            } else {
                icon = ammoCounts[slot] > -1 ? 33 : 74;
            }
            int iconX = Engine.frames[uiSprites][21].width - Engine.frames[uiSprites][icon].width >> 1;
            int iconOffsetY = 40 - Engine.frames[uiSprites][icon].height >> 1;
            Engine.drawSprite(graphics, uiSprites, icon, slotX + iconX, iconOffsetY);
            slotX += Engine.frames[uiSprites][21].width + gap;
        }
        hudDirty = 0;
    }

    /**
     * Draws a tiled frame around a rectangle, clipped to it, and restores the caller's clip
     * afterwards. Side pieces alternate frames 13 and 14 and edge pieces alternate 27 and 28; the
     * sides and corners are drawn only when sides is true.
     */
    public static void drawFrame(Graphics graphics, int x, int y, int width, int height, boolean sides) {
        int borderHeight = Engine.frames[uiSprites][27].height;
        int sideFrame = 0;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, width, height);
        if (sides) {
            for (int row = y; row < y + height; row += Engine.frames[uiSprites][13].height) {
                Engine.drawSprite(graphics, uiSprites, 13 + sideFrame, x, row);
                Engine.drawSprite(graphics, uiSprites, 13 + sideFrame, x + width - Engine.frames[uiSprites][13].width, row);
                sideFrame = (sideFrame + 1) % 2;
            }
        }
        int edgeFrame = 0;
        // Edge tiles start at column 0, not at x, so their alternation is tied to absolute
        // position; the clip hides the tiles left of x.
        for (int column = 0; column < x + width; column += Engine.frames[uiSprites][27].width) {
            Engine.drawSprite(graphics, uiSprites, 27 + edgeFrame, column, y);
            Engine.drawSprite(graphics, uiSprites, 27 + edgeFrame, column, y + height - borderHeight);
            edgeFrame = (edgeFrame + 1) % 2;
        }
        if (sides) {
            Engine.drawSprite(graphics, uiSprites, 8, x + width - Engine.frames[uiSprites][8].width, y);
            Engine.drawSprite(graphics, uiSprites, 7, x, y);
            Engine.drawSprite(graphics, uiSprites, 4, x + width - Engine.frames[uiSprites][4].width,
                    y + height - Engine.frames[uiSprites][4].height);
            Engine.drawSprite(graphics, uiSprites, 6, x, y + height - Engine.frames[uiSprites][6].height);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Builds the plain message box from text, wrapping it only when messageLines is empty, so
     * scroll redraws reuse the same lines. The image is made only once: as tall as its lines plus
     * padding, up to screenHeight - 40 (- 30 in the card round and duel). With 12 pixel lines, 3
     * lines and 6 pixel sides that is 36 + 2 * (4 + 6) = 56. Arrows show when lines lie below or
     * above the view, and only the left soft key stays on.
     */
    public final void showMessage(String text) {
        int sideWidth = Engine.frames[uiSprites][13].width;
        int height = screenHeight - 40;
        if (gameMode == 11 || gameMode == 13) {
            height = screenHeight - 30;
        }
        short width = screenWidth;
        if (messageLines == null) {
            messageLines = Engine.wrapText(text, (byte) 0, width - 2 * (4 + sideWidth));
        }
        int textHeight = Engine.fontHeights[0] * messageLines.length;
        if (messageImage == null) {
            scrollLine = 0;
            if (height > textHeight + 2 * (4 + sideWidth)) {
                height = textHeight + 2 * (4 + sideWidth);
            }
            messageImage = Image.createImage(width, height);
        }
        int imageHeight = messageImage.getHeight();
        Graphics graphics;
        (graphics = messageImage.getGraphics()).setClip(0, 0, width, imageHeight);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, width, imageHeight);
        drawFrame(graphics, 0, 0, width, imageHeight, true);
        int textAreaHeight = imageHeight - 2 * (4 + sideWidth);
        Engine.drawLines(graphics, messageLines, 4 + sideWidth, 4 + sideWidth, textAreaHeight, 0, scrollLine);
        visibleLines = textAreaHeight / Engine.fontHeights[0];
        int arrowY = imageHeight - sideWidth - 8 - Engine.frames[uiSprites][61].height;
        int arrowX = width - sideWidth - Engine.frames[uiSprites][61].width - 1;
        if (messageLines.length - scrollLine > visibleLines) {
            Engine.drawSprite(graphics, uiSprites, 61, arrowX, arrowY);
            // When both arrows show, the up arrow is placed above the down arrow.
            arrowY -= Engine.frames[uiSprites][61].width + 8;
        }
        if (scrollLine > 0) {
            Engine.drawSprite(graphics, uiSprites, 32, arrowX, arrowY);
        }
        setSoftKeys(7, 0);
    }

    /**
     * Renders the scene dialog into messageImage. With a portrait ([0] nonzero) the box is split
     * into a portrait frame and a text frame, the portrait on the left when [0] is 1 and on the
     * right otherwise. Face frame 35 + [0] - 1 is centred in portrait frame 12. Without a portrait
     * the text is centred vertically. The text of Engine.strings[messageInfo[1]] is wrapped once
     * and drawn from scrollLine, with arrows as in showMessage.
     */
    private void createDialog(byte font, int width, int height) {
        int padding = 2;
        if (screenHeight > 170) {
            padding = 4;
        }
        int sideWidth = Engine.frames[uiSprites][13].width;
        // Text area height: the box minus top and bottom borders, each one pixel taller than frame
        // 27, because the shift doubles the height of 27 plus 1.
        int textHeight = height - (Engine.frames[uiSprites][27].height + 1 << 1);
        if (messageImage == null) {
            messageImage = Image.createImage(width, height);
        }
        Graphics graphics = messageImage.getGraphics();
        int portraitWidth = 0;
        int textX;
        if (messageInfo[0] != 0) {
            int portraitFrameWidth = Engine.frames[uiSprites][12].width;
            int portraitFrameHeight = Engine.frames[uiSprites][12].height;
            portraitWidth = portraitFrameWidth + (padding + sideWidth << 1);
            graphics.setClip(0, 0, width, height);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, width, height);
            drawFrame(graphics, 0, 0, messageInfo[0] == 1 ? portraitWidth : width - portraitWidth, height, true);
            int textWidth = messageInfo[0] == 1 ? width - portraitWidth : portraitWidth;
            drawFrame(graphics, messageInfo[0] == 1 ? portraitWidth : width - portraitWidth, 0, textWidth, height, true);
            int portraitX = messageInfo[0] == 1 ? sideWidth + padding : width - portraitWidth + sideWidth + padding;
            Engine.drawSprite(graphics, uiSprites, 12, portraitX, height - portraitFrameHeight >> 1);
            int faceX = portraitFrameWidth - Engine.frames[uiSprites][35 + messageInfo[0] - 1].width >> 1;
            int faceY = portraitFrameHeight - Engine.frames[uiSprites][35 + messageInfo[0] - 1].height >> 1;
            Engine.drawSprite(graphics, uiSprites, 35 + messageInfo[0] - 1, portraitX + faceX,
                    (height - portraitFrameHeight >> 1) + faceY);
            int portraitEnd = portraitX + Engine.frames[uiSprites][12].width;
            Engine.drawSprite(graphics, uiSprites, 5, portraitEnd - Engine.frames[uiSprites][5].width,
                    (height - portraitFrameHeight >> 1) + Engine.frames[uiSprites][12].height
                    - Engine.frames[uiSprites][5].height);
            if (messageLines == null) {
                messageLines = Engine.wrapText(Engine.strings[messageInfo[1]], font,
                        width - portraitWidth - (padding + sideWidth << 1));
            }
            textX = messageInfo[0] == 1 ? portraitWidth + padding / 2 + sideWidth : padding / 2 + sideWidth;
            Engine.drawLines(graphics, messageLines, textX, Engine.frames[uiSprites][27].height + 1, textHeight, font,
                    scrollLine);
        } else {
            graphics.setClip(0, 0, width, height);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, width, height);
            drawFrame(graphics, 0, 0, width, height, true);
            if (messageLines == null) {
                messageLines = Engine.wrapText(Engine.strings[messageInfo[1]], font, width - (padding + sideWidth << 1));
            }
            textX = padding + sideWidth;
            int offsetY;
            // More lines than fit would make the centring offset negative; it is clamped so the
            // text starts at the top.
            if ((offsetY = textHeight - messageLines.length * Engine.fontHeights[0] >> 1) < 0) {
                offsetY = 0;
            }
            Engine.drawLines(graphics, messageLines, textX, Engine.frames[uiSprites][27].height + 1 + offsetY,
                    textHeight, font, scrollLine);
        }
        visibleLines = textHeight / Engine.fontHeights[font];
        int arrowY = height - Engine.frames[uiSprites][27].height - 2 - Engine.frames[uiSprites][61].height;
        int arrowX = textX + (width - portraitWidth - sideWidth * 2 - padding / 2 - Engine.frames[uiSprites][61].width - 1);
        if (messageLines.length - scrollLine > visibleLines) {
            Engine.drawSprite(graphics, uiSprites, 61, arrowX, arrowY);
            arrowY -= Engine.frames[uiSprites][61].height + 2;
        }
        if (scrollLine > 0) {
            Engine.drawSprite(graphics, uiSprites, 32, arrowX, arrowY);
        }
    }

    /**
     * Draws a boxed label centred horizontally at height y. For the loading text it appends one to
     * three dots, cycling on each call. The box is sized for the text plus "  .", so its width
     * does not change as the dots do.
     */
    public static void drawLabel(Graphics graphics, String text, int y) {
        int textWidth = Engine.stringWidth(text, (byte) 0);
        if (loading && text.equals(Engine.text(148))) {
            textWidth = Engine.stringWidth(new StringBuffer().append(Engine.text(148)).append("  .").toString(), (byte) 0);
            // Pre-increment then modulo cycles through 1, 2, 0 and so on; with value d, the first
            // d + 1 of the three characters are dots, so 1 gives ".. ".
            loadingDots = (byte) (++loadingDots % 3);
            for (int i = 0; i < 3; i++) {
                text = new StringBuffer().append(text).append(i > loadingDots ? " " : ".").toString();
            }
        }
        int sideWidth = Engine.frames[uiSprites][13].width;
        int height = Engine.fontHeights[0] + 2 * (6 + Engine.frames[uiSprites][27].height);
        int width = textWidth + 2 * (sideWidth + 10);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(centerX - width / 2, y, width, height);
        drawFrame(graphics, centerX - width / 2, y, width, height, true);
        Engine.drawString(graphics, centerX - textWidth / 2, y + sideWidth + 6, text, 0);
    }

    /**
     * Boxed mission timer at x 2, just below the top border.
     */
    private static void drawTimer(Graphics graphics, String text, int y) {
        int textWidth = Engine.stringWidth(text, (byte) 0);
        int sideWidth = Engine.frames[uiSprites][13].width;
        int height = Engine.fontHeights[0] + 2 * (2 + Engine.frames[uiSprites][27].height);
        int width = textWidth + 2 * (sideWidth + 2);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(2, y, width, height);
        drawFrame(graphics, 2, y, width, height, true);
        Engine.drawString(graphics, 2 + (width - textWidth >> 1), y + sideWidth + 2, text, 0);
    }

    /**
     * Draws the soft key hints. Label texts go in the bottom corners in the menu, or in the game
     * when a menu is open, when the HUD is hidden outside the card round and duel, or when a plain
     * message is up; modes 6, 11 and 13 add a framed strip behind them. Otherwise, with the HUD
     * fully up and no menu, key icons are drawn, with a different pair in modes 7 and 9. Keys with
     * value 0 are skipped.
     */
    private void paintSoftKeys(Graphics graphics) {
        if (Volkodav.state >= 1 && !loading) {
            if (softKeys[0] <= 0 && softKeys[1] <= 0) {
                return;
            }
            graphics.setClip(0, 0, screenWidth, viewHeight);
            boolean textLabels = false;
            if (Volkodav.state == 1) {
                textLabels = true;
            } else if (Volkodav.state == 2) {
                if (menu != null || bottomBarY == screenHeight && gameMode != 13 && gameMode != 11) {
                    textLabels = true;
                }
                if (messageImage != null && messageInfo == null) {
                    textLabels = true;
                }
            }
            if (textLabels) {
                if (Volkodav.state == 2 && (gameMode == 6 || gameMode == 13 || gameMode == 11)) {
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, viewHeight - Engine.fontHeights[0] - 2, screenWidth, Engine.fontHeights[0] + 2);
                    drawFrame(graphics, 0, viewHeight - Engine.fontHeights[0] - 2 - Engine.frames[uiSprites][27].height,
                            screenWidth, 3 * Engine.fontHeights[0], false);
                }
                for (int key = 0; key < 2; key++) {
                    if ((key != 0 || softKeys[0] != 0) && (key != 1 || softKeys[1] != 0)) {
                        Engine.drawString(graphics,
                                key == 0 ? 3
                                        : screenWidth - 3
                                        - Engine.stringWidth(Engine.text(softKeyTextIds[softKeys[key]]), (byte) 0),
                                viewHeight - Engine.fontHeights[0] - 1, Engine.text(softKeyTextIds[softKeys[key]]), 0);
                    }
                }
                return;
            }
            if (Volkodav.state == 2 && bottomBarY == screenHeight - 40 && menu == null) {
                for (int key = 0; key < 2; key++) {
                    if ((key != 0 || softKeys[0] != 0) && (key != 1 || softKeys[1] != 0)) {
                        int x;
                        int frame;
                        int y;
                        if (gameMode != 9 && gameMode != 7) {
                            x = key == 0 ? 3 : screenWidth - 3 - Engine.frames[uiSprites][66].width;
                            frame = key == 0 ? 67 : 66;
                            y = viewHeight - 3 - Engine.frames[uiSprites][frame].height;
                        } else {
                            x = key == 0 ? 3 : screenWidth - 3 - Engine.frames[uiSprites][82].width;
                            frame = key == 0 ? 81 : 82;
                            y = viewHeight - 3 - Engine.frames[uiSprites][frame].height;
                        }
                        Engine.drawSprite(graphics, uiSprites, frame, x, y);
                    }
                }
            }
        }
    }

    /**
     * One 50 ms step of logic: the queued key is handled first, then the current state's update.
     * In the logo state each logo stays for 2 s; after the last one, scene data is loaded under
     * the loading flag and the menu is entered. Any exception thrown during the step is caught and
     * dropped, so the loop carries on.
     */
    private void tick() {
        try {
            if (pendingKey != 1000) {
                handleKey(pendingKey);
                pendingKey = 1000;
            }
            switch (Volkodav.state) {
                case 0:
                    // Logo timing uses wall time, not gameTime.
                    if (Math.abs(System.currentTimeMillis() - logoStartTime) > 2000L) {
                        if (logoIndex < logoNames.length - 1) {
                            setState((byte) 0);
                            break;
                        }
                        loading = true;
                        Engine.loadSceneData("/Mylt.mov2");
                        loading = false;
                        Engine.getSheetImage("Geroi-anim");
                        Engine.getSheetImage("set2");
                        setState((byte) 1);
                    }
                    break;
                case 1:
                    menu.update();
                    break;
                case 2:
                    // Mission time counts only during free play with no message or menu open.
                    if (gameMode == 6 && messageImage == null && menu == null) {
                        missionTime += 50L;
                    }
                    update();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {}
    }

    /**
     * Builds a duel fighter from a parsed key and its data. info[0] of 0 makes type 21, otherwise
     * type 22. info[1] is the facing, info[2] the health and info[3] the base power. The idle
     * animation index is direction - 3, so facings 3 and 4 give 0 and 1.
     */
    private static Unit createDuelist(int[] info, int[] data) {
        Unit duelist;
        (duelist = new Unit(info[0] == 0 ? (byte) 21 : (byte) 22, gameTime)).data = data;
        duelist.info = info;
        duelist.setPosition(data[1], data[2], (byte) info[1]);
        duelist.setAnimation(duelist.createTime, 0 + duelist.direction - 3, false);
        duelist.moveTo(gameTime, duelist.x, duelist.y);
        duelist.maxHealth = duelist.health = info[2];
        duelist.power = info[3];
        return duelist;
    }

    /**
     * Starts duel index. It loads the duel's object table, where key type 0 is the player, 2 the
     * camera centre and any other value the enemy, then its map. It switches to mode 13 with the
     * left soft key on and centres the camera on the player.
     */
    public final void startDuel(byte index) {
        duelIndex = index;
        pendingText = Engine.text(164);
        Engine.clearAnimations();
        Engine.loadGeometry("/nachin.geo");
        Hashtable objects;
        Enumeration keys = (objects = Engine.loadObjectTable(duelFiles[duelIndex * 2])).keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            int[] data = (int[]) objects.get(key);
            int[] info;
            if ((info = parseKey(key))[0] != 2) {
                if (info[0] == 0) {
                    duelPlayer = createDuelist(info, data);
                    continue;
                }
                duelEnemy = createDuelist(info, data);
                continue;
            }
            Engine.cameraX = data[1] - centerX;
            Engine.cameraY = data[2] - centerY;
        }
        Engine.clearObjectTables();
        level = new Level();
        Engine.loadMapFile(duelFiles[duelIndex * 2 + 1], level);
        gameMode = 13;
        miniGameDone = false;
        setSoftKeys(2, 0);
        scrollTo(duelPlayer.x, duelPlayer.y, true);
    }

    /**
     * Drops the fighters and panels so paintDuel rebuilds them for the next duel.
     */
    public static void resetDuel() {
        duelPlayer = null;
        duelEnemy = null;
        enemyPanel = null;
        playerPanel = null;
        slideOffset = 0;
        powerBarWidth = 0;
        playerBarStart = 0L;
        enemyBarStart = 0L;
        slideStart = 0L;
        playerHealthX = 0;
        enemyHealthX = 0;
        healthBarY = 0;
        enemyTargetPower = 0;
        playerBarPos = 0;
        enemyBarPos = 0;
        markerY = 0;
        playerBarStartX = 0;
        enemyBarStartX = 0;
        playerPower = 0;
        enemyPower = 0;
    }

    /**
     * Runs the duel once paintDuel has built the panels. First the panels slide in over 2 s, and
     * on arrival every bar clock starts at that moment. After that each bar grows by info[9]
     * percent of its width per second: for the enemy, powerBarWidth * info[9] / 100 pixels, so 150
     * pixels at 50 gives 75 pixels a second. Bars are clamped at full and stop moving once the
     * fighter's animation reaches 10.
     */
    private void updateDuel() {
        if (enemyPanel != null && playerPanel != null) {
            if (slideOffset != screenWidth) {
                slideOffset = Engine.interpolate(0L, screenWidth, 2000L, gameTime - slideStart, 20L);
                if (slideOffset == screenWidth) {
                    long now = gameTime;
                    slideStart = now;
                    playerBarStart = now;
                    enemyBarStart = now;
                }
            } else {
                int enemySpeed = powerBarWidth * duelEnemy.info[9] / 100;
                if (duelEnemy.animation < 10) {
                    enemyBarPos = (int) (enemyBarStartX + enemySpeed * (gameTime - enemyBarStart) / 1000L);
                    enemyBarPos = Engine.clamp(enemyBarPos, enemyBarStartX, enemyBarStartX + powerBarWidth);
                }
                int playerSpeed = Engine.scaled(powerBarWidth, duelPlayer.info[9]);
                if (duelPlayer.animation < 10) {
                    playerBarPos = (int) (playerBarStartX + playerSpeed * (gameTime - playerBarStart) / 1000L);
                    playerBarPos = Engine.clamp(playerBarPos, playerBarStartX, playerBarStartX + powerBarWidth);
                }
                updateEnemyDuel();
                updatePlayerDuel();
            }
        }
    }

    /**
     * Applies a strike unless the target is already in an animation of 8 or more. Health reaching
     * 0 starts animation 10 in mode 8; otherwise animation 8 plays, and with chance info[7]
     * percent the target's bar is pushed back by the attacker's power times info[8] / 100 points.
     * A bar at 70 hit with power 80 and info[8] 50 drops to 30. The bar clock is rewound by offset
     * * 1000 / speed, so the bar keeps growing from its new spot.
     */
    private static void duelHit(Unit target, Unit attacker) {
        if (target.animation < 8) {
            target.health -= attacker.damage;
            attacker.hitDone = true;
            if (target.health <= 0) {
                target.health = 0;
                target.mode = 8;
                target.setAnimation(gameTime, 10 + target.direction - 3, false);
                target.looping = false;
            } else {
                target.setAnimation(gameTime, 8 + target.direction - 3, false);
                target.looping = false;
                if (Engine.random(100) < attacker.info[7]) {
                    int barPos = target == duelEnemy ? enemyBarPos : playerBarPos;
                    int barStart = target == duelEnemy ? enemyBarStartX : playerBarStartX;
                    // power is the attacker's last strike percentage, not the target's.
                    int power = target == duelEnemy ? playerPower : enemyPower;
                    int percent;
                    int reduced;
                    if ((reduced = (percent = Engine.percentOf(barPos - barStart, powerBarWidth))
                            - power * attacker.info[8] / 100) < 0) {
                        reduced = 0;
                    }
                    int offset = powerBarWidth * reduced / 100;
                    if (target == duelEnemy) {
                        enemyBarPos = enemyBarStartX + offset;
                        int speed = powerBarWidth * duelEnemy.info[9] / 100;
                        enemyBarStart = gameTime - offset * 1000 / speed;
                    } else {
                        playerBarPos = playerBarStartX + offset;
                        int speed = powerBarWidth * duelPlayer.info[9] / 100;
                        playerBarStart = gameTime - offset * 1000 / speed;
                    }
                }
            }
            target.delay = 0;
        }
    }

    /**
     * Advances the player's duel state. Animation indices, after the facing offset, fall in bands:
     * below 2 idle, 2 to 7 the three strikes, 8 and 9 the hit reaction, 10 and 11 the 0-health
     * animation, 12 and up the closing one. A strike lands once, 300 ms in, or at its end if that
     * comes sooner. After the 0-health animation, menu screen 5 opens if the enemy is below 12.
     * Three seconds into the closing animation the duel ends in mode 14.
     */
    private void updatePlayerDuel() {
        if (duelPlayer.animation < 2) {
            return;
        }
        if (duelPlayer.animation < 8) {
            if ((gameTime - duelPlayer.animStart > 299L || duelPlayer.animDone) && !duelPlayer.hitDone) {
                duelHit(duelEnemy, duelPlayer);
            }
            if (duelPlayer.animDone) {
                duelPlayer.setAnimation(gameTime, 0 + duelPlayer.direction - 3, false);
                duelPlayer.looping = true;
                duelPlayer.hitDone = false;
                return;
            }
        } else if (duelPlayer.animation < 10) {
            if (duelPlayer.animDone) {
                duelPlayer.setAnimation(gameTime, 0 + duelPlayer.direction - 3, false);
                duelPlayer.looping = true;
                duelPlayer.hitDone = false;
                return;
            }
        } else if (duelPlayer.animation < 12) {
            if (duelPlayer.animDone && duelEnemy.animation < 12) {
                SoundPlayer.play(2);
                menu = new MenuScreen(this);
                menu.setScreen((byte) 5);
                return;
            }
        } else if (Math.abs(gameTime - duelEndTime) > 3000L) {
            gameMode = 14;
            loadingShown = false;
            setSoftKeys(0, 0);
            miniGameDone = true;
        }
    }

    /**
     * Enemy duel logic. While idle with no target, it draws one from info[4] upward and restarts
     * its bar. While both fighters are idle it strikes when its bar reaches the target, when its
     * damage would finish the player, or when the player's current bar would finish it and its own
     * damage is not zero. Clearing the target makes the next idle tick restart the bar. Its hits
     * land after 240 ms, and the end of its 0-health animation starts the player's closing
     * animation.
     */
    private void updateEnemyDuel() {
        if (duelEnemy.animation < 2) {
            if (enemyTargetPower == 0) {
                enemyTargetPower = Engine.random(100 - duelEnemy.info[4]) + duelEnemy.info[4];
                enemyBarPos = enemyBarStartX;
                enemyBarStart = gameTime;
                enemyPower = 0;
                return;
            }
            if (duelPlayer.animation < 2) {
                int power = Engine.percentOf(enemyBarPos - enemyBarStartX, powerBarWidth);
                boolean strike = false;
                duelEnemy.damage = duelDamage(duelEnemy, power);
                if (power >= enemyTargetPower) {
                    strike = true;
                } else if (duelEnemy.damage > duelPlayer.health) {
                    strike = true;
                } else {
                    int playerBar = Engine.percentOf(playerBarPos - playerBarStartX, powerBarWidth);
                    if (duelDamage(duelPlayer, playerBar) > duelEnemy.health && duelEnemy.damage != 0) {
                        strike = true;
                    }
                }
                if (strike) {
                    int attack;
                    // The strike depends on the zone: below info[5] animation 2, below info[6]
                    // animation 4, otherwise 6, each plus the facing offset.
                    if (duelEnemy.info[5] > power) {
                        attack = 2;
                    } else if (duelEnemy.info[6] > power) {
                        attack = 4;
                    } else {
                        attack = 6;
                    }
                    duelEnemy.setAnimation(gameTime, attack + duelEnemy.direction - 3, false);
                    duelEnemy.looping = false;
                    enemyTargetPower = 0;
                    enemyPower = power;
                }
                return;
            }
        } else if (duelEnemy.animation < 8) {
            if ((gameTime - duelEnemy.animStart > 239L || duelEnemy.animDone) && !duelEnemy.hitDone) {
                duelHit(duelPlayer, duelEnemy);
            }
            if (duelEnemy.animDone) {
                duelEnemy.setAnimation(gameTime, 0 + duelEnemy.direction - 3, false);
                duelEnemy.looping = true;
                duelEnemy.hitDone = false;
                return;
            }
        } else if (duelEnemy.animation < 10) {
            if (duelEnemy.animDone) {
                duelEnemy.setAnimation(gameTime, 0 + duelEnemy.direction - 3, false);
                duelEnemy.looping = true;
                duelEnemy.hitDone = false;
                return;
            }
        } else if (duelEnemy.animation < 12 && duelEnemy.animDone && duelPlayer.animation < 12) {
            SoundPlayer.play(3);
            duelPlayer.setAnimation(gameTime, 12 + duelPlayer.direction - 3, false);
            duelPlayer.looping = true;
            duelEndTime = gameTime;
        }
    }

    /**
     * Key 5 while the player is idle strikes with the bar's current power. If that power gives no
     * damage (below info[4]), the press is ignored and the bar keeps growing.
     */
    private void duelKey(int key) {
        switch (key) {
            case KEY_NUM5:
                if (duelPlayer.animation < 2) {
                    int power = Engine.percentOf(playerBarPos - playerBarStartX, powerBarWidth);
                    duelPlayer.damage = duelDamage(duelPlayer, power);
                    if (duelPlayer.damage > 0) {
                        playerBarPos = playerBarStartX;
                        playerBarStart = gameTime;
                        int attack;
                        if (duelPlayer.info[5] > power) {
                            attack = 2;
                        } else if (duelPlayer.info[6] > power) {
                            attack = 4;
                        } else {
                            attack = 6;
                        }
                        duelPlayer.setAnimation(gameTime, attack + duelPlayer.direction - 3, false);
                        duelPlayer.looping = false;
                        playerPower = power;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Damage for a bar at power percent: nothing below info[4], the fighter's power in the first
     * zone, and four times it in the two upper zones. Each is raised by up to half again according
     * to how far the bar is into its zone. With power 10, multiplier 1 and a bonus of 50 this
     * gives 10 + 10 * 50 / 200 = 12.
     */
    private static int duelDamage(Unit duelist, int power) {
        int multiplier = 0;
        int bonus = 0;
        if (power >= duelist.info[4]) {
            if (power < duelist.info[5]) {
                multiplier = 1;
                bonus = Engine.percentOf(power - duelist.info[4], duelist.info[5] - duelist.info[4]);
            } else if (power < duelist.info[6]) {
                multiplier = 4;
                bonus = Engine.percentOf(power - duelist.info[5], duelist.info[6] - duelist.info[5]);
            } else {
                multiplier = 4;
                bonus = Engine.percentOf(power - duelist.info[6], 100 - duelist.info[6]);
            }
        }
        return duelist.power * multiplier + duelist.power * multiplier * bonus / 200;
    }

    /**
     * Starts a countdown round and switches to mode 11 with the left soft key on. For type 1 it
     * sets up a size by size card grid plus two extra time slots, and deals the pictures into
     * random empty cells, pairSize cards per picture. A 4 by 4 grid with pairSize 4 gets pictures
     * 0 to 3 four times each; a 6 by 6 grid gets pictures 4 to 12.
     */
    public final void startCountdown(byte type, byte size, byte pairSize, long duration) {
        this.miniGameType = type;
        if (this.miniGameType == 1) {
            Engine.clearAnimations();
            Engine.loadAnimations("/mini.anm2");
            this.gridSize = size;
            this.cardTimes = new long[this.gridSize * this.gridSize + 2];
            this.cards = new byte[this.gridSize * this.gridSize];
            cardStates = new byte[this.gridSize * this.gridSize];
            firstCard = -1;
            secondCard = -1;
            int firstPicture = size == 4 ? 0 : 4;
            for (int i = 0; i < this.cards.length; i++) {
                cardStates[i] = -1;
                this.cards[i] = -1;
                this.cardTimes[i] = -1;
            }
            this.cardTimes[this.cards.length] = gameTime;
            this.cardTimes[this.cards.length + 1] = duration;
            int slot = Engine.random(this.cards.length);
            for (int i = 0; i < this.cards.length; i++) {
                // Draws random cells until it finds an empty one; there is one left as long as i
                // is below the cell count.
                for (; this.cards[slot] != -1; slot = Engine.random(this.cards.length)) {}
                this.cards[slot] = (byte) (i / pairSize + firstPicture);
            }
            cursor = 0;
            timerWidth = 0;
        }
        gameMode = 11;
        miniGameDone = false;
        setSoftKeys(2, 0);
    }

    public final void resetMiniGame() {
        firstCard = 0;
        secondCard = 0;
        prevCursor = 0;
        cursor = 0;
        timerWidth = 0;
        cards = null;
        cardStates = null;
        cardTimes = null;
        miniGameImage = null;
        cursorMoveTime = 0L;
        Engine.removeAnimation("/mini.anm2");
    }

    /**
     * Card round logic for one tick. Running out of time opens menu screen 5. With fewer than two
     * picks, the round ends in mode 12 once every pair is gone. With two picks, they are freed
     * once both cells report time -1 from drawCard, meaning both have turned back or been removed.
     */
    private void updateMiniGame() {
        int elapsed;
        if ((elapsed = (int) (gameTime - cardTimes[cards.length])) >= cardTimes[cards.length + 1]) {
            SoundPlayer.play(2);
            menu = new MenuScreen(this);
            menu.setScreen((byte) 5);
            return;
        }
        if (firstCard == -1 || secondCard == -1) {
            boolean cleared = true;
            for (int i = 0; i < cards.length; i++) {
                if (cards[i] != -1) {
                    cleared = false;
                    break;
                }
            }
            if (cleared) {
                SoundPlayer.play(3);
                gameMode = 12;
                loadingShown = false;
                setSoftKeys(0, 0);
                miniGameDone = true;
            }
            return;
        }
        if (cardTimes[firstCard] == -1L && cardTimes[secondCard] == -1L) {
            firstCard = -1;
            secondCard = -1;
        }
    }

    /**
     * Advances the game by one tick. While transition is set, it waits until paint has shown the
     * loading label, then starts what follows the finished part (scene, level, duel or card round)
     * through loadLevel and calls itself again. Otherwise it runs the current mode: scenes and
     * dialogs in 1 to 5, free play and item use in 6, 7 and 9, bar slides in 8 and 10, and the
     * card round and duel in 11 to 14.
     */
    public final void update() {
        if (transition) {
            if (loadingShown) {
                // After a level's opening scene, level 2 first runs duel 0; coming back from it
                // with miniGameDone set, the level loads in free play. loadObjects may change that
                // to mode 2 when the level has a mission scene.
                if (gameMode == 1) {
                    if (levelIndex == 2) {
                        if (!miniGameDone) {
                            returnMode = gameMode;
                            startDuel((byte) 0);
                            showMessage(Engine.text(164));
                            return;
                        }
                        miniGameDone = false;
                    }
                    gameMode = 6;
                    loadLevel(levelIndex, true);
                    loadingShown = false;
                    setSoftKeys(0, 0);
                    transition = false;
                    update();
                } else if (gameMode == 4) {
                    // After an exit scene, levels 4 and 5 first run duels 1 and 2, and level 13
                    // returns to the menu.
                    if (levelIndex != 4 && levelIndex != 5) {
                        if (levelIndex == 13) {
                            menu = new MenuScreen(this);
                            setState((byte) 1);
                            return;
                        }
                    } else {
                        if (!miniGameDone) {
                            returnMode = gameMode;
                            if (levelIndex == 4) {
                                startDuel((byte) 1);
                                return;
                            }
                            if (levelIndex == 5) {
                                startDuel((byte) 2);
                            }
                            return;
                        }
                        miniGameDone = false;
                    }
                    // If this level has a closing scene, level 12 first runs duel 4 and the scene
                    // then plays in mode 5. Otherwise, if the next level has an opening scene,
                    // level 10 first runs duel 3 and that scene plays in mode 1. Failing both, the
                    // next level starts in free play.
                    if (levelScenes[(levelIndex - 1 << 1) + 1] > -1) {
                        if (levelIndex == 12) {
                            if (!miniGameDone) {
                                returnMode = gameMode;
                                startDuel((byte) 4);
                                return;
                            }
                            miniGameDone = false;
                        }
                        gameMode = 5;
                        loadLevel(levelIndex, true);
                    } else if (levelScenes[levelIndex << 1] > -1) {
                        if (levelIndex == 10) {
                            if (!miniGameDone) {
                                returnMode = gameMode;
                                startDuel((byte) 3);
                                return;
                            }
                            miniGameDone = false;
                        }
                        gameMode = 1;
                        loadLevel(levelIndex + 1, true);
                    } else {
                        gameMode = 6;
                        loadLevel(levelIndex + 1, true);
                    }
                } else if (gameMode == 5) {
                    // After a closing scene, level 3 runs a 4 by 4 card round of 60 s with a text
                    // shown, and level 12 a 6 by 6 round of 200 s, before the next level loads.
                    if (levelIndex == 3 || levelIndex == 12) {
                        if (!miniGameDone) {
                            returnMode = gameMode;
                            if (levelIndex == 3) {
                                startCountdown((byte) 1, (byte) 4, (byte) 4, 60000L);
                                showMessage(Engine.text(163));
                                return;
                            }
                            startCountdown((byte) 1, (byte) 6, (byte) 4, 200000L);
                            return;
                        }
                        miniGameDone = false;
                    }
                    if (levelScenes[levelIndex << 1] > -1) {
                        gameMode = 1;
                    } else {
                        gameMode = 6;
                    }
                    loadLevel(levelIndex + 1, true);
                }
                loadingShown = false;
                // Modes that keep their own soft keys (scenes, the card round and the duel) are
                // left alone here.
                if (gameMode != 2 && gameMode != 3 && gameMode != 4 && gameMode != 13 && gameMode != 11) {
                    setSoftKeys(0, 0);
                }
                transition = false;
                update();
            }
            return;
        }
        switch (gameMode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // A scene is pending. In modes 3 and 4 the player first walks to targetX, targetY,
                // and this branch repeats each tick until arrival. Then the scene whose key ends
                // in sceneId starts, on its own map in modes 1 and 5 or over the level map
                // otherwise.
                if (sceneId > 0) {
                    if ((gameMode == 3 || gameMode == 4) && targetX != 0 && targetY != 0) {
                        if (player.x != targetX || player.y != targetY) {
                            if (player.targetX != targetX || player.targetY != targetY) {
                                player.moveTo(gameTime, targetX, targetY);
                                player.animation = -1;
                                player.setAnimation(gameTime, 4 + player.faceTarget(true) - 1, true);
                            }
                            updatePlayerState();
                            scrollTo(player.x, player.y, true);
                            attackPressed = false;
                            sortUnits();
                            return;
                        }
                        targetY = 0;
                        targetX = 0;
                        player.stop(gameTime);
                        autoMove = 0;
                    }
                    Enumeration names = Engine.sceneAnimations.keys();
                    while (names.hasMoreElements()) {
                        sceneName = (String) names.nextElement();
                        int[] info;
                        // The last number in a scene animation's key is its scene id.
                        if ((info = parseKey(sceneName))[info.length - 1] != sceneId) {
                            continue;
                        }
                        sceneTime = sceneStart = gameTime;
                        scenePauseOffset = 0L;
                        Engine.startScene(sceneName, sceneTime);
                        int x = Engine.sceneCoordinate(sceneName, sceneTime, sceneStart, true, false);
                        int y = Engine.sceneCoordinate(sceneName, sceneTime, sceneStart, false, false);
                        sceneDone = false;
                        if (gameMode != 1 && gameMode != 5) {
                            Engine.currentMap = level;
                        } else {
                            level = null;
                            Engine.loadScene(sceneName);
                        }
                        scrollTo(x, y, true);
                        setSoftKeys(0, 11);
                        break;
                    }
                    sceneId = 0;
                    sceneStarted = false;
                    textFrames = Engine.buildFrameList(sceneName);
                    messageInfo = null;
                    this.textFrameIndex = 0;
                    return;
                }
                // Scene over. Mode 1 hands over to the transition. Otherwise the units the scene
                // positioned are placed: mode 3 returns to free play, mode 2 opens the letterbox
                // (mode 8) with the level hint queued, and modes 4 and 5 hand over to the
                // transition.
                if (sceneDone && (textFrames == null || this.textFrameIndex >= textFrames.length)) {
                    scrollTime = gameTime;
                    textFrames = null;
                    if (gameMode == 1) {
                        transition = true;
                        loadingShown = false;
                        setSoftKeys(0, 0);
                    } else {
                        placeSceneUnits(sceneName);
                        player.moveTo(gameTime, player.x, player.y);
                        if (gameMode == 3) {
                            topBarHeight = 0;
                            gameMode = 6;
                        } else if (gameMode != 4 && gameMode != 5) {
                            if (gameMode == 2 && levelHintIds[levelIndex] != -1) {
                                hintId = 1;
                            }
                            gameMode = 8;
                        } else {
                            transition = true;
                            loadingShown = false;
                            setSoftKeys(0, 0);
                        }
                    }
                    for (Unit unit = Unit.head; unit != null; unit = unit.next) {
                        // Unit animation clocks restart with a random offset of up to 500 ms,
                        // which staggers them.
                        unit.resetTime(gameTime - Engine.random(500));
                    }
                    if (gameMode == 2) {
                        update();
                        return;
                    }
                    break;
                }
                if (textFrames != null) {
                    if (messageInfo == null) {
                        // While no dialog is open the scene clock runs; while one is open it is
                        // frozen and only the dialog slides in.
                        sceneTime = gameTime - scenePauseOffset;
                        int frame = this.textFrameIndex;
                        // Looks for the first remaining cue whose time has come. Cues still in the
                        // future are stepped over two entries at a time, so when cues are in time
                        // order nothing shows until the earliest one is due.
                        while (frame < textFrames.length) {
                            if (sceneTime - sceneStart < ((Integer) textFrames[frame]).intValue()) {
                                frame += 2;
                                continue;
                            }
                            messageInfo = parseKey((String) textFrames[frame + 1]);
                            // The dialog starts 30 pixels up and moves down 4 pixels per tick in
                            // the branch below.
                            messageY = -30;
                            this.textFrameIndex = (byte) (frame + 2);
                            if (gameMode == 3) {
                                topBarHeight = 30;
                            }
                            setSoftKeys(7, 11);
                            break;
                        }
                        // Once every text frame has been shown and the scene duration minus
                        // Engine.timeUnit has elapsed, the scene is marked done and update
                        // runs again at once to leave it.
                        if (messageInfo == null && this.textFrameIndex == textFrames.length
                                && ((Buffer) Engine.sceneAnimations.get(sceneName)).duration - Engine.timeUnit
                                < sceneTime - sceneStart) {
                            sceneDone = true;
                            update();
                            return;
                        }
                    } else {
                        messageY += 4;
                        if (messageY > 0) {
                            messageY = 0;
                        }
                    }
                } else {
                    sceneTime = gameTime - scenePauseOffset;
                }
                // The camera follows the scene's own x and y tracks at the scene clock.
                scrollTo(Engine.sceneCoordinate(sceneName, sceneTime, sceneStart, true, false),
                        Engine.sceneCoordinate(sceneName, sceneTime, sceneStart, false, false), true);
                return;
            // Free play sets the default soft keys when nothing is open, then falls through to the
            // logic it shares with modes 7 and 9.
            case 6:
                if (menu == null && messageImage == null && hintId == 0) {
                    setSoftKeys(2, 5);
                }
            case 7:
            case 9:
                // A pending hint first cancels aiming or weapon choice back to free play, except
                // for hints 7 and 8.
                if (hintId > 0) {
                    if (gameMode != 6 && hintId != 7 && hintId != 8) {
                        gameMode = 6;
                        activeItem = null;
                        hudDirty = 8;
                    }
                    if (hintId == 1) {
                        showMessage(Engine.text(levelHintIds[levelIndex]));
                    } else if (hintId == 2) {
                        menu = new MenuScreen(this);
                        menu.setScreen((byte) 3);
                    } else if (hintId == 3) {
                        showMessage(Engine.text(125));
                    } else if (hintId == 4) {
                        showMessage(Engine.text(126));
                    } else if (hintId == 5) {
                        showMessage(Engine.text(127));
                    } else if (hintId == 6) {
                        showMessage(Engine.text(128));
                    } else if (hintId == 7) {
                        showMessage(Engine.text(129));
                    } else if (hintId == 8) {
                        showMessage(Engine.text(130));
                    }
                    if (menu == null) {
                        shownHint = hintId;
                    }
                    hintId = 0;
                }
                // Walking to a trap-placing trigger: on arrival animation 18 starts, and
                // updatePlayerState turns its end into a trap and a scene.
                if (autoMove == 1) {
                    if (player.x == targetX && player.y == targetY) {
                        player.setAnimation(gameTime, 18, false);
                        autoMove = 0;
                        targetY = 0;
                        targetX = 0;
                    } else if (player.targetX != targetX || player.targetY != targetY) {
                        player.moveTo(gameTime, targetX, targetY);
                        player.animation = -1;
                        player.setAnimation(gameTime, 4 + player.faceTarget(true) - 1, true);
                    }
                }
                updatePlayerState();
                // In mode 7 the camera follows the cursor, which is held within
                // Engine.scaled(screenWidth, 100) and Engine.scaled(screenHeight, 100) of the
                // player on each axis.
                if (gameMode == 7) {
                    scrollTo(activeItem.x, activeItem.y, false);
                    int animation = activeItem.animation;
                    int maxX = Engine.scaled(screenWidth, 100);
                    if (Math.abs(activeItem.x - player.x) > maxX) {
                        activeItem.x = player.x + (activeItem.x > player.x ? maxX : -maxX);
                        activeItem.animation = -1;
                        activeItem.setAnimation(gameTime, animation, false);
                    }
                    int maxY = Engine.scaled(screenHeight, 100);
                    if (Math.abs(activeItem.y - player.y) > maxY) {
                        activeItem.y = player.y + (activeItem.y > player.y ? maxY : -maxY);
                        activeItem.animation = -1;
                        activeItem.setAnimation(gameTime, animation, false);
                    }
                    activeItem.update(gameTime, level, false, false);
                } else if (activeItem != null && gameMode != 9 && activeItem.mode == 0 && activeItem.next != null) {
                    scrollTo(activeItem.next.x, activeItem.next.y, false);
                } else {
                    scrollTo(player.x, player.y, false);
                }
                if (activeItem != null) {
                    if (activeItem.type == 8) {
                        updateCompanion();
                    } else if (activeItem.type == 9) {
                        updateTrap();
                    } else if (activeItem.type == 20) {
                        // While the player's throwing animation (21 to 24) runs, the hook is held
                        // at its start; after that, moveHook flies it.
                        if (player.animation >= 21 && player.animation < 25) {
                            activeItem.animation = -1;
                            activeItem.setAnimation(gameTime, 0, true);
                            activeItem.stateTime = gameTime - 200L;
                            if (player.animDone) {
                                player.setAnimation(gameTime, 0 + player.direction - 1, false);
                            }
                        } else {
                            moveHook(activeItem, activeItem.next);
                        }
                    }
                }
                updateEnemies();
                updatePlayer();
                attackPressed = false;
                sortUnits();
                break;
            // Opening: both bars move 3 pixels per tick. The top bar empties in 10 ticks, and free
            // play starts when the bottom bar reaches screenHeight - 40, 14 ticks after
            // screenHeight.
            case 8:
                topBarHeight -= 3;
                bottomBarY -= 3;
                if (topBarHeight < 0) {
                    topBarHeight = 0;
                }
                if (bottomBarY < screenHeight - 40) {
                    bottomBarY = screenHeight - 40;
                    gameMode = 6;
                    return;
                }
                break;
            // Closing: the bars return to 30 and screenHeight, then the exit scene (mode 4) starts
            // with the player walking to the exit's centre.
            case 10:
                topBarHeight += 3;
                bottomBarY += 3;
                if (topBarHeight > 30) {
                    topBarHeight = 30;
                }
                if (bottomBarY > screenHeight) {
                    bottomBarY = screenHeight;
                }
                if (topBarHeight == 30 && bottomBarY == screenHeight) {
                    gameMode = 4;
                    player.moveTo(gameTime, targetX, targetY);
                    player.setAnimation(gameTime, 4 + player.faceTarget(true) - 1, true);
                    return;
                }
                break;
            case 11:
                if (!paused) {
                    updateMiniGame();
                    return;
                }
                break;
            case 12:
            case 14:
                // Once the loading label is up, the round's data is freed and the returnMode
                // transition is entered again with miniGameDone set.
                if (loadingShown) {
                    transition = true;
                    if (gameMode == 12) {
                        resetMiniGame();
                    } else {
                        resetDuel();
                    }
                    gameMode = returnMode;
                    update();
                    return;
                }
                break;
            case 13:
                if (!paused) {
                    updateDuel();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws a rope unit as a short black line from its position toward its target; the line covers
     * the Engine.percentOf(10, distance) share of the offset on each axis. Within 10 pixels of the
     * target it collapses to a single point.
     */
    private static void drawRope(Graphics graphics, Unit rope) {
        int dx = Math.abs(rope.targetX - rope.x);
        int dy = Math.abs(rope.targetY - rope.y);
        int distance = Engine.sqrt(dx * dx + dy * dy);
        int percent = 0;
        if (distance >= 10) {
            percent = Engine.percentOf(10, distance);
        }
        int signX = rope.targetX >= rope.x ? 1 : -1;
        int endX = rope.x + signX * Engine.scaled(dx, percent);
        int signY = rope.targetY >= rope.y ? 1 : -1;
        int endY = rope.y + signY * Engine.scaled(dy, percent);
        graphics.setColor(0, 0, 0);
        graphics.drawLine(rope.x - Engine.cameraX + Engine.viewportX, rope.y - Engine.cameraY + Engine.viewportY,
                endX - Engine.cameraX + Engine.viewportX, endY - Engine.cameraY + Engine.viewportY);
    }

    /**
     * Flies a hook to a point 20 pixels above its target, re-aiming when the target moves while
     * keeping its animation clock (createTime). Positions come from Engine.interpolate over 500 ms
     * from startX and startY. Within 3 pixels, the player's hook kills the target outright and
     * vibrates, while an enemy's hook calls attack on its target and removes itself. With no
     * target, the hook is dropped.
     */
    private void moveHook(Unit hook, Unit target) {
        if (target != null) {
            if (target.x != hook.targetX || target.y - 20 != hook.targetY) {
                long created = hook.createTime;
                hook.moveTo(gameTime, target.x, target.y - 20);
                hook.createTime = created;
                hook.setAnimation(gameTime, 0, true);
            }
            if (Math.abs(hook.x - hook.targetX) <= 3 && Math.abs(hook.y - hook.targetY) <= 3) {
                if (hook == activeItem) {
                    target.health = 0;
                    target.mode = 8;
                    target.moveTo(gameTime, target.x, target.y);
                    target.setAnimation(gameTime, 16, false);
                    target.looping = false;
                    hudDirty = 1;
                    activeItem = null;
                    Volkodav.vibrate(150);
                    return;
                }
                hook.attack(target, gameTime);
                hook.remove();
                hudDirty = 1;
                return;
            }
            hook.x = Engine.interpolate(hook.startX, hook.targetX, 500L, gameTime - hook.stateTime, 20L);
            hook.y = Engine.interpolate(hook.startY, hook.targetY, 500L, gameTime - hook.stateTime, 20L);
            return;
        }
        if (hook == activeItem) {
            activeItem = null;
            return;
        }
        hook.remove();
    }

    /**
     * Flies the trap to its target in the same way. On arrival the target goes into mode 9 with 0
     * health and animation 19, and the trap is released; a lost target also releases it.
     */
    private static void updateTrap() {
        if (activeItem.mode == 0) {
            if (activeItem.next != null) {
                if (activeItem.next.x != activeItem.targetX || activeItem.next.y != activeItem.targetY) {
                    long created = activeItem.createTime;
                    activeItem.moveTo(gameTime, activeItem.next.x, activeItem.next.y);
                    activeItem.createTime = created;
                    activeItem.setAnimation(gameTime, 0, true);
                }
                if (Math.abs(activeItem.x - activeItem.targetX) <= 3 && Math.abs(activeItem.y - activeItem.targetY) <= 3) {
                    activeItem.next.mode = 9;
                    activeItem.next.alert = true;
                    activeItem.next.stateTime = gameTime;
                    activeItem.next.delay = 0;
                    activeItem.next.health = 0;
                    activeItem.next.moveTo(gameTime, activeItem.next.x, activeItem.next.y);
                    activeItem.next.setAnimation(gameTime, 19, false);
                    activeItem = null;
                    Volkodav.vibrate(300);
                    return;
                }
                activeItem.update(gameTime, level, false, false);
                return;
            }
            activeItem = null;
        }
    }

    /**
     * Drives the companion (type 8). After 25 s, or when its target is gone, it is recalled to the
     * player (mode 2), freeing any target it held. Modes 0 and 2 fly to 45 pixels above the target
     * or 20 above the player. Reaching the player ends it; reaching a target holds that target
     * (mode 5) and switches to mode 1. Mode 1 sways 20 pixels either side of the target, each end
     * sending it back to the centre and the centre sending it on, 5 pixels higher.
     */
    private void updateCompanion() {
        if (activeItem.mode != 2 && (Math.abs(gameTime - activeItem.stateTime) > 25000L || activeItem.next == null)) {
            activeItem.mode = 2;
            if (activeItem.next != null && activeItem.next.mode == 5) {
                activeItem.next.mode = 1;
                activeItem.next.alert = false;
                activeItem.next.stateTime = gameTime;
                activeItem.next.delay = 0;
                activeItem.next.moveTo(gameTime, activeItem.next.x, activeItem.next.y);
                activeItem.next.setAnimation(gameTime, 0 + activeItem.next.direction - 1, false);
            }
            activeItem.next = player;
            activeItem.moveTo(gameTime, activeItem.next.x, activeItem.next.y - 20);
            return;
        }
        switch (activeItem.mode) {
            case 0:
            case 2: {
                int height = activeItem.next == player ? 20 : 45;
                if (activeItem.next.x != activeItem.targetX || activeItem.next.y - height != activeItem.targetY) {
                    long created = activeItem.createTime;
                    activeItem.moveTo(gameTime, activeItem.next.x, activeItem.next.y - height);
                    activeItem.createTime = created;
                    activeItem.setAnimation(gameTime, 0, true);
                }
                if (Math.abs(activeItem.x - activeItem.targetX) <= 3 && Math.abs(activeItem.y - activeItem.targetY) <= 3) {
                    if (activeItem.next == player) {
                        activeItem = null;
                        hudDirty |= 4;
                        return;
                    }
                    activeItem.mode = 1;
                    activeItem.y = activeItem.next.y - 45;
                    activeItem.x = activeItem.next.x;
                    activeItem.moveTo(gameTime, activeItem.next.x - 20, activeItem.next.y - 45);
                    activeItem.next.mode = 5;
                    activeItem.next.alert = true;
                    activeItem.next.stateTime = gameTime;
                    activeItem.next.delay = 0;
                    activeItem.next.moveTo(gameTime, activeItem.next.x, activeItem.next.y);
                    activeItem.next.setAnimation(gameTime, 17, false);
                }
                break;
            }
            case 1:
                if (activeItem.x == activeItem.next.x - 20) {
                    // The one-pixel nudge moves it off the end point, so the next tick does not
                    // match this end again.
                    activeItem.x++;
                    activeItem.moveTo(gameTime, activeItem.next.x, activeItem.next.y - 45);
                    activeItem.direction = 4;
                    break;
                }
                if (activeItem.x == activeItem.next.x) {
                    activeItem.x += activeItem.direction == 4 ? 1 : -1;
                    activeItem.moveTo(gameTime, activeItem.next.x + (activeItem.direction == 4 ? 20 : -20),
                            activeItem.next.y - 45 - 5);
                    break;
                }
                if (activeItem.x == activeItem.next.x + 20) {
                    activeItem.x--;
                    activeItem.moveTo(gameTime, activeItem.next.x, activeItem.next.y - 45);
                    activeItem.direction = 3;
                }
                break;
            default:
                break;
        }
        activeItem.update(gameTime, level, false, false);
    }

    /**
     * After a scene, positions units from the scene's tracks labelled "L " plus a key. Key type 0
     * moves the player. Types 1 to 5 move the existing enemy whose info[1] and info[3] equal key
     * values 0 and 1, skipping the label if none matches. Any other type creates a new unit.
     * Positions come from evaluating the x (0) and y (1) tracks at time 1000000000 through
     * Engine.interpolatedValue, and key value 2 is the facing.
     */
    private void placeSceneUnits(String name) {
        Buffer scene = (Buffer) Engine.sceneAnimations.get(name);
        nextKey: for (int i = 0; i < scene.slots.length; i++) {
            String label;
            if ((label = Engine.readStringAt(scene.data, scene.slots[i], true)).startsWith("L ")) {
                int[] info;
                if ((info = parseKey(label.substring(2)))[0] == 0) {
                    Engine.evaluateKeys(scene.data, scene.data, scene.slots[i], scene.slots[i], 0, 1000000000,
                            Engine.sceneFormat);
                    player.x = Engine.interpolatedValue;
                    Engine.evaluateKeys(scene.data, scene.data, scene.slots[i], scene.slots[i], 1, 1000000000,
                            Engine.sceneFormat);
                    player.y = Engine.interpolatedValue;
                    player.direction = (byte) info[2];
                    player.moveTo(gameTime, player.x, player.y);
                    // Key value 3 of 0 puts the player in the idle animation for the facing;
                    // otherwise the animation is left as it is.
                    if (info[3] == 0) {
                        player.setAnimation(gameTime, 0 + player.direction - 1, false);
                    }
                    scrollTo(player.x, player.y, true);
                } else {
                    if (info[0] > 0 && info[0] < 6) {
                        for (Unit unit = Unit.head; unit != null; unit = unit.next) {
                            if (unit.type == 1 && unit.info[1] == info[0] && unit.info[3] == info[1]) {
                                Engine.evaluateKeys(scene.data, scene.data, scene.slots[i], scene.slots[i], 0,
                                        1000000000, Engine.sceneFormat);
                                unit.x = Engine.interpolatedValue;
                                Engine.evaluateKeys(scene.data, scene.data, scene.slots[i], scene.slots[i], 1,
                                        1000000000, Engine.sceneFormat);
                                unit.y = Engine.interpolatedValue;
                                unit.direction = (byte) info[2];
                                unit.setPosition(unit.x, unit.y, unit.direction);
                                unit.moveTo(gameTime, unit.x, unit.y);
                                unit.setAnimation(gameTime, 0 + unit.direction - 1, false);
                                continue nextKey;
                            }
                        }
                        continue nextKey;
                    }
                    Unit unit = new Unit((byte) info[0], gameTime);
                    Engine.evaluateKeys(scene.data, scene.data, scene.slots[i], scene.slots[i], 0, 1000000000,
                            Engine.sceneFormat);
                    unit.x = Engine.interpolatedValue;
                    Engine.evaluateKeys(scene.data, scene.data, scene.slots[i], scene.slots[i], 1, 1000000000,
                            Engine.sceneFormat);
                    unit.y = Engine.interpolatedValue;
                    unit.direction = (byte) info[2];
                    unit.setPosition(unit.x, unit.y, unit.direction);
                    unit.moveTo(gameTime, unit.x, unit.y);
                    unit.setAnimation(gameTime, info[3], false);
                    unit.add();
                }
            }
        }
    }

    // returns the distance if the line between the points stays passable, -1 otherwise
    private static int traceLine(int range, int fromX, int fromY, int toX, int toY, int limit) {
        // Range 3000 turns the length check off. The pass map is sampled every 4 pixels along the
        // longer axis, skipping the last 4 pixels, and a cell above limit blocks the line. From
        // (0,0) to (20,8) the samples are at x 4, 8 and 12, y 1, 3 and 4. Equal points return 0,
        // which callers treat as no sight because they test for > 0.
        int distance = Engine.sqrt((toX - fromX) * (toX - fromX) + (toY - fromY) * (toY - fromY));
        if (range != 3000 && distance > range) {
            return -1;
        }
        if (Math.abs(fromY - toY) > Math.abs(fromX - toX)) {
            int step = fromY - toY > 0 ? -4 : 4;
            for (int y = fromY + step; Math.abs(y - toY) > 4; y += step) {
                if (Engine.cellValue((toX - fromX) * (y - fromY) / (toY - fromY) + fromX, y, level.passMap) > limit) {
                    return -1;
                }
            }
        } else {
            // A zero x distance here means the points are equal; the loop then does not run, so
            // the division below never divides by zero.
            int step = fromX - toX > 0 ? -4 : 4;
            for (int x = fromX + step; Math.abs(x - toX) > 4; x += step) {
                if (Engine.cellValue(x, (toY - fromY) * (x - fromX) / (toX - fromX) + fromY, level.passMap) > limit) {
                    return -1;
                }
            }
        }
        return distance;
    }

    /**
     * Orders the unit list by rising y, so later units draw over earlier ones, using a selection
     * sort on the linked list. Dead enemies (type 1, mode 8) and drops (type 6) are taken as soon
     * as the scan meets one, so they gather at the front and draw beneath the rest.
     */
    private void sortUnits() {
        Unit current = Unit.head;
        do {
            Unit lowest = current;
            if ((current.type != 1 || lowest.mode != 8) && lowest.type != 6) {
                for (Unit other = current.next; other != null; other = other.next) {
                    if (other.y < lowest.y || other.type == 1 && other.mode == 8 || other.type == 6) {
                        lowest = other;
                        if (other.type == 1 && other.mode == 8 || other.type == 6) {
                            break;
                        }
                    }
                }
            }
            if (lowest != current) {
                current = swapUnits(lowest, current);
            }
        } while ((current = current.next) != null);
    }

    /**
     * Exchanges two nodes of the doubly linked unit list, where moved lies somewhere after
     * current. The case where moved directly follows current is handled separately, since the
     * general rewiring would link moved to itself. Returns moved, now in current's old place, so
     * the sort continues from there.
     */
    private static Unit swapUnits(Unit moved, Unit current) {
        Unit currentNext = current.next;
        Unit currentPrev = current.prev;
        if (current.next != moved) {
            if (moved.prev != null) {
                moved.prev.next = current;
            }
            if (moved.next != null) {
                moved.next.prev = current;
            }
            if (current.prev != null) {
                current.prev.next = moved;
            } else {
                Unit.head = moved;
            }
            if (current.next != null) {
                current.next.prev = moved;
            }
            current.prev = moved.prev;
            current.next = moved.next;
            moved.prev = currentPrev;
            moved.next = currentNext;
        } else {
            current.next = moved.next;
            if (moved.next != null) {
                moved.next.prev = current;
            }
            if (current.prev != null) {
                current.prev.next = moved;
            } else {
                Unit.head = moved;
            }
            moved.prev = current.prev;
            moved.next = current;
            current.prev = moved;
        }
        return moved;
    }

    /**
     * Adds a drop (type 6) at the exact point unless one is already there; updateEnemies removes
     * drops after 30 s.
     */
    private static void spawnDrop(int x, int y) {
        for (Unit unit = Unit.head; unit != null; unit = unit.next) {
            if (unit.type == 6 && x == unit.x && y == unit.y) {
                return;
            }
        }
        Unit drop;
        (drop = new Unit((byte) 6, gameTime)).setPosition(x, y, (byte) 1);
        drop.setAnimation(gameTime, 0, false);
        drop.add();
    }

    /**
     * Respawns an enemy from its object data. Patrollers (data[0] 4) rebuild a path of data[5]
     * points from offsets data[8 + i] around data[1], data[2], and start at point 0 heading to
     * point 1 in mode 2. Other enemies stand at data[1], data[2] in mode 1.
     */
    private static void resetEnemy(Unit enemy) {
        enemy.setAnimation(enemy.createTime, 0, false);
        enemy.mode = 1;
        if (enemy.data[0] == 4) {
            enemy.mode = 2;
            enemy.path = new int[13][2];
            int points = enemy.data[5];
            for (int i = 0; i < points; i++) {
                enemy.path[i][0] = enemy.data[1] + Engine.pathOffsetX(enemy.data[8 + i]);
                enemy.path[i][1] = enemy.data[2] + Engine.pathOffsetY(enemy.data[8 + i]);
            }
            enemy.setPosition(enemy.path[0][0], enemy.path[0][1], (byte) enemy.info[2]);
            enemy.moveTo(gameTime, enemy.path[1][0], enemy.path[1][1]);
            enemy.pathIndex = 0;
        } else {
            enemy.setPosition(enemy.data[1], enemy.data[2], (byte) enemy.info[2]);
            enemy.moveTo(gameTime, enemy.x, enemy.y);
        }
        Unit.register(enemy);
    }

    /**
     * Runs every unit other than the player for one tick. Drops older than 30 s are removed and
     * enemy hooks home in on the player. Enemies with info[0] 4 run a state machine on mode: 1
     * standing, 2 patrolling, 3 walking back, 4 chasing, 6 melee, 7 ranged, 5 held (skipped), and
     * 8 and 9 down. In mode 7, an enemy under the cursor becomes its target and switches it to
     * animation 1.
     */
    private void updateEnemies() {
        // Chase offsets spread pursuers around the player. The first enemy aims half a height
        // above the player; later ones take the corners at half the player's width and height in
        // turn: (-w, +h), (+w, +h), (-w, -h), (+w, -h), and so on. Every type 1 unit advances the
        // offset, whether or not it runs the AI.
        int offsetX = 0;
        int offsetY = -player.halfHeight;
        boolean itemOverEnemy = false;
        for (Unit unit = Unit.head; unit != null; unit = unit.next) {
            if (unit.type != 1) {
                if (unit.type == 6 && Math.abs(gameTime - unit.createTime) > 30000L) {
                    unit.remove();
                } else if (unit.type == 20) {
                    moveHook(unit, player);
                }
            } else {
                int chaseX = player.x + offsetX;
                int chaseY = player.y + offsetY;
                if (unit.info != null && unit.info[0] == 4 && unit.mode != 5) {
                    if (unit.mode != 8 && unit.mode != 9) {
                        // Ranged enemy: after its delay, in free play and while idle, it goes back
                        // to mode 1 if there is a clear line to the player within the 40 range.
                        // Within the 80 range with the looser limit 2 it aims at the player
                        // instead, and otherwise it also returns to mode 1. Ranges pass through
                        // Engine.scaled(screenWidth, ...).
                        if (unit.mode == 7) {
                            if (gameMode == 6 && Math.abs(gameTime - unit.stateTime) > unit.delay && unit.animation <= 3) {
                                if (traceLine(Engine.scaled(screenWidth, 40), unit.x, unit.y, player.x, player.y, 1) > 0) {
                                    unit.stateTime = gameTime;
                                    unit.mode = 1;
                                    unit.setAnimation(gameTime, 0 + unit.direction - 1, true);
                                } else if (traceLine(Engine.scaled(screenWidth, 80), unit.x, unit.y, player.x, player.y, 2) > 0
                                        && player.mode != 8 && unit.mode != 9) {
                                    unit.animation = -1;
                                    if (Math.abs(player.x - unit.x) >= Math.abs(player.y - unit.y)) {
                                        unit.direction = player.x > unit.x ? (byte) 4 : (byte) 3;
                                    } else {
                                        unit.direction = player.y > unit.y ? (byte) 1 : (byte) 2;
                                    }
                                    unit.setAnimation(gameTime, 8 + unit.direction - 1, false);
                                    unit.delay = 0;
                                    unit.alert = true;
                                    unit.stateTime = gameTime;
                                } else {
                                    unit.stateTime = gameTime;
                                    unit.mode = 1;
                                    unit.setAnimation(gameTime, 0 + unit.direction - 1, true);
                                }
                            }
                            // Throws a hook when the aiming animation ends or after 3 s, then
                            // waits 2000 + Engine.random(2000) ms.
                            if ((unit.animDone || Math.abs(gameTime - unit.stateTime) > 3000L) && unit.delay == 0) {
                                Unit hook;
                                (hook = new Unit((byte) 20, gameTime - 150L)).setPosition(unit.x, unit.y - 20, (byte) 1);
                                hook.moveTo(gameTime, player.x, player.y - 20);
                                hook.speed = 80;
                                hook.setSize(0, 0);
                                hook.add();
                                Unit.register(hook);
                                unit.stateTime = gameTime;
                                unit.delay = 2000 + Engine.random(2000);
                                unit.setAnimation(gameTime, 0 + unit.direction - 1, true);
                            }
                        } else if (unit.mode == 6) {
                            // Melee: after its delay the enemy turns to face the player along the
                            // larger axis and starts an attack (animation 8 plus the facing).
                            if (gameMode == 6 && Math.abs(gameTime - unit.stateTime) > unit.delay && unit.animation <= 3
                                    && player.mode != 8 && unit.mode != 9) {
                                unit.animation = -1;
                                if (Math.abs(player.x - unit.x) >= Math.abs(player.y - unit.y)) {
                                    unit.direction = player.x > unit.x ? (byte) 4 : (byte) 3;
                                } else {
                                    unit.direction = player.y > unit.y ? (byte) 1 : (byte) 2;
                                }
                                unit.setAnimation(gameTime, 8 + unit.direction - 1, false);
                                unit.delay = 0;
                                unit.alert = true;
                            }
                            // During the attack (at most 3 s) the hit is tried 300 ms in, reaching
                            // 22 pixels vertically and 32 horizontally beyond the player's half
                            // sizes.
                            if (!unit.animDone && Math.abs(gameTime - unit.stateTime) <= 3000L) {
                                if (unit.animation >= 8 && unit.animation <= 11 && gameTime - unit.animStart > 299L
                                        && !unit.hitDone) {
                                    if (Math.abs(unit.y - player.y) - player.halfHeight <= 22
                                            && Math.abs(unit.x - player.x) - player.halfWidth <= 32) {
                                        unit.attack(player, gameTime);
                                    }
                                    hudDirty = 1;
                                }
                            } else if (Math.abs(unit.y - player.y) - player.halfHeight <= 22
                                    && Math.abs(unit.x - player.x) - player.halfWidth <= 32) {
                                // Still next to the player after the attack, the enemy idles for
                                // 100 + Engine.random(2000) ms, leaving a drop if it was in
                                // animations 12 to 15. If the player has moved off, it chases.
                                if (unit.delay == 0) {
                                    if (unit.animation >= 12 && unit.animation <= 15) {
                                        spawnDrop(unit.x, unit.y);
                                    }
                                    unit.stateTime = gameTime;
                                    unit.delay = 100 + Engine.random(2000);
                                    unit.setAnimation(gameTime, 0 + unit.direction - 1, false);
                                }
                            } else {
                                unit.mode = 4;
                                unit.moveTo(gameTime, chaseX, chaseY);
                                unit.setAnimation(gameTime, 4 + unit.faceTarget(true) - 1, true);
                            }
                        } else if (unit.mode <= 4) {
                            // Standing, patrolling and returning units look around every 1000 ms,
                            // chasing ones every 333 ms. A unit traces first to its chase point
                            // and then to the player; failing both, a kind 4 unit that sees the
                            // player within 80 with limit 2 turns ranged.
                            if (Math.abs(gameTime - unit.stateTime) > (unit.mode == 4 ? 333 : 1000)) {
                                unit.alert = false;
                                int sightRange = Engine.scaled(screenWidth, 40 + Engine.random(20));
                                int chaseRange = Engine.scaled(screenWidth, 80);
                                int range;
                                int distance;
                                if ((distance = traceLine(range = unit.mode != 4 ? sightRange : chaseRange, unit.x,
                                        unit.y, chaseX, chaseY, 1)) <= 0) {
                                    if ((distance = traceLine(range, unit.x, unit.y, player.x, player.y, 1)) > 0) {
                                        chaseX = player.x;
                                        chaseY = player.y;
                                    } else {
                                        if (unit.info[1] == 4 && traceLine(Engine.scaled(screenWidth, 80), unit.x,
                                                unit.y, player.x, player.y, 2) > 0) {
                                            setAlert(unit, (byte) 7);
                                        }
                                    }
                                }
                                // Seen: the unit records breadcrumbs and chases. It starts a fresh
                                // path at its own spot, or adds its spot to the existing path when
                                // already chasing.
                                if (distance > 0) {
                                    unit.alert = true;
                                    if (unit.mode >= 4) {
                                        for (int i = 1; i < unit.path.length; i++) {
                                            if (unit.path[i][0] == 0) {
                                                unit.path[i][0] = unit.x;
                                                unit.path[i][1] = unit.y;
                                                break;
                                            }
                                        }
                                    } else {
                                        unit.path = new int[13][2];
                                        unit.path[0][0] = unit.x;
                                        unit.path[0][1] = unit.y;
                                    }
                                    unit.moveTo(gameTime, chaseX, chaseY);
                                    unit.mode = 4;
                                    // Kind 4 marks a unit that can turn ranged. It becomes kind 3
                                    // while chasing and is set back to 4 when the unit gives up
                                    // and goes home.
                                    if (unit.info[1] == 4) {
                                        unit.info[1] = 3;
                                    }
                                    // Shortens the trail: the first breadcrumb with a clear line
                                    // to the chase target is followed by the target itself, and
                                    // every later slot is cleared.
                                    boolean shortcut = false;
                                    for (int i = 1; i < unit.path.length; i++) {
                                        if (!shortcut) {
                                            if (traceLine(3000, unit.targetX, unit.targetY, unit.path[i - 1][0],
                                                    unit.path[i - 1][1], 1) > 0) {
                                                unit.path[i][0] = unit.targetX;
                                                unit.path[i][1] = unit.targetY;
                                                shortcut = true;
                                            }
                                            if (unit.path[i][0] == 0) {
                                                break;
                                            }
                                        } else {
                                            unit.path[i][0] = 0;
                                            unit.path[i][1] = 0;
                                        }
                                    }
                                }
                                unit.stateTime = gameTime;
                                // Lost sight while still moving: the unit walks back to the
                                // breadcrumb before the last one, dropping the last.
                                if (distance < 0 && unit.mode == 4 && (unit.targetX != unit.x || unit.targetY != unit.y)) {
                                    unit.alert = false;
                                    if (unit.path != null) {
                                        unit.mode = 3;
                                        for (int i = unit.path.length - 1; i > 0; i--) {
                                            if (unit.path[i][0] != 0) {
                                                unit.moveTo(gameTime, unit.path[i - 1][0], unit.path[i - 1][1]);
                                                unit.path[i][0] = 0;
                                                unit.path[i][1] = 0;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            if (unit.targetX == unit.x && unit.targetY == unit.y) {
                                // Walking back: each arrival pops the last breadcrumb, snapping to
                                // it, and heads for the one before. Once only the first crumb is
                                // left, a kind 3 unit goes back to kind 4 and resetEnemy returns
                                // it to its post.
                                if (unit.mode == 3) {
                                    unit.alert = false;
                                    if (unit.path[1][0] != 0) {
                                        for (int i = unit.path.length - 1; i > 0; i--) {
                                            if (unit.path[i][0] != 0) {
                                                unit.moveTo(gameTime, unit.path[i - 1][0], unit.path[i - 1][1]);
                                                unit.x = unit.path[i][0];
                                                unit.y = unit.path[i][1];
                                                unit.path[i][0] = 0;
                                                unit.path[i][1] = 0;
                                                break;
                                            }
                                        }
                                    } else {
                                        if (unit.info[1] == 3) {
                                            unit.info[1] = 4;
                                        }
                                        resetEnemy(unit);
                                    }
                                } else if (unit.mode == 2) {
                                    int step = Math.abs(unit.pathIndex);
                                    if (unit.pathIndex > 0) {
                                        if (++unit.pathIndex > unit.data[5] - 1) {
                                            unit.pathIndex = -(unit.pathIndex - 2);
                                        }
                                    } else if (--step < 0) {
                                        unit.pathIndex = 1;
                                    } else {
                                        unit.pathIndex = -step;
                                    }
                                    int point = Math.abs(unit.pathIndex);
                                    unit.moveTo(gameTime, unit.path[point][0], unit.path[point][1]);
                                    unit.setAnimation(gameTime, 4 + unit.faceTarget(true) - 1, true);
                                }
                            } else if (Math.abs(unit.y - player.y) - player.halfHeight < 22
                                    && Math.abs(unit.x - player.x) - player.halfWidth < 22) {
                                // Bumping into the player between waypoints starts melee.
                                setAlert(unit, (byte) 6);
                                if (unit.info[1] == 4) {
                                    unit.info[1] = 3;
                                }
                            }
                            if (unit.targetX == unit.x && unit.targetY == unit.y) {
                                unit.setAnimation(gameTime, 0 + unit.direction - 1, false);
                            } else {
                                unit.setAnimation(gameTime, 4 + unit.faceTarget(true) - 1, true);
                            }
                        }
                    } else {
                        // Down: after the death animation a 10 s delay starts. Then a unit with
                        // info[4] above 0 leaves a drop and respawns once more than info[4] whole
                        // seconds have passed (info[4] 15 respawns at 16 s); others leave a drop
                        // and are removed.
                        unit.alert = false;
                        if (unit.animDone) {
                            if (unit.delay == 0) {
                                unit.stateTime = gameTime;
                                unit.delay = 10000;
                            } else if (Math.abs(gameTime - unit.stateTime) > unit.delay) {
                                if (unit.info[4] > 0) {
                                    if (Math.abs(gameTime - unit.stateTime) / 1000L > unit.info[4]) {
                                        spawnDrop(unit.x, unit.y);
                                        resetEnemy(unit);
                                    }
                                } else {
                                    spawnDrop(unit.x, unit.y);
                                    unit.remove();
                                }
                            }
                        }
                    }
                }
                unit.update(gameTime, level, false, unit.mode != 3);
                if (gameMode == 7 && unit.mode != 8 && unit.mode != 9
                        && unit.x - unit.halfWidth < activeItem.x + activeItem.halfWidth
                        && unit.x + unit.halfWidth > activeItem.x - activeItem.halfWidth
                        && unit.y - 32 < activeItem.y + activeItem.halfHeight
                        && unit.y + unit.halfHeight > activeItem.y - activeItem.halfHeight) {
                    itemOverEnemy = true;
                    activeItem.next = unit;
                }
                if ((offsetX += 2 * player.halfWidth) > player.halfWidth) {
                    offsetX = -player.halfWidth;
                }
                if (offsetX == -player.halfWidth && (offsetY += 2 * player.halfHeight) > player.halfHeight) {
                    offsetY = -player.halfHeight;
                }
                if (offsetY == 0 && offsetX == 0) {
                    offsetX = player.halfWidth;
                }
            }
        }
        // The cursor shows animation 1 only while it is over an enemy.
        if (gameMode == 7) {
            if (activeItem.animation == 1 && !itemOverEnemy) {
                activeItem.setAnimation(gameTime, 0, activeItem.steering);
                return;
            }
            if (activeItem.animation == 0 && itemOverEnemy) {
                activeItem.setAnimation(gameTime, 1, activeItem.steering);
            }
        }
    }

    /**
     * Puts an enemy into melee (6) or ranged (7) mode on the spot; ranged units turn to face the
     * player. Marking the animation done lets the next update act at once, after a delay of
     * Engine.random(1) ms for ranged and Engine.random(500) ms otherwise. A breadcrumb path is
     * started at the unit's spot, or its last filled crumb is overwritten with that spot.
     */
    private static void setAlert(Unit unit, byte mode) {
        unit.alert = true;
        unit.mode = mode;
        unit.moveTo(gameTime, unit.x, unit.y);
        if (mode == 7) {
            unit.targetX = player.x;
            unit.targetY = player.y;
            unit.faceTarget(true);
            unit.moveTo(gameTime, unit.x, unit.y);
        }
        unit.stop(gameTime);
        unit.animDone = true;
        if (mode == 7) {
            unit.delay = Engine.random(1);
        } else {
            unit.delay = Engine.random(500);
        }
        if (unit.path != null) {
            for (int i = 1; i < unit.path.length; i++) {
                if (unit.path[i][0] == 0) {
                    unit.path[i - 1][0] = unit.x;
                    unit.path[i - 1][1] = unit.y;
                    break;
                }
            }
            return;
        }
        unit.path = new int[13][2];
        unit.path[0][0] = unit.x;
        unit.path[0][1] = unit.y;
    }

    /**
     * Player combat for one tick, skipped at mode 8 or higher. The player counts as alerted when
     * any enemy is. An attack lands 300 ms into animations 8 to 11 on a melee or held enemy within
     * 22 pixels beyond the enemy's half sizes. A held enemy is freed into melee and the companion
     * recalled; any other enemy is hit only if the player faces it (3 left, 4 right, 2 up, 1
     * down). Triggers are checked only when nothing is alerted, and they take the attack key
     * first.
     */
    private void updatePlayer() {
        if (player.mode >= 8) {
            return;
        }
        player.alert = false;
        for (Unit unit = Unit.head; unit != null; unit = unit.next) {
            if (unit.type == 1 && unit.alert) {
                player.alert = true;
                if (player.mode == 6 && player.animation >= 8 && player.animation <= 11
                        && (unit.mode == 6 || unit.mode == 5) && gameTime - player.animStart > 299L && !player.hitDone
                        && Math.abs(unit.y - player.y) - unit.halfHeight < 22
                        && Math.abs(unit.x - player.x) - unit.halfWidth < 22) {
                    if (unit.mode == 5) {
                        setAlert(unit, (byte) 6);
                        player.attack(unit, gameTime);
                        activeItem.mode = 2;
                        activeItem.next = player;
                    } else {
                        boolean facing = false;
                        if (player.direction == 3 && unit.x < player.x) {
                            facing = true;
                        } else if (player.direction == 4 && unit.x > player.x) {
                            facing = true;
                        } else if (player.direction == 2 && unit.y < player.y) {
                            facing = true;
                        } else if (player.direction == 1 && unit.y > player.y) {
                            facing = true;
                        }
                        if (facing) {
                            player.attack(unit, gameTime);
                        }
                    }
                }
            }
        }
        boolean triggered = false;
        if (!player.alert) {
            triggered = checkTriggers(player);
        }
        if (!triggered && attackPressed && (player.animation < 8 || player.animDone)) {
            player.setAnimation(gameTime, 8 + player.direction - 1, false);
            player.mode = 6;
        }
    }

    /**
     * Fires the first rectangle trigger (type 3) that contains the mover, bounds exclusive, on
     * entry (info[1] 1) or on the attack key (info[1] 2). A trigger with a scene sends the player
     * to its centre, walking in and placing a trap first when info[3] is 2. The trigger is then
     * removed for good, counting down requiredTriggers if required. If none fires and all required
     * ones are done, the exit rectangle starts mode 10, on timed missions only once the time is
     * up.
     */
    private boolean checkTriggers(Unit mover) {
        int x = mover.x;
        int y = mover.y;
        boolean found = false;
        int index = 0;
        if (triggerData != null) {
            for (int i = 0; i < triggerData.length; i++) {
                if (triggerData[i] != null) {
                    switch (triggerData[i][0]) {
                        case 3:
                            if (x > triggerData[i][1] - triggerData[i][3] && x < triggerData[i][1] + triggerData[i][3]
                                    && y > triggerData[i][2] - triggerData[i][4] && y < triggerData[i][2] + triggerData[i][4]
                                    && (triggerInfo[i][1] == 1 || triggerInfo[i][1] == 2 && attackPressed)) {
                                found = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (found) {
                    index = i;
                    break;
                }
            }
        }
        if (found) {
            if (triggerInfo[index][5] > 0) {
                sceneId = triggerInfo[index][5];
                if (triggerInfo[index][3] == 2) {
                    autoMove = 1;
                } else {
                    gameMode = 3;
                }
                targetX = triggerData[index][1];
                targetY = triggerData[index][2];
                player.moveTo(gameTime, targetX, targetY);
                player.animation = -1;
                player.setAnimation(gameTime, 4 + player.faceTarget(true) - 1, true);
            }
            triggerData[index] = null;
            if (triggerInfo[index][2] == 1) {
                requiredTriggers--;
            }
            triggerInfo[index] = null;
        } else if (requiredTriggers < 1) {
            if (this.missionInfo[1] == 2 && exitInfo[1] > missionTime / 1000L) {
                return found;
            }
            switch (exitData[0]) {
                case 3:
                    if (x > exitData[1] - exitData[3] && x < exitData[1] + exitData[3] && y > exitData[2] - exitData[4]
                            && y < exitData[2] + exitData[4]) {
                        sceneId = exitInfo[2];
                        gameMode = 10;
                        targetX = exitData[1];
                        targetY = exitData[2];
                        player.moveTo(gameTime, targetX, targetY);
                        player.setAnimation(gameTime, 0 + player.direction - 1, false);
                        found = true;
                        // Every enemy is removed at the exit, so none remain during the exit
                        // scene.
                        for (Unit unit = Unit.head; unit != null; unit = unit.next) {
                            if (unit.type == 1) {
                                unit.remove();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return found;
    }

    /**
     * Player state for one tick. At mode 8 or higher, menu screen 5 opens once animation 16 ends
     * (or when any other animation is showing), and the mode drops to 1 so this does not repeat.
     * Walking animations (below 8) move the player with collisions. A finished one-shot animation
     * from 8 to 15 stops the player, leaving a drop after 12 to 15.
     */
    private void updatePlayerState() {
        if (player.mode >= 8) {
            if (player.animDone || player.animation != 16) {
                if (menu == null) {
                    SoundPlayer.play(2);
                    menu = new MenuScreen(this);
                    menu.setScreen((byte) 5);
                }
                player.mode = 1;
            }
            return;
        }
        if (player.animation < 8) {
            player.update(gameTime, level, true, true);
            return;
        }
        // Animation 18 is the placing pose. When it ends, a trap unit (type 9) is left at the
        // player's feet and the trigger's scene starts.
        if (player.animation == 18 && player.animDone) {
            player.stop(gameTime);
            Unit trap;
            (trap = new Unit((byte) 9, gameTime)).setPosition(player.x, player.y, (byte) 1);
            trap.setAnimation(gameTime, 0, false);
            trap.add();
            gameMode = 3;
            return;
        }
        if (player.animation > 3 && player.animation <= 15 && player.animDone) {
            if (player.animation > 11 && player.animation <= 15) {
                spawnDrop(player.x, player.y);
            }
            player.stop(gameTime);
        }
    }

    /**
     * Moves the camera toward (x, y); immediate centres it at once. Otherwise the camera
     * accelerates (±4) once the point leaves the view, or passes the middle while the focus heads
     * that way. It brakes (±2) once the point is back inside 30% to 70%, and stops when braking
     * reverses the speed. Speed is clamped to ±12, and the step is (v * t + a * t * t / 2) / 2400
     * over t ms: from rest with a of 4 over 50 ms that is 5000 / 2400 = 2 pixels. The result is
     * clamped to the map bounds.
     */
    private void scrollTo(int x, int y, boolean immediate) {
        int previousSpeedX = 0;
        int previousSpeedY = 0;
        int elapsed = 0;
        Unit focus = null;
        // A gap of more than 300 ms resets the reference time, so a long stall does not turn into
        // one big jump.
        if (Math.abs(gameTime - scrollTime) > 300L) {
            scrollTime = gameTime;
        }
        Level bounds;
        // Scenes in modes 1 and 5 are bounded by their own map and have no focus unit.
        if (gameMode != 1 && gameMode != 5) {
            bounds = level;
            if (gameMode != 7) {
                focus = player;
            } else {
                focus = activeItem;
            }
        } else {
            bounds = Engine.currentMap;
        }
        if (immediate) {
            Engine.cameraX = x - Engine.viewportWidth / 2;
            Engine.cameraY = y - Engine.viewportHeight / 2;
            scrollTime = gameTime;
        }
        if (!immediate) {
            int offsetX = x - Engine.cameraX;
            int offsetY = y - Engine.cameraY;
            elapsed = (int) (gameTime - scrollTime);
            if (offsetX <= Engine.viewportWidth
                    && (offsetX <= Engine.viewportWidth * 5 / 10 || focus != null && focus.direction != 4)) {
                if (offsetX < 0 || offsetX < Engine.viewportWidth * 5 / 10 && (focus == null || focus.direction == 3)) {
                    scrollDirX = 3;
                    scrollAccelX = -4;
                }
            } else {
                scrollDirX = 4;
                scrollAccelX = 4;
            }
            if (offsetY <= Engine.viewportHeight && (offsetY <= Engine.viewportHeight * 5 / 10
                    || focus != null && focus.direction != 1 && focus.startY >= focus.y)) {
                if (offsetY < 0 || offsetY < Engine.viewportHeight * 5 / 10
                        && (focus == null || focus.direction == 2 || focus.startY > focus.y)) {
                    scrollDirY = 2;
                    scrollAccelY = -4;
                }
            } else {
                scrollDirY = 1;
                scrollAccelY = 4;
            }
            if (scrollDirX == 4 && offsetX < Engine.viewportWidth * 3 / 10) {
                scrollAccelX = -2;
                scrollDirX = 0;
            }
            if (scrollDirX == 3 && offsetX > Engine.viewportWidth * 7 / 10) {
                scrollAccelX = 2;
                scrollDirX = 0;
            }
            if (scrollDirY == 2 && offsetY > Engine.viewportHeight * 7 / 10) {
                scrollAccelY = 2;
                scrollDirY = 0;
            }
            if (scrollDirY == 1 && offsetY < Engine.viewportHeight * 3 / 10) {
                scrollAccelY = -2;
                scrollDirY = 0;
            }
            previousSpeedX = scrollSpeedX;
            scrollSpeedX += scrollAccelX * elapsed;
            previousSpeedY = scrollSpeedY;
            scrollSpeedY += scrollAccelY * elapsed;
            if (scrollDirX == 0 && (scrollSpeedX * previousSpeedX <= 0 || offsetX == 0
                    || offsetX == bounds.right - Engine.viewportWidth)) {
                scrollSpeedX = 0;
                scrollAccelX = 0;
                previousSpeedX = 0;
            }
            if (scrollDirY == 0 && (scrollSpeedY * previousSpeedY <= 0 || offsetY == 0
                    || offsetY == bounds.bottom - Engine.viewportHeight)) {
                scrollSpeedY = 0;
                scrollAccelY = 0;
                previousSpeedY = 0;
            }
        }
        scrollSpeedX = Engine.clamp(scrollSpeedX, -12, 12);
        scrollSpeedY = Engine.clamp(scrollSpeedY, -12, 12);
        int shiftX = 0;
        int shiftY = 0;
        if (!immediate) {
            shiftX = (previousSpeedX * elapsed + scrollAccelX * elapsed * elapsed / 2) / 2400;
            Engine.cameraX += shiftX;
        }
        Engine.cameraX = Engine.clamp(Engine.cameraX, bounds.left, bounds.right - Engine.viewportWidth);
        if (!immediate) {
            shiftY = (previousSpeedY * elapsed + scrollAccelY * elapsed * elapsed / 2) / 2400;
            Engine.cameraY += shiftY;
        }
        Engine.cameraY = Engine.clamp(Engine.cameraY, bounds.top, bounds.bottom - Engine.viewportHeight);
        // scrollTime advances only when the camera moved or is at rest, so steps that round to 0
        // pixels keep collecting time until they move it.
        if (!immediate && (scrollSpeedX == 0 && scrollSpeedY == 0 || shiftX != 0 || shiftY != 0)) {
            scrollTime = gameTime;
        }
    }

    /**
     * Leaves the current top-level state and enters the new one. Leaving the logo state clears the
     * logo and advances logoIndex, and leaving the game clears the level and releases resources.
     * Entering the logo state shows logoNames[logoIndex]; the second logo also loads two sheets,
     * font metrics and music. Entering the menu builds screen 2 when there is no menu, and
     * otherwise plays sound 0 and shows screen 0. Entering the game reloads levelIndex in free
     * play, or starts a new game when the index is 0.
     */
    public final void setState(byte state) {
        switch (Volkodav.state) {
            case 0:
                logoStartTime = 0L;
                logoImage = null;
                logoIndex++;
                break;
            case 1:
                // A menu on scene 2 is kept across the state change.
                if (menu != null && MenuScreen.scene != 2) {
                    menu.start();
                    menu = null;
                }
                break;
            case 2:
                clearLevel();
                Volkodav.releaseResources();
                break;
            default:
                break;
        }
        Volkodav.state = state;
        switch (Volkodav.state) {
            case 0:
                logoStartTime = System.currentTimeMillis();
                logoImage = Engine.loadImage(logoNames[logoIndex]);
                if (logoIndex == 1) {
                    Engine.getSheetImage("narezka");
                    Engine.getSheetImage("shrift_rus");
                    Engine.initFontMetrics();
                    loadMusic();
                    return;
                }
                break;
            case 1:
                if (menu == null) {
                    menu = new MenuScreen(this);
                    menu.setScreen((byte) 2);
                    return;
                }
                SoundPlayer.play(0);
                menu.setScreen((byte) 0);
                return;
            case 2:
                logoImage = null;
                System.gc();
                // clearLevel resets levelIndex, so it is saved across the call.
                if (levelIndex != 0) {
                    byte savedLevel = levelIndex;
                    clearLevel();
                    gameMode = 6;
                    levelIndex = savedLevel;
                }
                loadLevel(levelIndex, true);
                break;
            default:
                break;
        }
    }

    /**
     * Sets up level index in the current gameMode. Index 0 starts a new game: level 1's opening
     * scene in mode 1, with the letterbox and hints on. Modes 1 and 5 pick the level's opening or
     * closing scene. Mode 6 rebuilds the player, units and map from the level files, and
     * loadObjects may switch to mode 2 for a mission scene, which saves progress and shows the
     * letterbox. Finally the level's ammunition triple is copied into the live slots.
     */
    public final void loadLevel(int index, boolean reload) {
        levelStartTime = gameTime;
        levelIndex = (byte) index;
        hudDirty = 8;
        if (index == 0) {
            gameMode = 1;
            letterboxOn = 1;
            bottomBarY = screenHeight;
            topBarHeight = 30;
            // On screens taller than 170 the view starts below the top border frame; in both cases
            // it is 30 pixels shorter than the screen.
            if (screenHeight > 170) {
                Engine.setViewport(0, Engine.frames[uiSprites][27].height, screenWidth, screenHeight - 30);
            } else {
                Engine.setViewport(0, 0, screenWidth, screenHeight - 30);
            }
            levelIndex = 1;
            hintsEnabled = true;
        } else if (index > 1) {
            hintsEnabled = false;
        }
        if (!firstLevelLoaded) {
            System.gc();
            loading = true;
            loading = false;
            System.gc();
            firstLevelLoaded = true;
        }
        if (reload) {
            Engine.currentMap = null;
            Engine.clearAnimations();
        }
        if (sceneName.length() > 0) {
            sceneName = "";
            Engine.currentMap = null;
            Engine.clearAnimations();
        }
        // levelIndex - 1 << 1 parses as (levelIndex - 1) * 2.
        if (gameMode == 1) {
            sceneId = levelScenes[levelIndex - 1 << 1];
        } else if (gameMode == 5) {
            sceneId = levelScenes[(levelIndex - 1) * 2 + 1];
            letterboxOn = 1;
            bottomBarY = screenHeight;
            topBarHeight = 30;
            if (screenHeight > 170) {
                Engine.setViewport(0, Engine.frames[uiSprites][27].height, screenWidth, screenHeight - 30);
            } else {
                Engine.setViewport(0, 0, screenWidth, screenHeight - 30);
            }
        } else if (gameMode == 6) {
            Volkodav.releaseResources();
            Unit.clearAll();
            markerLoaded = false;
            if (player == null) {
                player = new Unit((byte) 0, gameTime);
            }
            // The player must exist and be in the unit list before loadObjects, which places it
            // from the type 1 object.
            player.add();
            player.setAnimation(player.createTime, player.direction - 1, false);
            Unit.register(player);
            player.mode = 1;
            Engine.loadGeometry("/nachin.geo");
            loadObjects(Engine.loadObjectTable(levelFiles[0][levelIndex - 1]));
            Engine.clearObjectTables();
            // loadMap comes after the objects because it centres the camera on the player's
            // position.
            loadMap();
            hudVisible = true;
        }
        if (gameMode == 2) {
            // Progress is saved as a level's mission scene starts, so Continue always resumes a
            // level whose scene sets the view.
            Volkodav.saveOptions();
            markerLoaded = false;
            letterboxOn = 1;
            bottomBarY = screenHeight;
            topBarHeight = 30;
            if (screenHeight > 170) {
                Engine.setViewport(0, Engine.frames[uiSprites][27].height, screenWidth, screenHeight - 30);
            } else {
                Engine.setViewport(0, 0, screenWidth, screenHeight - 30);
            }
        }
        scrollTime = gameTime;
        if (player != null) {
            player.resetTime(gameTime);
        }
        transition = false;
        targetX = 0;
        targetY = 0;
        ammoCounts[0] = ammoCounts[levelIndex * 3 + 0];
        ammoCounts[1] = ammoCounts[levelIndex * 3 + 1];
        ammoCounts[2] = ammoCounts[levelIndex * 3 + 2];
    }

    /**
     * Resets every per-level field so the next loadLevel starts clean; levelIndex ends up at 0.
     */
    private void clearLevel() {
        requiredTriggers = 0;
        activeItem = null;
        letterboxOn = 0;
        topBarHeight = 0;
        bottomBarY = 0;
        level = null;
        Unit.clearAll();
        player = null;
        Engine.clearAnimations();
        missionTime = 0L;
        loadingShown = false;
        transition = false;
        missionInfo = null;
        exitInfo = null;
        exitData = null;
        requiredTriggers = 0;
        if (triggerData != null) {
            for (int i = 0; i < triggerData.length; i++) {
                triggerData[i] = null;
            }
            triggerData = null;
        }
        if (triggerInfo != null) {
            for (int i = 0; i < triggerInfo.length; i++) {
                triggerInfo[i] = null;
            }
            triggerInfo = null;
        }
        sceneId = 0;
        sceneName = "";
        scenePauseOffset = 0L;
        this.sceneStart = 0L;
        sceneTime = 0L;
        sceneDone = false;
        textFrames = null;
        targetY = 0;
        targetX = 0;
        autoMove = 0;
        messageInfo = null;
        textFrameIndex = 0;
        hudImage = null;
        messageImage = null;
        messageLines = null;
        scrollLine = 0;
        hudVisible = false;
        messageDirty = false;
        messageY = 0;
        visibleLines = 0;
        shownHint = 0;
        hintId = 0;
        hudDirty = 0;
        attackPressed = false;
        scrollDirY = 0;
        scrollDirX = 0;
        scrollAccelY = 0;
        scrollAccelX = 0;
        scrollSpeedY = 0;
        scrollSpeedX = 0;
        scrollTime = 0L;
        markerLoaded = false;
        sceneStarted = false;
        levelIndex = 0;
        activeItem = null;
        weaponIndex = 0;
        hintsEnabled = true;
        shownHints = 0;
        resetMiniGame();
        resetDuel();
    }

    /**
     * Builds a level from its object table in two passes: the first counts trigger objects to size
     * triggerData and triggerInfo, and the second creates each object by key type. Type 1 places
     * the player and sets up the mission, 2 is the exit, 3 a trigger, 4 an enemy, 5 a decoration
     * of type 27 + levelIndex - 1, and 6 a prop of type info[1]. Enemies and props get creation
     * times moved back by 200 * Engine.random(5) ms. An object that throws is logged with its key
     * and skipped.
     */
    private void loadObjects(Hashtable objects) {
        requiredTriggers = 0;
        activeItem = null;
        letterboxOn = 0;
        int triggerCount = 0;
        boolean animationLoaded = false;
        Enumeration keys = objects.keys();
        while (keys.hasMoreElements()) {
            int[] info;
            if ((info = parseKey((String) keys.nextElement()))[0] == 3) {
                triggerCount++;
            }
        }
        if (triggerCount > 0) {
            triggerData = new int[triggerCount][];
            triggerInfo = new int[triggerCount][];
        } else {
            triggerData = null;
            triggerInfo = null;
        }
        int triggerIndex = 0;
        Enumeration entries = objects.keys();
        while (entries.hasMoreElements()) {
            String key = (String) entries.nextElement();
            int[] data = (int[]) objects.get(key);
            int[] info = parseKey(key);
            try {
                switch (info[0]) {
                    case 1:
                        player.setPosition(data[1], data[2], (byte) 4);
                        player.speed = 30;
                        player.setSize(22, 12);
                        missionInfo = info;
                        // A nonzero mission scene makes the level open with that scene in mode 2.
                        if (missionInfo[3] != 0) {
                            gameMode = 2;
                            sceneId = missionInfo[3];
                        } else {
                            gameMode = 6;
                        }
                        missionTime = 0L;
                        continue;
                    case 2:
                        exitData = data;
                        exitInfo = info;
                        continue;
                    case 3:
                        if (info[2] == 1) {
                            requiredTriggers++;
                        }
                        triggerData[triggerIndex] = data;
                        triggerInfo[triggerIndex] = info;
                        triggerIndex++;
                        continue;
                    case 4: {
                        Unit enemy;
                        (enemy = new Unit((byte) 1, gameTime - 200 * Engine.random(5))).speed = 30;
                        enemy.setSize(22, 12);
                        enemy.data = data;
                        enemy.info = info;
                        enemy.setAnimation(enemy.createTime, 0, false);
                        enemy.add();
                        Unit.register(enemy);
                        // Patrolling enemies get their path here in the same way resetEnemy
                        // rebuilds it.
                        if (data[0] == 4) {
                            enemy.mode = 2;
                            enemy.path = new int[13][2];
                            int points = data[5];
                            for (int i = 0; i < points; i++) {
                                enemy.path[i][0] = data[1] + Engine.pathOffsetX(data[8 + i]);
                                enemy.path[i][1] = data[2] + Engine.pathOffsetY(data[8 + i]);
                            }
                            enemy.setPosition(enemy.path[0][0], enemy.path[0][1], (byte) info[2]);
                            enemy.moveTo(gameTime, enemy.path[1][0], enemy.path[1][1]);
                            enemy.pathIndex = 0;
                            continue;
                        }
                        enemy.setPosition(data[1], data[2], (byte) info[2]);
                        enemy.moveTo(gameTime, enemy.x, enemy.y);
                        continue;
                    }
                    case 5: {
                        byte type = 0;
                        if (levelIndex >= 1) {
                            type = (byte) (27 + levelIndex - 1);
                        }
                        Unit decoration = new Unit(type, gameTime - 200 * Engine.random(5));
                        // Every decoration in a level uses the same animation file, which is
                        // loaded only once.
                        if (!animationLoaded) {
                            Engine.loadAnimations(Unit.animFiles[decoration.type]);
                            animationLoaded = true;
                        }
                        decoration.setSize(1, 1);
                        decoration.data = data;
                        decoration.info = info;
                        decoration.setAnimation(decoration.createTime, decoration.info[1] - 1, false);
                        decoration.setPosition(data[1], data[2], (byte) 0);
                        decoration.add();
                        continue;
                    }
                    case 6: {
                        Unit prop;
                        (prop = new Unit((byte) info[1], gameTime - 200 * Engine.random(5))).setSize(1, 1);
                        prop.data = data;
                        prop.info = info;
                        prop.setAnimation(prop.createTime, prop.info[3], false);
                        prop.setPosition(data[1], data[2], (byte) 0);
                        prop.add();
                        continue;
                    }
                    default:
                        continue;
                }
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("Exception object =").append(key).toString());
            }
        }
    }

    // parses space separated decimal numbers
    private static int[] parseKey(String key) {
        // Parses from the right: each digit adds its value times a place multiplier, and a space
        // resets the multiplier and moves on to the previous field. "4 12 3" gives [4, 12, 3]; two
        // spaces in a row, or a space at either end, give a 0 field.
        byte count = 1;
        char[] chars = key.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == ' ') {
                count++;
            }
        }
        int[] values = new int[count];
        byte multiplier = 1;
        for (int i = chars.length - 1; i > -1; i--) {
            if (chars[i] != ' ') {
                values[count - 1] += (chars[i] - '0') * multiplier;
                multiplier *= 10;
            } else {
                multiplier = 1;
                count--;
            }
        }
        return values;
    }

    /**
     * Loads the level's map, its image and its pass map (read by traceLine), then centres the
     * camera on the player.
     */
    private void loadMap() {
        level = new Level();
        Engine.loadImage(levelFiles[1][levelIndex - 1]);
        Engine.loadMapFile(levelFiles[1][levelIndex - 1], level);
        Engine.loadPackedImages("/prox.pass");
        level.passMap = Engine.getPackedImage(levelFiles[2][levelIndex - 1]);
        Engine.clearPackedImages();
        scrollTo(player.x, player.y, true);
    }

    public static void setSoftKeys(int left, int right) {
        softKeys[0] = left;
        softKeys[1] = right;
    }

    /**
     * Key 5 in an open menu acts as the left soft key, and a soft key whose slot is off is
     * dropped.
     */
    private void handleKey(int keyCode) {
        int key;
        if ((key = mapKey(keyCode)) == KEY_NUM5 && menu != null) {
            key = -6;
        }
        if (key == -7 && softKeys[1] <= 0 || key == -6 && softKeys[0] <= 0) {
            return;
        }
        switch (Volkodav.state) {
            case 0:
                return;
            case 1:
                menu.handleKey(key);
                return;
            case 2:
                gameKey(key);
                break;
            default:
                break;
        }
    }

    /**
     * Digit, star, hash and soft keys pass through. Other codes are mapped through game actions to
     * the digit keys for up (2), left (4), right (6), down (8) and fire (5). getGameAction may
     * throw on unknown codes, and the raw code is then returned.
     */
    private int mapKey(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_POUND || keyCode == KEY_STAR || keyCode == -6 || keyCode == -7) {
            return keyCode;
        }
        try {
            switch (keyCode = getGameAction(keyCode)) {
                case UP:
                    keyCode = KEY_NUM2;
                    break;
                case LEFT:
                    keyCode = KEY_NUM4;
                    break;
                case RIGHT:
                    keyCode = KEY_NUM6;
                    break;
                case DOWN:
                    keyCode = KEY_NUM8;
                    break;
                case FIRE:
                    keyCode = KEY_NUM5;
                    break;
                default:
                    break;
            }
            return keyCode;
        } catch (Throwable e) {
            return keyCode;
        }
    }

    /**
     * Closes any message and unpauses. The scene offset grows by the time since sceneTime was last
     * set, so the scene resumes where it stopped: with sceneTime 5000, offset 0 and gameTime 8000,
     * the offset becomes 3000 and sceneTime stays at 5000.
     */
    public final void closeMessage() {
        scenePauseOffset += gameTime - sceneTime - scenePauseOffset;
        messageImage = null;
        messageLines = null;
        scrollLine = 0;
        messageDirty = false;
        messageInfo = null;
        shownHint = 0;
        paused = false;
    }

    /**
     * Cursor moves stay inside the grid without wrapping: 2 and 8 move by a row, 4 and 6 within
     * the row. Key 5 picks the cell only if fewer than two cards are picked, the cell holds a
     * face-down card, and the cursor has finished sliding.
     */
    private void miniGameKey(int key) {
        byte current = this.cursor;
        switch (key) {
            case KEY_NUM2: {
                byte target;
                if ((target = (byte) (current - gridSize)) >= 0) {
                    prevCursor = this.cursor;
                    this.cursor = target;
                    cursorMoveTime = gameTime;
                    return;
                }
                break;
            }
            case KEY_NUM4: {
                byte rowStart = (byte) (this.cursor / gridSize * gridSize);
                byte target;
                if ((target = (byte) (current - 1)) >= rowStart) {
                    prevCursor = this.cursor;
                    this.cursor = target;
                    cursorMoveTime = gameTime;
                    return;
                }
                break;
            }
            case KEY_NUM5:
                if (firstCard != -1 && secondCard != -1 || cardStates[this.cursor] != -1 || cards[this.cursor] == -1
                        || prevCursor != this.cursor) {
                    break;
                }
                if (firstCard == -1) {
                    firstCard = this.cursor;
                } else {
                    secondCard = this.cursor;
                }
                cardStates[this.cursor] = 2;
                cardTimes[this.cursor] = gameTime;
                break;
            case KEY_NUM6: {
                byte rowStart;
                byte rowEnd = (byte) ((rowStart = (byte) (this.cursor / gridSize * gridSize)) + gridSize - 1);
                byte target;
                if ((target = (byte) (current + 1)) <= rowEnd) {
                    prevCursor = this.cursor;
                    this.cursor = target;
                    cursorMoveTime = gameTime;
                    return;
                }
                break;
            }
            case KEY_NUM8: {
                byte target;
                if ((target = (byte) (current + gridSize)) < gridSize * gridSize) {
                    prevCursor = this.cursor;
                    this.cursor = target;
                    cursorMoveTime = gameTime;
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Game key handling; autoMove swallows every key. An open menu gets the key and is closed once
     * it reports dirty. With no message up, the right soft key opens weapon choice at the first
     * slot with ammunition (or queues hint 7), cancels aiming, or skips a scene. The left soft key
     * opens menu screen 4 in modes 6, 11 and 13, and other keys go to the current mode. With a
     * message up, keys close, skip or scroll it.
     */
    private void gameKey(int key) {
        if (autoMove == 1) {
            return;
        }
        if (menu != null) {
            menu.handleKey(key);
            if (menu.dirty) {
                menu.start();
                menu = null;
                if (messageImage == null) {
                    setSoftKeys(2, 5);
                }
            }
            return;
        }
        if (messageInfo == null && messageImage == null) {
            if (key == -7) {
                if (gameMode == 6 && activeItem == null && player.animation < 16 && hintId == 0) {
                    byte available = -1;
                    for (byte slot = 0; slot < 3; slot++) {
                        if (ammoCounts[slot] > 0) {
                            available = slot;
                            break;
                        }
                    }
                    if (available > -1) {
                        player.stop(gameTime);
                        weaponIndex = available;
                        gameMode = 9;
                        hudDirty |= 4;
                    } else {
                        hintId = 7;
                    }
                    return;
                }
                if (gameMode != 7 && gameMode != 9) {
                    if (gameMode >= 1 && gameMode <= 5) {
                        sceneDone = true;
                        textFrames = null;
                    }
                    return;
                }
                gameMode = 6;
                activeItem = null;
                hudDirty = 8;
                return;
            }
            if (key == -6 && (gameMode == 6 || gameMode == 13 || gameMode == 11)) {
                menu = new MenuScreen(this);
                menu.setScreen((byte) 4);
                return;
            }
            switch (gameMode) {
                case 6:
                    if (player.animation > 11) {
                        return;
                    }
                    // Movement aims at the map edge in the key's direction; diagonals change y by
                    // the horizontal distance to the edge divided by Engine.sqrt(3).
                    switch (key) {
                        case KEY_NUM1: {
                            int y = player.y - player.x / Engine.sqrt(3);
                            player.moveTo(gameTime, 0, y);
                            break;
                        }
                        case KEY_NUM2:
                            player.moveTo(gameTime, player.x, 0);
                            break;
                        case KEY_NUM3: {
                            int y = player.y - (level.right - player.x) / Engine.sqrt(3);
                            player.moveTo(gameTime, level.right, y);
                            break;
                        }
                        case KEY_NUM4:
                            player.moveTo(gameTime, 0, player.y);
                            break;
                        case KEY_NUM5:
                            // An attack needs more than 500 ms since the player's stateTime; the
                            // press also stops walking.
                            if (player != null && Math.abs(gameTime - player.stateTime) > 500L) {
                                attackPressed = true;
                            }
                            player.moveTo(gameTime, player.x, player.y);
                            break;
                        case KEY_NUM6:
                            player.moveTo(gameTime, level.right, player.y);
                            break;
                        case KEY_NUM7: {
                            int y = player.y + player.x / Engine.sqrt(3);
                            player.moveTo(gameTime, 0, y);
                            break;
                        }
                        case KEY_NUM8:
                            player.moveTo(gameTime, player.x, level.bottom);
                            break;
                        case KEY_NUM9: {
                            int y = player.y + (level.right - player.x) / Engine.sqrt(3);
                            player.moveTo(gameTime, level.right, y);
                            break;
                        }
                        default:
                            break;
                    }
                    // The walk animation is started only when there is somewhere to go.
                    if (player.x == player.targetX && player.y == player.targetY) {
                        break;
                    }
                    player.setAnimation(gameTime, 4 + player.faceTarget(true) - 1, true);
                    break;
                case 7:
                    switch (key) {
                        case KEY_NUM2:
                            activeItem.moveTo(gameTime, activeItem.x, 0);
                            activeItem.steering = true;
                            activeItem.direction = 2;
                            break;
                        case KEY_NUM4:
                            activeItem.moveTo(gameTime, 0, activeItem.y);
                            activeItem.steering = true;
                            activeItem.direction = 3;
                            break;
                        // Fires only while the cursor is over an enemy (animation 1); the unit
                        // loop only checks that some enemy exists. Weapon 2 turns the cursor into
                        // the player's hook, thrown with animations from 21. Weapons 0 and 1 turn
                        // it into a trap (type 9, speed 100) or a companion (type 8, speed 40,
                        // aimed 45 pixels above the target).
                        case KEY_NUM5:
                            for (Unit unit = Unit.head; unit != null; unit = unit.next) {
                                if (unit.type == 1 && activeItem.animation == 1) {
                                    gameMode = 6;
                                    if (weaponIndex != 1 && weaponIndex != 0) {
                                        ammoCounts[weaponIndex]--;
                                        activeItem.type = 20;
                                        activeItem.createTime = activeItem.stateTime = gameTime;
                                        activeItem.setPosition(player.x, player.y - 20, (byte) 1);
                                        activeItem.moveTo(gameTime, activeItem.next.x, activeItem.next.y - 20);
                                        activeItem.speed = 80;
                                        activeItem.setSize(0, 0);
                                        Unit.register(activeItem);
                                        activeItem.mode = 0;
                                        // The player turns toward the target for the throw
                                        // animation, then the move is cancelled, so the throw
                                        // happens on the spot.
                                        player.moveTo(gameTime, activeItem.next.x, activeItem.next.y);
                                        player.faceTarget(true);
                                        player.setAnimation(gameTime, 21 + player.direction - 1, false);
                                        player.moveTo(gameTime, player.x, player.y);
                                    } else {
                                        ammoCounts[weaponIndex]--;
                                        activeItem.setPosition(player.x, player.y - 20, (byte) 1);
                                        if (weaponIndex == 0) {
                                            activeItem.speed = 100;
                                        } else if (weaponIndex == 1) {
                                            activeItem.speed = 40;
                                        }
                                        activeItem.setSize(10, 10);
                                        activeItem.createTime = activeItem.stateTime = gameTime;
                                        activeItem.type = weaponIndex == 1 ? (byte) 8 : (byte) 9;
                                        if (activeItem.type == 8) {
                                            activeItem.moveTo(gameTime, activeItem.next.x, activeItem.next.y - 45);
                                        } else {
                                            activeItem.moveTo(gameTime, activeItem.next.x, activeItem.next.y);
                                        }
                                        activeItem.animation = -1;
                                        activeItem.setAnimation(gameTime, 0, true);
                                        activeItem.mode = 0;
                                    }
                                    hudDirty |= 4;
                                    return;
                                }
                            }
                            return;
                        case KEY_NUM6:
                            activeItem.moveTo(gameTime, level.right, activeItem.y);
                            activeItem.steering = true;
                            activeItem.direction = 4;
                            break;
                        case KEY_NUM8:
                            activeItem.moveTo(gameTime, activeItem.x, level.bottom);
                            activeItem.steering = true;
                            activeItem.direction = 1;
                            break;
                        default:
                            break;
                    }
                    return;
                case 9:
                    switch (key) {
                        // Weapon choice steps one slot left (wrapping from 0 to 2) or right, and
                        // stays where it is if that slot is unavailable (-1).
                        case KEY_NUM4: {
                            byte previousWeapon = weaponIndex;
                            if (--weaponIndex < 0) {
                                weaponIndex = 2;
                            }
                            if (ammoCounts[weaponIndex] > -1) {
                                hudDirty |= 4;
                                break;
                            }
                            weaponIndex = previousWeapon;
                            break;
                        }
                        case KEY_NUM5:
                            if (ammoCounts[weaponIndex] > 0) {
                                gameMode = 7;
                                // The aiming cursor is a new type 7 unit placed at the player and
                                // moved at speed 80.
                                activeItem = new Unit((byte) 7, gameTime);
                                activeItem.setPosition(player.x, player.y, player.direction);
                                activeItem.speed = 80;
                                activeItem.moveTo(gameTime, activeItem.x, activeItem.y);
                                activeItem.setSize(10, 10);
                                activeItem.setAnimation(gameTime, 0, false);
                                break;
                            }
                            hintId = 8;
                            gameMode = 6;
                            activeItem = null;
                            hudDirty = 8;
                            break;
                        case KEY_NUM6: {
                            byte previousWeapon = weaponIndex;
                            weaponIndex = (byte) ((weaponIndex + 1) % 3);
                            if (ammoCounts[weaponIndex] > -1) {
                                hudDirty |= 4;
                                break;
                            }
                            weaponIndex = previousWeapon;
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                case 11:
                    // Key 0 ends the card round at once, through the same path as clearing the
                    // board.
                    if (key == KEY_NUM0) {
                        gameMode = 12;
                        loadingShown = false;
                        setSoftKeys(0, 0);
                        miniGameDone = true;
                        return;
                    }
                    miniGameKey(key);
                    return;
                case 13:
                    // Key 0 ends the duel at once.
                    if (key == KEY_NUM0) {
                        gameMode = 14;
                        loadingShown = false;
                        setSoftKeys(0, 0);
                        miniGameDone = true;
                        return;
                    }
                    duelKey(key);
                    return;
                default:
                    break;
            }
            return;
        }
        switch (key) {
            case -7:
                // The right soft key during a scene dialog skips the rest of the scene: it is
                // marked done with every text cue used up.
                if (messageInfo != null) {
                    sceneDone = true;
                    if (textFrames != null) {
                        textFrameIndex = (byte) textFrames.length;
                    }
                    closeMessage();
                    update();
                }
                break;
            case -6:
            case KEY_NUM5:
                // Closing the level 1 hint queues hint 2, which opens menu screen 3.
                if (levelIndex == 1 && shownHint == 1) {
                    hintId = 2;
                }
                if (gameMode == 1 || gameMode == 5) {
                    setSoftKeys(0, 11);
                }
                closeMessage();
                update();
                return;
            case KEY_NUM2:
                if (scrollLine > 0) {
                    scrollLine--;
                    messageDirty = true;
                    return;
                }
                break;
            case KEY_NUM8:
                // Scrolls down while lines remain below the visible ones.
                if (scrollLine < messageLines.length - visibleLines) {
                    scrollLine++;
                    messageDirty = true;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the wall-clock milliseconds not yet given to the game once more than 50 ms are
     * outstanding, and 0 otherwise. While paused, that amount goes into pausedTime and 0 is
     * returned, so paused time never reaches gameTime. With startTime 0, 1000 ms on the clock, no
     * pause and elapsedTime 900, it returns 100.
     */
    public static int frameDelta() {
        if (Math.abs(elapsedTime - (System.currentTimeMillis() - startTime)) > 50L) {
            int delta = (int) (System.currentTimeMillis() - startTime - pausedTime - elapsedTime);
            if (!paused) {
                return delta;
            }
            pausedTime += delta;
        }
        return 0;
    }

    private static synchronized void resume() {
        if (paused) {
            paused = false;
        }
    }

    /**
     * Pausing also stops sound; resume only clears the flag.
     */
    private static synchronized void pause() {
        if (!paused) {
            paused = true;
            SoundPlayer.stop();
        }
    }

    /**
     * Called by the platform when the canvas leaves the screen; showNotify below is called when it
     * returns.
     */
    public final void hideNotify() {
        pause();
    }

    public final void showNotify() {
        resume();
    }

    /**
     * Registers each track under "/" plus its name.
     */
    private static void loadMusic() {
        SoundPlayer.allocate(musicNames.length);
        for (int i = 0; i < musicNames.length; i++) {
            SoundPlayer.register(new StringBuffer().append("/").append(musicNames[i]).toString(), 0, 1);
        }
    }
}
