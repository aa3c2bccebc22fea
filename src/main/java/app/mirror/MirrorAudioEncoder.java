/*
 * Captures media-playback audio from a screen projection, resamples it and streams it as AAC over
 * UDP to one host and port. start launches two loop threads that share frameQueue. The capture
 * thread reads 16-bit stereo PCM at 48000 Hz, passes it through a resampler initialised with 48000
 * and 44100, and queues the result. The encode thread polls that queue, encodes each frame and
 * sends it with a 12-byte header. stop ends both threads, and start may then run them again.
 */
package app.mirror;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.Log;

import com.eshare.mirror.AndroidMirrorAACEncoder;
import com.eshare.mirror.MirrorAudioReSample;

import media.AudioFrame;
import media.LoopThread;
import media.PcmFrameQueue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class MirrorAudioEncoder {
    private final String tag = "MirrorAudioEncoder";
    private String host;    //客户端IP
    private int port;       //客户端端口
    private Context context;
    private AudioManager audioManager;

    /**
     * Capacity is also the drop threshold in the capture loop: once the queue holds 20 frames, it
     * is cleared.
     */
    private final int queueCapacity = 20;
    private PcmFrameQueue frameQueue = new PcmFrameQueue(queueCapacity);

    private final int sampleRate = 48000;            //采样频率
    private final int channelMask = AudioFormat.CHANNEL_IN_STEREO; // 双声道
    private final int channelCount = 2;

    /**
     * 1920 bytes at 4 bytes per stereo 16-bit sample frame is 480 sample frames, which is 10 ms at
     * 48000 Hz; each capture pass aims to read exactly this many bytes.
     */
    private final int frameBytes = 1920;         //  双声道,每个采样 16bit,帧大小

    private PcmCaptureThread captureThread;
    private AacEncodeThread encodeThread;

    public MirrorAudioEncoder(Context context, String host, int port) {
        this.host = host;
        this.port = port;
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Log.d("screencast", "Android AudioEncoder init");
    }

    /**
     * Builds each datagram in a fresh 1024-byte buffer. Bytes 0, 1 and 8 hold fixed values, bytes
     * 2-3 hold the low 16 bits of sequence big-endian, bytes 4-7 hold time big-endian, and bytes
     * 9-11 stay zero. The payload follows at offset 12, so length may be at most 1012; any
     * exception is printed and that packet is dropped.
     */
    private void sendAudioPacket(DatagramSocket socket, InetAddress address, int port, byte[] data, int length, int sequence, int time) {
        try {
            // A non-positive port turns sending off without raising an error.
            if (port <= 0) {
                return;
            }
            byte[] sendData = new byte[1024 * 1];
            sendData[0] = (byte) 0x80;
            sendData[1] = (byte) (0x60 & 0x7F);

            sendData[2] = (byte) (sequence >> 8);
            sendData[3] = (byte) (sequence & 0xFF);
            sendData[4] = (byte) (time >> 24);
            sendData[5] = (byte) (time >> 16);
            sendData[6] = (byte) (time >> 8);
            sendData[7] = (byte) (time >> 0);
            sendData[8] = (byte) 0x01;

            System.arraycopy(data, 0, sendData, 12, length);

            DatagramPacket packet = new DatagramPacket(sendData, length + 12, address, port);
            socket.send(packet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each thread is created only when its field is null, so repeated calls do not start
     * duplicates.
     */
    public void start() {
        if(captureThread == null){
            captureThread = new PcmCaptureThread();
            captureThread.startLoop();
        }

        if(encodeThread == null) {
            encodeThread = new AacEncodeThread();
            encodeThread.startLoop();
        }
    }

    /**
     * Clearing the fields after stopLoop lets a later start create fresh threads; the shared queue
     * object is kept.
     */
    public void stop() {
        if (captureThread != null) {
            captureThread.stopLoop();
            captureThread = null;
        }
        if (encodeThread != null) {
            encodeThread.stopLoop();
            encodeThread = null;
        }
    }

    /**
     * Producer side: it creates the recorder and resampler inside one execute call, and releases
     * both before that call returns.
     */
    public class PcmCaptureThread extends LoopThread {
        @Override
        protected void execute() {
            Log.d(tag, "AudioRecoderThread start");

            AudioRecord recorder = null;
            MirrorAudioReSample resample = new MirrorAudioReSample();
            resample.init(sampleRate, 44100, channelCount, 2);
            int minBuffer = AudioRecord.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);

            MediaProjection mp = ProjectionHolder.getInstance().getProjection();
            // The playback capture config is built only on API 29 and later, and matches
            // media-usage audio from the projection held by ProjectionHolder.
            AudioPlaybackCaptureConfiguration config = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new AudioPlaybackCaptureConfiguration.Builder(mp)
                            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                            .build(): null;

            AudioFormat audioFormat = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(channelMask)
                    .build();

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    recorder = new AudioRecord.Builder()
                    .setAudioFormat(audioFormat)
                    .setBufferSizeInBytes(minBuffer)
                    .setAudioPlaybackCaptureConfig(config)
                    .build();
                }
            }

            try {
                recorder.startRecording();
                // A recorder that fails to enter the recording state is turned into an exception,
                // so the finally block still stops and releases it.
                if(recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING){
                    Log.d(tag, "AudioRecord instance failed to start recording");
                    throw new IllegalStateException("AudioRecord instance failed to start recording");
                }

                byte[] in = new byte[frameBytes];             // PCM 数据
                byte[] pcm = new byte[4096];
                while (isRunning()) {
                    int read = recorder.read(in, 0, frameBytes);
                    // A short read is topped up with one more read into the rest of the buffer. If
                    // that also comes up short, a glitch is logged and all 1920 bytes are
                    // resampled anyway.
                    if (read != frameBytes)
                    {
                        int readhalf = recorder.read(in, read, frameBytes-read);
                        if(frameBytes-read != readhalf){
                            Log.e("screencast", "There's a bit of a carton in the voice");
                        }
                    }

                    int sample = resample.resample(in, frameBytes, pcm);
                    // Only a positive resampler result is queued, and that value becomes the frame
                    // size.
                    if(sample > 0){
                        AudioFrame frame = new AudioFrame(pcm, sample, 0, 0, false);
                        frameQueue.addFrame(frame);
                    }

                    // Instead of blocking when the encoder falls behind, the whole backlog is
                    // discarded, so the queue never holds 20 frames after this check.
                    if (frameQueue.size() >= queueCapacity) {
                        frameQueue.clear();
                        Log.e("screencast", "the quene is full, drop some frames.");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(recorder != null) {
                    recorder.stop();
                    recorder.release();
                }
            }
            resample.release();
            Log.d(tag, "AudioRecoderThread exit");
        }
    }

    /**
     * Consumer side: one UDP socket, closed by try-with-resources, carries every packet for the
     * life of the loop.
     */
    public class AacEncodeThread extends LoopThread {
        @Override
        protected void execute() {
            Log.d(tag, "AudioEncoderThread start.");
            AndroidMirrorAACEncoder encoder = new AndroidMirrorAACEncoder();

            byte[] aac = new byte[4096];
            int seq = 0;
            try (DatagramSocket socket = new DatagramSocket()) {
                InetAddress address = InetAddress.getByName(host);
                while (isRunning()) {
                    // Polling with a timeout of 50 lets the loop recheck isRunning while the queue
                    // is empty.
                    AudioFrame frame = frameQueue.pollFrame(50);
                    if (frame != null) {
                        int dataSize = encoder.encode(frame.getData(), frame.getSize(), aac);
                        sendAudioPacket(socket, address, port, aac, dataSize, seq, (int)frame.getTimestamp());
                        // The sequence rises by one per sent packet, and only its low 16 bits
                        // reach the header; for example, seq 300 is written as bytes 0x01 0x2C.
                        if(seq >= 65536) seq = 0; else seq++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The encoder is finalized after the socket is closed, whether the loop ended normally
            // or through an exception.
            encoder.finalize();
            Log.d(tag, "AudioEncoderThread exit.");
        }
    }
}
