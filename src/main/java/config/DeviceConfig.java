package config;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

/** The encoder settings, read by load() from assets/encoder.properties. */
public class DeviceConfig {
    private static DeviceConfig instance;

    private final Context context;
    private int frameRate = 30;
    private int keyFrameInterval = 1;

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

    public void load() {
        Properties properties = new Properties();
        try (InputStream in = context.getAssets().open("encoder.properties")) {
            properties.load(in);
            frameRate = Integer.parseInt(properties.getProperty("frameRate", String.valueOf(frameRate)));
            keyFrameInterval = Integer.parseInt(properties.getProperty("keyFrameInterval", String.valueOf(keyFrameInterval)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getFrameRate() {
        return frameRate;
    }

    /** Seconds between key frames. */
    public int getKeyFrameInterval() {
        return keyFrameInterval;
    }
}
