package almero.connector.config;

/** Stand-in for the scanner SDK: the key of a configuration property in a connection file. */
public record ConfigPropertyKey(String value) {
    public static ConfigPropertyKey of(String value) {
        return new ConfigPropertyKey(value);
    }
}
