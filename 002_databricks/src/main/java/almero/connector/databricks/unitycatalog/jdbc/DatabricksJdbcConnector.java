/*
 * Collects Unity Catalog table metadata over a JDBC client and turns it into the platform's source
 * items. doInventory lists tables from the client, keeps those the compiled filter accepts and
 * returns their paths; doExtractItems parses a path into an ItemRef and, through extractItem and
 * tableToSourceItem, builds one dataset with columns, primary key, foreign keys and technical
 * metadata. The client is the shared state for all these calls and is released by close().
 * convertMetadata is a separate static path that builds a dataset from the commons Table type,
 * using getSourceFields and formatDate.
 */
package almero.connector.databricks.unitycatalog.jdbc;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.util.DateUtil;
import almero.connector.commons.util.StringUtil;
import almero.connector.commons.zeepath.ZeePathProcessor;
import almero.connector.commons.zeepath.ZeePaths;
import almero.connector.databricks.commons.DatabricksFilter;
import almero.connector.databricks.commons.DatabricksMetadata;
import almero.connector.databricks.commons.client.Field;
import almero.connector.databricks.commons.client.ItemRef;
import almero.connector.databricks.commons.client.AlmeroFieldType;
import almero.connector.databricks.unitycatalog.jdbc.client.DatabricksJdbcClient;
import almero.connector.databricks.unitycatalog.jdbc.client.Table;
import almero.connector.databricks.unitycatalog.jdbc.client.TableColumn;
import almero.connector.databricks.unitycatalog.jdbc.client.TableForeignKey;
import almero.connector.databricks.unitycatalog.jdbc.client.TableMetadata;
import almero.connector.filter.Filter;
import almero.connector.jdk.ConnectorBuilders;
import almero.connector.jdk.JDataType;
import almero.connector.jdk.JDatasetCollect;
import almero.connector.jdk.PropertyValueMap;
import almero.connector.jdk.TagValue;
import almero.connector.libs.time.TimeKeeper;
import almero.connector.source.ForeignKey;
import almero.connector.source.PropertyValues;
import almero.connector.source.SourceField;
import almero.connector.source.SourceItem;
import almero.connector.source.SourcePath;
import almero.connector.source.ZeePath;

public class DatabricksJdbcConnector extends JDatasetCollect {
    private static final SimpleLogger log = SimpleLogger.of(DatabricksJdbcConnector.class);
    /**
     * Shared by inventory and extraction for every metadata query; this connector closes it in
     * close().
     */
    private final DatabricksJdbcClient client;
    /**
     * Identifies the connection in each tracing context and in the close-failure log entry.
     */
    private final String connectionCode;
    /**
     * Applied only while building the inventory; doExtractItems does not check it again.
     */
    private final Filter filter;

    public DatabricksJdbcConnector(
            DatabricksJdbcClient client,
            String connectionCode,
            Filter filter) {
        this.client = client;
        this.connectionCode = connectionCode;
        this.filter = filter;
    }

    @Override
    public void close() {
        // A failing close is logged with the connection code and not rethrown, so shutdown of the
        // caller continues.
        try {
            client.close();
        } catch (Exception e) {
            log.entry("databricks_unity_catalog_jdbc_connector_close_failed")
                    .with("connection_code", connectionCode)
                    .error(e);
        }
    }

    @Override
    public Iterator<SourcePath> doInventory() {
        final TracingContext ctx = TracingContext.inventory(connectionCode);
        log.entry("databricks_unity_catalog_jdbc_inventory_start")
                .context(ctx)
                .info();

        // The filtered paths are collected into a list before returning, so the whole table list
        // is held in memory and its size can be logged.
        final List<SourcePath> inventoryList = client.executeListTables(ctx).stream()
                .filter(table -> filter.matches(DatabricksFilter.filterItemRef(table)))
                .map(table -> ZeePaths.sourcePath(table.toZeePath()))
                .collect(Collectors.toList());

        log.entry("databricks_unity_catalog_jdbc_inventory_success")
                .context(ctx)
                .with("nb_items", inventoryList.size())
                .info();

        return inventoryList.iterator();
    }

    @Override
    public Iterable<SourceItem> doExtractItems(ZeePath path) {
        final TracingContext ctx = TracingContext.extractItem(connectionCode, path);

        // Each path is first parsed into an ItemRef and then passed to extractItem; an empty list
        // is the processor's fallback result.
        ZeePathProcessor<ItemRef, List<SourceItem>> processor = ZeePathProcessor.<ItemRef, List<SourceItem>>builder("databricks_unity_catalog_jdbc_extract_item")
                .parser(ItemRef::of)
                .processor(ref -> extractItem(ctx, ref))
                .defaultResult(Collections::emptyList)
                .build();

        return processor.process(ctx, path);
    }

