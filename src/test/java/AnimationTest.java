import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import org.junit.Test;

/**
 * The key rules of Engine that animations and cutscenes rest on, on one marker slot laid out as
 * the animation and scene files have it.
 */
public class AnimationTest {

    /**
     * A marker slot (type 2) whose x, y and visibility offsets all point at one track of the given
     * (time, value) keys: one byte each in the compact formats, four in formats 1 and 31.
     */
    private static byte[] marker(boolean big, int... keys) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[]{16, 2, 0, 0, 3, 10, 16, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        // The track's key count is the number of (time, value) pairs, half the keys given.
        out.write(new byte[]{0, 0, (byte) (keys.length / 2)});
        for (int key : keys) {
            if (big) {
                out.writeInt(key);
            } else {
                // writeByte keeps the low 8 bits, so a time such as 130 becomes a byte that reads
                // negative when taken as signed.
                out.writeByte(key);
            }
        }
        return bytes.toByteArray();
    }

    private static void scene(int format, int frameLength, int duration, byte[] marker) {
        Buffer scene = new Buffer();
        scene.frameLength = (byte) frameLength;
        scene.duration = duration;
        scene.slots = new short[]{0};
        scene.data = marker;
        scene.marker = 0;
        // A fresh table each time, so each test sees only its own scene "s".
        Engine.sceneAnimations = new Hashtable();
        Engine.sceneAnimations.put("s", scene);
        Engine.sceneFormat = format;
    }

    @Test
    public void compactKeyTimesPast127AreLaterFramesAndNotSkipped() throws Exception {
        byte[] data = marker(false, 0, 0, 120, 100, 130, 100, 200, 0);
        // Time 125 lies between the keys at 120 and 130, both 100. The result is 100 only if 130
        // is read as a later frame.
        Engine.evaluateKeys(data, data, 0, 0, 0, 125, 30);
        assertEquals(100, Engine.interpolatedValue);
    }

    @Test
    public void aLoopingSceneInFramesWrapsToItsFirstFrameOneFramePastItsEnd() throws Exception {
        // Format 31: the length is 3000 ms, keys are 50 ms frames, so frame 61 is frame 0 again.
        scene(31, 50, 3000, marker(true, 0, 0, 60, 60));
        // The scene starts at 1000, so the time given is 61 frames of 50 ms past its start.
        Engine.drawSceneAnimation(null, "s", 1000L + 61 * 50, 1000L, true, false);
        assertEquals(0, Engine.interpolatedValue);
    }

    @Test
    public void theMarkerOfAMillisecondSceneIsReadAtTheTimeRoundedDownToItsKind() throws Exception {
        scene(1, 50, 1000, marker(true, 0, 0, 100, 100, 1000, 1000));
        // At 137 ms past the start, linear keys would give 137. Getting 100 shows the time was
        // rounded down before the keys were read.
        assertEquals(100, Engine.sceneCoordinate("s", 1137L, 1000L, true, false));
    }
}
