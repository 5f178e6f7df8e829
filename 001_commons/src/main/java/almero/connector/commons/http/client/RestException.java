/*
 * Checked exception for a failed REST call; subclasses name specific answers such as 401 and 403.
 */
package almero.connector.commons.http.client;

/** A REST call that failed. */
public class RestException extends Exception {
    public RestException(String message) {
        super(message);
    }

    public RestException(String message, Throwable cause) {
        super(message, cause);
    }
}
