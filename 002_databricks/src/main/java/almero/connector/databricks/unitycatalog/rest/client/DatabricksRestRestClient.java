package almero.connector.databricks.unitycatalog.rest.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import almero.connector.commons.http.client.HttpForbiddenException;
import almero.connector.commons.http.client.HttpUnauthorizedException;
import almero.connector.commons.http.client.RestClient;
import almero.connector.commons.http.client.RestException;
import almero.connector.commons.http.client.RestRequest;
import almero.connector.commons.json.JsonParsingException;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.util.Pair;
import almero.connector.databricks.commons.DatabricksIntegrationConfiguration;
import almero.connector.databricks.commons.client.ItemRef;
import almero.connector.databricks.commons.client.Table;
import almero.connector.databricks.unitycatalog.rest.client.model.lineage.ColumnLineage;
import almero.connector.databricks.unitycatalog.rest.client.model.lineage.Job;
import almero.connector.databricks.unitycatalog.rest.client.model.lineage.TableLineage;
import almero.connector.databricks.unitycatalog.rest.client.model.tables.Catalog;
import almero.connector.databricks.unitycatalog.rest.client.model.tables.Catalogs;
import almero.connector.databricks.unitycatalog.rest.client.model.tables.Schema;
import almero.connector.databricks.unitycatalog.rest.client.model.tables.Schemas;
import almero.connector.databricks.unitycatalog.rest.client.model.tables.Tables;

/** Http Client for the Databricks Unity Catalog, lineage-tracking and jobs APIs */
public class DatabricksRestRestClient implements Closeable {

  /** The underlying http client. */
  private final RestClient client;

  /** unity catalog api url prefix */
  private static final String API_TABLE_PREFIX = "/api/2.1/unity-catalog/";

  /** lineage-tracking api url prefix */
  private static final String API_LINEAGE_PREFIX = "/api/2.0/lineage-tracking/";

  /** jobs api url prefix */
  private static final String API_JOB_PREFIX = "/api/2.1/jobs/";

  /** get catalogs api url */
  private static final String API_CATALOGS = API_TABLE_PREFIX + "catalogs";

  /** get schemas api url */
  private static final String API_SCHEMA = API_TABLE_PREFIX + "schemas";

  /** get tables api url */
  private static final String API_TABLES = API_TABLE_PREFIX + "tables";

  /** get table api url */
  private static final String API_TABLE = API_TABLE_PREFIX + "tables/%s";

  /** get table-lineage api url */
  private static final String API_TABLE_LINEAGE = API_LINEAGE_PREFIX + "table-lineage";

  /** get column-lineage api url */
  private static final String API_COLUMN_LINEAGE = API_LINEAGE_PREFIX + "column-lineage";

  /** get jobs api url */
  private static final String API_JOB = API_JOB_PREFIX + "get";

  private static final SimpleLogger log = SimpleLogger.of(DatabricksRestRestClient.class);

  public DatabricksRestRestClient(@NotNull RestClient client) {
    this.client = client;
  }

  /**
   * Returns list of catalog (without system catalog) available in the Databricks service.
   *
   * @return the catalog list or, in case of error, an empty list.
   */
  @NotNull
  public List<Catalog> getCatalogList(final TracingContext ctx) {
    // A RestException or JsonParsingException yields an empty list, the same as a catalog-free
    // response. Callers cannot tell a failure from no data. Parse errors are logged very quietly.
    try {
      final Catalogs catalogs =
          client.get(prepareRestRequestWithHeaders(ctx, API_CATALOGS, List.of(), Catalogs.class));
      log.entry("unity_catalog_get_catalogs").with("catalogs", catalogs).context(ctx).debug();
      // A null body gives an empty list. Catalogs whose type is exactly SYSTEM_CATALOG are
      // dropped.
      return catalogs != null
          ? catalogs.getCatalogs().stream()
              .filter(catalog -> !catalog.getCatalogType().equals("SYSTEM_CATALOG"))
              .collect(Collectors.toList())
          : List.of();
    } catch (RestException e) {
      log.entry("unity_catalog_get_catalogs_failed").context(ctx).error(e);
    } catch (JsonParsingException e) {
      log.entry("unity_catalog_get_catalogs_invalid_json_response")
          .context(ctx)
          .veryQuiet()
          .error(e);
    }
    return List.of();
  }

