/*
 * Compares dotted versions number by number and treats missing parts as 0, so 2.5 equals 2.5.0.
 */
package hu.renvilio.bookrcore2;

public class VersionChecker {
    /** True when the version is below the core's minimum app version (MIN_APP_VERSION). */
    public boolean isOutdated(Core core, String version) {
        int[] current = numbers(version);
        int[] minimum = numbers(core.getString("MIN_APP_VERSION"));
        // Example: 2.4.9 against 2.5 stops at the second part, 4 < 5, so it is outdated. A missing
        // MIN_APP_VERSION comes back as the key, parses to {0}, and nothing is outdated.
        for (int i = 0; i < Math.max(current.length, minimum.length); i++) {
            int a = i < current.length ? current[i] : 0;
            int b = i < minimum.length ? minimum[i] : 0;
            if (a != b) {
                return a < b;
            }
        }
        return false;
    }

    /** The numbers before any "-" suffix: "2.5.0-beta.4" gives 2, 5, 0. */
    private static int[] numbers(String version) {
        String[] parts = version.split("-")[0].split("\\.");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = parts[i].matches("\\d+") ? Integer.parseInt(parts[i]) : 0;
        }
        return numbers;
    }
}
