/*
 * Lombok-built mutable holder for one table: name, catalog, schema, columns, metadata and key
 * lists.
 */
package almero.connector.databricks.unitycatalog.jdbc.client;

import java.util.List;

import lombok.Builder;
import lombok.Data;
import lombok.With;

@Builder
@Data
public class Table {
    private String name;
    private String catalog;
    private String schema;

    private List<TableColumn> columns;

    private TableMetadata metadata;

    /**
     * withPrimaryKeys and withForeignKeys return a new Table that differs from this one only in
     * that list.
     */
    @With
    private List<String> primaryKeys;
    @With
    private List<TableForeignKey> foreignKeys;
}
