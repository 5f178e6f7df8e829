/*
 * Reads the table inventory and per-table metadata of Databricks Unity Catalog from the
 * `system`.`information_schema` views, over a JDBC Connection that the caller supplies. Each
 * public method prepares one fixed SQL text and, except for the table listing, binds catalog,
 * schema and table name in that order to its three placeholders. It then maps the rows into
 * ItemRef, TableMetadata, TableColumn, String or TableForeignKey values. SQL failures are logged
 * with the query text and turned into null or an empty list instead of being thrown. The one
 * connection is shared by every method and released by close(), so lookups belong before close().
 */
package almero.connector.databricks.unitycatalog.jdbc.client;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.databricks.commons.client.ItemRef;

public class DatabricksJdbcClient implements AutoCloseable {
    /**
     * LEFT JOIN to the views table keeps rows for tables that are not views, and for those rows
     * view_definition comes back null; the three placeholders are catalog, schema, table.
     */
    private static final String GET_TABLE_INFORMATION_QUERY =
            """
            SELECT \
            t.table_catalog, \
            t.table_schema, \
            t.table_name, \
            t.table_type, \
            t.table_owner, \
            t.comment, \
            t.created, \
            t.created_by, \
            t.last_altered, \
            t.last_altered_by, \
            t.data_source_format, \
            t.storage_path, \
            v.view_definition \
            FROM `system`.`information_schema`.`tables` t \
            LEFT JOIN `system`.`information_schema`.`views` v \
            ON t.table_catalog = v.table_catalog \
            AND t.table_schema = v.table_schema \
            AND t.table_name = v.table_name \
            WHERE t.table_catalog = ? \
            AND t.table_schema = ? \
            AND t.table_name = ?;\
            """;
    /**
     * is_nullable is returned as text and turned into a boolean by getTableColumns;
     * ordinal_position is selected here but not read by the mapping code.
     */
    private static final String GET_COLUMNS_INFORMATION_QUERY =
            """
            SELECT \
            column_name, \
            ordinal_position, \
            is_nullable, \
            data_type, \
            comment \
            FROM `system`.`information_schema`.`columns` \
            WHERE table_catalog = ? \
            AND table_schema = ? \
            AND table_name = ?;\
            """;

    /**
     * Takes no parameters and skips information_schema schemas and the system and
     * __databricks_internal catalogs; the ORDER BY gives executeListTables a stable catalog,
     * schema, name order.
     */
    private static final String LIST_TABLES_QUERY =
            """
            SELECT table_catalog, table_schema, table_name \
            FROM `system`.`information_schema`.`tables` \
            WHERE table_schema != 'information_schema' \
            AND table_catalog NOT IN ('system','__databricks_internal') \
            ORDER BY table_catalog, table_schema, table_name;\
            """;

    /**
     * Source columns come from kcu and referenced columns from ccu; rcu ties them through
     * referential_constraints by requiring rcu.ordinal_position to equal
     * kcu.position_in_unique_constraint and rcu.column_name to equal ccu.column_name. For a
     * composite key (a,b) referencing (x,y), a pairs only with x and b only with y, giving two
     * rows instead of four. The constraint_type filter in WHERE also drops the null rows the LEFT
     * JOINs would give for a table with no constraints.
     */
    private static final String GET_TABLE_FOREIGN_KEYS_QUERY =
            """
            SELECT tc.constraint_name,\
            kcu.column_name as `source_column_name`,\
            ccu.table_catalog,\
            ccu.table_schema,\
            ccu.table_name,\
            ccu.column_name as `target_column_name`\
            FROM `system`.`information_schema`.`tables` t \
            LEFT JOIN `system`.`information_schema`.`table_constraints` tc ON t.table_catalog = tc.table_catalog AND t.table_schema = tc.table_schema AND t.table_name = tc.table_name \
            LEFT JOIN `system`.`information_schema`.`key_column_usage` kcu ON tc.constraint_catalog = kcu.constraint_catalog AND tc.constraint_schema = kcu.constraint_schema AND tc.constraint_name = kcu.constraint_name \
            JOIN `system`.`information_schema`.`constraint_column_usage` ccu ON tc.constraint_catalog = ccu.constraint_catalog AND tc.constraint_schema = ccu.constraint_schema AND tc.constraint_name = ccu.constraint_name \
            JOIN `system`.`information_schema`.`referential_constraints` rc ON tc.constraint_catalog = rc.constraint_catalog AND tc.constraint_schema = rc.constraint_schema AND tc.constraint_name = rc.constraint_name \
            JOIN `system`.`information_schema`.`key_column_usage` rcu ON rc.unique_constraint_catalog = rcu.constraint_catalog AND rc.unique_constraint_schema = rcu.constraint_schema AND rc.unique_constraint_name = rcu.constraint_name AND rcu.column_name = ccu.column_name AND rcu.ordinal_position = kcu.position_in_unique_constraint \
            WHERE t.table_catalog = ? AND t.table_schema = ? AND t.table_name = ? AND tc.constraint_type = 'FOREIGN KEY' ORDER BY kcu.ordinal_position;\
            """;

