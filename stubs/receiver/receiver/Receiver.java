/*
 * Stand-in for the TV receiver, a device we cannot have. A plain Java program serving on this
 * machine: the control port greets the app with the receiver's id and name, answers "netinfo" with
 * a JSON line of its settings and the address it serves on, and prints each command it gets; the
 * video port prints the size of each frame; the audio port prints each datagram's header.
 * Run: java stubs/receiver/receiver/Receiver.java [name] [id] [ssid] [password]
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
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Receiver implements Closeable {
    public static final int CONTROL_PORT = 52020;
    public static final int VIDEO_PORT = 52021;
    public static final int AUDIO_PORT = 52022;

    /** Every line this receiver prints, in order. */
    public final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    private final String name;
    private final String id;
    private final String ssid;
    private final String password;
    private ServerSocket control;
    private ServerSocket video;
    private DatagramSocket audio;

    public Receiver(String name, String id, String ssid, String password) {
        this.name = name;
        this.id = id;
        this.ssid = ssid;
        this.password = password;
    }

    public static void main(String[] args) throws Exception {
        new Receiver(arg(args, 0, "Living Room TV"), arg(args, 1, "4711"), arg(args, 2, "HomeNet"), arg(args, 3, "secret123")).start();
        Thread.currentThread().join();
    }

    private static String arg(String[] args, int index, String fallback) {
        return args.length > index ? args[index] : fallback;
    }

    public void start() throws IOException {
        control = bind(CONTROL_PORT);
        video = bind(VIDEO_PORT);
        audio = new DatagramSocket(null);
        audio.setReuseAddress(true);
        audio.bind(new InetSocketAddress(AUDIO_PORT));
        say("receiver " + name + " (" + id + ") on ports " + CONTROL_PORT + ", " + VIDEO_PORT + ", " + AUDIO_PORT);
        accept(control, true);
        accept(video, false);
        thread(this::receiveAudio);
    }

    private static ServerSocket bind(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(port));
        return server;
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
        thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    thread(() -> {
                        try (socket) {
                            if (isControl) {
                                serveControl(socket);
                            } else {
                                receiveVideo(socket);
                            }
                        } catch (IOException ignored) {
                        }
                    });
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private void serveControl(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
        say("connected " + socket.getRemoteSocketAddress());
        out.println("hello " + id + " " + name);
        String line;
        while ((line = in.readLine()) != null) {
            say(line);
            if (line.equals("netinfo")) {
                out.println("{\"ssid\":\"" + ssid + "\",\"password\":\"" + password
                        + "\",\"ipAddress\":\"" + socket.getLocalAddress().getHostAddress() + "\"}");
            }
        }
        say("disconnected");
    }

    private void receiveVideo(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        while (true) {
            int size = in.readInt();
            in.readFully(new byte[size]);
            say("video frame " + size + " bytes");
        }
    }

    private void receiveAudio() {
        byte[] buffer = new byte[2048];
        while (!audio.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                audio.receive(packet);
            } catch (IOException e) {
                return;
            }
            int sequence = (buffer[2] & 0xFF) << 8 | (buffer[3] & 0xFF);
            int timestamp = (buffer[4] & 0xFF) << 24 | (buffer[5] & 0xFF) << 16 | (buffer[6] & 0xFF) << 8 | (buffer[7] & 0xFF);
            say("audio seq " + sequence + " timestamp " + timestamp + " payload " + (packet.getLength() - 12) + " bytes");
        }
    }

    @Override
    public void close() throws IOException {
        control.close();
        video.close();
        audio.close();
    }
}
