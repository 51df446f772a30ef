/*
 * Overwrites three test-data keys with empty strings rather than removing them, which
 * PrefsHelper.getString reads the same way; every other key keeps its value.
 */
package utils;

import android.content.Context;

/**
 * Drops the test data a session keeps in the preferences, once the headset connection has failed
 * and the recording cannot go on.
 */
public class SessionCleaner {

    public static void clean(Context context) {
        PrefsHelper.putString(context, "content_analysis_data", "");
        PrefsHelper.putString(context, "partial_data_content_analysis", "");
        PrefsHelper.putString(context, "partial_data_array", "");
    }
}
