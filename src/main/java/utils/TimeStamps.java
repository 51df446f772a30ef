/*
 * Gives local time to the second as dd-MM-yyyy HH:mm:ss, so samples within one second share a
 * stamp.
 */
package utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The time stamp put on each recorded sample.
 */
public class TimeStamps {

    public static String now() {
        // A new formatter each call: SimpleDateFormat is not thread safe.
        return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
    }
}
