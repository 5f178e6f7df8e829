/*
 * Unchecked error a path parser throws for an unreadable identifier; both parse wrappers catch it
 * and return an invalid ParsedRef.
 */
package almero.connector.commons.itemidentifier;

public class InvalidItemIdentifierException extends IllegalArgumentException {
    public InvalidItemIdentifierException(String message) {
        super(message);
    }

    public InvalidItemIdentifierException(String message, Throwable cause) {
        super(message, cause);
    }
}
