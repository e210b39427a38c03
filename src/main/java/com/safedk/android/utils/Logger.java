package com.safedk.android.utils;

import android.util.Log;

/** Debug logging for every part of the module, to logcat. */
public class Logger {
    /**
     * Callers without a tag share "SafeDK"; tests read logs by tag.
     */
    public static void d(String message) {
        Log.d("SafeDK", message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
