/**
 * A plain data holder; marker starts at -1 instead of zero.
 */
public final class Buffer {

    public int size;
    public byte kind;
    public short[] shorts;
    public byte[] bytes;
    public long timestamp;
    public short marker;

    public Buffer() {
        marker = -1;
    }
}
