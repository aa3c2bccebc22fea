package media;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A bounded queue of frames; a frame that finds it full is dropped. */
public class PcmFrameQueue {
    private final ArrayBlockingQueue<AudioFrame> frames;

    public PcmFrameQueue(int capacity) {
        frames = new ArrayBlockingQueue<>(capacity);
    }

    public void addFrame(AudioFrame frame) {
        frames.offer(frame);
    }

    public int size() {
        return frames.size();
    }

    public void clear() {
        frames.clear();
    }

    /** The next frame, or null when none came within timeoutMs. */
    public AudioFrame pollFrame(long timeoutMs) throws InterruptedException {
        return frames.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }
}
