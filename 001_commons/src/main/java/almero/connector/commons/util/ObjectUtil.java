/*
 * Null helpers: anyNull is false for no arguments and true at the first null; defaultTo returns
 * the fallback only for null.
 */
package almero.connector.commons.util;

public final class ObjectUtil {
    private ObjectUtil() {
    }

    public static boolean anyNull(Object... values) {
        for (Object value : values) {
            if (value == null) {
                return true;
            }
        }
        return false;
    }

    public static <T> T defaultTo(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }
}
