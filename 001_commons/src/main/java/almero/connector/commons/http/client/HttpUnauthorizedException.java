package almero.connector.commons.http.client;

/** A REST call answered 401 Unauthorized. */
public class HttpUnauthorizedException extends RestException {
    public HttpUnauthorizedException(String message) {
        super(message);
    }
}
