/*
 * Turns metadata fetched through DatabricksRestRestClient into source items. doInventory walks
 * catalogs, then their schemas, then their tables, filtering at each level, and returns one source
 * path per table. doExtractItems parses a path into an ItemRef for extractItem, which fetches the
 * table and builds its dataset. With lineage on, extractItem also asks for table and per-column
 * upstream lineage and builds the processes through dbReferenceFactory. close shuts
 * dbReferenceFactory along with the client.
 */
package almero.connector.databricks.unitycatalog.rest;

import java.io.IOException;
import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.ObjectMapper;

import almero.connector.common.ItemReference;
import almero.connector.commons.db.DbEngine;
import almero.connector.commons.db.DbReferenceFactory;
import almero.connector.commons.db.DbTable;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.util.DateUtil;
import almero.connector.commons.zeepath.ZeePathProcessor;
import almero.connector.commons.zeepath.ZeePaths;
import almero.connector.databricks.commons.DatabricksFilter;
import almero.connector.databricks.commons.DatabricksMetadata;
import almero.connector.databricks.commons.client.AlmeroFieldType;
import almero.connector.databricks.commons.client.Field;
import almero.connector.databricks.commons.client.ItemRef;
import almero.connector.databricks.commons.client.Table;
import almero.connector.databricks.unitycatalog.rest.client.DatabricksRestRestClient;
import almero.connector.databricks.unitycatalog.rest.client.model.fields.JsonField;
import almero.connector.databricks.unitycatalog.rest.client.model.lineage.Column;
import almero.connector.databricks.unitycatalog.rest.client.model.lineage.ColumnLineage;
import almero.connector.databricks.unitycatalog.rest.client.model.lineage.Job;
import almero.connector.databricks.unitycatalog.rest.client.model.lineage.JobLineage;
import almero.connector.databricks.unitycatalog.rest.client.model.lineage.JobSettings;
import almero.connector.databricks.unitycatalog.rest.client.model.lineage.TableLineage;
import almero.connector.databricks.unitycatalog.rest.client.model.tables.Catalog;
import almero.connector.databricks.unitycatalog.rest.client.model.tables.Schema;
import almero.connector.filter.Filter;
import almero.connector.jdk.ConnectorBuilders;
import almero.connector.jdk.JDatasetCollect;
import almero.connector.jdk.PropertyValueMap;
import almero.connector.source.FieldLineage;
import almero.connector.source.SourceField;
import almero.connector.source.SourceItem;
import almero.connector.source.SourcePath;
import almero.connector.source.ZeePath;

/**
 * Connector of the Databricks Unity Catalog REST API: the tables as datasets and, with lineage enabled, one data
 * process for each job that wrote a table.
 */
public class DatabricksRestConnector extends JDatasetCollect {

  private static final SimpleLogger log = SimpleLogger.of(DatabricksRestConnector.class);

  /**
   * Shared by every nativeType call to read a column's type_json.
   */
  private static final ObjectMapper mapper = new ObjectMapper();

  /** Databricks is reached over HTTPS: the engine's port is fixed. */
  private static final int DATABRICKS_PORT = 443;

  private final DatabricksRestRestClient client;
  private final String connectionCode;
  private final Filter filter;
  private final boolean lineageEnabled;
  /**
   * Base of each job's URL in the process metadata, and the source of host.
   */
  private final String databricksUrl;
  private final DbReferenceFactory dbReferenceFactory;
  /** The workspace host, where the lineage's tables are. */
  private final String host;

  public DatabricksRestConnector(
      DatabricksRestRestClient client,
      String connectionCode,
      Filter filter,
      boolean lineageEnabled,
      String databricksUrl,
      DbReferenceFactory dbReferenceFactory) {
    this.client = client;
    this.connectionCode = connectionCode;
    this.filter = filter;
    this.lineageEnabled = lineageEnabled;
    this.databricksUrl = databricksUrl;
    this.dbReferenceFactory = dbReferenceFactory;
    // URI.create throws on a malformed URL, which fails construction. A URL without a scheme
    // parses as a bare path and leaves host null.
    this.host = URI.create(databricksUrl).getHost();
  }

  @Override
  public void close() {
    // The IOException is caught, so dbReferenceFactory is closed even when closing the client
    // fails.
    try {
      client.close();
    } catch (IOException e) {
      log.entry("unity_catalog_connector_close_failed")
          .with("connection_code", connectionCode)
          .error(e);
    }
    dbReferenceFactory.close();
  }

