package media;

/** A frame of audio, holding its own copy of the data it was given. */
public class AudioFrame {
    private final byte[] data;
    private final int size;
    private final long timestamp;

    public AudioFrame(byte[] data, int size, long timestamp, int flags, boolean keyFrame) {
        this.data = java.util.Arrays.copyOf(data, size);
        this.size = size;
        this.timestamp = timestamp;
    }

    public byte[] getData() {
        return data;
    }

    public int getSize() {
        return size;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