    /**
     * The constraint_type filter keeps only primary-key columns, and ordering by
     * kcu.ordinal_position returns the columns of a composite key in key order.
     */
    private static final String GET_TABLE_PRIMARY_KEYS_QUERY =
            """
            SELECT kcu.column_name \
            FROM `system`.`information_schema`.`tables` t \
            LEFT JOIN `system`.`information_schema`.`table_constraints` tc ON t.table_catalog = tc.table_catalog AND t.table_schema = tc.table_schema AND t.table_name = tc.table_name \
            LEFT JOIN `system`.`information_schema`.`key_column_usage` kcu ON tc.constraint_catalog = kcu.constraint_catalog AND tc.constraint_schema = kcu.constraint_schema AND tc.constraint_name = kcu.constraint_name \
            WHERE t.table_catalog = ? AND t.table_schema = ? AND t.table_name = ? AND tc.constraint_type = 'PRIMARY KEY' ORDER BY kcu.ordinal_position;\
            """;

    private static final SimpleLogger log = SimpleLogger.of(DatabricksJdbcClient.class);
    /**
     * Owned by this client and closed in close(); the per-table lookups return null or an empty
     * list when it is null.
     */
    private final Connection databricksConnection;

    public DatabricksJdbcClient(Connection databricksConnection) {
        this.databricksConnection = databricksConnection;
    }

    @Override
    public void close() {
        // A null connection is a no-op, and an SQLException is logged rather than rethrown, so
        // close() declares no checked exception and can end a try-with-resources block.
        try {
            if (databricksConnection != null) {
                databricksConnection.close();
            }
        } catch (SQLException e) {
            log.entry("databricks_unity_catalog_jdbc_close_connecition_failed").error(e);
        }
    }