  @Override
  public Iterator<SourcePath> doInventory() {
    final TracingContext ctx = TracingContext.inventory(connectionCode);
    log.entry("unity_catalog_inventory_start").context(ctx).info();

    // Each catalog and schema is checked before it is expanded, so the schemas of an excluded
    // catalog and the tables of an excluded schema are never requested. Tables are filtered only
    // after they are listed.
    final List<SourcePath> inventoryList =
        client.getCatalogList(ctx).stream()
            .map(Catalog::getName)
            .filter(catalog -> filter.matches(DatabricksFilter.filterCatalog(catalog)))
            .flatMap(
                catalog ->
                    client.getSchemaList(ctx, catalog).stream()
                        .map(Schema::getName)
                        .filter(schema -> filter.matches(DatabricksFilter.filterSchema(catalog, schema)))
                        .flatMap(schema -> client.getTableList(ctx, catalog, schema).stream()))
            .filter(table -> filter.matches(DatabricksFilter.filterTable(table)))
            .map(table -> ZeePaths.sourcePath(itemRef(table).toZeePath()))
            .collect(Collectors.toList());

    log.entry("unity_catalog_inventory_success")
        .context(ctx)
        .with("nb_items", inventoryList.size())
        .info();
    return inventoryList.iterator();
  }

  @Override
  public Iterable<SourceItem> doExtractItems(ZeePath path) {
    final TracingContext ctx = TracingContext.extractItem(connectionCode, path);
    return ZeePathProcessor.<ItemRef, List<SourceItem>>builder("unity_catalog_extract_item")
        .parser(ItemRef::of)
        .processor(ref -> extractItem(ctx, ref))
        .defaultResult(Collections::emptyList)
        .build()
        .process(ctx, path);
  }

  private List<SourceItem> extractItem(TracingContext ctx, ItemRef ref) {
    // A table the client can't read gives no items, and no lineage is requested for it.
    final Table table = client.getTableInformation(ctx, ref);
    if (table == null) {
      return List.of();
    }
    final List<SourceItem> items = new ArrayList<>();
    items.add(toDataset(ctx, ref, table));
    if (lineageEnabled) {
      items.addAll(extractLineage(ctx, ref, table));
    }
    return items;
  }

  private SourceItem toDataset(TracingContext ctx, ItemRef ref, Table table) {
    // The native path is the requested ref, while the dataset's name comes from the table record.
    return ConnectorBuilders.sourceDataset(table.getName())
        .nativePath(ref.toZeePath())
        .description(table.getComment())
        .fields(columns(table).stream().map(column -> toField(ctx, column)).collect(Collectors.toList()))
        .technicalMetadata(
            PropertyValueMap.create()
                .put(DatabricksMetadata.CATALOG_NAME, table.getCatalogName())
                .put(DatabricksMetadata.SCHEMA_NAME, table.getSchemaName())
                .put(DatabricksMetadata.METASTORE_ID, table.getMetastoreId())
                .put(DatabricksMetadata.TABLE_ID, table.getTableId())
                .put(DatabricksMetadata.TYPE, table.getTableType())
                .put(DatabricksMetadata.DATA_SOURCE_FORMAT, table.getDatasourceFormat())
                .put(DatabricksMetadata.STORAGE_LOCATION, table.getStorageLocation())
                .put(DatabricksMetadata.CREATED_AT, displayEpochMillis(table.getCreatedAt()))
                .put(DatabricksMetadata.CREATED_BY, table.getCreatedBy())
                .put(DatabricksMetadata.UPDATED_AT, displayEpochMillis(table.getUpdatedAt()))
                .put(DatabricksMetadata.UPDATED_BY, table.getUpdatedBy())
                .put(DatabricksMetadata.SQL_QUERY, table.getViewDefinition()))
        .build();
  }

  private static SourceField toField(TracingContext ctx, Field column) {
    // The column name serves as both the display name and the key, and its position serves as the
    // native index.
    return ConnectorBuilders.sourceField(column.getName())
        .key(column.getName())
        .nativeIndex(column.getPosition())
        .nativeType(nativeType(ctx, column))
        .dataType(AlmeroFieldType.of(column.getTypeName()))
        .description(column.getComment())
        .nullable(column.isNullable())
        .build();
  }

  /** The native type read from the column's type_json, or its type name where that can't be read. */
  private static String nativeType(TracingContext ctx, Field column) {
    // Any exception is caught, such as a null or malformed type_json or one without a type. The
    // field then keeps its type name, with a warning, instead of being dropped.
    try {
      return mapper.readValue(column.getTypeJson(), JsonField.class).getType().getNativeType();
    } catch (Exception e) {
      log.entry("unity_catalog_read_type_json_failed")
          .context(ctx)
          .with("column", column.getName())
          .with("type_json", column.getTypeJson())
          .warn(e);
      return column.getTypeName();
    }
  }

  /**
   * Reads the value as milliseconds since the epoch. Null stays null, and a non-numeric string
   * throws NumberFormatException out of toDataset.
   */
  private static String displayEpochMillis(String epochMillis) {
    return epochMillis != null ? DateUtil.display(Instant.ofEpochMilli(Long.parseLong(epochMillis))) : null;
  }

  private static List<Field> columns(Table table) {
    // Null columns count as none, so the dataset gets no fields and no column lineage is
    // requested.
    return Optional.ofNullable(table.getColumns()).orElse(List.of());
  }

  private static ItemRef itemRef(Table table) {
    return ItemRef.builder()
        .catalog(table.getCatalogName())
        .schema(table.getSchemaName())
        .name(table.getName())
        .build();
  }

