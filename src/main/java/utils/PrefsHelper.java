/*
 * Every call opens the same private preferences file by name and reads or writes one key. An
 * absent string reads as empty and an absent int as 0, so an unset key and those values look
 * alike. Writes use apply: they are visible in memory at once and saved to disk in the background.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preferences file: session data, the signed-in user and the headset state.
 */
public class PrefsHelper {
    private static final String PREFS_NAME = "affectlab_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }
}
