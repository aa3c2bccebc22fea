/*
 * Subclass of the video encoder that registers a projection callback before the virtual display is
 * made. The callback's onStop calls this encoder's stop(), and it is delivered on the main looper.
 */
package app.mirror;

import android.content.Context;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

/**
 * From SDK 34 on, a projection needs a registered callback before createVirtualDisplay; its onStop
 * stops this encoder.
 */
public class Api34VideoEncoder extends QualcommVideoEncoder {

    public Api34VideoEncoder(Context context, String dst) {
        super(context, dst);
    }

    @Override
    protected VirtualDisplay createVirtualDisplay(MediaProjection projection, Surface surface) {
        // Registered ahead of super.createVirtualDisplay, which start() reaches only after the
        // codec has started.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                stop();
            }
        }, new Handler(Looper.getMainLooper()));
        return super.createVirtualDisplay(projection, surface);
    }
}
