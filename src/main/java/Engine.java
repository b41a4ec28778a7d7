/*
 * Loads game data from resources into shared static tables and draws it through MIDP Graphics:
 * sprite-sheet frame rectangles, tile maps, keyframed animation and scene files, geometry rows,
 * packed bit images and string tables. Loaders read little-endian ints and single-byte strings,
 * and drawing methods then look the results up by name or index. loadSheets must run before
 * anything resolves a sheet name or frame number, and initFontMetrics must run before text is
 * measured or drawn. Animation drawing runs drawAnimationEntry, then evaluateKeys, then
 * searchKeys, and results come back through static fields, so a caller must read each one before
 * the next evaluation. Record-store saving and loading share one input stream and one output
 * buffer.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Engine {

    //общий генератор случайных чисел
    public static long randomSeed = 0;
    /**
     * Strings of the active language, filled by loadStringTable and read by index through text.
     */
    public static String[] strings;
    /**
     * loadStrings only picks a language while this is null, so setting it beforehand forces that
     * language.
     */
    public static String languageCode;
    /**
     * loadStrings sets each code whose ".str" resource is missing to null, so entries may be null
     * afterwards while the array keeps its length.
     */
    public static String[] languageCodes = {"en", "fr", "es", "it", "de", "ru", "ro", "pl", "sk", "nl"};
    /**
     * Shared by readRecord, readAllBytes and readInputByte, and each opener replaces it, so only
     * one such read can be in progress at a time.
     */
    public static DataInputStream inputStream;
    /**
     * outputStream writes into outputBuffer. resetOutputBuffer replaces both, and writeRecord
     * stores the buffer's bytes.
     */
    public static DataOutputStream outputStream;
    public static ByteArrayOutputStream outputBuffer;
    /**
     * Frame rectangles indexed first by sheet number and then by frame number, built by
     * loadSheets. Frame numbers the sheet file does not list are null.
     */
    public static Bounds frames[][];
    /**
     * Sheet names without their 4-character extension, in file order. A name's position here is
     * the sheet index used with frames and sheetImages.
     */
    public static String sheetNames[];
    /**
     * Filled lazily by getSheetImage and mostly emptied again by unloadUnusedSheets.
     */
    public static Image sheetImages[];
    /**
     * Results of searchKeys: index 0 is a key time and index 1 its value, and a time of -1 means
     * no key was found. upperBound holds the forward search and lowerBound the backward one.
     */
    public static final int upperBound[] = new int[2],
            lowerBound[] = new int[2];
    /**
     * Outputs of evaluateKeys for integer, flag and text tracks. Every evaluation overwrites them,
     * so callers copy them out before the next call.
     */
    public static int interpolatedValue = 0;
    public static boolean boolValue = false;
    public static String currentText = "";
    /**
     * Milliseconds per animation frame, 50 by default. loadAnimations overwrites it from every
     * file not in format 1, so the last file loaded sets it for all of them.
     */
    public static byte timeUnit = (byte) (1000 / 20);
    /**
     * Animation files named by the current scene, each stored with a leading "/" and a trailing
     * "2". Type-3 slots refer to them by index.
     */
    public static String animationPaths[] = new String[0];
    /**
     * Maps an animation file path to a Hashtable of buffer names to Buffer objects.
     */
    public static Hashtable animationTables;
    /**
     * Maps an animation file path to that file's Buffer array in file order, which type-5 slots
     * index by position.
     */
    public static Hashtable animationArrays;
    /**
     * Buffer name to Buffer for the loaded scene. It is null after clearSceneState until
     * loadSceneData succeeds.
     */
    public static Hashtable sceneAnimations;
    /**
     * Scene name to resource path. loadScene uses the last four characters of the path to choose
     * between a tile map and a plain image.
     */
    public static Hashtable sceneNames;
    /**
     * When a scene has both, drawAnimationEntry draws this image and ignores currentMap.
     */
    public static Image backgroundImage;
    public static Level currentMap;
    /**
     * Format numbers from readFormatVersion: either 1, or 30 and above. Formats 1 and 31 store key
     * times and values as 4-byte big-endian ints, and every other format stores them as single
     * bytes.
     */
    public static int animationFormat;
    public static int sceneFormat;
    /**
     * Animation file path to the name of the sheet its slots draw from.
     */
    public static Hashtable animationSheets;
    public static String sceneSheet;
    /**
     * Table name to a Hashtable of row names to int arrays, filled by loadGeometry.
     */
    private static Hashtable objectTables;
    /**
     * Set from the packed-image file header. cellValue only decodes pixels when it is 1, and -1
     * means no file has been loaded.
     */
    private static int bitDepthMode = -1;
    private static Hashtable packedImages;
    /**
     * Top-left of the visible area in map pixels. drawMap compares it with the rendered window.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    /**
     * Screen rectangle that maps and scenes are drawn into, set by setViewport.
     */
    public static int viewportX;
    public static int viewportY;
    public static int viewportWidth;
    public static int viewportHeight;
    /**
     * Line height for each font slot. initFontMetrics creates a single slot.
     */
    public static byte[] fontHeights;
    public static byte fontSheetIndex;

    /**
     * Computes a position on an eased movement: the point accelerates,
     * moves at a constant speed and then decelerates.
     * Coordinates are handled in 20-bit fixed point internally.
     *
     * @param startPos start coordinate.
     * @param endPos end coordinate.
     * @param duration movement duration.
     * @param time time since the movement started.
     * @param easingRatio controls the length of the acceleration and deceleration phases.
     * @return coordinate at the given time.
     */
    public static int interpolate(long startPos, long endPos, long duration, long time, long easingRatio) {
        // Shifting both ends left by 20 keeps a sub-pixel fraction through the integer divisions
        // below, and the result is shifted back before it is returned.
        startPos <<= 20;
        endPos <<= 20;
        // At or past the end the exact end point is returned, so rounding in the phases below
        // cannot leave the point short.
        if (time >= duration) {
            return (int) (endPos >> 20);
        }
        long P0;
        long P1;
        long P2;
        long V0;
        long accel;
        long accelTime;
        // P0 sets the phase lengths: accelTime is P0*10/easingRatio and P2 is P0 plus accelTime.
        // With duration 100 and easingRatio 20, P0 is 50, accelTime 25 and P2 75, so the point
        // accelerates over 0..25, coasts over 25..75 and decelerates after that.
        // duration*easingRatio must reach 20+easingRatio, or P0 is 0 and the next line divides by
        // zero.
        P0 = duration * easingRatio / (20 + easingRatio);
        // accel makes the three phases add up to the whole distance. With acceleration time a the
        // distance is accel*a*(a+P0), and substituting a = 10*P0/easingRatio gives this
        // denominator. From 0 to 100 with the numbers above, the point is at 16 at time 25 and at
        // 83 at time 75.
        accel = (endPos - startPos) * easingRatio * easingRatio / (P0 * P0 * 100 + P0 * P0 * 10 * easingRatio);
        P1 = -accel;
        // V0 is the speed reached when acceleration ends, and P1 is a deceleration of the same
        // size.
        V0 = accel * P0 * 10 / easingRatio;
        accelTime = P0 * 10 / easingRatio;
        P2 = P0 + accelTime;
        long position;
        if (time > accelTime) {
            position = startPos + accel * accelTime * accelTime / 2;
        } else {
            position = startPos + accel * time * time / 2;
        }
        if (time > accelTime && time <= P2) {
            position += V0 * (time - accelTime);
        }
        if (time > accelTime && time > P2) {
            position += V0 * (P2 - accelTime);
        }
        // After P2 the point starts at speed V0 and slows at rate P1, reaching zero speed about
        // accelTime later, which is where duration ends apart from rounding.
        if (time > P2) {
            position += V0 * (time - P2) + P1 * (time - P2) * (time - P2) / 2;
        }
        return (int) (position >> 20);
    }

    /**
     * Scene buffers are looked up by name alone and drawn relative to the viewport's top-left,
     * using the scene file's format.
     */
    public static boolean drawSceneAnimation(Graphics gr, String name, long time, long startTimeOverride, boolean loop, boolean mapMode) {
        return drawAnimationEntry(gr, sceneAnimations, null, name, viewportX, viewportY, time, startTimeOverride, loop, mapMode, sceneFormat);
    }

    public static void drawMap(Graphics gc, Level level) {
        // The window is rebuilt when none has been rendered yet or when the camera rectangle
        // extends past it on any side. With originX 0, mapWidth 300, cameraX 100 and viewportWidth
        // 240, the right edge 340 passes 300, so renderMap runs.
        if ((Level.background == null) || (!level.rendered) || ((level.originX > cameraX) || (level.originX + level.mapWidth < cameraX + viewportWidth) || (level.originY > cameraY) || (level.originY + level.mapHeight < cameraY + viewportHeight))) {
            renderMap(level, cameraX, cameraY, viewportWidth, viewportHeight);
        }
        // The window origin is in map pixels, so subtracting the camera and adding the viewport
        // offset gives its screen position.
        drawClippedImage(gc, Level.background, level.originX - cameraX + viewportX, level.originY - cameraY + viewportY, 0, 0, level.mapWidth, level.mapHeight);
    }

    public static void loadScene(String name) {
        String mapPath;
        // Unknown scene names change nothing.
        if ((mapPath = (String) sceneNames.get(name)) != null) {
            String suffix;
            // The last four characters are taken as the extension, so a path shorter than four
            // characters throws here.
            String base = mapPath.substring(0, mapPath.length() - (suffix = mapPath.substring(mapPath.length() - 4, mapPath.length())).length());
            // A ".map" path is loaded as a tile map and rendered at once with the full map size as
            // the view, which puts the window origin at the camera position, clamped to 0.
            if (suffix.equals(".map")) {
                loadImage(base);
                currentMap = new Level();
                loadMapFile(base, currentMap);
                renderMap(currentMap, cameraX, cameraY, currentMap.mapWidth, currentMap.mapHeight);
                return;
            }
            // Any other path is loaded as the scene's background image. On IOException the method
            // returns and backgroundImage keeps its previous value.
            try {
                backgroundImage = Image.createImage(mapPath);
            } catch (IOException _ex) {
                return;
            }
        }
    }

    /**
     * Draws all three tile layers into a shared offscreen image the size of the map window. The
     * window is centered on the scroll position, and its origin never goes below 0. The origin is
     * saved in originX/originY so drawMap can tell when the view leaves it. The GameScreen timer is
     * paused for the duration of the redraw.
     */
    private static void renderMap(Level level, int scrollX, int scrollY, int viewWidth, int viewHeight) {
        GameScreen.paused = true;
        GameScreen.frameDelta();
        short width = level.mapWidth, height = level.mapHeight;
        if (Level.background == null) {
            Level.background = Image.createImage(level.mapWidth, level.mapHeight);
            Level.graphics = Level.background.getGraphics();
        }
        level.rendered = true;

        Image tileset = getSheetImage(level.sheetName);
        // The window is centred on the scroll position. With mapWidth 400, viewWidth 240 and
        // scrollX 100, originX is 100 - 80 = 20. With scrollX 50 it would be -30, so it is clamped
        // to 0.
        level.originX = scrollX - (level.mapWidth - viewWidth >> 1);
        if (level.originX < 0) {
            level.originX = 0;
        }
        level.originY = scrollY - (level.mapHeight - viewHeight >> 1);
        if (level.originY < 0) {
            level.originY = 0;
        }
        Graphics gfx = Level.graphics;
        int originX = level.originX;
        int originY = level.originY;
        // The whole image is cleared to black first, because Level.background is shared and still
        // holds the previous window.
        gfx.setClip(0, 0, level.mapWidth, level.mapHeight);
        gfx.setColor(0, 0, 0);
        gfx.fillRect(0, 0, level.mapWidth, level.mapHeight);
        // Each tile takes three bytes: column, row and frame index. Column and row are made
        // unsigned (byte -56 becomes 200) and multiplied by 8, so tile 200 starts at pixel 1600.
        for (int i = 0; i < level.lowerTiles.length; i += 3) {
            int tileX = level.lowerTiles[i];
            int tileY = level.lowerTiles[i + 1];
            if (tileX < 0) {
                tileX = 256 + tileX;
            }
            if (tileY < 0) {
                tileY = 256 + tileY;
            }
            byte tileIndex = level.lowerTiles[i + 2];
            int dstX = (tileX << 3) - originX;
            int dstY = (tileY << 3) - originY;
            Bounds tile;
            // A tile is skipped when it starts 70 or more pixels left of or above the window, or
            // at or past its right or bottom edge. It is also skipped when its frame has no
            // rectangle, or when its right or bottom edge does not pass 0.
            if ((dstX > -70) && (dstX < width) && (dstY > -70) && (dstY < height) && ((tile = frames[level.sheetIndex][tileIndex]) != null) && (dstY + tile.height > 0) && (dstX + tile.width > 0)) {
                int clipH = tile.height;
                int clipW = tile.width;
                int clipY = dstY;
                int clipX = dstX;
                // The clip is cut down to the part of the tile inside the window, so drawing the
                // whole sheet below shows only this tile's frame.
                if (dstX < 0) {
                    clipW += clipX;
                    clipX = 0;
                }
                if (clipY < 0) {
                    clipH += clipY;
                    clipY = 0;
                }
                if (clipH + clipY >= height) {
                    clipH = height - clipY;
                }
                if (clipW + clipX >= width) {
                    clipW = width - clipX;
                }
                gfx.setClip(clipX, clipY, clipW, clipH);
                // Offsetting by the frame's x and y puts the frame's top-left corner at dstX,
                // dstY.
                gfx.drawImage(tileset, dstX - tile.x, dstY - tile.y, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The middle layer repeats the same steps and is drawn over the lower one.
        for (int i = 0; i < level.middleTiles.length; i += 3) {
            int tileX = level.middleTiles[i];
            int tileY = level.middleTiles[i + 1];
            if (tileX < 0) {
                tileX = 256 + tileX;
            }
            if (tileY < 0) {
                tileY = 256 + tileY;
            }
            byte tileIndex = level.middleTiles[i + 2];
            int dstX = (tileX << 3) - originX;
            int dstY = (tileY << 3) - originY;
            Bounds tile;
            if ((dstX > -70) && (dstX < width) && (dstY > -70) && (dstY < height) && ((tile = frames[level.sheetIndex][tileIndex]) != null) && (dstY + tile.height > 0) && (dstX + tile.width > 0)) {
                int clipH = tile.height;
                int clipW = tile.width;
                int clipY = dstY;
                int clipX = dstX;
                if (dstX < 0) {
                    clipW += clipX;
                    clipX = 0;
                }
                if (clipY < 0) {
                    clipH += clipY;
                    clipY = 0;
                }
                if (clipH + clipY >= height) {
                    clipH = height - clipY;
                }
                if (clipW + clipX >= width) {
                    clipW = width - clipX;
                }
                gfx.setClip(clipX, clipY, clipW, clipH);
                gfx.drawImage(tileset, dstX - tile.x, dstY - tile.y, Graphics.TOP | Graphics.LEFT);
            }
        }

        // The upper layer is drawn last, so it covers the other two.
        for (int i = 0; i < level.upperTiles.length; i += 3) {
            int tileX = level.upperTiles[i];
            int tileY = level.upperTiles[i + 1];
            if (tileX < 0) {
                tileX = 256 + tileX;
            }
            if (tileY < 0) {
                tileY = 256 + tileY;
            }
            byte tileIndex = level.upperTiles[i + 2];
            int dstX = (tileX << 3) - originX;
            int dstY = (tileY << 3) - originY;
            Bounds tile;
            if ((dstX > -70) && (dstX < width) && (dstY > -70) && (dstY < height) && ((tile = frames[level.sheetIndex][tileIndex]) != null) && (dstY + tile.height > 0) && (dstX + tile.width > 0)) {
                int clipH = tile.height;
                int clipW = tile.width;
                int clipY = dstY;
                int clipX = dstX;
                if (dstX < 0) {
                    clipW += clipX;
                    clipX = 0;
                }
                if (clipY < 0) {
                    clipH += clipY;
                    clipY = 0;
                }
                if (clipH + clipY >= height) {
                    clipH = height - clipY;
                }
                if (clipW + clipX >= width) {
                    clipW = width - clipX;
                }
                gfx.setClip(clipX, clipY, clipW, clipH);
                gfx.drawImage(tileset, dstX - tile.x, dstY - tile.y, Graphics.TOP | Graphics.LEFT);
            }
        }
        GameScreen.frameDelta();
        GameScreen.paused = false;
    }

    /**
     * The map file holds a version byte, two skipped strings, the sheet file name, and then three
     * count-prefixed byte layers. The layers are the lower, middle and upper tiles, and the
     * rendering order is the same. Only the first layer updates the bounds. left/top become the
     * smallest tile x/y in pixels, and right/bottom the largest right and bottom edges. A count
     * that is not a multiple of 3 is not rejected.
     */
    public static void loadMapFile(String file, Level level) {
        // The origins stay at -1 until renderMap places the window.
        level.originX = -1;
        level.originY = -1;
        DataInputStream stream = null;
        try {
            // The resource is looked up from the root as "/" + file + ".map".
            InputStream resourceStream = new Object().getClass().getResourceAsStream(new StringBuffer().append("/").append(file).append(".map").toString());
            stream = new DataInputStream(resourceStream);
            stream.readByte();
            readUtf(stream);
            readUtf(stream);
            level.sheetName = readUtf(stream);
            // Removing the 4-character extension makes the name match sheetNames. The sheet must
            // already be known from loadSheets, or indexOfSheet returns -1 and the frame lookups
            // below fail.
            level.sheetName = level.sheetName.substring(0, level.sheetName.length() - 4);
            level.sheetIndex = indexOfSheet(level.sheetName);
            int count = readInt32LE(stream);
            level.lowerTiles = new byte[count];
            level.top = -1;
            level.left = -1;
            // The bounds are updated when the third byte of a tile arrives, using the two bytes
            // before it. An x byte of -1 becomes (256 - 1) % 256 * 8 = 2040.
            for (int j = 0; j != count; ++j) {
                byte value = stream.readByte();
                level.lowerTiles[j] = value;
                if (j % 3 == 2) {
                    int tileX = (256 + level.lowerTiles[j - 2]) % 256 * 8;
                    int tileY = (256 + level.lowerTiles[j - 1]) % 256 * 8;
                    int tileIndex = (256 + level.lowerTiles[j]) % 256;
                    if ((level.left == -1) || (level.left > tileX)) {
                        level.left = tileX;
                    }
                    if ((level.top == -1) || (level.top > tileY)) {
                        level.top = tileY;
                    }
                    // right and bottom are not reset here, so they only grow from whatever values
                    // the Level already held.
                    if (tileX + frames[level.sheetIndex][tileIndex].width > level.right) {
                        level.right = (tileX + frames[level.sheetIndex][tileIndex].width);
                    }
                    if (tileY + frames[level.sheetIndex][tileIndex].height > level.bottom) {
                        level.bottom = (tileY + frames[level.sheetIndex][tileIndex].height);
                    }
                }
            }
            count = readInt32LE(stream);
            level.middleTiles = new byte[count];
            int j = 0;
            while (j != count) {
                byte value = stream.readByte();
                level.middleTiles[j] = value;
                ++j;
            }

            count = readInt32LE(stream);
            level.upperTiles = new byte[count];
            j = 0;
            while (j != count) {
                byte value = stream.readByte();
                level.upperTiles[j] = value;

                ++j;
            }
        } catch (IOException ex) {
            System.err.println(ex.toString());
        }
        try {
            stream.close();
        } catch (Exception e) {
        }
    }

    public static String readStringAt(byte[] data, int offset, boolean compact) {
        // The header byte at offset+1+5 (compact) or offset+1+6 gives a position, counted from
        // offset+1, of a length byte followed by the name. With offset 10, the non-compact form
        // and data[17] = 12, the length is at data[23] and the name starts at data[24].
        int nameOffset = data[offset + 1 + (compact ? 5 : 6)];
        byte nameBytes[] = new byte[data[offset + 1 + nameOffset]];
        System.arraycopy(data, offset + 1 + nameOffset + 1, nameBytes, 0, nameBytes.length);
        // The bytes are decoded with the platform's default charset.
        return new String(nameBytes);
    }

    /**
     * entryName selects the animation file and name selects a buffer inside it. The loaded
     * animation format is used.
     */
    public static boolean drawAnimation(Graphics gr, String name, String entryName, int x, int y, long time, long startTimeOverride, boolean looping, boolean isStage) {
        return drawAnimationEntry(gr, animationTables, entryName, name, x, y, time, startTimeOverride, looping, isStage, animationFormat);
    }

    /**
     * Returns alternating Integer times and Strings from the first type-4 slot of a scene buffer,
     * or null when the buffer has no such slot. Entries beyond the keys found stay null.
     */
    public static Object[] buildFrameList(String entryName) {
        Object[] res = null;
        Buffer buffer = (Buffer) sceneAnimations.get(entryName);
        int trackIndex = -1;
        for (int i = 0; i < buffer.slots.length; i++) {
            // The slot type is the byte that follows the slot's header-length byte.
            if (buffer.data[buffer.slots[i] + 1 + 0] == 4) {
                trackIndex = i;
                break;
            }
        }
        if (trackIndex != -1) {
            boolean compact = (sceneFormat != 1) && (sceneFormat != 31);
            int trackOffset = buffer.slots[trackIndex] + 1 + computeSlotOffset(buffer.data, buffer.slots[trackIndex], 0);
            // In the track, the key count is at +2 and the keys start at +3. Each key is a time
            // and a value of 1 byte each in compact form, or 4 bytes each otherwise.
            int keysStart = trackOffset + 3;
            byte keyCount = buffer.data[trackOffset + 2];
            int keysEnd = keysStart + keyCount * 2 * (!compact ? 4 : 1);
            int frameCount = 0;
            res = new Object[keyCount * 2];
            // A forward search from key 0 for a time of at least -1 finds the first key. Each
            // later search starts at the next key index, so the loop steps through the keys in
            // order until upperBound[0] becomes -1.
            searchKeys(buffer.data, keysStart, keysEnd, -1, 0, true, sceneFormat);
            while (upperBound[0] >= 0) {
                int frame = upperBound[0];
                String text = findStringValue(buffer.data, trackOffset, frame, compact, sceneFormat);
                // Frame numbers are multiplied by timeUnit. With timeUnit 50, frame 12 is stored
                // as 600.
                res[frameCount * 2] = new Integer(frame * timeUnit);
                res[frameCount * 2 + 1] = text;
                ++frameCount;
                searchKeys(buffer.data, keysStart, keysEnd, frame, frameCount, true, sceneFormat);
            }
        }
        return res;
    }

    /**
     * Returns where track number index of the slot at n starts, counted from n+1. The byte at
     * n+1+4 gives the start of a table of 16-bit big-endian track offsets, and data[n] is added to
     * each entry. With data[n] = 8, data[n+5] = 10 and an entry of 20 for index 1, the result is
     * 28, so the track starts at n+29.
     */
    private static int computeSlotOffset(byte[] data, int n, int index) {
        int base = n + 1;
        return readInt16BE(data, base + data[base + 4] + index * 2) + data[n];
    }

    /**
     * Draws every slot of one animation buffer at the given time. It returns false once a
     * non-looping animation has run past its end, and true otherwise. For animation files
     * entryName picks the file's table; for scenes, bufferName alone selects the buffer.
     */
    private static boolean drawAnimationEntry(Graphics graphics, Hashtable animationTable, String entryName, String bufferName, int screenX, int screenY, long currentTime, long timeOverride, boolean looping, boolean mapMode, int format) {
        boolean isVisible = true;
        Buffer[] animationBuffers = null;
        // An identity comparison tells the two callers apart, so any table other than
        // animationTables itself is treated as a scene table.
        boolean isFileEntry = animationTable == animationTables;
        if (isFileEntry) {
            animationTable = (Hashtable) animationTables.get(entryName);
            animationBuffers = (Buffer[]) animationArrays.get(entryName);
        }

        Buffer activeBuffer = (Buffer) animationTable.get(bufferName);
        long bufferTimeStamp = activeBuffer.timestamp;
        // A positive timeOverride replaces the buffer's own start time, so one clock can drive
        // several buffers.
        long effectiveTime = (timeOverride > 0L) ? timeOverride : bufferTimeStamp;
        boolean animationEnded = false;
        int elapsedTime = (int) (currentTime - effectiveTime);
        int frameDuration = activeBuffer.duration;

        byte frameUnit;
        int currentFrameIndex;
        // Format 1 keeps time in milliseconds, rounded down to a multiple of the buffer's
        // frameLength. For example, with frameLength 50, 137 ms gives 100. Other formats count
        // frames of timeUnit milliseconds.
        switch (format) {
            case 1:
                frameUnit = activeBuffer.frameLength;
                currentFrameIndex = elapsedTime - elapsedTime % frameUnit;
                break;
            default:
                frameUnit = timeUnit;
                currentFrameIndex = elapsedTime / frameUnit;
                break;
        }

        switch (format) {
            case 31:
                // Format 31's duration is divided by frameUnit so it is compared in the same units
                // as currentFrameIndex.
                frameDuration /= frameUnit;
                break;
            default:
                break;
        }

        // Past the end, a looping animation wraps. With frameDuration 10, frame 23 becomes 23 % 11
        // = 1. In format 1 with duration 500 and frameLength 50, 560 ms rounds to 550 and becomes
        // 550 % 550 = 0. A non-looping animation holds its last frame and the method returns
        // false.
        if (currentFrameIndex > frameDuration) {
            if (looping) {
                switch (format) {
                    case 1:
                        currentFrameIndex %= (frameDuration + frameUnit);
                        break;
                    default:
                        currentFrameIndex %= frameDuration + 1;
                        break;
                }
                // Elapsed time keeps growing, so every call after the first wrap lands here, and
                // the key cursors are cleared on each of those calls.
                animationEnded = true;
            } else {
                currentFrameIndex = frameDuration;
                isVisible = false;
            }
        }

        int animCenterX = 0;
        int animCenterY = 0;
        // marker is the index of a slot whose x and y tracks give the point the whole buffer is
        // drawn relative to. A negative value means there is none.
        int markerPos = activeBuffer.marker;
        if (markerPos >= 0) {
            int markerDataIndex = activeBuffer.slots[markerPos];
            // Key cursors only move forward, so after a wrap they are set to 0 so that earlier
            // keys can be found again.
            if (animationEnded) {
                activeBuffer.data[markerDataIndex + 1 + 7 + 0] = 0;
                activeBuffer.data[markerDataIndex + 1 + 7 + 1] = 0;
            }
            evaluateKeys(activeBuffer.data, activeBuffer.data, markerDataIndex, markerDataIndex, 0, currentFrameIndex, format);
            animCenterX = interpolatedValue;
            evaluateKeys(activeBuffer.data, activeBuffer.data, markerDataIndex, markerDataIndex, 1, currentFrameIndex, format);
            animCenterY = interpolatedValue;
        }

        // Only scenes draw a backdrop: either the background image shifted by the marker, or the
        // tile map. Outside mapMode the camera is moved so that the marker lies at the centre of
        // the viewport.
        if (animationTable == sceneAnimations) {
            if (backgroundImage != null) {
                graphics.drawImage(backgroundImage, screenX - animCenterX, screenY - animCenterY, 0);
            } else if (currentMap != null) {
                if (!mapMode) {
                    animCenterX -= viewportWidth >> 1;
                    animCenterY -= viewportHeight >> 1;
                    cameraX = animCenterX + screenX;
                    cameraY = animCenterY + screenY;
                }
                drawMap(graphics, currentMap);
            }
        }

        // Slots are drawn in order, so later slots cover earlier ones.
        for (int slot = 0; slot < activeBuffer.slots.length; ++slot) {
            byte[] slotData = activeBuffer.data;
            byte[] trackData = slotData;
            int slotOffset = activeBuffer.slots[slot];
            int trackSlotOffset = slotOffset;
            byte animType = slotData[slotOffset + 1 + 0];
            switch (animType) {
                case 2:
                // Types 2 and 4 are not drawn here. buildFrameList reads its text from type 4.
                case 4: {
                    break;
                }
                case 5: {
                    // the track data lives in another buffer of the same entry
                    int referenceOffset = slotOffset + 1 + slotData[slotOffset];
                    int sourceBuffer = slotData[referenceOffset + 0];
                    if (sourceBuffer < 0) {
                        sourceBuffer += 256;
                    }
                    trackData = animationBuffers[sourceBuffer].data;
                    byte sourceSlot = slotData[referenceOffset + 1];
                    trackSlotOffset = animationBuffers[sourceBuffer].slots[sourceSlot];
                }
                // falls through
                default: {
                    // valueCount is the number of cursor bytes stored from slotOffset+1+7.
                    byte valueCount = slotData[slotOffset + 1 + 3];
                    if (animationEnded) {
                        for (int t = 0; t < valueCount; ++t) {
                            slotData[slotOffset + 1 + 7 + t] = 0;
                        }
                    }
                    // Track 2 is a visibility flag, and x and y are evaluated only when it is set.
                    evaluateKeys(trackData, slotData, trackSlotOffset, slotOffset, 2, currentFrameIndex, format);
                    if (boolValue) {
                        evaluateKeys(trackData, slotData, trackSlotOffset, slotOffset, 0, currentFrameIndex, format);
                        // interpolatedValue is copied to a local at once, because the next
                        // evaluation, and the nested draw below, overwrite it.
                        int posX = interpolatedValue;
                        evaluateKeys(trackData, slotData, trackSlotOffset, slotOffset, 1, currentFrameIndex, format);
                        int posY = interpolatedValue;
                        // In mapMode, positions are map pixels converted to the screen through the
                        // camera. Otherwise they are relative to the given point, less the marker.
                        if (!mapMode) {
                            posX += screenX - animCenterX;
                            posY += screenY - animCenterY;
                        } else {
                            posX += viewportX - cameraX;
                            posY += viewportY - cameraY;
                        }
                        // Header bytes 1 and 2 hold the slot's parameter. It is a glyph index for
                        // types 1 and 5, and an index into animationPaths for type 3.
                        short value = readInt16BE(slotData, slotOffset + 1 + 1);

                        switch (animType) {
                            case 1:
                            case 5: {
                                String sheetName;
                                if (isFileEntry) {
                                    sheetName = (String) animationSheets.get(entryName);
                                } else {
                                    sheetName = sceneSheet;
                                }
                                drawSprite(graphics, indexOfSheet(sheetName), value, posX, posY);
                                break;
                            }
                            case 3: {
                                // Type 3 embeds another animation from the named animation
                                // file and always draws it looping.
                                String resourceName = animationPaths[value];
                                // Nested animations take a time in milliseconds, so frame counts
                                // are converted with frameUnit.
                                int adjustedTime = currentFrameIndex;
                                if (format != 1) {
                                    adjustedTime = currentFrameIndex * frameUnit;
                                }
                                int resourceDataOffset = trackSlotOffset + 1 + computeSlotOffset(trackData, trackSlotOffset, 2);
                                // When the visibility track has keys, the time of its first key is
                                // subtracted so the nested animation starts from zero when it
                                // first appears. Frame 20 with frameUnit 50 and a first key at
                                // frame 12 gives 1000 - 600 = 400 ms.
                                if (trackData[resourceDataOffset + 2] > 0) {
                                    boolean compact = format != 1 && format != 31;
                                    int absoluteDataOffset = resourceDataOffset + 3;
                                    int timeOffset = compact ? trackData[absoluteDataOffset] & 0xFF : readInt32BE(trackData, absoluteDataOffset);
                                    if (format != 1) {
                                        timeOffset *= frameUnit;
                                    }
                                    adjustedTime -= timeOffset;
                                }
                                // The slot's name selects the buffer to draw inside the nested
                                // file.
                                String animBufferName = readStringAt(slotData, slotOffset, false);
                                // The nested call's result is not used, and it uses the loaded
                                // animation format rather than this buffer's format.
                                drawAnimationEntry(graphics, animationTables, resourceName, animBufferName, posX, posY, effectiveTime + adjustedTime, timeOverride, true, false, animationFormat);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    break;
                }
            }
        }
        return isVisible;
    }

    /**
     * Returns only the marker's x or y at the given time, or 0 when the scene has no marker.
     * Format 1 rounds the time down to the frameLength, as drawAnimationEntry does. Otherwise a
     * frameLength of 0 falls back to timeUnit.
     */
    public static int sceneCoordinate(String entryName, long currentTime, long timeOverride, boolean horizontal, boolean looping) {
        Buffer bufferData = (Buffer) sceneAnimations.get(entryName);
        long bufferTimeStamp = bufferData.timestamp;
        long effectiveTime = (timeOverride > 0L) ? timeOverride : bufferTimeStamp;
        int elapsedTime = (int) (currentTime - effectiveTime);
        int currentFrameIndex = sceneFormat == 1 ? elapsedTime - elapsedTime % bufferData.frameLength
                : elapsedTime / (bufferData.frameLength == 0 ? timeUnit : bufferData.frameLength);
        boolean animationEnded = false;
        if (currentFrameIndex > bufferData.duration) {
            if (looping) {
                // The wrap adds frameLength to the duration in every format. With duration 10 and
                // frameLength 1, frame 23 becomes 1.
                currentFrameIndex %= bufferData.duration + bufferData.frameLength;
                animationEnded = true;
            } else {
                currentFrameIndex = bufferData.duration;
            }
        }

        int posX = 0;
        int posY = 0;
        int markerPos = bufferData.marker;
        if (markerPos != -1) {
            int markerSlotOffset = bufferData.slots[markerPos];
            if (animationEnded) {
                bufferData.data[markerSlotOffset + 1 + 7 + 0] = 0;
                bufferData.data[markerSlotOffset + 1 + 7 + 1] = 0;
            }
            // Only the requested axis is evaluated, so only that axis's cursor moves.
            if (horizontal) {
                evaluateKeys(bufferData.data, bufferData.data, markerSlotOffset, markerSlotOffset, 0, currentFrameIndex, sceneFormat);
                posX = interpolatedValue;
            } else {
                evaluateKeys(bufferData.data, bufferData.data, markerSlotOffset, markerSlotOffset, 1, currentFrameIndex, sceneFormat);
                posY = interpolatedValue;
            }
        }
        return horizontal ? posX : posY;
    }

    /**
     * Evaluates track number mode of the slot whose keys lie at bufferOffset in data, at the given
     * frame, and keeps that track's search cursor in buffer at index+1+7+mode. The track type
     * decides whether the result goes to interpolatedValue, boolValue or currentText.
     */
    public static void evaluateKeys(byte[] data, byte[] buffer, int bufferOffset, int index, int mode, int frame, int format) {
        int dataOffset = bufferOffset + 1 + computeSlotOffset(data, bufferOffset, mode);
        // scanOffset is the size of one key field: 4 bytes for formats 1 and 31, 1 byte otherwise.
        // Each key has two fields.
        int scanOffset = (format == 1 || format == 31) ? 4 : 1;
        int bufferValue = index + 1 + 7 + mode;
        int keyCursor = buffer[bufferValue];
        if (keyCursor < 0) {
            keyCursor += 256;
        }
        boolean compact = format != 1 && format != 31;
        int extendedOffset = dataOffset + 3;
        int endOffset = extendedOffset + (data[dataOffset + 2] * 2 * scanOffset);
        // The scan starts at the key after the cursor and moves the cursor forward while key times
        // are at most frame. With compact keys at times 0, 5 and 10, cursor 0 and frame 7, key 1
        // moves the cursor to 1 and key 2 stops the scan.
        extendedOffset += (keyCursor + 1) * 2 * scanOffset;
        while (extendedOffset < endOffset) {
            int checkValue = compact ? data[extendedOffset + 0] & 0xFF : readInt32BE(data, extendedOffset + 0);
            if (checkValue <= frame) {
                keyCursor = (extendedOffset - (dataOffset + 3)) / (2 * scanOffset);
                // The cursor is stored in a byte and read back unsigned, so it ranges from 0 to
                // 255.
                buffer[bufferValue] = (byte) keyCursor;
                extendedOffset += 2 * scanOffset;
                continue;
            }
            break;
        }
        switch (data[dataOffset + 0]) {
            case 0: { // track type 0: interpolated integer values
                // When the key at the cursor has exactly this frame as its time, its value is used
                // without interpolation.
                if ((compact && data[dataOffset + 3 + (keyCursor * 2) + 0] == frame) || (!compact && readInt32BE(data, dataOffset + 3 + (keyCursor * 2 * 4) + 0) == frame)) {
                    if (compact) {
                        interpolatedValue = data[dataOffset + 3 + (keyCursor * 2) + 1];
                    } else {
                        interpolatedValue = readInt32BE(data, dataOffset + 3 + (keyCursor * 2 * 4) + 4);
                    }
                } else {
                    // Otherwise the next key at or after frame and the last key at or before it
                    // are searched for from the cursor. Continuing the example with value 0 at
                    // time 5 and 100 at time 10, t = percentOf(2, 5) = 45 and the value is
                    // scaled(100, 45) = 45.
                    searchKeys(data, dataOffset + 3, endOffset, frame, keyCursor, true, format);
                    searchKeys(data, dataOffset + 3, endOffset, frame, keyCursor, false, format);
                    if ((lowerBound[0] >= 0) && (upperBound[0] >= 0)) {
                        if (lowerBound[0] == upperBound[0]) {
                            interpolatedValue = upperBound[1];
                        } else {
                            // t is the progress between the two surrounding keys, on the scale
                            // that scaled divides by 100. The value is interpolated
                            // linearly between lowerBound[1] and upperBound[1].
                            int t = percentOf(frame - lowerBound[0], upperBound[0] - lowerBound[0]);
                            interpolatedValue = (scaled(upperBound[1] - lowerBound[1], t) + lowerBound[1]);
                        }
                        break;
                    }
                    // Before the first key, the first key's value holds, and after the last key
                    // the last value holds. With no keys at all the result is 0.
                    if ((lowerBound[0] < 0) && (upperBound[0] >= 0)) {
                        interpolatedValue = upperBound[1];
                        break;
                    }
                    if ((lowerBound[0] >= 0) && (upperBound[0] < 0)) {
                        interpolatedValue = lowerBound[1];
                        break;
                    }
                    interpolatedValue = 0;
                }
                break;
            }
            case 1: { // track type 1: boolean flag from the last key
                // A flag takes the value of the last key at or before frame, and is false before
                // the first key.
                searchKeys(data, dataOffset + 3, endOffset, frame, keyCursor, false, format);
                if (lowerBound[0] >= 0) {
                    boolValue = (lowerBound[1] != 0);
                    break;
                }
                boolValue = false;
                break;
            }
            case 2: { // track type 2: text
                // Text keyed exactly at frame is used first. Otherwise a backward search starting
                // at the key before the cursor supplies the time whose text is used, and "" is
                // used when there is none.
                String foundStr = findStringValue(data, dataOffset, frame, compact, format);
                if (foundStr != null) {
                    currentText = foundStr;
                    break;
                }
                searchKeys(data, dataOffset + 3, endOffset, frame, keyCursor - 1, false, format);
                if (format == 1) {
                    // In format 1 findStringValue divides times by timeUnit, so the key time is
                    // multiplied here to cancel that.
                    lowerBound[0] *= timeUnit;
                }
                if (lowerBound[0] >= 0) {
                    currentText = findStringValue(data, dataOffset, lowerBound[0], compact, format);
                    break;
                }
                currentText = "";
                break;
            }
            default: {
                interpolatedValue = 0;
                break;
            }
        }
    }

    /**
     * b is a percentage from percentOf. The product is scaled back down by 100, and the +50
     * rounds it.
     */
    public static int scaled(int a, int b) {
        // With a = 100 and b = 45 the result is 4550 / 100 = 45. With a = -100 it is -4450 / 100 =
        // -44, because the division truncates toward zero.
        long result = a * b + 50;
        return (int) (result / 100);
    }

    /**
     * Returns a/b on the scale scaled expects. It is computed in tenths of that scale and
     * then divided by 10, with 50 added away from zero before the division.
     */
    public static int percentOf(int a, int b) {
        // For a = 2 and b = 5: 2000 / 5 = 400, plus 50 gives 450, and the result is 45. b must not
        // be 0.
        long temp = (a * 1000) / b;
        if (a < 0) {
            temp -= 50;
        } else if (a > 0) {
            temp += 50;
        }
        return (int) (temp / 10);
    }

    /**
     * Scans key by key from key number keyIndex. A forward search finds the first key with a time
     * of at least searchValue and stores it in upperBound. A backward search finds the last key
     * with a time of at most searchValue and stores it in lowerBound. Only the array for the
     * chosen direction is reset to -1, so the other keeps its previous result.
     */
    private static void searchKeys(byte[] data, int searchStart, int searchEnd, int searchValue, int keyIndex, boolean searchForward, int format) {
        int foundPos = -1;
        if (searchForward) {
            upperBound[0] = -1;
            switch (format) {
                case 1:
                case 31: {
                    // Formats 1 and 31 use 8-byte keys made of two big-endian ints.
                    int currentPos = searchStart + keyIndex * 2 * 4;
                    while (currentPos < searchEnd) {
                        if (readInt32BE(data, currentPos + 0) >= searchValue) {
                            foundPos = currentPos;
                            break;
                        }
                        currentPos += 8;
                    }
                    break;
                }
                default: {
                    // Compact keys take 2 bytes. The time is read unsigned, and the value, further
                    // below, is read signed.
                    int currentPos = searchStart + keyIndex * 2;
                    while (currentPos < searchEnd) {
                        int key = data[currentPos + 0];
                        if (key < 0) {
                            key += 256;
                        }
                        if (key >= searchValue) {
                            foundPos = currentPos;
                            break;
                        }
                        currentPos += 2;
                    }
                    break;
                }
            }
        } else {
            lowerBound[0] = -1;
            switch (format) {
                case 1:
                case 31: {
                    int currentPos = searchStart + keyIndex * 2 * 4;
                    // The bounds check also ends the scan at once when keyIndex is -1 or past the
                    // last key, which leaves lowerBound[0] at -1.
                    while ((currentPos >= searchStart) && (currentPos < searchEnd)) {
                        if (readInt32BE(data, currentPos + 0) <= searchValue) {
                            foundPos = currentPos;
                            break;
                        }
                        currentPos -= 8;
                    }
                    break;
                }
                default: {
                    int currentPos = searchStart + keyIndex * 2;
                    while ((currentPos >= searchStart) && (currentPos < searchEnd)) {
                        int key = data[currentPos + 0];
                        if (key < 0) {
                            key += 256;
                        }
                        if (key <= searchValue) {
                            foundPos = currentPos;
                            break;
                        }
                        currentPos -= 2;
                    }
                    break;
                }
            }
        }
        if (foundPos != -1) {
            switch (format) {
                case 1:
                case 31:
                    if (searchForward) {
                        upperBound[0] = readInt32BE(data, foundPos + 0);
                        upperBound[1] = readInt32BE(data, foundPos + 4);
                        return;
                    }
                    lowerBound[0] = readInt32BE(data, foundPos + 0);
                    lowerBound[1] = readInt32BE(data, foundPos + 4);
                    return;
                default: {
                    int temp = data[foundPos + 0];
                    if (temp < 0) {
                        temp += 256;
                    }
                    if (searchForward) {
                        upperBound[0] = temp;
                        upperBound[1] = data[foundPos + 1];
                        return;
                    }
                    lowerBound[0] = temp;
                    lowerBound[1] = data[foundPos + 1];
                    break;
                }
            }
        }
    }

    /**
     * Restarts the named buffer inside animation file entry at time. The buffer name comes first.
     */
    public static void setAnimationStart(String buffer, String entry, long time) {
        setStartTime(buffer, entry, time, animationTables);
    }

    /**
     * For animation files the outer table is keyed by file path and holds one table of buffers per
     * file. Scene tables are keyed directly by buffer name.
     */
    private static void setStartTime(String bufferName, String entryName, long time, Hashtable table) {
        Buffer buffer;
        if (table == animationTables) {
            table = (Hashtable) animationTables.get(entryName);
        }
        // An unknown file or buffer name gives a null table or buffer, which throws
        // NullPointerException here or on the next line.
        buffer = (Buffer) table.get(bufferName);
        buffer.timestamp = time;
        // The cursors must be cleared because evaluateKeys only scans forward from them.
        resetAnimationData(buffer);
    }

    private static void resetAnimationData(Buffer buffer) {
        for (int i = 0; i < buffer.slots.length; i++) {
            int offset = buffer.slots[i];
            // The number of cursors is the slot header byte at offset+1+3, and the cursors
            // themselves follow from offset+1+7.
            int flag = offset + 1 + 3;
            int count = buffer.data[flag];
            int ptr = offset + 1 + 7;
            for (int j = 0; j < count; j++) {
                buffer.data[ptr + j] = 0;
            }
        }
    }

    /**
     * Looks up the text whose frame number equals targetValue in the text table stored after a
     * track's keys, and returns null when no entry matches.
     */
    private static String findStringValue(byte[] data, int base, int targetValue, boolean compact, int format) {
        if (format == 1) {
            // In format 1 callers pass milliseconds while the table stores frames. With timeUnit
            // 50, 600 becomes 12.
            targetValue /= timeUnit;
        }
        String result = null;
        int recordCount = data[base + 2];
        int offset = compact ? (recordCount * 2) : (recordCount * 2 * 4);
        int currentOffset = base + 3 + offset;
        // The table holds an unsigned count, then entries made of a 4-byte big-endian frame, a
        // length byte and that many text bytes.
        int textCount = data[currentOffset++];
        if (textCount < 0) {
            textCount += 256;
        }
        for (int i = 0; i < textCount; i++) {
            int value = readInt32BE(data, currentOffset);
            currentOffset += 4;
            int length = data[currentOffset++];
            if (value == targetValue) {
                byte[] textBytes = new byte[length];
                System.arraycopy(data, currentOffset, textBytes, 0, length);
                result = new String(textBytes);
                break;
            }
            currentOffset += length;
        }
        return result;
    }

    public static void startScene(String entryName, long time) {
        setStartTime(entryName, null, time, sceneAnimations);
        Buffer sceneBuffer = (Buffer) sceneAnimations.get(entryName);
        for (int i = 0; i < sceneBuffer.slots.length; i++) {
            int baseOffset = sceneBuffer.slots[i];
            int dataOffset = baseOffset + 1;
            switch (sceneBuffer.data[dataOffset + 0]) {
                // A type-3 slot names an animation file by index into animationPaths and a buffer
                // inside it by name. That buffer is restarted at the same time, so nested
                // animations stay in step with the scene.
                case 3: {
                    String animationPath = animationPaths[readInt16BE(sceneBuffer.data, dataOffset + 1)];
                    String currentString = readStringAt(sceneBuffer.data, baseOffset, false);
                    setAnimationStart(currentString, animationPath, time);
                    break;
                }
                default:
                    break;
            }
        }
    }

    public static void removeAnimation(String entryName) {
        // Only the buffer table is removed. The file's entries in animationArrays and
        // animationSheets remain.
        animationTables.remove(entryName);
    }

    /**
     * Drops every loaded animation file that the scene data does not name. Those (units, scenes,
     * duelists) stay loaded; the rest (menu arrows, minigame, decorations) are loaded again by
     * whoever draws them next.
     */
    public static void clearAnimations() {
        // The keys are copied into a Vector first, so the table is not changed while its
        // enumeration is being read.
        Vector files = new Vector();
        Enumeration keys = animationTables.keys();
        while (keys.hasMoreElements()) {
            files.addElement(keys.nextElement());
        }
        for (int i = 0; i < animationPaths.length; i++) {
            files.removeElement(animationPaths[i]);
        }
        for (int i = 0; i < files.size(); i++) {
            animationTables.remove(files.elementAt(i));
            animationArrays.remove(files.elementAt(i));
        }
    }

    private static void clearSceneState() {
        sceneAnimations = null;
        sceneNames = null;
        backgroundImage = null;
        // An empty array rather than null keeps loops over animationPaths, such as the one in
        // clearAnimations, working until the next scene loads.
        animationPaths = new String[0];
    }

    /**
     * Loads one animation file into animationTables under fileName. It also records the sprite
     * sheet name the file names, minus its 4-character extension, in animationSheets. Files other
     * than format 1 carry their own frame length, read unsigned, which replaces the shared
     * timeUnit. Read errors are swallowed and leave partial state.
     */
    public static void loadAnimations(String fileName) {
        try {
            DataInputStream stream;
            if ((stream = openResourceStream(fileName)) != null) {
                animationFormat = readFormatVersion(stream);
                if (animationFormat != 1) {
                    timeUnit = stream.readByte();
                    if (timeUnit < 0) {
                        timeUnit += 256;
                    }
                }
                // The first string is skipped. The second names the sheet file, so "a.png" becomes
                // "a".
                readUtf(stream);
                String sheetFile = readUtf(stream);
                String sheetName = sheetFile.substring(0, sheetFile.length() - 4);
                if (animationSheets == null) {
                    animationSheets = new Hashtable();
                }
                if (animationTables == null) {
                    animationTables = new Hashtable(10);
                    animationArrays = new Hashtable(10);
                }
                // The buffers already stored under fileName are replaced, because
                // readAnimationTable clears that file's table.
                readAnimationTable(stream, animationTables, fileName);
                animationSheets.put(fileName, sheetName);
                stream.close();
            }
        } catch (IOException _ex) {
        }
    }

    /**
     * The whole resource is read into memory, so the returned stream supports reset, which
     * readFormatVersion relies on. Returns null when the resource cannot be read.
     */
    private static DataInputStream openResourceStream(String resourcePath) {
        try {
            byte[] resourceData;
            if ((resourceData = readAllBytes(resourcePath)) == null) {
                return null;
            }
            ByteArrayInputStream byteStream = new ByteArrayInputStream(resourceData);
            return new DataInputStream(byteStream);
        } catch (Exception _ex) {
            return null;
        }
    }

    /**
     * Replaces the current scene. Format 1 names one animation file. Later formats name a sheet and
     * a list of animation files. Each animation file is loaded only if it is not already in
     * animationTables. Their names get a leading "/" and a trailing "2" before lookup.
     */
    public static void loadSceneData(String filePath) {
        // The previous scene tables are dropped before reading, so a failed load leaves no scene
        // loaded.
        clearSceneState();
        try {
            DataInputStream inStream;
            if ((inStream = openResourceStream(filePath)) != null) {
                sceneFormat = readFormatVersion(inStream);
                if (sceneFormat == 1) {
                    // Scene names map to resource paths, and both are read as strings.
                    sceneNames = readTypedTable(inStream, new String());
                    animationPaths = new String[1];
                    animationPaths[0] = new StringBuffer().append("/").append(readUtf(inStream)).append("2").toString();
                    loadAnimations(animationPaths[0]);
                } else {
                    readUtf(inStream);
                    sceneSheet = readUtf(inStream);
                    sceneSheet = sceneSheet.substring(0, sceneSheet.length() - 4);
                    sceneNames = readTypedTable(inStream, new String());
                    // The file count is a signed byte, so at most 127 files can be listed.
                    animationPaths = new String[inStream.readByte()];
                    for (int i = 0; i < animationPaths.length; i++) {
                        animationPaths[i] = new StringBuffer().append("/").append(readUtf(inStream)).append("2").toString();
                        // A file already loaded is kept as it is, with its start times and
                        // cursors. Because loadAnimations sets animationFormat and timeUnit, the
                        // last file actually loaded decides them.
                        if ((animationTables == null) || (animationTables.get(animationPaths[i]) == null)) {
                            loadAnimations(animationPaths[i]);
                        }
                    }
                }
                sceneAnimations = new Hashtable(5);
                // The scene's own buffers follow the list of files.
                readAnimationTable(inStream, sceneAnimations, null);
                inStream.close();
            }
        } catch (IOException _ex) {
        }
    }

    /**
     * Reads a count-prefixed list of buffers into table and restarts each at the current time. For
     * animation files the per-file table is reused and cleared. The buffers array is kept in order
     * in animationArrays, so type-5 slots can refer to buffers by index.
     */
    private static void readAnimationTable(DataInputStream stream, Hashtable table, String filePath) throws IOException {
        boolean isFileEntry;
        if (isFileEntry = table == animationTables) {
            if ((table = (Hashtable) animationTables.get(filePath)) == null) {
                table = new Hashtable(10);
                animationTables.put(filePath, table);
            }
            animationArrays.remove(filePath);
        }
        table.clear();
        Buffer[] buffers = new Buffer[readInt32LE(stream)];
        for (int i = 0; i < buffers.length; i++) {
            // Every ten buffers during loading, the screen is repainted and the repaint is
            // serviced at once, so the loading display keeps updating.
            if ((i % 10 == 0) && (GameScreen.loading)) {
                Volkodav.game.loadingShown = false;
                Volkodav.game.repaint();
                Volkodav.game.serviceRepaints();
            }
            Buffer buffer = new Buffer();
            buffers[i] = buffer;
            // Each record holds a name, a frameLength byte, the duration as a little-endian short,
            // a slot count with 16-bit slot offsets, a data length with that many bytes, and
            // finally the marker slot index.
            String key = readUtf(stream);
            buffer.frameLength = stream.readByte();
            buffer.duration = readInt16LE(stream);
            int shortCount = readInt32LE(stream);
            buffer.slots = new short[shortCount];
            for (int k = 0; k < shortCount; k++) {
                buffer.slots[k] = readInt16LE(stream);
            }
            int byteCount = readInt32LE(stream);
            buffer.data = new byte[byteCount];
            int readTotal = 0;
            // read may return fewer bytes than requested, so it is repeated until the whole block
            // has been read.
            while (readTotal != byteCount) {
                readTotal += stream.read(buffer.data, readTotal, byteCount - readTotal);
            }

            buffer.marker = readInt16LE(stream);
            table.put(key, buffer);
            // For file entries, table is already the per-file table here, so setStartTime looks
            // the name up directly.
            setStartTime(key, filePath, System.currentTimeMillis(), table);
        }

        if (isFileEntry) {
            animationArrays.put(filePath, buffers);
        }
    }

    /**
     * The prototype value only selects the key type: an Integer reads int keys and a String reads
     * string keys. Any other prototype leaves the keys null, which Hashtable.put rejects. Values
     * are always strings.
     */
    private static Hashtable readTypedTable(DataInputStream stream, Object value) throws IOException {
        int count = readInt32LE(stream);
        Hashtable table = new Hashtable(count);
        for (int i = 0; i < count; i++) {
            Object key = null;
            if (value instanceof Integer) {
                key = new Integer(readInt32LE(stream));
            } else if (value instanceof String) {
                key = readUtf(stream);
            }
            table.put(key, readUtf(stream));
        }

        return table;
    }

    // maps single-byte Cyrillic codes to Unicode characters
    private static char decodeCyrillicChar(int charVal) {
        // Bytes 192 to 255 are shifted by 848, so 192 becomes 1040 and 255 becomes 1103. Three
        // other codes are mapped one by one, and every other value is returned unchanged.
        if (charVal >= 192 && charVal <= 255){
            return (char)(charVal + 848);
        }
    	switch (charVal) {
	    	case 168:
	                return 1045;
	    	
	    	case 184: 
	                return 1077;
	    
	    	case 185:
	                return 8470;
	    
	    	default:
	                return ((char) charVal);
        }
    }

    /**
     * index is a sheet index from indexOfSheet and glyphIndex a frame number in that sheet. The
     * frame's top-left corner is drawn at x, y.
     */
    public static void drawSprite(Graphics g, int index, int glyphIndex, int x, int y) {
        Bounds rect = frames[index][glyphIndex];
        drawClippedImage(g, getSheetImage(sheetNames[index]), x, y, rect.x, rect.y, rect.width, rect.height);
    }

    public static void setViewport(int x, int y, int width, int height) {
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    /**
     * Strings are a 4-byte length, swapped like readInt32LE, followed by one byte per character,
     * decoded as Cyrillic single bytes rather than UTF-8.
     */
    private static String readUtf(DataInputStream stream) throws IOException {
        int length = readInt32LE(stream);
        char[] chars = new char[length];
        for (int i = 0; i != chars.length; ++i) {
            chars[i] = decodeCyrillicChar(stream.read());
        }

        return new String(chars);
    }

    /**
     * The file stores this int low byte first. DataInputStream.readInt reads high byte first, so
     * the four bytes are reversed here. For example, file bytes 01 00 00 00
     * give readInt 0x01000000, and this returns 1.
     */
    private static int readInt32LE(DataInputStream stream) throws IOException {
        int val = stream.readInt();
        return ((val & 0xFF) << 24
                | ((val >> 8) & 0xFF) << 16
                | ((val >> 16) & 0xFF) << 8
                | ((val >> 24) & 0xFF));
    }

    /**
     * The same byte swap as readInt32LE, for 16 bits. File bytes 02 01 give readShort 0x0201, and
     * this returns 0x0102. The result is cast back to short, so values from 0x8000 up come out
     * negative.
     */
    private static short readInt16LE(DataInputStream stream) throws IOException {
        short value = stream.readShort();
        return (short) (((value & 0xFF) << 8) | ((value >> 8) & 0xFF));
    }

    /**
     * Returns a table filled by loadGeometry, or null for an unknown name.
     */
    public static Hashtable loadObjectTable(String tableName) {
        return (Hashtable) objectTables.get(tableName);
    }

    /**
     * Reverses packShorts for the upper half. The arithmetic shift keeps the sign, so 0xFFFE0007
     * gives -2.
     */
    public static int pathOffsetX(int value) {
        return value >> 16;
    }

    public static int pathOffsetY(int value) {
        // The lower half is sign and magnitude: bit 15 marks a negative value, so 0x8005 gives -5
        // and 0x0005 gives 5.
        int lo = value & 0xFFFF;
        return (lo & 0x8000) != 0 ? -(lo ^ 0x8000) : lo;
    }

    /**
     * Each row becomes an int array. Index 0 holds the type, and indices 1 and 2 hold its x and
     * y. Types 2 and 3 add one or two ints. Type 4 stores flag and count fields at
     * 4..7, and then the packed point lists from index 8. Index 7 holds the start of the second
     * list, or -1 when there is none. Type 5 is the same, with fields at 4..11 and lists from 12.
     * An unknown type leaves rowData null and fails on the assignment below.
     */
    public static void loadGeometry(String filePath) {
        clearObjectTables();
        try {
            DataInputStream inStream;
            if ((inStream = openResourceStream(filePath)) != null) {
                int tableCount = readInt32LE(inStream);
                objectTables = new Hashtable(tableCount);
                for (int i = 0; i < tableCount; i++) {
                    String tableName = readUtf(inStream);
                    int rowCount = readInt32LE(inStream);
                    Hashtable table = new Hashtable(rowCount);
                    for (int j = 0; j < rowCount; j++) {
                        // Each row starts with the type, name, x and y as little-endian strings
                        // and ints, followed by data that depends on the type.
                        int typeId = readInt32LE(inStream);
                        String rowName = readUtf(inStream);
                        int[] rowData = null;
                        int x = readInt32LE(inStream);
                        int y = readInt32LE(inStream);
                        switch (typeId) {
                            case 1: {
                                rowData = new int[3];
                                break;
                            }
                            case 2: {
                                rowData = new int[4];
                                rowData[3] = readInt32LE(inStream);
                                break;
                            }
                            case 3: {
                                rowData = new int[5];
                                rowData[3] = readInt32LE(inStream);
                                rowData[4] = readInt32LE(inStream);
                                break;
                            }
                            case 4: {
                                int flag1 = readInt32LE(inStream);
                                int count1 = readInt32LE(inStream);
                                int[] arr1 = new int[count1];
                                for (int k = 0; k < count1; k++) {
                                    short v1 = readInt16LE(inStream);
                                    short v2 = readInt16LE(inStream);
                                    // Each point is two 16-bit values packed by packShorts, which
                                    // pathOffsetX and pathOffsetY decode.
                                    arr1[k] = packShorts(v1, v2);
                                }
                                int count2 = 0;
                                int[] arr2 = null;
                                if (flag1 != 0) {
                                    count2 = readInt32LE(inStream);
                                    arr2 = new int[count2];
                                    for (int k = 0; k < count2; k++) {
                                        short v1 = readInt16LE(inStream);
                                        short v2 = readInt16LE(inStream);
                                        arr2[k] = packShorts(v1, v2);
                                    }
                                }
                                // Three points in the first list and two in the second give 8 + 3
                                // + 2 = 13 ints, and the second list starts at index 11.
                                int totalLen = 8 + count1 + (flag1 != 0 ? count2 : 0);
                                rowData = new int[totalLen];
                                rowData[7] = -1;
                                rowData[6] = count2;
                                rowData[4] = flag1;
                                rowData[5] = count1;
                                System.arraycopy(arr1, 0, rowData, 8, count1);
                                int offset = 8 + count1;
                                if (flag1 != 0) {
                                    rowData[7] = offset;
                                    System.arraycopy(arr2, 0, rowData, offset, count2);
                                }
                                break;
                            }
                            case 5: {
                                int flag1 = readInt32LE(inStream);
                                int flag2 = readInt32LE(inStream);
                                int flag3 = readInt32LE(inStream);
                                int count1 = readInt32LE(inStream);
                                int[] arr1 = new int[count1];
                                for (int k = 0; k < count1; k++) {
                                    short v1 = readInt16LE(inStream);
                                    short v2 = readInt16LE(inStream);
                                    arr1[k] = packShorts(v1, v2);
                                }
                                int count2 = 0;
                                int[] arr2 = null;
                                if (flag1 != 0) {
                                    count2 = readInt32LE(inStream);
                                    arr2 = new int[count2];
                                    for (int k = 0; k < count2; k++) {
                                        short v1 = readInt16LE(inStream);
                                        short v2 = readInt16LE(inStream);
                                        arr2[k] = packShorts(v1, v2);
                                    }
                                }
                                int count3 = 0;
                                int[] arr3 = null;
                                if (flag2 != 0) {
                                    count3 = readInt32LE(inStream);
                                    arr3 = new int[count3];
                                    for (int k = 0; k < count3; k++) {
                                        short v1 = readInt16LE(inStream);
                                        short v2 = readInt16LE(inStream);
                                        arr3[k] = packShorts(v1, v2);
                                    }
                                }
                                // With lists of 3, 2 and 4 points and both flags set, the row has
                                // 12 + 9 = 21 ints. The second list starts at 15 and the third at
                                // 17.
                                int totalLen = 12 + count1 + (flag1 != 0 ? count2 : 0) + (flag2 != 0 ? count3 : 0);
                                rowData = new int[totalLen];
                                rowData[10] = -1;
                                rowData[11] = -1;
                                rowData[4] = flag1;
                                rowData[5] = flag2;
                                rowData[6] = flag3;
                                rowData[7] = count1;
                                rowData[8] = count2;
                                rowData[9] = count3;
                                System.arraycopy(arr1, 0, rowData, 12, count1);
                                int offset = 12 + count1;
                                if (flag1 != 0) {
                                    rowData[10] = offset;
                                    System.arraycopy(arr2, 0, rowData, offset, count2);
                                    offset += count2;
                                }
                                if (flag2 != 0) {
                                    rowData[11] = offset;
                                    System.arraycopy(arr3, 0, rowData, offset, count3);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        rowData[0] = typeId;
                        rowData[1] = x;
                        rowData[2] = y;
                        table.put(rowName, rowData);
                    }
                    objectTables.put(tableName, table);
                }
                inStream.close();
            }
        } catch (IOException _ex) {
        }
    }

    /**
     * hi goes in the upper 16 bits, and a negative lo is stored as its magnitude with bit 15 set,
     * so packShorts(3, -5) gives 0x00038005.
     */
    private static int packShorts(short hi, short lo) {
        int value = 0;
        // A negative hi fills the upper bits here, but the shift below moves them out, so
        // packShorts(-2, 7) gives 0xFFFE0007.
        value |= hi;
        value <<= 16;
        if (lo < 0) {
            value |= 0x8000;
            lo = (short) (lo * -1);
        }
        value |= lo;
        return value;
    }

    public static void clearObjectTables() {
        objectTables = null;
    }

    public static void loadPackedImages(String filePath) {
        clearPackedImages();
        try {
            DataInputStream inStream;
            if ((inStream = openResourceStream(filePath)) != null) {
                // The header int sets bitDepthMode for every image in the file.
                bitDepthMode = readInt32LE(inStream);
                int count = readInt32LE(inStream);
                packedImages = new Hashtable(count);
                for (int i = 0; i < count; i++) {
                    // Each entry is stored as width, height, bits per pixel, stride and pixel
                    // bytes, which is the layout cellValue reads.
                    Object[] params = new Object[5];
                    String key = readUtf(inStream);
                    Integer width = new Integer(readInt32LE(inStream));
                    Integer height = new Integer(readInt32LE(inStream));
                    Integer bpp = new Integer(readInt32LE(inStream));
                    Integer stride = new Integer(readInt32LE(inStream));
                    int dataLen = readInt32LE(inStream);
                    byte[] pixels = new byte[dataLen];
                    for (int j = 0; j < pixels.length; j++) {
                        pixels[j] = inStream.readByte();
                    }

                    params[0] = width;
                    params[1] = height;
                    params[2] = bpp;
                    params[3] = stride;
                    params[4] = pixels;
                    packedImages.put(key, params);
                }
            }
        } catch (Exception _ex) {
        }
    }

    public static void clearPackedImages() {
        packedImages = null;
    }

    public static int cellValue(int x, int y, Object[] dimensions) {
        int width = ((Integer) dimensions[0]).intValue();
        int height = ((Integer) dimensions[1]).intValue();
        int bpp = ((Integer) dimensions[2]).intValue();
        int stride = ((Integer) dimensions[3]).intValue();
        // x and y are divided by stride, so each stored cell covers a block stride pixels wide and
        // high. With stride 4, point (9, 2) reads cell (2, 0).
        int col = x / stride;
        int row = y / stride;
        byte[] pixels = (byte[]) dimensions[4];
        if ((col < 0) || (col >= width) || (row < 0) || (row >= height)) {
            return -1;
        } else if (1 == bitDepthMode) {
            // Cells are packed row by row, with the most significant bits first. At 2 bits per
            // cell, cell 5 of row 0 lies in byte 10 >> 3 = 1 with a shift of (3 - 1) * 2 = 4, so
            // bits 5 and 4 of byte 1 are returned.
            int bitIndex = row * width + col;
            int byteIndex = bitIndex * bpp >> 3;
            if (1 == bpp) {
                return (pixels[byteIndex] >> (7 - (bitIndex & 7))) & 1;
            }
            if (2 == bpp) {
                return (pixels[byteIndex] >> ((3 - (bitIndex & 3)) << 1)) & 3;
            }
            if (4 == bpp) {
                return (pixels[byteIndex] >> ((1 - (bitIndex & 1)) << 2)) & 15;
            }
            if (3 == bpp) {
                // A three-bit cell can cross a byte boundary, so i counts single bits and one bit
                // is read at a time. Cell 2 starts at bit 6, so two bits come from byte 0 and the
                // last from the top bit of byte 1.
                int i = bitIndex + (bitIndex << 1);
                int value = 0;
                for (int shift = 2; shift >= 0; shift--) {
                    value |= ((pixels[byteIndex] & (128 >> (i & 7))) >> (7 - (i & 7))) << shift;
                    if (0 == (++i & 7)) {
                        byteIndex += 1;
                    }
                }
                return value;
            }
            // Other depths return -1, as does every read when bitDepthMode is not 1.
            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Returns the five-element entry that cellValue expects, or null for an unknown path.
     */
    public static Object[] getPackedImage(String resourcePath) {
        return (Object[]) packedImages.get(resourcePath);
    }

    public static int random(int max) {
        if (max <= 0) {
            return 0;
        }
        // The current time is added to the seed on every call, so results differ between runs
        // without explicit seeding. The remainder lies strictly between -max and max, so Math.abs
        // gives 0 to max - 1.
        randomSeed = ((randomSeed + System.currentTimeMillis()) * 214013L + 2531011L);
        return Math.abs((int) ((randomSeed >> 16) % max));
    }

    private static byte[] readResourceBytes(MIDlet midlet, String resourcePath) {
        InputStream resourceStream = null;
        try {
            // A missing resource gives a null stream, so the read throws and the method returns
            // null. loadStrings uses this as an existence test.
            resourceStream = midlet.getClass().getResourceAsStream(resourcePath);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            for (int b = resourceStream.read(); b >= 0; b = resourceStream.read()) {
                output.write(b);
            }
            return output.toByteArray();
        } catch (Exception _ex) {
        } finally {
            try {
                if (resourceStream != null) {
                    resourceStream.close();
                }
            } catch (Throwable _ex) {
            }
        }
        return (null);
    }

    public static void loadStrings(MIDlet midlet) {
        for (int i = 0; i < languageCodes.length; i++) {
            if (readResourceBytes(midlet, new StringBuffer().append(languageCodes[i]).append(".str").toString()) == null) {
                languageCodes[i] = null;
            }
        }

        if (languageCode == null) {
            String code = null;
            try {
                // When the property is absent, code is null and the lookup asks for "null.str",
                // which clears it.
                code = midlet.getAppProperty("Language");
                if (readResourceBytes(midlet, new StringBuffer().append(code).append(".str").toString()) == null) {
                    code = null;
                }
            } catch (Exception _ex) {
            }

            if (code == null) {
                try {
                    code = System.getProperty("microedition.locale");
                } catch (Exception _ex) {
                }
                if (code == null) {
                    // "ru" is used when no other choice has a string file.
                    languageCode = "ru";
                } else {
                    // Only the first two characters of the locale are used, so "de-DE" becomes
                    // "de".
                    code = code.substring(0, 2);
                    if (readResourceBytes(midlet, new StringBuffer().append(code).append(".str").toString()) == null) {
                        code = null;
                    }
                    if (code == null) {
                        languageCode = "ru";
                    } else {
                        languageCode = code;
                    }
                }
            } else {
                languageCode = code;
            }
        }
        loadStringTable(midlet, new StringBuffer().append(languageCode).append(".str").toString());
    }

    private static void loadStringTable(MIDlet midlet, String resourcePath) {
        try {
            byte[] data;
            // The first two bytes give a big-endian string count, so bytes 01 02 mean 258 strings.
            // Zero-terminated strings follow. Any error, including a missing resource, leaves the
            // strings read so far.
            strings = new String[((data = readResourceBytes(midlet, resourcePath))[1] & 0xFF) + ((data[0] & 0xFF) << 8)];
            for (int i = 0, offset = 2; i < strings.length; i++) {
                // The terminator is searched for over at most 5000 bytes from the start of each
                // string.
                for (int j = 0; j < 5000; j++) {
                    if (data[offset + j] == 0) {
                        strings[i] = decodeUtf8(data, offset, j);
                        offset += j + 1;
                        break;
                    }
                }
            }
        } catch (Exception _ex) {
        }
    }

    private static String decodeUtf8(byte[] data, int start, int length) {
        StringBuffer builder = new StringBuffer();
        int i = 0;
        while (i < length) {
            int value;
            // Only one-byte and two-byte sequences are combined: the lead byte's low six bits
            // become bits 6 to 11 and the next byte's low six bits are added. Bytes D0 9F give
            // 0x400 | 0x1F = 0x41F.
            if (((value = data[i + start]) & 128) != 0) {
                if ((++i) < length) {
                    value = ((value << 6) & 0xFC0) | data[i + start] & 63;
                }
            }
            builder.append((char) value);
            i++;
        }
        return builder.toString();
    }

    public static String text(int index) {
        return strings[index];
    }

    public static DataInputStream openStream(String path) {
        try {
            InputStream resourceStream = null;

            // The path is resolved through java.lang.Object, so it must be absolute. Returns null
            // when the resource is missing or cannot be opened.
            if ((resourceStream = Class.forName("java.lang.Object").getResourceAsStream(path)) == null) {
                return null;
            }
            return new DataInputStream(resourceStream);
        } catch (Exception _ex) {
        }
        return null;
    }

    private static boolean openInputStream(String path) throws IOException {
        inputStream = openStream(path);

        if (inputStream != null) {
            return true;
        }
        return false;
    }

    public static boolean readRecord(String storeName, int recordId) {
        boolean result = true;
        try {
            RecordStore store = null;
            try {
                // The store is opened without creating it, so a missing store or record returns
                // false. The record is held in a byte-array stream, so reading continues after the
                // store is closed, through readInputByte and then closeInputStream.
                store = RecordStore.openRecordStore(storeName, false);
                byte record[] = store.getRecord(recordId);
                inputStream = new DataInputStream(new ByteArrayInputStream(record));
            } finally {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
        } catch (RecordStoreException _ex) {
            result = false;
        }
        return result;
    }

    public static void resetOutputBuffer() {
        outputBuffer = new ByteArrayOutputStream();
        outputStream = new DataOutputStream(outputBuffer);
    }

    /**
     * Stores outputBuffer's bytes, so resetOutputBuffer and the writeByte calls must come first.
     */
    public static int writeRecord(String storeName, int recordId) {
        int result = 0;
        try {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore(storeName, true);
                byte[] data = outputBuffer.toByteArray();
                // An id below 1 appends a new record and returns its id.
                if (recordId < 1) {
                    result = store.addRecord(data, 0, data.length);
                } else {
                    // Otherwise the store is padded with one-byte records until the id exists.
                    // With one record and id 3, records 2 and 3 are added and record 3 is then
                    // overwritten.
                    while (store.getNumRecords() < recordId) {
                        store.addRecord(new byte[]{1}, 0, 1);
                    }
                    store.setRecord(recordId, data, 0, data.length);
                    result = recordId;
                }
            } finally {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
        } catch (RecordStoreException ex) {
            // -1 reports a record-store failure.
            result = -1;
        }
        return result;
    }

    public static void closeInputStream() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException _ex) {
            }
            inputStream = null;
        }
    }

    public static void writeByte(int value) throws IOException {
        outputStream.writeByte(value);
    }

    private static int readInputBytes(byte[] buffer, int offset, int length) throws IOException {
        return inputStream.read(buffer, offset, length);
    }

    public static byte readInputByte() throws IOException {
        return inputStream.readByte();
    }

    /**
     * Uses the shared inputStream, so it replaces and finally closes any stream opened by
     * readRecord.
     */
    private static byte[] readAllBytes(String filePath) throws IOException {
        if (!openInputStream(filePath)) {
            return null;
        }
        byte[] buffer = new byte[0];
        int t = 0;

        while (true) {
            // The buffer grows by 1000 bytes whenever it is full, and the result is trimmed to the
            // bytes actually read.
            if (t == buffer.length) {
                byte[] newBuffer = new byte[t + 1000];
                System.arraycopy(buffer, 0, newBuffer, 0, t);
                buffer = newBuffer;
            }
            int n = readInputBytes(buffer, t, buffer.length - t);

            if (n <= 0) {
                closeInputStream();
                byte[] result = new byte[t];
                System.arraycopy(buffer, 0, result, 0, t);
                return result;
            }
            t = t + n;
        }
    }

    public static int clamp(int value, int min, int max) {
        // max is applied first, so when min is larger than max the result is min.
        int result = (value > max) ? max : value;
        return result < min ? min : result;
    }

    public static int sqrt(int value) {
        // Starts from a rough guess chosen by magnitude, then applies Newton steps. Because +
        // binds tighter than >>, each step is (result + value / result) / 2. For 200 the guess 22
        // gives 15, then 14, where it stays. For 0 the value reaches 0 and returns early.
        int result = (value > 1000000) ? 2236
                : ((value > 100000) ? (710) : ((value > 10000) ? (223) : ((value > 1000) ? (70) : ((value > 100) ? (22) : (7)))));
        for (int i = 0; i < 20; i++) {
            if (result == 0) {
                return result;
            }
            result = result + value / result >> 1;
        }
        return result;
    }

    private static int readFormatVersion(DataInputStream inStream) throws IOException {
        int version = readInt32LE(inStream);
        // 1 and values from 30 up are version headers. Any other value means the file has no
        // header. The stream is then reset, which returns a byte-array stream to its start when no
        // mark was set, and the bytes are read again as format-1 data.
        if ((version == 1) || (version >= 30)) {
            return version;
        }
        version = 1;
        inStream.reset();
        return version;
    }

    private static Bounds[] buildFrames(String sheetName, Hashtable frameTable) {
        // The array is sized by the highest frame number, so gaps stay null. Frame numbers 0, 2
        // and 5 give an array of length 6. An empty sheet gives a single null entry.
        int maxIndex = 0;
        Hashtable sheetTable;
        Enumeration lastRow = (sheetTable = (Hashtable) frameTable.get(sheetName)).keys();
        while (lastRow.hasMoreElements()) {
            int rowIndex;
            if ((rowIndex = ((Integer) lastRow.nextElement()).intValue()) > maxIndex) {
                maxIndex = rowIndex;
            }
        }
        Bounds[] result = new Bounds[maxIndex + 1];
        Enumeration rowEnum = sheetTable.keys();
        while (rowEnum.hasMoreElements()) {
            Integer rowKey;
            result[(rowKey = (Integer) rowEnum.nextElement()).intValue()] = (Bounds) sheetTable.get(rowKey);
        }

        return result;
    }

    public static void loadSheets(MIDlet midlet, String resourcePath) {
        try {
            Hashtable sheetMap = new Hashtable();
            InputStream resourceStream = midlet.getClass().getResourceAsStream(resourcePath);
            DataInputStream stream = new DataInputStream(resourceStream);
            // The file holds a skipped string and a sheet count, then for each sheet its name,
            // frame count and frames as number, x, y, width and height, all little-endian.
            readUtf(stream);
            frames = new Bounds[(sheetNames = new String[readInt32LE(stream)]).length][];
            for (int i = 0; i != sheetNames.length; i++) {
                Hashtable frameMap = new Hashtable();
                String sheetName = readUtf(stream);
                int frameCount = readInt32LE(stream);
                String baseName = sheetName.substring(0, sheetName.length() - 4);
                sheetNames[i] = baseName;
                for (int j = 0; j != frameCount; ++j) {
                    int k = readInt32LE(stream);
                    int x = readInt32LE(stream);
                    int y = readInt32LE(stream);
                    int w = readInt32LE(stream);
                    int h = readInt32LE(stream);
                    frameMap.put(new Integer(k), new Bounds(x, y, w, h));
                }
                sheetMap.put(baseName, frameMap);
            }

            for (int i = 0; i < sheetNames.length; ++i) {
                frames[i] = buildFrames(sheetNames[i], sheetMap);
            }
            // No images are loaded here; getSheetImage fills this array on first use.
            sheetImages = new Image[sheetNames.length];
            stream.close();
        } catch (IOException ex) {
            System.err.println(ex.toString());
        }
    }

    /**
     * Draws the width-by-height region at srcX, srcY of image so that it lands at x, y, limited to
     * the current clip, and restores the clip afterwards.
     */
    private static void drawClippedImage(Graphics gc, Image image, int x, int y, int srcX, int srcY, int width, int height) {
        int origDstX = x;
        int origDstY = y;

        int clipX = gc.getClipX();
        int clipY = gc.getClipY();
        int clipWidth = gc.getClipWidth();
        int clipHeight = gc.getClipHeight();

        // With a clip starting at 0, x = -5 and width 20, the right edge 15 remains, so a region
        // 15 wide is drawn from 0.
        if (x < clipX) {
            int right = x + width;
            if (right <= clipX) {
                return;
            }
            width = right - clipX;
            x = clipX;
        }
        if (y < clipY) {
            int bottom = y + height;
            if (bottom <= clipY) {
                return;
            }
            height = bottom - clipY;
            y = clipY;
        }

        if (y + height >= clipY + clipHeight) {
            height = clipY + clipHeight - y;
        }

        if (x + width >= clipX + clipWidth) {
            width = clipX + clipWidth - x;
        }

        if (x >= clipX + clipWidth) {
            return;
        }
        if (y >= clipY + clipHeight) {
            return;
        }
        if (x < clipX) {
            width -= clipX - x;
            x = clipX;
        }
        if (x + width > clipX + clipWidth) {
            width -= x + width - (clipX + clipWidth);
        }
        if (width <= 0) {
            return;
        }

        if (y < clipY) {
            height -= clipY - y;
            y = clipY;
        }
        if (y + height > clipY + clipHeight) {
            height -= y + height - (clipY + clipHeight);
        }
        if (height <= 0) {
            return;
        }

        gc.setClip(x, y, width, height);
        // The whole image is drawn shifted so that the source corner falls at the requested point,
        // and the temporary clip shows only the wanted region.
        gc.drawImage(image, origDstX - srcX, origDstY - srcY, Graphics.TOP | Graphics.LEFT);

        gc.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static int indexOfSheet(String sheetName) {
        for (int i = 0; i < sheetNames.length; ++i) {
            // Names are compared exactly and without extension. Returns -1 when the name is
            // missing.
            if (sheetNames[i].equals(sheetName)) {
                return i;
            }
        }
        return -1;
    }

    public static Image getSheetImage(String sheetName) {
        int sheetIndex;
        // A name missing from sheetNames is loaded on every call and never cached.
        if ((sheetIndex = indexOfSheet(sheetName)) < 0) {
            return loadImage(sheetName);
        }
        if (sheetImages[sheetIndex] != null) {
            return sheetImages[sheetIndex];
        }
        System.gc();
        sheetImages[sheetIndex] = loadImage(sheetName);
        System.gc();
        return sheetImages[sheetIndex];
    }

    public static Image loadImage(String imageName) {
        Image img = null;
        try {
            img = Image.createImage(new StringBuffer().append("/").append(imageName).append(".png").toString());
        } catch (IOException e) {
        }

        return img;
    }

    public static void unloadUnusedSheets() {
        for (int i = 0; i < sheetImages.length; ++i) {
            // Three named sheets keep their images, and all others are dropped until getSheetImage
            // loads them again. A name that is absent gives -1 and protects nothing.
            if ((i != indexOfSheet("Geroi-anim")) && (i != indexOfSheet("shrift_rus")) && (i != indexOfSheet("narezka"))) {
                sheetImages[i] = null;
            }
        }
        System.gc();
    }

    public static String[] wrapText(String text, byte fontId, int maxWidth) {
        String[] lines = null;
        Vector resultLines = new Vector();
        char[] textChars = text.toCharArray();
        int lineCount = 0;
        int currentIndex = 0;
        int maxLineWidth = 0;

        while (currentIndex < textChars.length) {
            int lineStart = currentIndex;
            int lineEnd = 0;
            int currentWidth = 0;
            int lastSpace = -1;
            int headEnd = -1;

            // Characters are added while the width so far fits, each costing its advance plus 1
            // pixel of spacing.
            while (currentWidth <= maxWidth) {
                lineEnd = currentWidth;
                currentWidth += getCharAdvance(fontId, textChars[currentIndex]) + 1;
                if (textChars[currentIndex] == 32) {
                    lastSpace = currentIndex;
                } else if (".-\\/".indexOf(textChars[currentIndex]) >= 0) {
                    headEnd = currentIndex;
                } else if (textChars[currentIndex] == 10) {
                    lastSpace = currentIndex;
                    break;
                }
                currentIndex++;

                if (currentIndex >= textChars.length) {
                    lastSpace = currentIndex;
                    lineEnd = currentWidth;
                    break;
                }
            }

            // The break goes after the last space or newline. Failing that, it goes just after the
            // last '.', '-', '\' or '/', and otherwise before the character that overflowed. With
            // every advance at 5 and maxWidth 15, "ab cd" becomes "ab" and "cd", and "abcd" also
            // becomes "ab" and "cd".
            int lineLength = (lastSpace >= 0 ? lastSpace : headEnd >= 0 ? headEnd + 1 : currentIndex - 1) - lineStart;
            resultLines.addElement(lineLength != 0 ? String.valueOf(textChars, lineStart, lineLength) : "");
            maxLineWidth = Math.max(maxLineWidth, lineEnd);
            currentIndex = lineStart + lineLength;
            lineCount++;

            // A space or newline at the break is dropped instead of starting the next line.
            if (lastSpace >= 0) {
                currentIndex++;
            }
        }

        // Empty text gives null rather than an empty array.
        if (lineCount > 0) {
            lines = new String[lineCount];
            for (int i = 0; i < lineCount; i++) {
                lines[i] = (String) resultLines.elementAt(i);
            }
        }

        return lines;
    }

    private static int getCharAdvance(byte group, char ch) {
        int glyphIndex = charToGlyphIndex(ch);
        if (glyphIndex < 0) {
            glyphIndex = charToGlyphIndex(getFallbackChar());
        }
        // A character with no glyph takes the width of the fallback glyph.
        return (byte) frames[fontSheetIndex][glyphIndex].width;
    }

    private static char getFallbackChar() {
        // Character 52 is '4', which charToGlyphIndex maps to glyph 44.
        return 52;
    }

    /**
     * Line height is taken from the fallback glyph's height. Only font slot 0 exists, so drawLines
     * and drawString must be passed 0.
     */
    public static void initFontMetrics() {
        fontSheetIndex = (byte) indexOfSheet("shrift_rus");
        fontHeights = new byte[1];
        for (byte i = 0; i < 1; i++) {
            fontHeights[i] = (byte) frames[fontSheetIndex][charToGlyphIndex(getFallbackChar())].height;
        }
    }

    private static int charToGlyphIndex(char c) {
        int result = -1;
        // Upper-case Cyrillic letters from U+0410 to U+042F and upper-case Latin letters are
        // folded to lower case first, so both cases share glyphs.
        if ((c >= '\u0410') && (c <= '\u042f')) {
            c = (char) (c + 32);
        } else if ((c >= ('A')) && (c <= ('Z'))) {
            c = (char) (c + 32);
        }
        // Lower-case Cyrillic letters map to glyphs 0 to 31, digits to 40 to 49, punctuation to 50
        // to 62 and to 65, 66, 76 and 77, and Latin letters to 78 to 103. 'Q' becomes 'q' and
        // glyph 94, and '7' is glyph 47. Any other character, including U+0401, gives -1.
        if ((c >= ('0')) && (c <= ('9'))) {
            result = 40 + (c - '0');
        } else if ((c >= '\u0430') && (c <= '\u044f')) {
            result = 0 + (c - '\u0430');
        } else if ((c >= ('a')) && (c <= ('z'))) {
            result = 78 + (c - 'a');
        } else if (c == ('$')) {
            result = 50;
        } else if (c == ('.')) {
            result = 51;
        } else if (c == (',')) {
            result = 52;
        } else if (c == (':')) {
            result = 53;
        } else if (c == (';')) {
            result = 54;
        } else if (c == ('+')) {
            result = 55;
        } else if (c == ('-')) {
            result = 56;
        } else if (c == ('!')) {
            result = 57;
        } else if (c == ('?')) {
            result = 58;
        } else if (c == ('#')) {
            result = 59;
        } else if (c == ('*')) {
            result = 60;
        } else if (c == ('/')) {
            result = 61;
        } else if (c == ('%')) {
            result = 62;
        } else if (c == ('(')) {
            result = 65;
        } else if (c == (')')) {
            result = 76;
        } else if (c == ('<')) {
            result = 66;
        } else if (c == ('>')) {
            result = 77;
        }
        return result;
    }

    public static int stringWidth(String text, byte group) {
        int result = 0;
        for (int i = 0; i < text.length(); i++) {
            result += getCharAdvance(group, text.charAt(i)) + 1;
        }
        // The spacing after the last character is removed, so "ab" with advances of 5 measures 6 +
        // 6 - 1 = 11, and an empty string measures -1.
        result--;
        return result;
    }

    /**
     * Draws lines from startLine while each whole line fits in h, and returns the index of the
     * first line not drawn, so a caller can continue from there on the next page. fontSpacing is
     * used as the font slot.
     */
    public static int drawLines(Graphics g, String[] lines, int x, int y, int h, int fontSpacing, int startLine) {
        byte glyphHeight = fontHeights[fontSpacing];
        int lineY = y;
        int i = startLine;
        int bottom = y + h;
        while ((i < lines.length) && (lineY + glyphHeight <= bottom)) {
            drawString(g, x, lineY, lines[i], fontSpacing);
            ++i;
            lineY += glyphHeight;
        }

        return i;
    }

    public static void drawString(Graphics graphics, int x, int y, String text, int fontIndex) {
        if (text == null) {
            return;
        }
        int glyphIndex = 0;
        Bounds[] fontFrames = frames[indexOfSheet("shrift_rus")];
        Image img = getSheetImage("shrift_rus");
        Bounds gr = null;
        byte glyphHeight = fontHeights[fontIndex];
        char currentChar = 0;
        // A character with no glyph advances by the fallback glyph's width, without the extra
        // pixel.
        int charWidth = fontFrames[charToGlyphIndex(getFallbackChar())].width;
        for (int i = 0; i != text.length(); i++) {
            currentChar = text.charAt(i);
            if (((glyphIndex = charToGlyphIndex(currentChar)) < 0) || (fontFrames[glyphIndex] == null)) {
                x += charWidth;
            } else {
                gr = fontFrames[glyphIndex];
                // Glyphs are centred vertically in the line, so a line height of 10 and a glyph
                // height of 6 give an offset of 2.
                int offsetY = (glyphHeight - gr.height) / 2;
                drawClippedImage(graphics, img, x, y + offsetY, gr.x, gr.y, gr.width, gr.height);
                x++;
                x += gr.width;
            }
        }
    }

    /**
     * Reads four bytes from a byte array most significant byte first. Bytes 00 00 01 02 give 258. Keyframe times and values inside animation buffers use this order,
     * unlike the stream readers above.
     */
    private static int readInt32BE(byte[] data, int offset) {
        int result = 0;
        for (int i = 0; i < 4; i++) {
            result += (data[i + offset] & 0xFF) << ((4 - 1 - i) * 8);
        }
        return result;
    }

    /**
     * Bytes 01 02 give 258. The sum is cast to short, so a first byte of 0x80 or above gives a
     * negative result.
     */
    private static short readInt16BE(byte[] data, int offset) {
        short result = 0;
        for (int i = 0; i < 2; i++) {
            result = (short) (result + ((data[i + offset] & 0xFF) << ((2 - 1 - i) * 8)));
        }
        return result;
    }
}
