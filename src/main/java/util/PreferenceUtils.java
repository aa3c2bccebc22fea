/*
 * Reads and writes strings in the private "dconnect" preferences file. putString uses apply(), so
 * the disk write happens in the background while later reads in the process already see the new
 * value.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's SharedPreferences. */
public class PreferenceUtils {
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("dconnect", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }
}
