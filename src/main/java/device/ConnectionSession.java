package device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One TCP connection to the receiver, a text line per command. The receiver greets with
 * "hello &lt;id&gt; &lt;name&gt;" and answers "netinfo" with one JSON line. Call connect and
 * getNetworkInfo off the main thread; send queues its line on a thread of its own.
 */
public class ConnectionSession {
    public static final int CONTROL_PORT = 52020;
    public static final int VIDEO_PORT = 52021;
    public static final int AUDIO_PORT = 52022;
    private static final int TIMEOUT_MS = 3000;

    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private Socket socket;
    private BufferedReader reader;
    private PrintWriter writer;
    private String host;
    private String deviceId = "";
    private Device device = new Device("");

    public static class Device {
        private final String name;

        Device(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /** Connects to the receiver at host and reads its greeting; false when nothing answers. */
    public synchronized boolean connect(String host) {
        close();
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(host, CONTROL_PORT), TIMEOUT_MS);
            s.setSoTimeout(TIMEOUT_MS);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String[] hello = String.valueOf(in.readLine()).split(" ", 3);
            if (hello.length < 3 || !hello[0].equals("hello")) {
                s.close();
                return false;
            }
            socket = s;
            reader = in;
            writer = new PrintWriter(s.getOutputStream(), true);
            this.host = host;
            deviceId = hello[1];
            device = new Device(hello[2]);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }

    public synchronized boolean isConnected() {
        return socket != null && !socket.isClosed();
    }

    public Device getConnectedDevice() {
        return device;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /** The address the user connected to. */
    public String getHost() {
        return host;
    }

    /** Asks the receiver for its network info: one JSON line, or "" when none comes. */
    public synchronized String getNetworkInfo() {
        if (!isConnected()) {
            return "";
        }
        writer.println("netinfo");
        try {
            String line = reader.readLine();
            return line == null ? "" : line;
        } catch (IOException e) {
            return "";
        }
    }

    /** Sends one command line to the receiver, off the caller's thread. */
    public void send(final String command) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (ConnectionSession.this) {
                    if (isConnected()) {
                        writer.println(command);
                    }
                }
            }
        });
    }
}
