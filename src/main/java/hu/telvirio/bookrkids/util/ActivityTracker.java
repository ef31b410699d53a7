/*
 * Holds a single shared instance: getInstance always returns the same object, and setActivity
 * overwrites the one stored reference, keeping no earlier activity.
 */
package hu.telvirio.bookrkids.util;

import android.app.Activity;

/**
 * Keeps the activity that the app currently shows.
 */
public final class ActivityTracker {
    private static final ActivityTracker INSTANCE = new ActivityTracker();
    private Activity activity;

    public static ActivityTracker getInstance() {
        return INSTANCE;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
