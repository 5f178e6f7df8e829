/*
 * Like PathParser, but also receives the TracingContext that ItemIdentifierProcessor creates for
 * each item.
 */
package almero.connector.commons.itemidentifier;

import almero.connector.common.ItemIdentifier;
import almero.connector.commons.log.TracingContext;

@FunctionalInterface
public interface PathParserWithContext<T> {
    T parse(TracingContext ctx, ItemIdentifier itemIdentifier) throws InvalidItemIdentifierException;
}
