/*
 * Writes the library's info and error messages to Android's log under one fixed tag.
 */
package app.log;

import android.util.Log;

public class Logger {
    private static final String TAG = "EventUploader";

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
