/*
 * Abstract video encoder whose factory loads the device configuration and then picks an
 * implementation by platform version. Api34VideoEncoder is used on API 34 and later, and
 * QualcommVideoEncoder otherwise.
 */
package app.mirror;

import android.content.Context;
import android.os.Build;

import config.DeviceConfig;

public abstract class VideoEncoder {
    public static VideoEncoder create(Context context, String dst) {
        DeviceConfig.getInstance(context).load();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return new Api34VideoEncoder(context, dst);
        }
        return new QualcommVideoEncoder(context, dst);
    }

    public abstract void setCallback(EncoderCallback cb);

    public abstract void configure(int width, int height, int bitrate);

    public abstract int getErrorCode();

    public abstract void start();

    public abstract void stop();
}
