/*
 * Immutable result of parsing one item identifier. It holds the status, the original identifier,
 * and either the parsed value (supported) or the parser's exception (invalid); an ignored ref
 * holds neither. The factories are package-private, so only code in this package creates refs.
 */
package almero.connector.commons.itemidentifier;

import java.util.Locale;
import java.util.NoSuchElementException;

import almero.connector.common.ItemIdentifier;

public class ParsedRef<T> {
    private final ParseStatus status;
    private final ItemIdentifier itemIdentifier;
    private final T result;
    private final InvalidItemIdentifierException exception;

    private ParsedRef(ParseStatus status, ItemIdentifier itemIdentifier, T result, InvalidItemIdentifierException exception) {
        this.status = status;
        this.itemIdentifier = itemIdentifier;
        this.result = result;
        this.exception = exception;
    }

    static <U> ParsedRef<U> supported(ItemIdentifier itemIdentifier, U itemRef) {
        return new ParsedRef<>(ParseStatus.SUPPORTED, itemIdentifier, itemRef, null);
    }

    static <U> ParsedRef<U> ignored(ItemIdentifier itemIdentifier) {
        return new ParsedRef<>(ParseStatus.IGNORED, itemIdentifier, null, null);
    }

    static <U> ParsedRef<U> invalid(ItemIdentifier itemIdentifier, InvalidItemIdentifierException exception) {
        return new ParsedRef<>(ParseStatus.INVALID, itemIdentifier, null, exception);
    }

    public boolean isSupported() {
        return status == ParseStatus.SUPPORTED;
    }

    public boolean isIgnored() {
        return status == ParseStatus.IGNORED;
    }

    public boolean isInvalid() {
        return status == ParseStatus.INVALID;
    }

    /**
     * Available for every status, so callers can report which identifier was ignored or invalid.
     */
    public ItemIdentifier getItemIdentifier() {
        return itemIdentifier;
    }

    /**
     * Any other status throws NoSuchElementException naming it, e.g. "Path ignored". A supported
     * ref may still return null if the parser produced null and the filter accepted it.
     */
    public T get() {
        if (status != ParseStatus.SUPPORTED) {
            throw new NoSuchElementException("Path " + status.toString().toLowerCase(Locale.ROOT));
        }
        return result;
    }

    /**
     * Only invalid refs carry an exception; asking a supported ref throws with "Path supported".
     */
    public InvalidItemIdentifierException getException() {
        if (status != ParseStatus.INVALID) {
            throw new NoSuchElementException("Path " + status.toString().toLowerCase(Locale.ROOT));
        }
        return exception;
    }
}