    private List<SourceItem> extractItem(TracingContext ctx, ItemRef ref) {
        // Four separate client calls fetch the table information, columns, primary keys and
        // foreign keys; these values feed the debug entry below.
        TableMetadata metadata = client.getTableInformation(ctx, ref);
        List<TableColumn> columns = client.getTableColumns(ctx, ref);
        List<String> primaryKeys = client.getTablePrimaryKeys(ctx, ref);
        List<TableForeignKey> foreignKeys = client.getTableForeignKeys(ctx, ref);

        log.entry("databricks_unity_catalog_jdbc_retrieve_table_metadata")
                .context(ctx)
                .with("item_reference", ref)
                .with("table_metadata", metadata)
                .with("table_columns", columns)
                .with("table_primary_keys", primaryKeys)
                .with("table_foreign_keys", foreignKeys)
                .debug();

        // Catalog, schema and name come from the parsed ItemRef, while metadata, columns and keys
        // come from the client calls inside the builder.
        Table table = Table.builder()
                .catalog(ref.getCatalog())
                .schema(ref.getSchema())
                .name(ref.getName())
                .metadata(client.getTableInformation(ctx, ref))
                .columns(client.getTableColumns(ctx, ref))
                .primaryKeys(client.getTablePrimaryKeys(ctx, ref))
                .foreignKeys(client.getTableForeignKeys(ctx, ref))
                .build();

        log.entry("databricks_unity_catalog_jdbc_table_to_source_item")
                .context(ctx)
                .with("table", table)
                .debug();

        // Each path yields exactly one source item.
        return Collections.singletonList(tableToSourceItem(ctx, ref, table));
    }

    private SourceItem tableToSourceItem(TracingContext ctx, ItemRef itemRef, Table table) {
        // Starts with catalog and schema only; this is the property set kept when the client
        // returned no metadata.
        PropertyValues properties = PropertyValueMap.create()
                .put(DatabricksMetadata.CATALOG_NAME, table.getCatalog())
                .put(DatabricksMetadata.SCHEMA_NAME, table.getSchema())
                .toPropertyValues();

        // Stays null unless metadata is present, so a table without metadata has no description.
        String tableDescription = null;

        TableMetadata metadata = table.getMetadata();
        if (metadata != null) {
            tableDescription = metadata.getComment();
            // Replaces the basic properties with the full set; the dialect tag is set to
            // databricks only when view text exists, so plain tables get null for both SQL
            // entries.
            properties = PropertyValueMap.create()
                    .put(DatabricksMetadata.CATALOG_NAME, table.getCatalog())
                    .put(DatabricksMetadata.SCHEMA_NAME, table.getSchema())
                    .put(DatabricksMetadata.TYPE, metadata.getType())
                    .put(DatabricksMetadata.DATA_SOURCE_FORMAT, metadata.getDataSourceFormat())
                    .put(DatabricksMetadata.STORAGE_LOCATION, metadata.getStoragePath())
                    .put(DatabricksMetadata.CREATED_AT, metadata.getCreatedTime())
                    .put(DatabricksMetadata.CREATED_BY, metadata.getCreatedBy())
                    .put(DatabricksMetadata.UPDATED_AT, metadata.getUpdatedTime())
                    .put(DatabricksMetadata.UPDATED_BY, metadata.getUpdatedBy())
                    .put(DatabricksMetadata.OWNER, metadata.getOwner())
                    .put(DatabricksMetadata.SQL_QUERY, metadata.getViewText())
                    .put(DatabricksMetadata.SQL_QUERY_DIALECT, metadata.getViewText() != null ? List.of(new TagValue("databricks")) : null)
                    .toPropertyValues();
        } else {
            // Missing metadata is only a warning: the item is still built with its columns and
            // keys.
            log.entry("databricks_unity_catalog_jdbc_no_metadata_found_for_table")
                    .context(ctx)
                    .with("item_ref", itemRef)
                    .warn();
        }

        // The native path lists catalog, schema and name in that order, for example main, sales,
        // orders.
        return ConnectorBuilders.sourceDataset(table.getName())
                .nativePath(ZeePaths.nativePath(List.of(table.getCatalog(), table.getSchema(), table.getName())))
                .fields(convertColumns(table.getColumns()))
                .description(tableDescription)
                .primaryKey(table.getPrimaryKeys())
                .foreignKeys(convertForeignKeys(table.getForeignKeys(), itemRef))
                .technicalMetadata(properties)
                .build();
    }

    /**
     * Rows are grouped by constraint name, and each group becomes one ForeignKey, whose target
     * path and name come from its first row. Source and target columns keep row order, so rows
     * (fk_a, c1 to t1) and (fk_a, c2 to t2) give sources [c1, c2] and targets [t1, t2]. groupingBy
     * builds a hash map, so the order of keys is not fixed, and a null constraint name makes it
     * throw.
     */
    private List<ForeignKey> convertForeignKeys(List<TableForeignKey> foreignKeys, ItemRef itemRef) {
        return foreignKeys.stream()
                .collect(Collectors.groupingBy(TableForeignKey::getName))
                .values().stream()
                .map(fkList -> ConnectorBuilders.foreignKey(fkList.get(0).nativePath())
                        .name(fkList.get(0).getName())
                        .sourceFields(fkList.stream().map(TableForeignKey::getSourceColumn).collect(Collectors.toList()))
                        .targetFields(fkList.stream().map(TableForeignKey::getTargetColumn).collect(Collectors.toList()))
                        .build())
                .collect(Collectors.toList());
    }

