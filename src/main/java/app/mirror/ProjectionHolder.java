package app.mirror;

import android.media.projection.MediaProjection;

/** The app's one holder of the MediaProjection that the user granted. */
public class ProjectionHolder {
    private static final ProjectionHolder INSTANCE = new ProjectionHolder();

    private MediaProjection projection;

    public static ProjectionHolder getInstance() {
        return INSTANCE;
    }

    public MediaProjection getProjection() {
        return projection;
    }

    public void setProjection(MediaProjection projection) {
        this.projection = projection;
    }
}
