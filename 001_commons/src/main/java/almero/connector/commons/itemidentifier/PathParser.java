/*
 * Turns an item identifier into a typed reference and signals unreadable input with
 * InvalidItemIdentifierException.
 */
package almero.connector.commons.itemidentifier;

import almero.connector.common.ItemIdentifier;

@FunctionalInterface
public interface PathParser<T> {
    T parse(ItemIdentifier itemIdentifier) throws InvalidItemIdentifierException;
}
