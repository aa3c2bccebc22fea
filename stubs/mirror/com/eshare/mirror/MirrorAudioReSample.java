/*
 * Stand-in for the resampler of the com.eshare.mirror mirroring library, which no registry serves.
 * Own code, written from its caller MirrorAudioEncoder: converts 16-bit PCM between two rates by
 * linear interpolation.
 */
package com.eshare.mirror;

public class MirrorAudioReSample {
    private int inRate;
    private int outRate;
    private int channels;
    /** Position of the next output sample, in input frames from the start of the present block. */
    private double position;
    private short[] previous;

    /** Only 16-bit samples (bytesPerSample 2) are handled. */
    public void init(int inRate, int outRate, int channels, int bytesPerSample) {
        this.inRate = inRate;
        this.outRate = outRate;
        this.channels = channels;
        previous = new short[channels];
        position = 0;
    }

    /** Resamples len bytes of in into out and returns the bytes written to out. */
    public int resample(byte[] in, int len, byte[] out) {
        int frames = len / (2 * channels);
        double step = (double) inRate / outRate;
        int written = 0;
        while (position < frames - 1) {
            int index = (int) Math.floor(position);
            double fraction = position - index;
            for (int c = 0; c < channels; c++) {
                int from = index < 0 ? previous[c] : sample(in, index, c);
                int to = sample(in, index + 1, c);
                int value = (int) Math.round(from + (to - from) * fraction);
                out[written++] = (byte) value;
                out[written++] = (byte) (value >> 8);
            }
            position += step;
        }
        position -= frames;
        for (int c = 0; c < channels; c++) {
            previous[c] = sample(in, frames - 1, c);
        }
        return written;
    }

    private short sample(byte[] in, int frame, int channel) {
        int at = (frame * channels + channel) * 2;
        return (short) ((in[at] & 0xFF) | (in[at + 1] << 8));
    }

    public void release() {
    }
}
