/*
 * Null-safe check for a string that is absent or has no characters.
 */
package ch.hin.hinac2.utils;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
