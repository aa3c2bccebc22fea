/*
 * Process-wide encoder settings, kept in a Properties object that load() fills from the assets.
 * The getters parse the value on each call and fall back to defaults. Before load(), or when the
 * asset is missing, they give 30 frames per second and 1 second between key frames.
 */
package config;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The mirroring encoder's settings, read by load() from assets/encoder.properties. */
public class DeviceConfig {
    private static DeviceConfig instance;

    private final Context context;
    private final Properties settings = new Properties();

    private DeviceConfig(Context context) {
        this.context = context;
    }

    public static synchronized DeviceConfig getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so a passed-in activity is not held.
            instance = new DeviceConfig(context.getApplicationContext());
        }
        return instance;
    }

    public void load() {
        try (InputStream in = context.getAssets().open("encoder.properties")) {
            settings.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getFrameRate() {
        return Integer.parseInt(settings.getProperty("frameRate", "30"));
    }

    /** Seconds between key frames. */
    public int getKeyFrameInterval() {
        return Integer.parseInt(settings.getProperty("keyFrameInterval", "1"));
    }
}
