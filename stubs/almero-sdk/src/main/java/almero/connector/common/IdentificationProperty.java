package almero.connector.common;

/** Stand-in for the scanner SDK: one key and value of an identifier. */
public record IdentificationProperty(String key, String value) {
    public static IdentificationProperty of(String key, String value) {
        return new IdentificationProperty(key, value);
    }
}
