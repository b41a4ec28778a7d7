/**
 * One loaded animation: its slot offsets into data, its length and frame length, its start time
 * and its marker slot. marker starts at -1 instead of zero.
 */
public final class Buffer {

    public int duration;
    public byte frameLength;
    public short[] slots;
    public byte[] data;
    public long timestamp;
    public short marker;

    public Buffer() {
        marker = -1;
    }
}
