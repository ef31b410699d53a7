package bolts;

/**
 * Holds the signed-in user's id for Analytics.
 */
public final class e {
    private static Integer userId;

    public static void c(int id) {
        userId = id;
    }

    /** Sets the id, or clears it with null. */
    public static void a(Integer id) {
        userId = id;
    }

    /** The id, or null when no user is signed in. */
    public static Integer b() {
        return userId;
    }
}