  /** One data process for each job that wrote the table, with the tables it read and the lineage of its fields. */
  private List<SourceItem> extractLineage(TracingContext ctx, ItemRef ref, Table table) {
    final TableLineage lineage = client.getTableUpstreamLineage(ctx, ref);
    if (lineage == null) {
      return List.of();
    }
    // Pairs every upstream table with each of its jobs, then groups the pairs by job id in
    // first-seen order. Upstream A with jobs 1 and 2, plus upstream B with job 1, gives {1: [A,
    // B], 2: [A]}: two processes, with job 1 reading A and B. Upstreams lacking table info or job
    // info are dropped.
    final Map<String, List<JobLineage>> jobLineages =
        lineage.getUpstreamTables().stream()
            .filter(upstream -> upstream.getTableInfo() != null && upstream.getJobInfos() != null)
            .flatMap(
                upstream ->
                    upstream.getJobInfos().stream()
                        .map(jobInfo -> new JobLineage(jobInfo, upstream.getTableInfo())))
            .collect(
                Collectors.groupingBy(
                    jobLineage -> jobLineage.getJobInfo().getJobId(),
                    LinkedHashMap::new,
                    Collectors.toList()));
    // With no jobs there is no process to attach column lineage to, so the per-column calls are
    // skipped.
    if (jobLineages.isEmpty()) {
      return List.of();
    }

    // One column lineage call per column, made once per table and shared by all of its jobs'
    // processes. Columns whose lineage is null are left out.
    final Map<String, List<Column>> columnUpstreams = new LinkedHashMap<>();
    for (Field column : columns(table)) {
      final ColumnLineage columnLineage = client.getColumnUpstreamLineage(ctx, ref, column.getName());
      if (columnLineage != null) {
        columnUpstreams.put(column.getName(), columnLineage.getUpstreamColumns());
      }
    }

    return jobLineages.entrySet().stream()
        .map(job -> toDataProcess(ctx, ref, job.getKey(), job.getValue(), columnUpstreams))
        .collect(Collectors.toList());
  }

  private SourceItem toDataProcess(
      TracingContext ctx,
      ItemRef ref,
      String jobId,
      List<JobLineage> jobLineages,
      Map<String, List<Column>> columnUpstreams) {
    // Without a job or its settings, the process is named after the job id and has no description.
    final Job job = client.getJobInformation(ctx, jobId);
    final JobSettings settings = job != null ? job.getSettings() : null;
    final String jobName = settings != null ? settings.getName() : jobId;

    final DbTable output = dbTable(ref.getCatalog(), ref.getSchema(), ref.getName());
    // distinct drops repeated inputs, as judged by DbTable equality, in case the upstreams name
    // one table twice.
    final List<DbTable> inputs =
        jobLineages.stream()
            .map(JobLineage::getTableInfo)
            .map(input -> dbTable(input.getCatalogName(), input.getSchemaName(), input.getName()))
            .distinct()
            .collect(Collectors.toList());

    final var dataProcess =
        ConnectorBuilders.sourceDataProcess(jobName)
            .nativePath(ZeePaths.nativePath(List.of("jobs", jobId, ref.getFullName())))
            .description(settings != null ? settings.getDescription() : null)
            .inputs(
                inputs.stream()
                    .map(input -> dbReferenceFactory.itemReference(input, true))
                    .collect(Collectors.toList()))
            .outputs(List.of(dbReferenceFactory.itemReference(output, true)))
            .technicalMetadata(
                PropertyValueMap.create()
                    .put(DatabricksMetadata.JOB_ID, jobId)
                    .put(DatabricksMetadata.JOB_NAME, jobName)
                    .put(DatabricksMetadata.JOB_URL, databricksUrl + "/jobs/" + jobId)
                    .toPropertyValues());

    // Each column keeps only the upstream columns whose table is among this job's inputs. If
    // amount comes from A.x and C.y and the job reads A and B, this job records amount as coming
    // from A.x alone. A column left with no inputs gets no field lineage.
    columnUpstreams.forEach(
        (columnName, upstreams) -> {
          final List<ItemReference> fieldInputs =
              upstreams.stream()
                  .map(column -> Map.entry(dbTable(column.getCatalogName(), column.getSchemaName(), column.getTableName()), column.getName()))
                  .filter(column -> inputs.contains(column.getKey()))
                  .map(column -> dbReferenceFactory.sourceFieldReference(column.getKey(), column.getValue()))
                  .collect(Collectors.toList());
          if (!fieldInputs.isEmpty()) {
            dataProcess.fieldLineage(
                new FieldLineage(dbReferenceFactory.sourceFieldReference(output, columnName), fieldInputs));
          }
        });
    return dataProcess.build();
  }

  private DbTable dbTable(String catalog, String schema, String name) {
    // Every table here is placed on this connector's host and port 443, with null as the fourth
    // argument.
    return new DbTable(DbEngine.DATABRICKS, host, DATABRICKS_PORT, null, catalog, schema, name);
  }
}
