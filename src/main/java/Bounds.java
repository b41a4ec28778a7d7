/**
 * Immutable rectangle; the constructor stores position and size exactly as given, with no checks.
 */
public final class Bounds {

    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public Bounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
