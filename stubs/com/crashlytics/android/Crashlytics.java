/*
 * This stub only writes the message to the Android log; the real Crashlytics.log adds it to the
 * next crash report instead.
 */
package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash reporter, which no registry serves: it writes to the log.
 */
public final class Crashlytics {
    public static void log(String msg) {
        Log.i("Crashlytics", msg);
    }
}
