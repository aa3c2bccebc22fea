package config;

import android.os.Environment;

public final class StoragePaths {
    /** The external storage root. */
    public static final String ROOT = Environment.getExternalStorageDirectory().getPath();
}
