package io.ralvotro.core.util;

import android.util.Log;

/**
 * Prints through android.util.Log only when the option's printLog is on.
 */
public class Logger {

    private static boolean printLog = false;

    public static void setPrintLog(boolean print) {
        printLog = print;
    }

    public static void d(String tag, String msg) {
        if (printLog) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, LogOption.Type type, String title, String value) {
        d(tag, title + " " + value);
    }
}
