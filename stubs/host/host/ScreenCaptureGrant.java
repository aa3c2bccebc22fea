/*
 * Stand-in for the system's screen-capture grant, for runs under Robolectric, which has none: the
 * result intent of the capture prompt, carrying a projection token that answers as a granted one.
 */
package host;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;

import java.lang.reflect.Proxy;

public class ScreenCaptureGrant {
    /** The data intent that comes back with RESULT_OK when the user grants screen capture. */
    public static Intent resultIntent() {
        Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return binder;
                        case "applyVirtualDisplayFlags":
                            return args[0];
                    }
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? true : type == int.class ? 0 : null;
                });
        binder.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR);
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
    }
}