  /**
   * Return list of schemas (without system schema) available in a given Databricks catalog item
   * (using US API).
   *
   * @param catalogName the catalog item.
   * @return the schema list or, in case of error, an empty list.
   */
  @NotNull
  public List<Schema> getSchemaList(final TracingContext ctx, final String catalogName) {

    List<Pair<String, String>> queryParams = List.of(Pair.of("catalog_name", catalogName));

    try {
      Schemas schemas =
          client.get(prepareRestRequestWithHeaders(ctx, API_SCHEMA, queryParams, Schemas.class));
      log.entry("unity_catalog_get_schemas").with("schemas", schemas).context(ctx).debug();
      // Only the schema named exactly information_schema is dropped; the match is case-sensitive.
      return schemas != null
          ? schemas.getSchemas().stream()
              .filter(schema -> !schema.getName().equals("information_schema"))
              .collect(Collectors.toList())
          : List.of();
    } catch (RestException e) {
      log.entry("unity_catalog_get_schemas_failed").context(ctx).error(e);
    } catch (JsonParsingException e) {
      log.entry("unity_catalog_get_schemas_invalid_json_response")
          .context(ctx)
          .with("catalog_name", catalogName)
          .veryQuiet()
          .error(e);
    }

    return List.of();
  }

  /**
   * Retrieves the list of datasets in the Databricks catalog sub-item (using US API).
   *
   * @param catalogName the catalog item.
   * @param schemaName the catalog sub-item.
   * @return the table list or, in case of error, an empty list.
   */
  @NotNull
  public List<Table> getTableList(
      final TracingContext ctx, final String catalogName, final String schemaName) {

    List<Pair<String, String>> queryParams = new ArrayList<>();
    queryParams.add(Pair.of("catalog_name", catalogName));
    queryParams.add(Pair.of("schema_name", schemaName));

    try {
      Tables tables =
          client.get(prepareRestRequestWithHeaders(ctx, API_TABLES, queryParams, Tables.class));
      log.entry("unity_catalog_get_tables").with("tables", tables).context(ctx).debug();
      // Both the body and its table list may be null; either gives an empty list.
      return tables != null && tables.getTables() != null ? tables.getTables() : List.of();
    } catch (RestException e) {
      log.entry("unity_catalog_get_tables_failed").context(ctx).error(e);
    } catch (JsonParsingException e) {
      log.entry("unity_catalog_get_tables_invalid_json_response")
          .context(ctx)
          .with("catalog_name", catalogName)
          .with("schema_name", schemaName)
          .veryQuiet()
          .error(e);
    }

    return List.of();
  }

  /**
   * Retrieves the information of the Unity Catalog table.
   *
   * @param itemRef the table item reference.
   * @return the table information or, in case of error, null.
   */
  @Nullable
  public Table getTableInformation(final TracingContext ctx, final ItemRef itemRef) {

    try {
      // The full name is formatted into the path as-is. If getFullName() returns a.b.c, the path
      // is /api/2.1/unity-catalog/tables/a.b.c.
      Table table =
          client.get(
              prepareRestRequestWithHeaders(
                  ctx, String.format(API_TABLE, itemRef.getFullName()), List.of(), Table.class));
      log.entry("unity_catalog_get_table").with("table", table).context(ctx).debug();
      // A null body is returned as null, so null means either no data or a failure.
      return table;
    } catch (RestException e) {
      log.entry("unity_catalog_get_table_failed").context(ctx).error(e);
    } catch (JsonParsingException e) {
      log.entry("unity_catalog_get_table_invalid_json_response")
          .context(ctx)
          .with("item_reference", itemRef)
          .veryQuiet()
          .error(e);
    }

    return null;
  }

