/*
 * Queries the Hive metastore over one JDBC connection, which connect opens from the URL and close
 * ends. connect has to come first: while the connection is null, listTables gives an empty list
 * and getTable gives null. Both readers send USE to pick the session's database, then run SHOW
 * TABLES or DESCRIBE TABLE FORMATTED and turn the rows into ItemRef or Table values. SQL errors in
 * listTables, getTable and close are logged, not thrown.
 */
package almero.connector.databricks.hivemetastore.client;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.databricks.commons.client.Field;
import almero.connector.databricks.commons.client.ItemRef;
import almero.connector.databricks.commons.client.Table;

/**
 * Reads the Hive metastore of a Databricks workspace through the Databricks commands of its SQL warehouse.
 */
public class HiveMetastoreClient implements AutoCloseable {
    private static final SimpleLogger log = SimpleLogger.of(HiveMetastoreClient.class);

    /**
     * The catalog name set on every ItemRef that listTables returns.
     */
    public static final String CATALOG = "hive_metastore";
    /**
     * Section headings of DESCRIBE TABLE FORMATTED, compared whole against the trimmed col_name.
     */
    private static final String PARTITION_INFORMATION = "# Partition Information";
    private static final String DETAILED_TABLE_INFORMATION = "# Detailed Table Information";

    private final String jdbcUrl;
    private Connection connection;

    public HiveMetastoreClient(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    public void connect(TracingContext ctx) {
        connection = HiveMetastoreConnection.createConnection(jdbcUrl, ctx);
    }

    /**
     * Lists the tables of every database, with {@code SHOW DATABASES}, then {@code USE} and {@code SHOW TABLES};
     * a database that fails is logged and the listing goes on with the next.
     */
    public List<ItemRef> listTables(TracingContext ctx) {
        final List<ItemRef> tables = new ArrayList<>();
        if (connection == null) {
            return tables;
        }
        // One statement runs every query. A JDBC statement closes its open result set when it runs
        // again, so all database names are read before the first USE.
        try (Statement statement = connection.createStatement()) {
            final List<String> databases = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery("SHOW DATABASES")) {
                while (resultSet.next()) {
                    databases.add(resultSet.getString("databaseName"));
                }
            }
            for (String database : databases) {
                // The try sits inside the loop, so a database whose USE or SHOW TABLES fails is
                // skipped and the tables already gathered are kept.
                try {
                    statement.execute("USE " + quote(database));
                    try (ResultSet resultSet = statement.executeQuery("SHOW TABLES")) {
                        while (resultSet.next()) {
                            if (!resultSet.getBoolean("isTemporary")) {
                                // The schema comes from the row's database column, not from the
                                // loop variable.
                                tables.add(ItemRef.builder()
                                        .catalog(CATALOG)
                                        .schema(resultSet.getString("database"))
                                        .name(resultSet.getString("tableName"))
                                        .build());
                            }
                        }
                    }
                } catch (SQLException e) {
                    log.entry("hive_metastore_list_database_tables_failed").context(ctx).with("database", database).error(e);
                }
            }
        } catch (SQLException e) {
            log.entry("hive_metastore_list_tables_failed").context(ctx).error(e);
        }
        return tables;
    }

    /**
     * Reads a table from {@code DESCRIBE TABLE FORMATTED}: its columns, the partition columns, then the detailed
     * table information; null when it can't be read.
     */
    @Nullable
    public Table getTable(TracingContext ctx, ItemRef ref) {
        if (connection == null) {
            return null;
        }
        try (Statement statement = connection.createStatement()) {
            // USE sets the session's database, so the table name, quoted on its own, resolves
            // within it. A failed USE lands in the catch and gives null.
            statement.execute("USE " + quote(ref.getSchema()));
            try (ResultSet resultSet = statement.executeQuery("DESCRIBE TABLE FORMATTED " + quote(ref.getName()))) {
                final List<Field> columns = new ArrayList<>();
                final List<String> partitionColumns = new ArrayList<>();
                final Map<String, String> details = new HashMap<>();
                // null while reading the columns, then the heading of the section being read
                String section = null;
                while (resultSet.next()) {
                    // trim turns a null cell into an empty string, so a null col_name acts as a
                    // blank row.
                    final String name = trim(resultSet.getString("col_name"));
                    final String value = trim(resultSet.getString("data_type"));
                    // Example: the rows id/bigint, a blank row, # Partition Information, #
                    // col_name and dt/date give columns [id] and partitionColumns [dt]. The blank
                    // row ends the column list, and the # col_name row leaves the partition
                    // section as it is.
                    if (name.equals(PARTITION_INFORMATION) || name.equals(DETAILED_TABLE_INFORMATION)) {
                        section = name;
                    } else if (name.isEmpty() || name.startsWith("#")) {
                        // A blank row or another # row ends the column list by setting an empty
                        // section, and keeps a known section unchanged. Rows under an empty
                        // section match no branch and are dropped until a known heading comes.
                        section = section != null ? section : "";
                    } else if (section == null) {
                        // Positions count from zero, in the order the rows arrive.
                        columns.add(Field.builder()
                                .position(columns.size())
                                .name(name)
                                .typeName(value)
                                .comment(resultSet.getString("comment"))
                                .build());
                    } else if (section.equals(PARTITION_INFORMATION)) {
                        partitionColumns.add(name);
                    } else if (section.equals(DETAILED_TABLE_INFORMATION)) {
                        details.put(name, value);
                    }
                }
                // Catalog, Database and Table fall back to the requested ref when their detail
                // rows are absent. The other details stay null.
                return Table.builder()
                        .catalogName(details.getOrDefault("Catalog", ref.getCatalog()))
                        .schemaName(details.getOrDefault("Database", ref.getSchema()))
                        .name(details.getOrDefault("Table", ref.getName()))
                        .createdAt(details.get("Created Time"))
                        .createdBy(details.get("Created By"))
                        .tableType(details.get("Type"))
                        .datasourceFormat(details.get("Provider"))
                        .storageLocation(details.get("Location"))
                        .comment(details.get("Comment"))
                        .partitionedBy(partitionColumns.isEmpty() ? null : String.join(", ", partitionColumns))
                        .columns(columns)
                        .build();
            }
        } catch (SQLException e) {
            log.entry("hive_metastore_describe_table_failed").context(ctx).with("item_ref", ref).error(e);
            return null;
        }
    }

    private static String trim(String value) {
        return value != null ? value.trim() : "";
    }

    /**
     * Wraps the name in backticks and doubles any backtick inside it, so a`b becomes `a``b` and
     * stays a single identifier in USE and DESCRIBE.
     */
    private static String quote(String identifier) {
        return "`" + identifier.replace("`", "``") + "`";
    }

    @Override
    public void close() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            // Logged without a tracing context, since close takes none.
            log.entry("hive_metastore_close_connection_failed").error(e);
        }
    }
}
