package almero.connector.exception;

/** Stand-in for the scanner SDK: a connection configuration value that can't be read. */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) {
        super(message);
    }
}
