/*
 * Wraps a PathParser with a filter and sorts each identifier into a ParsedRef: supported when
 * parsing succeeds and the filter accepts the result, ignored when the filter rejects it, invalid
 * when the parser throws InvalidItemIdentifierException. filter() returns a new instance and
 * replaces any earlier filter rather than combining with it.
 */
package almero.connector.commons.itemidentifier;

import java.util.function.Predicate;

import almero.connector.common.ItemIdentifier;

public final class ItemIdentifierParser<T> {

    private final PathParser<T> parser;
    private final Predicate<T> filter;

    private ItemIdentifierParser(PathParser<T> parser, Predicate<T> filter) {
        this.parser = parser;
        this.filter = filter;
    }

    public static <U> ItemIdentifierParser<U> of(PathParser<U> parser) {
        return new ItemIdentifierParser<>(parser, __ -> true);
    }

    public ItemIdentifierParser<T> filter(Predicate<T> filter) {
        return new ItemIdentifierParser<>(parser, filter);
    }

    public ParsedRef<T> parse(ItemIdentifier itemIdentifier) {
        try {
            T itemRef = parser.parse(itemIdentifier);
            if (filter.test(itemRef)) {
                return ParsedRef.supported(itemIdentifier, itemRef);
            } else {
                return ParsedRef.ignored(itemIdentifier);
            }
        } catch (InvalidItemIdentifierException e) {
            return ParsedRef.invalid(itemIdentifier, e);
        }
    }
}
