/*
 * Stand-in for the resampler of the com.eshare.mirror mirroring library, which no registry serves.
 * Own code, written from its caller MirrorAudioEncoder: converts 16-bit PCM between two rates by
 * linear interpolation and hands it out in whole frames of the input's length.
 */
package com.eshare.mirror;

import java.io.ByteArrayOutputStream;

public class MirrorAudioReSample {
    private int inRate;
    private int outRate;
    private int channels;
    /** Position of the next output sample, in input frames from the start of the present block. */
    private double position;
    private short[] previous;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    /** Only 16-bit samples (bytesPerSample 2) are handled. */
    public void init(int inRate, int outRate, int channels, int bytesPerSample) {
        this.inRate = inRate;
        this.outRate = outRate;
        this.channels = channels;
        previous = new short[channels];
        position = 0;
        pending.reset();
    }

    /**
     * Resamples len bytes of in. Returns len after writing len bytes of resampled audio to out, or 0
     * while fewer than len bytes are ready; the rest waits for the next call.
     */
    public int resample(byte[] in, int len, byte[] out) {
        int frames = len / (2 * channels);
        double step = (double) inRate / outRate;
        while (position < frames - 1) {
            int index = (int) Math.floor(position);
            double fraction = position - index;
            for (int c = 0; c < channels; c++) {
                int from = index < 0 ? previous[c] : sample(in, index, c);
                int to = sample(in, index + 1, c);
                int value = (int) Math.round(from + (to - from) * fraction);
                pending.write(value);
                pending.write(value >> 8);
            }
            position += step;
        }
        position -= frames;
        for (int c = 0; c < channels; c++) {
            previous[c] = sample(in, frames - 1, c);
        }
        if (pending.size() < len) {
            return 0;
        }
        byte[] ready = pending.toByteArray();
        System.arraycopy(ready, 0, out, 0, len);
        pending.reset();
        pending.write(ready, len, ready.length - len);
        return len;
    }

    private short sample(byte[] in, int frame, int channel) {
        int at = (frame * channels + channel) * 2;
        return (short) ((in[at] & 0xFF) | (in[at + 1] << 8));
    }

    public void release() {
        pending.reset();
    }
}
