/*
 * MIDlet entry point. The constructor stores the instance and builds the GameScreen. startApp
 * loads strings and options and starts the game only while thread is null. Static fields share the
 * instance, game state and vibration setting with the rest of the program. Only levelIndex is
 * persisted, as a one-byte record.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Volkodav extends MIDlet {

    private static Volkodav instance;
    public static GameScreen game;
    public static Thread thread;
    /**
     * Starts at -1; MenuScreen reads state 1 to choose between pause-menu and main-menu behaviour.
     */
    public static byte state = -1;
    public static boolean ready = true;
    public static Display display;

    public static final byte VIBRATE_OFF = 0;
    public static final byte VIBRATE_ON = 1;    
    public static byte vibrateMode;

public Volkodav() {
        instance = this;
        game = new GameScreen(instance);
    }

    public final void startApp() throws MIDletStateChangeException {
        // Setup runs only while thread is null, so a later startApp call does not repeat it once
        // thread is set.
        if (thread == null) {
            Engine.loadStrings(instance);
            loadOptions();
            game.start();
        }
    }

    public final void pauseApp() {
    }

    /**
     * Runs the garbage collector and waits 200 ms before signalling that the MIDlet is destroyed.
     */
    public final synchronized void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        System.gc();
        try {
            Thread.sleep(200);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        notifyDestroyed();
    }

    /**
     * Frees the sprite sheets the next level or menu may not need; Engine keeps the hero, font
     * and frame sheets.
     */
    public static void releaseResources() {
        Engine.unloadUnusedSheets();
    }

    public static Volkodav get() {
        return instance;
    }

    /**
     * Vibration is reset to on at every call, since it is not stored. Returns true only when the
     * record exists and its byte could be read; the input stream is closed either way.
     */
    public static boolean loadOptions() {
        boolean ret = false;
        vibrateMode = VIBRATE_ON;
        if (Engine.readRecord("options", 1)) {
            try {
                GameScreen.levelIndex = Engine.readInputByte();
                ret = true;
            } catch (IOException ex) {
            }
            Engine.closeInputStream();
        }
        return ret;
    }

    /**
     * Writes a single byte, levelIndex, as record 1 of "options"; a write failure is dropped
     * silently.
     */
    public static void saveOptions() {
        Engine.resetOutputBuffer();
        try {
            Engine.writeByte(GameScreen.levelIndex);
            Engine.writeRecord("options", 1);
        } catch (IOException ex) {
        }
    }
    
    
    
    /**
     * Vibrates only while vibrateMode is VIBRATE_ON; any Throwable from the display call is
     * ignored.
     */
    public static void vibrate(int duration) {
        if (Volkodav.vibrateMode == Volkodav.VIBRATE_ON) {
            try {
                display.vibrate(duration);
            } catch (Throwable e) {
                // ignore
            }

        }
    }
}
