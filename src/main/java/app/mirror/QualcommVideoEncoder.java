/*
 * Sets up an AVC encoder and mirrors the projection held in ProjectionHolder into the encoder's
 * input surface through a virtual display. It connects a socket to dst and hands encoded output to
 * a DrainThread, which writes each buffer to the socket with a length prefix. Callers set the
 * callback and call configure before start, because start reads width, height and bitrate. A
 * failure records errorCode and notifies the callback. stop() joins the drain thread, then
 * releases the display, the codec and the socket.
 */
package app.mirror;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.view.Surface;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

import config.DeviceConfig;
import media.LoopThread;

/**
 * H.264 encoder fed by a virtual display of the granted projection. Each encoded frame goes to
 * dst ("host:port") over TCP, after its length as a 4-byte int. Error 1: start failed, 2: send failed.
 */
public class QualcommVideoEncoder extends VideoEncoder {

    private final Context context;
    private final String dst;
    private int width;
    private int height;
    private int bitrate;
    private EncoderCallback callback;
    /**
     * Volatile because fail(2) writes it on the drain thread while getErrorCode may read it on
     * another thread; it stays 0 until a failure.
     */
    private volatile int errorCode;
    private MediaCodec codec;
    private VirtualDisplay display;
    private Socket socket;
    private DrainThread drainThread;

    public QualcommVideoEncoder(Context context, String dst) {
        this.context = context;
        this.dst = dst;
    }

    @Override
    public void setCallback(EncoderCallback cb) {
        callback = cb;
    }

    @Override
    public void configure(int width, int height, int bitrate) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public void start() {
        try {
            DeviceConfig config = DeviceConfig.getInstance(context);
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, config.getFrameRate());
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.getKeyFrameInterval());
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            Surface surface = codec.createInputSurface();
            int colon = dst.lastIndexOf(':');
            socket = new Socket();
            // Connecting waits at most 3000 ms before failing into the catch below.
            socket.connect(new InetSocketAddress(dst.substring(0, colon), Integer.parseInt(dst.substring(colon + 1))), 3000);
            // The codec starts only after the socket connects, and the display is created after
            // that, so the display's frames reach an encoder that is already running.
            codec.start();
            display = createVirtualDisplay(ProjectionHolder.getInstance().getProjection(), surface);
            drainThread = new DrainThread();
            drainThread.startLoop();
        } catch (Exception e) {
            // Any setup exception ends here as error 1, including a connect timeout or a null
            // projection. Anything created before the exception stays until stop() releases it.
            fail(1);
        }
    }

    /**
     * Mirrors into surface at the configured size and the screen's density. A subclass may
     * override this to prepare the projection first.
     */
    protected VirtualDisplay createVirtualDisplay(MediaProjection projection, Surface surface) {
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        return projection.createVirtualDisplay("mirror", width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
    }

    /**
     * Runs on the caller's thread: the starting thread for error 1 and the drain thread for error
     * 2.
     */
    private void fail(int code) {
        errorCode = code;
        if (callback != null) {
            callback.onError(code);
        }
    }

    @Override
    public synchronized void stop() {
        if (drainThread != null) {
            drainThread.stopLoop();
            drainThread = null;
        }
        if (display != null) {
            display.release();
            display = null;
        }
        if (codec != null) {
            codec.release();
            codec = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }

    private class DrainThread extends LoopThread {
        @Override
        protected void execute() {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Reused across frames and grown only when a frame is larger. For example, a 5000-byte
            // frame after a 3000-byte one reallocates, but a later 2000-byte one does not.
            byte[] frame = new byte[0];
            try {
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                while (isRunning()) {
                    // Waits up to 10000 µs (10 ms). Negative results, such as a timeout or a
                    // format change, are skipped, so isRunning is checked again soon.
                    int index = codec.dequeueOutputBuffer(info, 10000);
                    if (index < 0) {
                        continue;
                    }
                    ByteBuffer buffer = codec.getOutputBuffer(index);
                    if (frame.length < info.size) {
                        frame = new byte[info.size];
                    }
                    // The bytes are copied out before releaseOutputBuffer, so the codec can reuse
                    // its buffer while the socket write goes on.
                    buffer.position(info.offset);
                    buffer.get(frame, 0, info.size);
                    codec.releaseOutputBuffer(index, false);
                    // Wire format: a 4-byte big-endian length, then the bytes. A 3000-byte frame
                    // is sent as 00 00 0B B8 followed by 3000 bytes.
                    out.writeInt(info.size);
                    out.write(frame, 0, info.size);
                    out.flush();
                }
            } catch (Exception e) {
                // An exception that comes after running was cleared is not reported as error 2.
                if (isRunning()) {
                    fail(2);
                }
            }
        }
    }
}
