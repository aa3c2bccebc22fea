/*
 * Stand-in for the system's screen-capture grant, for runs under Robolectric, which has none: the
 * result intent of the capture prompt, carrying a projection token that answers as a granted one.
 * Stopping the projection tells its callbacks, as the system does.
 */
package host;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class ScreenCaptureGrant implements InvocationHandler {
    private final Binder binder = new Binder();
    private final List<IMediaProjectionCallback> callbacks = new ArrayList<>();

    /** The data intent that comes back with RESULT_OK when the user grants screen capture. */
    public static Intent resultIntent() {
        ScreenCaptureGrant grant = new ScreenCaptureGrant();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, grant);
        grant.binder.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR);
        Intent intent = new Intent();
        intent.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, grant.binder);
        return intent;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        switch (method.getName()) {
            case "asBinder":
                return binder;
            case "start":
            case "registerCallback":
                callbacks.add((IMediaProjectionCallback) args[0]);
                return null;
            case "stop":
                for (IMediaProjectionCallback callback : callbacks) {
                    callback.onStop();
                }
                return null;
            case "applyVirtualDisplayFlags":
                return args[0];
        }
        Class<?> type = method.getReturnType();
        if (type == boolean.class) {
            return true;
        }
        return type == int.class ? 0 : null;
    }
}
