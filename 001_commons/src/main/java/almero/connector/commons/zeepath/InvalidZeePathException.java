/*
 * Unchecked exception for a bad path, carrying only a message.
 */
package almero.connector.commons.zeepath;

public class InvalidZeePathException extends IllegalArgumentException {
    public InvalidZeePathException(String message) {
        super(message);
    }
}
