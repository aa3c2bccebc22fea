/*
 * Builds text commands such as "move 5 -3", "click", "volume 40" or "key 66". Each one goes to
 * ConnectionSession.send, which writes it as one line on the session's thread and drops it when
 * not connected.
 */
package remote;

import device.ConnectionSession;

/** Sends the remote-control commands to the receiver through the connected session. */
public class AirMouseController {
    private final ConnectionSession session;

    public AirMouseController(ConnectionSession session) {
        this.session = session;
    }

    public void setVolume(int volume) {
        session.send("volume " + volume);
    }

    public void move(int dx, int dy) {
        session.send("move " + dx + " " + dy);
    }

    public void click() {
        session.send("click");
    }

    public void sendKey(int keyCode) {
        session.send("key " + keyCode);
    }
}
