/*
 * Checks for a non-null, non-empty string; a string of spaces counts as non-empty.
 */
package almero.connector.commons.util;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean nonEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
