/*
 * Process-wide static slot for the user id that Analytics appends to events; null until setId
 * gives one.
 */
package bolts;

/**
 * Holds the signed-in user's id for Analytics.
 */
public final class AnalyticsUser {
    private static Integer userId;

    /** Sets the id, or clears it with null. */
    public static void setId(Integer id) {
        userId = id;
    }

    /** The id, or null when no user is signed in. */
    public static Integer getId() {
        return userId;
    }
}
