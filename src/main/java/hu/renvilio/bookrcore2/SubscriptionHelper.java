/*
 * Parses a core string as an int. A key absent from the table falls back to the key text and gives
 * 0 unless that key is itself digits.
 */
package hu.renvilio.bookrcore2;

public final class SubscriptionHelper {
    /** The core's number under the key, 0 when it has none. */
    public static int getIntValue(Core core, String key) {
        try {
            return Integer.parseInt(core.getString(key).trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
