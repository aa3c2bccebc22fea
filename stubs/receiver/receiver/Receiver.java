/*
 * Stand-in for the TV receiver, a device. A plain program serving on this machine: the control
 * port greets the app with "hello id name", answers "netinfo" with a JSON line of its settings and
 * the address it serves on, and prints each command; the video port prints each frame's size, the
 * audio port each datagram's header. Run: java stubs/receiver/receiver/Receiver.java [name id ssid password]
 */
package receiver;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Receiver implements Closeable {
    /** Every line this receiver prints, in order. */
    public final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    private final String[] settings;
    private ServerSocket control;
    private ServerSocket video;
    private DatagramSocket audio;

    /** name, id, ssid, password */
    public Receiver(String... settings) {
        this.settings = settings;
    }

    public static void main(String[] args) throws Exception {
        new Receiver(args.length == 4 ? args : new String[]{"Living Room TV", "4711", "HomeNet", "secret123"}).start();
        Thread.currentThread().join();
    }

    public void start() throws IOException {
        control = new ServerSocket(52020);
        video = new ServerSocket(52021);
        audio = new DatagramSocket(52022);
        say("receiver " + settings[0] + " on ports 52020, 52021, 52022");
        thread(() -> accept(control, true));
        thread(() -> accept(video, false));
        thread(this::receiveAudio);
    }

    private void say(String line) {
        System.out.println(line);
        heard.add(line);
    }

    private static void thread(Runnable body) {
        Thread thread = new Thread(body);
        thread.setDaemon(true);
        thread.start();
    }

    private void accept(ServerSocket server, boolean isControl) {
        try {
            while (true) {
                Socket socket = server.accept();
                thread(() -> {
                    try (socket) {
                        if (isControl) {
                            serveControl(socket);
                        } else {
                            DataInputStream in = new DataInputStream(socket.getInputStream());
                            while (true) {
                                byte[] frame = new byte[in.readInt()];
                                in.readFully(frame);
                                say("video frame " + frame.length + " bytes");
                            }
                        }
                    } catch (IOException ignored) {
                    }
                });
            }
        } catch (IOException closed) {
        }
    }

    private void serveControl(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
        out.println("hello " + settings[1] + " " + settings[0]);
        for (String line; (line = in.readLine()) != null; ) {
            say(line);
            if (line.equals("netinfo")) {
                out.println("{\"ssid\":\"" + settings[2] + "\",\"password\":\"" + settings[3]
                        + "\",\"ipAddress\":\"" + socket.getLocalAddress().getHostAddress() + "\"}");
            }
        }
    }

    private void receiveAudio() {
        byte[] b = new byte[2048];
        DatagramPacket packet = new DatagramPacket(b, b.length);
        try {
            while (true) {
                audio.receive(packet);
                say("audio seq " + ((b[2] & 0xFF) << 8 | b[3] & 0xFF) + " timestamp "
                        + ((b[4] & 0xFF) << 24 | (b[5] & 0xFF) << 16 | (b[6] & 0xFF) << 8 | b[7] & 0xFF)
                        + " payload " + (packet.getLength() - 12) + " bytes");
                packet.setLength(b.length);
            }
        } catch (IOException closed) {
        }
    }

    @Override
    public void close() throws IOException {
        control.close();
        video.close();
        audio.close();
    }
}
