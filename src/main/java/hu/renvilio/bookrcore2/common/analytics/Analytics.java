/*
 * Writes events to the log at INFO under the "analytics" tag as category/action/label, appending
 * user=null when no id is set.
 */
package hu.renvilio.bookrcore2.common.analytics;

import android.util.Log;

import bolts.AnalyticsUser;
import hu.renvilio.bookrcore2.common.logging.Logger;

public final class Analytics {
    /** Records the event with the signed-in user's id. */
    public static void trackEvent(String category, String action, String label) {
        Logger.getInstance().log(Log.INFO, "analytics", category + "/" + action + "/" + label + " user=" + AnalyticsUser.getId(), null);
    }
}
