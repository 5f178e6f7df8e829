package almero.connector.commons.http.client;

/** A REST call that failed; the status is 0 where no response came. */
public class RestException extends Exception {
    private final int status;

    public RestException(int status, String message) {
        super(message);
        this.status = status;
    }

    public RestException(String message, Throwable cause) {
        super(message, cause);
        this.status = 0;
    }

    public int getStatus() {
        return status;
    }
}
