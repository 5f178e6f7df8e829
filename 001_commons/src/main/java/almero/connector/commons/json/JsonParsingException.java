package almero.connector.commons.json;

/** A body that can't be read as the JSON expected. */
public class JsonParsingException extends Exception {
    public JsonParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
