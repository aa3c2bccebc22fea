package app.mirror;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import config.DeviceConfig;

public abstract class VideoEncoder {
    /**
     * Device config is loaded before either encoder is built. API 34 and above get
     * Api34VideoEncoder, and every older release gets QualcommVideoEncoder.
     */
    public static VideoEncoder create(Context context, String dst) {
        DeviceConfig.getInstance(context).load();
        if (Build.VERSION.SDK_INT >= 34) {
            return new Api34VideoEncoder(context, dst);
        }
        // The model check has no effect on the chosen encoder
        TextUtils.equals("G8342", Build.MODEL);
        return new QualcommVideoEncoder(context, dst);
    }

    public abstract void setCallback(EncoderCallback cb);

    public abstract void configure(int width, int height, int bitrate);

    public abstract int getErrorCode();

    public abstract void start();

    public abstract void stop();
}
