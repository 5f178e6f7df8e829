package almero.connector.jdk;

/** Stand-in for the scanner SDK: one value of a tags property. */
public record TagValue(String value) {
}
