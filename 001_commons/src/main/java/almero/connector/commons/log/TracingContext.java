/*
 * Names what a log entry concerns: a connection code, an operation and, for item extraction, the
 * item. Factory methods fix the operation names for connector creation, inventory and extraction.
 * SimpleLogger appends the toString form to entries.
 */
package almero.connector.commons.log;

import almero.connector.common.ItemIdentifier;
import almero.connector.source.ZeePath;

/**
 * What a log entry is about: the connection, the operation and, where there is one, the item.
 */
public record TracingContext(String connectionCode, String operation, String item) {

    public static TracingContext newConnector(String connectionCode) {
        return new TracingContext(connectionCode, "new_connector", null);
    }

    public static TracingContext inventory(String connectionCode) {
        return new TracingContext(connectionCode, "inventory", null);
    }

    public static TracingContext extractItem(String connectionCode, ItemIdentifier itemIdentifier) {
        // String.valueOf turns a null identifier into the text "null", so the item field is set
        // and still printed.
        return new TracingContext(connectionCode, "extract_item", String.valueOf(itemIdentifier));
    }

    public static TracingContext extractItem(String connectionCode, ZeePath path) {
        return new TracingContext(connectionCode, "extract_item", String.valueOf(path));
    }

    @Override
    public String toString() {
        // For example inventory("c1") prints "connection=c1 operation=inventory"; the item part
        // appears only when item is non-null.
        return "connection=" + connectionCode + " operation=" + operation + (item != null ? " item=" + item : "");
    }
}
