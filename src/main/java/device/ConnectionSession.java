package device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One TCP connection to the receiver, a text line per command. The receiver greets with
 * "hello id name" and answers "netinfo" with one JSON line. connect and getNetworkInfo block:
 * call them off the main thread.
 */
public class ConnectionSession {
    public static final int CONTROL_PORT = 52020;
    public static final int VIDEO_PORT = 52021;
    public static final int AUDIO_PORT = 52022;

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

    /** Connects to the receiver at host; false when nothing answers with a greeting. */
    public synchronized boolean connect(String host) {
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
            Socket s = new Socket();
            s.connect(new InetSocketAddress(host, CONTROL_PORT), 3000);
            s.setSoTimeout(3000);
            reader = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            String[] hello = String.valueOf(reader.readLine()).split(" ", 3);
            if (hello.length < 3 || !hello[0].equals("hello")) {
                s.close();
                return false;
            }
            socket = s;
            writer = new PrintWriter(s.getOutputStream(), true);
            this.host = host;
            deviceId = hello[1];
            device = new Device(hello[2]);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized boolean isConnected() {
        return socket != null;
    }

    public Device getConnectedDevice() {
        return device;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getHost() {
        return host;
    }

    /** The receiver's network info as one JSON line, "" when not connected or none comes. */
    public synchronized String getNetworkInfo() {
        if (socket == null) {
            return "";
        }
        try {
            writer.println("netinfo");
            String line = reader.readLine();
            return line == null ? "" : line;
        } catch (IOException e) {
            return "";
        }
    }

    /** Sends one command line, on the session's own thread. */
    public void send(final String command) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (ConnectionSession.this) {
                    if (socket != null) {
                        writer.println(command);
                    }
                }
            }
        });
    }
}
