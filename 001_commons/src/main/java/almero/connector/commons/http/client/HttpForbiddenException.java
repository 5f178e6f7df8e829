package almero.connector.commons.http.client;

/** A REST call answered 403 Forbidden. */
public class HttpForbiddenException extends RestException {
    public HttpForbiddenException(String message) {
        super(message);
    }
}
