package almero.connector.commons.util;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public final class DateUtil {
    private static final DateTimeFormatter DISPLAY = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'").withZone(ZoneOffset.UTC);

    private DateUtil() {
    }

    /** The instant as shown to users, in UTC; null for null. */
    public static String display(Instant instant) {
        return instant != null ? DISPLAY.format(instant) : null;
    }
}