    /**
     * If preparing the statement fails the result is an empty list. If execution or reading fails,
     * the inner catch falls through and the rows collected up to that point are returned.
     */
    public List<ItemRef> executeListTables(TracingContext ctx) {
        log.entry("databricks_unity_catalog_jdbc_executing_list_tables_query").context(ctx).with("query", LIST_TABLES_QUERY).debug();
        final List<ItemRef> inventoryList = new ArrayList<>();
        // Nested try-with-resources closes the ResultSet before the PreparedStatement, on both the
        // normal and the failing path.
        try (PreparedStatement statement = databricksConnection.prepareStatement(LIST_TABLES_QUERY)) {
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    inventoryList.add(ItemRef.builder()
                            .catalog(resultSet.getString("table_catalog"))
                            .schema(resultSet.getString("table_schema"))
                            .name(resultSet.getString("table_name"))
                            .build());
                }
            } catch (SQLException exception) {
                log.entry("databricks_unity_catalog_jdbc_list_tables_query_execution_failed").context(ctx).with("query", LIST_TABLES_QUERY).error(exception);
            }
        } catch (SQLException exception) {
            log.entry("databricks_unity_catalog_jdbc_list_tables_query_execution_failed").context(ctx).with("query", LIST_TABLES_QUERY).error(exception);
            return List.of();
        }
        return inventoryList;
    }

    /**
     * Returns null when the connection is null, when no row matches, or on any SQLException, so
     * callers must treat null as "no metadata". Timestamp columns are read as strings.
     */
    public TableMetadata getTableInformation(TracingContext ctx, ItemRef ref) {
        log.entry("databricks_unity_catalog_jdbc_retrieve_table_metadata_query").context(ctx)
                .with("catalog", ref.getCatalog()).with("schema", ref.getSchema())
                .with("table", ref.getName())
                .with("query", GET_TABLE_INFORMATION_QUERY).debug();
        if (databricksConnection == null) {
            return null;
        }
        try (PreparedStatement statement = databricksConnection.prepareStatement(GET_TABLE_INFORMATION_QUERY)) {
            statement.setString(1, ref.getCatalog());
            statement.setString(2, ref.getSchema());
            statement.setString(3, ref.getName());
            try (ResultSet resultSet = statement.executeQuery()) {
                // Only the first row is mapped; a catalog, schema and name triple identifies a
                // single table.
                if (resultSet.next()) {
                    return TableMetadata.builder()
                            .type(resultSet.getString("table_type"))
                            .comment(resultSet.getString("comment"))
                            .owner(resultSet.getString("table_owner"))
                            .dataSourceFormat(resultSet.getString("data_source_format"))
                            .storagePath(resultSet.getString("storage_path"))
                            .createdTime(resultSet.getString("created"))
                            .createdBy(resultSet.getString("created_by"))
                            .updatedTime(resultSet.getString("last_altered"))
                            .updatedBy(resultSet.getString("last_altered_by"))
                            .viewText(resultSet.getString("view_definition"))
                            .build();
                }
            } catch (SQLException exception) {
                // This catch does not return, so control reaches the final return null.
                log.entry("databricks_unity_catalog_jdbc_retrieve_table_metadata_failed").context(ctx).with("query", GET_TABLE_INFORMATION_QUERY).error(exception);
            }
        } catch (SQLException exception) {
            log.entry("databricks_unity_catalog_jdbc_retrieve_table_metadata_failed").context(ctx).with("query", GET_TABLE_INFORMATION_QUERY).error(exception);
        }
        return null;
    }

    /**
     * Returns an empty list on a null connection or on any SQLException.
     */
    public List<TableColumn> getTableColumns(TracingContext ctx, ItemRef ref) {
        log.entry("databricks_unity_catalog_jdbc_retrieve_table_schema").context(ctx)
                .with("catalog", ref.getCatalog()).with("schema", ref.getSchema())
                .with("table", ref.getName())
                .with("query", GET_COLUMNS_INFORMATION_QUERY).debug();
        if (databricksConnection == null) {
            return List.of();
        }
        try (PreparedStatement statement = databricksConnection.prepareStatement(GET_COLUMNS_INFORMATION_QUERY)) {
            statement.setString(1, ref.getCatalog());
            statement.setString(2, ref.getSchema());
            statement.setString(3, ref.getName());
            try (ResultSet resultSet = statement.executeQuery()) {
                // The list is created inside the result-set block, so a failure partway through
                // the rows discards it and the method returns an empty list rather than a partial
                // one.
                final List<TableColumn> columns = new ArrayList<>();
                while (resultSet.next()) {
                    // Nullable is true only when is_nullable equals "YES" ignoring case; "NO", any
                    // other text or null gives false.
                    columns.add(TableColumn.builder()
                            .name(resultSet.getString("column_name"))
                            .type(resultSet.getString("data_type"))
                            .comment(resultSet.getString("comment"))
                            .nullable("YES".equalsIgnoreCase(resultSet.getString("is_nullable")))
                            .build());
                }
                return columns;
            } catch (SQLException exception) {
                log.entry("databricks_unity_catalog_jdbc_retrieve_table_schema_failed").context(ctx).with("query", GET_COLUMNS_INFORMATION_QUERY).error(exception);
            }
        } catch (SQLException exception) {
            log.entry("databricks_unity_catalog_jdbc_retrieve_table_schema_failed").context(ctx).with("query", GET_COLUMNS_INFORMATION_QUERY).error(exception);
        }
        return List.of();
    }

    /**
     * Returns primary-key column names in key order, or an empty list when the table has none, the
     * connection is null, or the query fails.
     */
    public List<String> getTablePrimaryKeys(TracingContext ctx, ItemRef ref) {
        log.entry("databricks_unity_catalog_jdbc_executing_fetch_metadata_query").context(ctx)
                .with("catalog", ref.getCatalog()).with("schema", ref.getSchema())
                .with("table", ref.getName()).debug();
        if (databricksConnection == null) {
            return List.of();
        }
        try (PreparedStatement statement = databricksConnection.prepareStatement(GET_TABLE_PRIMARY_KEYS_QUERY)) {
            statement.setString(1, ref.getCatalog());
            statement.setString(2, ref.getSchema());
            statement.setString(3, ref.getName());
            try (ResultSet resultSet = statement.executeQuery()) {
                final List<String> primaryKeys = new ArrayList<>();
                while (resultSet.next()) {
                    final String columnName = resultSet.getString("column_name");
                    // Skips null names, which occur when the LEFT JOIN to key_column_usage matched
                    // no column for a constraint.
                    if (columnName != null) {
                        primaryKeys.add(columnName);
                    }
                }
                // Returned from inside the try, so the result set and statement are closed after
                // this value is taken.
                return primaryKeys;
            } catch (SQLException exception) {
                log.entry("databricks_unity_catalog_jdbc_fetch_metadata_query_execution_failed").context(ctx).with("query", GET_TABLE_PRIMARY_KEYS_QUERY).error(exception);
            }
        } catch (SQLException exception) {
            log.entry("databricks_unity_catalog_jdbc_fetch_metadata_query_execution_failed").context(ctx).with("query", GET_TABLE_PRIMARY_KEYS_QUERY).error(exception);
        }
        return List.of();
    }

    /**
     * One entry is produced per source and target column pair, so a composite constraint gives
     * several entries that share one constraint name. Returns an empty list on a null connection
     * or on any SQLException.
     */
    public List<TableForeignKey> getTableForeignKeys(TracingContext ctx, ItemRef ref) {
        log.entry("databricks_unity_catalog_jdbc_executing_fetch_metadata_query").context(ctx)
                .with("catalog", ref.getCatalog()).with("schema", ref.getSchema())
                .with("table", ref.getName()).debug();
        if (databricksConnection == null) {
            return List.of();
        }
        try (PreparedStatement statement = databricksConnection.prepareStatement(GET_TABLE_FOREIGN_KEYS_QUERY)) {
            statement.setString(1, ref.getCatalog());
            statement.setString(2, ref.getSchema());
            statement.setString(3, ref.getName());
            try (ResultSet resultSet = statement.executeQuery()) {
                List<TableForeignKey> foreignKeys = new ArrayList<>();
                while (resultSet.next()) {
                    // Arguments follow the SELECT order: constraint name, source column, then the
                    // referenced table's catalog, schema and name, then the target column.
                    // table_catalog, table_schema and table_name come from ccu and describe the
                    // referenced table, not the table named in ref.
                    foreignKeys.add(new TableForeignKey(
                            resultSet.getString("constraint_name"),
                            resultSet.getString("source_column_name"),
                            resultSet.getString("table_catalog"),
                            resultSet.getString("table_schema"),
                            resultSet.getString("table_name"),
                            resultSet.getString("target_column_name")
                    ));
                }
                return foreignKeys;
            } catch (SQLException exception) {
                log.entry("databricks_unity_catalog_jdbc_fetch_metadata_query_execution_failed").context(ctx).with("query", GET_TABLE_FOREIGN_KEYS_QUERY).error(exception);
            }
        } catch (SQLException exception) {
            log.entry("databricks_unity_catalog_jdbc_fetch_metadata_query_execution_failed").context(ctx).with("query", GET_TABLE_FOREIGN_KEYS_QUERY).error(exception);
        }
        // Reached only after an SQLException, because the success path returns from inside the
        // inner try.
        return List.of();
    }
}