    @NotNull
    private static List<SourceField> convertColumns(List<TableColumn> columns) {
        // The counter moves only for columns kept by the filter, so indexes are dense and
        // zero-based: columns a, empty name, b give a=0 and b=1.
        AtomicInteger index = new AtomicInteger();
        return columns.stream()
                .filter(field -> StringUtil.nonEmpty(field.getName()))
                .map(field -> ConnectorBuilders.sourceField(field.getName())
                        .key(field.getName())
                        .nativeIndex(index.getAndIncrement())
                        .nativeType(field.getType())
                        .dataType(AlmeroFieldType.of(field.getType()))
                        .description(field.getComment())
                        .nullable(field.isNullable())
                        .build())
                .collect(Collectors.toList());
    }

    /**
     * Builds a dataset from the commons Table type. Its native path comes from itemRef, not from
     * the table, and its update time is the moment of conversion. A null table is logged as an
     * error and yields an empty list, not null.
     */
    public static List<SourceItem> convertMetadata(TracingContext ctx, ItemRef itemRef,
            almero.connector.databricks.commons.client.Table table) {
        if (table != null) {
            log.entry("databricks_unity_catalog_jdbc_table_to_source_item")
                    .context(ctx)
                    .with("table", table)
                    .debug();
            // Field positions are used as given for native indexes, unlike convertColumns, which
            // numbers columns itself.
            List<SourceField> sourceFields = getSourceFields(table.getColumns());

            // Differs from tableToSourceItem: it adds PARTITIONED_BY, has no updated or owner
            // entries, and passes the creation time through formatDate, so an unparsable value
            // becomes null.
            final PropertyValueMap technicalMetaData = PropertyValueMap.create()
                    .put(DatabricksMetadata.CATALOG_NAME, table.getCatalogName())
                    .put(DatabricksMetadata.SCHEMA_NAME, table.getSchemaName())
                    .put(DatabricksMetadata.TYPE, table.getTableType())
                    .put(DatabricksMetadata.DATA_SOURCE_FORMAT, table.getDatasourceFormat())
                    .put(DatabricksMetadata.STORAGE_LOCATION, table.getStorageLocation())
                    .put(DatabricksMetadata.CREATED_AT, formatDate(ctx, table.getCreatedAt()))
                    .put(DatabricksMetadata.CREATED_BY, table.getCreatedBy())
                    .put(DatabricksMetadata.PARTITIONED_BY, table.getPartitionedBy());

            return List.of(ConnectorBuilders.sourceDataset(table.getName())
                    .nativePath(itemRef.toZeePath())
                    .fields(sourceFields)
                    .description(table.getComment())
                    .technicalMetadata(technicalMetaData)
                    .updateTime(TimeKeeper.now())
                    .build());
        }

        log.entry("databricks_unity_catalog_jdbc_table_failed")
                .context(ctx)
                .with("item_ref", itemRef)
                .error();
        return List.of();
    }

    /**
     * Null or empty input gives an empty list. Null fields, and fields with an empty name or type
     * name, are dropped. A field is marked multivalued when its type name maps to
     * JDataType.Struct.
     */
    private static List<SourceField> getSourceFields(List<Field> fields) {
        if (fields == null || fields.isEmpty()) {
            return List.of();
        }
        return fields.stream()
                .filter(field -> Objects.nonNull(field) && !field.getName().isEmpty() && !field.getTypeName().isEmpty())
                .map(field -> ConnectorBuilders.sourceField(field.getName())
                        .key(field.getName())
                        .nativeIndex(field.getPosition())
                        .nativeType(field.getTypeName())
                        .dataType(AlmeroFieldType.of(field.getTypeName()))
                        .description(field.getComment())
                        .multivalued(AlmeroFieldType.of(field.getTypeName()).equals(JDataType.Struct))
                        .build())
                .collect(Collectors.toList());
    }

    // Parses a java.util.Date string form and returns it in display format, or null if it cannot be parsed
    @Nullable
    private static String formatDate(TracingContext ctx, String date) {
        // Null is passed through without logging, since an absent date is not a parse failure.
        if (date == null) {
            return null;
        }
        try {
            // A new formatter on each call, since SimpleDateFormat keeps mutable state; the
            // English locale lets day and month names parse whatever the default locale is.
            SimpleDateFormat sdf = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
            return DateUtil.display(sdf.parse(date).toInstant());
        } catch (Exception e) {
            // Any parse failure only drops the date: it is logged as a warning and the item is
            // still built.
            log.entry("databricks_unity_catalog_jdbc_date_parsing_failed")
                    .context(ctx)
                    .with("date", date)
                    .warn(e);
            return null;
        }
    }
}
