/*
 * Keeps a static list of sounds and plays one at a time. allocate sizes three parallel arrays, and
 * register appends entries, adding a file extension based on the type. play closes any current
 * player and builds a new one from the chosen entry; stop releases it. The enabled flag gates only
 * play; stop works whatever it holds.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer {

    /**
     * Read only by play and isEnabled; setEnabled changes it without stopping a sound.
     */
    public static boolean enabled = true;
    public static Player player;
    public static int current = 0;
    /**
     * Next free slot for register; more register calls than the allocated size throw
     * ArrayIndexOutOfBoundsException.
     */
    public static int count = 0;
    public static String[] names;
    public static int[] types;
    public static int[] loops;

    public static void allocate(int size) {
        names = new String[size];
        types = new int[size];
        loops = new int[size];
    }

    /**
     * Adds the type's extension, so "title" with type 3 becomes "title.wav"; a type not listed
     * keeps the name unchanged.
     */
    public static void register(String filename, int type, int loopCount) {

        if (type == 0) {
            filename += ".mid";
        } else if (type == 1) {
            filename += ".0mid";
        } else if (type == 2) {
            filename += ".spmid";
        } else if (type == 3) {
            filename += ".wav";
        } else if (type == 10) {
            filename += ".mp3";
        } else if (type == 4) {
            filename += ".amr";
        } else if (type == 5) {
            filename += ".ott";
        } else if (type == 6) {
            filename += ".mmf1";
        } else if (type == 7) {
            filename += ".mmf2";
        } else if (type == 8) {
            filename += ".mmf3";
        } else if (type == 9) {
            filename += ".spf";
        }

        names[count] = filename;
        types[count] = type;
        loops[count++] = loopCount;
    }

    /**
     * Builds a player only for types 0 to 4 and 10; other types, or a stream that cannot be
     * opened, give null. It realizes and prefetches before returning so start begins quickly. Any
     * failure closes the partial player and returns null. The stream is closed whether or not a
     * player was built.
     */
    private static Player createPlayer(String filename, int type, int loopCount) {
        Player newPlayer = null;
        InputStream is;


        if ((is = Engine.openStream(filename)) != null) {
            try {
                if (type == 0) {
                    newPlayer = Manager.createPlayer(is, "audio/midi");
                } else if (type == 1) {
                    newPlayer = Manager.createPlayer(is, "audio/midi");
                } else if (type == 2) {
                    newPlayer = Manager.createPlayer(is, "audio/sp-midi");
                } else if (type == 3) {
                    newPlayer = Manager.createPlayer(is, "audio/x-wav");
                } else if (type == 10) {
                    newPlayer = Manager.createPlayer(is, "audio/mp3");
                } else if (type == 4) {
                    newPlayer = Manager.createPlayer(is, "audio/amr");
                }
                if (newPlayer != null) {
                    newPlayer.realize();
                    newPlayer.setLoopCount(loopCount);
                    newPlayer.prefetch();
                }
            } catch (Exception ex) {
                System.out.println("wrong sound:" + filename);
                ex.printStackTrace();
                if (newPlayer != null) {
                    newPlayer.close();
                }
                newPlayer = null;
            }
            try {
                is.close();
            } catch (Exception e) {
            }
        }
        return newPlayer;
    }

    /**
     * Remembers sndIndex as current, then replaces the existing player with a new one for that
     * entry. Every exception is swallowed. Each call blocks for about 100 ms, or 200 ms when start
     * succeeds.
     */
    public static void play(int sndIndex) {
        if (enabled) {
            try {
                current = sndIndex;
                if (player != null) {
                    // A player already closed is only dropped, not stopped again.
                    if (player.getState() != Player.CLOSED) {
                        player.stop();
                        player.deallocate();
                        player.close();
                    }
                    player = null;
                }

                player = createPlayer(names[current], types[current], loops[current]);

                try {
                    player.start();
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                } catch (MediaException ex) {
                    System.out.println("MediaException: " + ex);
                }
            } catch (Exception e) {
            }
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Releases in the order stop, deallocate, close; if any step throws, player keeps its old
     * reference.
     */
    public static void stop() {
        if (player != null) {
            try {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
