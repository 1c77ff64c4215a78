/*
 * Null-safe string checks; " " is blank but not empty, and trim treats any character up to U+0020
 * as white space.
 */
package app.util;

public class StringUtil {
    /** True for null, empty or only white space. */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** True for null or empty. */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
