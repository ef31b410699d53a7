/*
 * A shared instance over android.util.Log. The two-argument form logs at debug level; the other
 * logs at the given priority and appends the extras' toString when a Bundle is given.
 */
package hu.renvilio.bookrcore2.common.logging;

import android.os.Bundle;
import android.util.Log;

public final class Logger {
    private static final Logger INSTANCE = new Logger();

    public static Logger getInstance() {
        return INSTANCE;
    }

    public void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public void log(int priority, String category, String msg, Bundle extras) {
        Log.println(priority, category, extras == null ? msg : msg + " " + extras);
    }
}
