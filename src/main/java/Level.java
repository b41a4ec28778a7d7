import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the map data and settings. The map size defaults to 450 by 450, and background and
 * graphics are shared by all instances.
 */
public final class Level {

    public byte[] pixels;
    public byte[] palette;
    public byte[] alphas;
    public static Image background = null;
    public short mapWidth = 450;
    public short mapHeight = 450;
    public int flags;
    public String title;
    public Object[] passMap;
    public int width;
    public int height;
    public int dataA;
    public int dataB;
    public int dataC;
    public int dataD;
    public static Graphics graphics;
    public boolean visible = false;
}
