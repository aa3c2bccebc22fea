/*
 * Process singleton holding one ConnectionSession for the application context. getInstance builds
 * a new instance, with a new unconnected session, whenever the application context differs from
 * the stored one. Otherwise every caller gets the same session.
 */
package device;

import android.content.Context;

/** The app's one connection to a receiver. */
public class DeviceConfig {
    private static DeviceConfig instance;

    private final Context context;
    private final ConnectionSession session = new ConnectionSession();

    private DeviceConfig(Context context) {
        this.context = context;
    }

    public static synchronized DeviceConfig getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new DeviceConfig(app);
        }
        return instance;
    }

    public ConnectionSession getSession() {
        return session;
    }

    /** The id the connected receiver gave. */
    public String getDeviceId() {
        return session.getDeviceId();
    }
}
