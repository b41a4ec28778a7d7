/*
 * Plain data holder for one map. It has three byte tile layers, a size that starts at 450 by 450,
 * a sheet index and name, four edge values and an origin. It also holds a rendered flag and two
 * static fields, background and graphics, shared by every instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level {

    public byte[] lowerTiles;
    public byte[] middleTiles;
    public byte[] upperTiles;
    public static Image background = null;
    public short mapWidth = 450;
    public short mapHeight = 450;
    public int sheetIndex;
    public String sheetName;
    public Object[] passMap;
    public int right;
    public int bottom;
    public int left;
    public int top;
    public int originX;
    public int originY;
    public static Graphics graphics;
    public boolean rendered = false;
}
