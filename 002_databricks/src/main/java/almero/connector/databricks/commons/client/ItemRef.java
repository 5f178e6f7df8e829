/*
 * Identifies a Databricks table by catalog, schema and name. It converts to and from a
 * three-segment ZeePath, and to a dotted full name.
 */
package almero.connector.databricks.commons.client;

import java.util.List;

import almero.connector.commons.zeepath.InvalidZeePathException;
import almero.connector.commons.zeepath.ZeePaths;
import almero.connector.source.ZeePath;

import lombok.Builder;
import lombok.Data;

/**
 * A Databricks table by its catalog, schema and name; its path is {@code catalog/schema/name}.
 */
@Builder
@Data
public class ItemRef {
    private final String catalog;
    private final String schema;
    private final String name;

    public String getFullName() {
        // For example catalog "main", schema "sales" and name "orders" give "main.sales.orders";
        // segments are joined without quoting.
        return catalog + "." + schema + "." + name;
    }

    public ZeePath toZeePath() {
        return ZeePaths.zeePath(List.of(catalog, schema, name));
    }

    public static ItemRef of(ZeePath path) throws InvalidZeePathException {
        final List<String> segments = path.segments();
        // Exactly three segments are accepted; a path of two or four segments throws, which
        // ZeePathProcessor turns into its invalid-path result.
        if (segments.size() != 3) {
            throw new InvalidZeePathException("Expected a catalog, a schema and a table in path " + path);
        }
        return ItemRef.builder().catalog(segments.get(0)).schema(segments.get(1)).name(segments.get(2)).build();
    }
}