  /**
   * Retrieves the lineage information of the Unity Catalog table.
   *
   * @param itemRef the table item reference.
   * @return Null in case of error or if no information could be found
   */
  @Nullable
  public TableLineage getTableUpstreamLineage(
      final TracingContext ctx, final ItemRef itemRef) {

    List<Pair<String, String>> queryParams = new ArrayList<>();
    queryParams.add(Pair.of("table_name", itemRef.getFullName()));
    // Entity lineage is always requested, so the response may hold job and query entities as well
    // as tables.
    queryParams.add(Pair.of("include_entity_lineage", "true"));

    try {
      // The parsed body is returned unchanged and may be null. Errors are logged, and null is
      // returned after the catch blocks.
      return client.get(
          prepareRestRequestWithHeaders(ctx, API_TABLE_LINEAGE, queryParams, TableLineage.class));
    } catch (RestException e) {
      log.entry("unity_catalog_get_table_lineage_failed")
          .context(ctx)
          .with("item_reference", itemRef)
          .error(e);
    } catch (JsonParsingException e) {
      log.entry("unity_catalog_get_table_lineage_invalid_json_response")
          .context(ctx)
          .with("item_reference", itemRef)
          .veryQuiet()
          .error(e);
    }

    return null;
  }

  /**
   * Retrieves the lineage information of the Unity Catalog column.
   *
   * @param itemRef the table item reference.
   * @return Null in case of error or if no information could be found
   */
  @Nullable
  public ColumnLineage getColumnUpstreamLineage(
      final TracingContext ctx, final ItemRef itemRef, final String columnName) {

    List<Pair<String, String>> queryParams = new ArrayList<>();
    queryParams.add(Pair.of("table_name", itemRef.getFullName()));
    queryParams.add(Pair.of("column_name", columnName));

    try {
      // Column lineage is queried for one column of one table per call, so N columns cost N
      // requests.
      return client.get(
          prepareRestRequestWithHeaders(ctx, API_COLUMN_LINEAGE, queryParams, ColumnLineage.class));
    } catch (RestException e) {
      log.entry("unity_catalog_get_column_lineage_failed")
          .context(ctx)
          .with("item_reference", itemRef)
          .with("column_name", columnName)
          .error(e);
    } catch (JsonParsingException e) {
      log.entry("unity_catalog_get_column_lineage_invalid_json_response")
          .context(ctx)
          .with("item_reference", itemRef)
          .with("column_name", columnName)
          .veryQuiet()
          .error(e);
    }

    return null;
  }

  @Nullable
  public Job getJobInformation(TracingContext ctx, String jobId) {

    List<Pair<String, String>> queryParams = new ArrayList<>();
    queryParams.add(Pair.of("job_id", jobId));

    try {
      return client.get(prepareRestRequestWithHeaders(ctx, API_JOB, queryParams, Job.class));
    } catch (HttpForbiddenException | HttpUnauthorizedException e) {
      // The message names the job id and the CAN_VIEW permission. It is logged at quiet level, and
      // null is still returned.
      String errorMessage =
          "Not enough permission to retrieve Workflow information"
              + "\nPermissions needed: CAN_VIEW permission on job "
              + jobId
              + "\nPlease following documentation : https://docs.databricks.com/en/security/auth-authz/access-control/jobs-acl.html";
      log.entry("unity_catalog_get_job_information_unauthorized_failure")
          .context(ctx)
          .body(errorMessage)
          .quiet()
          .error(e);
    } catch (RestException e) {
      log.entry("unity_catalog_get_job_information_failed")
          .context(ctx)
          .with("job_id", jobId)
          .error(e);
    } catch (JsonParsingException e) {
      log.entry("unity_catalog_get_job_information_invalid_json_response")
          .context(ctx)
          .with("job_id", jobId)
          .veryQuiet()
          .error(e);
    }

    return null;
  }

  /**
   * Every request carries the same single header: the REST user agent set to the ISV value. A null
   * responseType is passed through to the builder unchanged.
   */
  @NotNull
  private <T> RestRequest<T> prepareRestRequestWithHeaders(
      final TracingContext ctx,
      final String path,
      @NotNull final List<Pair<String, String>> queryParams,
      @Nullable final Class<T> responseType) {
    final RestRequest.Builder<T> restRequest =
        RestRequest.builder(responseType).ctx(ctx).path(path).queryParams(queryParams);
    restRequest.headers(
        List.of(
            Pair.of(
                DatabricksIntegrationConfiguration.REST_USER_AGENT,
                DatabricksIntegrationConfiguration.ALMERO_ISV)));
    return restRequest.build();
  }

  /**
   * This closes the RestClient passed to the constructor, so that client must not still be in use
   * elsewhere. No method here works after close.
   */
  @Override
  public void close() throws IOException {
    client.close();
  }
}
