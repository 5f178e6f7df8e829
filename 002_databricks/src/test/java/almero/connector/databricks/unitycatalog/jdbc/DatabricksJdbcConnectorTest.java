/*
 * Tests the Unity Catalog JDBC connector and its configuration helpers, and provides static
 * helpers that the Hive metastore and REST tests import. connection() gives the base
 * configuration, which tests extend with a filter, OAuth2 client settings or another JDBC URL.
 * inventory and extract drain a connector's listing or extraction into lists so that assertEquals
 * can compare them in order. The tests cover listing under a catalog filter, extracted fields,
 * keys and metadata, the connection URL built from a token or an OAuth2 client, filter
 * expressions, and the mapping of native type names to data types.
 */
package almero.connector.databricks.unitycatalog.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import almero.connector.ConnectorConfigurationException;
import almero.connector.commons.http.client.auth.OAuth2Configuration;
import almero.connector.commons.http.client.auth.SimpleBearerAuthHandler;
import almero.connector.commons.log.TracingContext;
import almero.connector.databricks.commons.DatabricksFilter;
import almero.connector.databricks.commons.DatabricksMetadata;
import almero.connector.databricks.commons.JdbcConfiguration;
import almero.connector.databricks.commons.client.AlmeroFieldType;
import almero.connector.databricks.commons.client.ItemRef;
import almero.connector.filter.Filter;
import almero.connector.filter.FilterConfiguration;
import almero.connector.jdk.JDataType;
import almero.connector.jdk.PropertyValueMap;
import almero.connector.jdk.TagValue;
import almero.connector.source.ForeignKey;
import almero.connector.source.SourceDataset;
import almero.connector.source.SourceField;
import almero.connector.source.SourceItem;
import almero.connector.source.ZeePath;

public class DatabricksJdbcConnectorTest {
    /**
     * Created once for the class and used only to compile filters in the filter test.
     */
    private static final TracingContext CTX = TracingContext.newConnector("test");

    /**
     * Holds a token and no OAuth2 client, so the URL built from it uses token authentication
     * unless a test adds a client ID and secret.
     */
    public static PropertyValueMap connection() {
        return PropertyValueMap.create()
                .put(JdbcConfiguration.JDBC_URL, "jdbc:databricks://localhost:443/default")
                .put(JdbcConfiguration.HTTP_PATH, "src/test/resources/warehouse-test.sql")
                .put(SimpleBearerAuthHandler.TOKEN, "dapi-token");
    }

    /**
     * Drains the connector's inventory iterator, keeping only each entry's path, so the list order
     * is the order in which the connector yields them.
     */
    public static List<ZeePath> inventory(almero.connector.jdk.JDatasetCollect connector) {
        List<ZeePath> paths = new ArrayList<>();
        connector.doInventory().forEachRemaining(path -> paths.add(path.path()));
        return paths;
    }

    /**
     * Collects every item extracted for the path made of segments, which may be a dataset followed
     * by other items; a path the connector doesn't know gives an empty list.
     */
    public static List<SourceItem> extract(almero.connector.jdk.JDatasetCollect connector, String... segments) {
        List<SourceItem> items = new ArrayList<>();
        connector.doExtractItems(new ZeePath(List.of(segments))).forEach(items::add);
        return items;
    }

    public static ZeePath path(String... segments) {
        return new ZeePath(List.of(segments));
    }

    @Test
    void connectorListsAndExtractsTheUnityCatalogTables() {
        // The filter keeps catalog main only, so no qa table is listed, yet qa tables are
        // extracted below by explicit path; the filter limits the inventory and not extraction by
        // path.
        try (DatabricksJdbcConnector connector = new DatabricksJdbcConnectorFactory().newConnector(
                connection().put(FilterConfiguration.filterConf(), "catalog = 'main'"), "jdbc-test")) {
            // The expected order is alphabetical by table name within main.sales.
            assertEquals(List.of(path("main", "sales", "big_orders"), path("main", "sales", "customers"), path("main", "sales", "orders")),
                    inventory(connector));

            SourceDataset orders = (SourceDataset) extract(connector, "main", "sales", "orders").get(0);
            assertEquals("All orders", orders.description());
            // Each entry is name:native type:data type:nullable. The native type keeps the DDL
            // text as written, and ARRAY<STRUCT<...>> maps to Struct by its leading word.
            assertEquals(List.of("order_id:BIGINT:Number:false", "customer_id:BIGINT:Number:false", "amount:DECIMAL(10,2):Number:true",
                            "lines:ARRAY<STRUCT<sku: STRING, qty: INT>>:Struct:true"),
                    orders.fields().stream().map(f -> f.name() + ":" + f.nativeType() + ":" + f.dataType() + ":" + f.nullable())
                            .collect(Collectors.toList()));
            assertEquals(List.of("order_id"), orders.primaryKey());
            // ForeignKey takes the referenced table, the constraint name, this table's columns,
            // then the referenced columns.
            assertEquals(List.of(new ForeignKey(path("main", "sales", "customers"), "orders_customers_fk", List.of("customer_id"), List.of("customer_id"))),
                    orders.foreignKeys());
            assertEquals("MANAGED", orders.technicalMetadata().values().get(DatabricksMetadata.TYPE));
            assertEquals("2024-05-03T09:30:00Z", orders.technicalMetadata().values().get(DatabricksMetadata.UPDATED_AT));
            assertEquals("s3://l/o", orders.technicalMetadata().values().get(DatabricksMetadata.STORAGE_LOCATION));
            // A table carries no SQL query key; only the view below has one.
            assertFalse(orders.technicalMetadata().values().containsKey(DatabricksMetadata.SQL_QUERY));

            SourceDataset view = (SourceDataset) extract(connector, "main", "sales", "big_orders").get(0);
            assertEquals("SELECT * FROM main.sales.orders WHERE amount > 1000", view.technicalMetadata().values().get(DatabricksMetadata.SQL_QUERY));
            // The dialect is stored as a list holding one tag, not as a plain string.
            assertEquals(List.of(new TagValue("databricks")), view.technicalMetadata().values().get(DatabricksMetadata.SQL_QUERY_DIALECT));

            // keys of a table outside the session's current catalog; a composite key keeps its column pairs
            SourceDataset results = (SourceDataset) extract(connector, "qa", "checks", "results").get(0);
            // Here the key columns differ by name: results(run_suite, run_no) points at
            // runs(suite, no), and the two lists keep the pairs in matching positions.
            assertEquals(List.of("check_name"), results.primaryKey());
            assertEquals(List.of(new ForeignKey(path("qa", "checks", "runs"), "results_runs_fk", List.of("run_suite", "run_no"), List.of("suite", "no"))),
                    results.foreignKeys());
            // runs' own primary key lists suite and then no, the same order as the referenced
            // columns of the foreign key above.
            assertEquals(List.of("suite", "no"), ((SourceDataset) extract(connector, "qa", "checks", "runs").get(0)).primaryKey());

            // Only a catalog/schema/table path names a dataset; this two-segment path gives no
            // items rather than an error.
            assertEquals(List.of(), extract(connector, "main", "orders"));
        }
    }

    @Test
    void connectionUrlCarriesTokenOrOAuth2Client() {
        // getCompleteConnectionUrl appends the HTTP transport, SSL and httpPath to the JDBC URL,
        // then the credential settings.
        String url = "jdbc:databricks://localhost:443/default;transportMode=http;ssl=1;httpPath=src/test/resources/warehouse-test.sql";
        // With a token, AuthMech=3 is used, with the fixed user "token" and the token as password.
        assertEquals(url + ";AuthMech=3;UID=token;PWD=dapi-token", JdbcConfiguration.getCompleteConnectionUrl(connection()));
        // connection() still holds the token here, yet a client ID plus secret switch the URL to
        // OAuth2 client credentials (AuthMech=11, Auth_Flow=1), so OAuth2 takes precedence.
        assertEquals(url + ";AuthMech=11;Auth_Flow=1;OAuth2ClientId=client;OAuth2Secret=secret",
                JdbcConfiguration.getCompleteConnectionUrl(connection()
                        .put(OAuth2Configuration.CLIENT_ID, "client")
                        .put(OAuth2Configuration.CLIENT_SECRET, "secret")));

        // A client ID without a secret and no token: neither way of authenticating is complete.
        PropertyValueMap neither = PropertyValueMap.create()
                .put(JdbcConfiguration.JDBC_URL, "jdbc:databricks://localhost:443/default")
                .put(JdbcConfiguration.HTTP_PATH, "/sql/1.0/warehouses/1")
                .put(OAuth2Configuration.CLIENT_ID, "client");
        // Both building the URL and creating the connector reject the incomplete credentials with
        // a configuration error.
        assertThrows(ConnectorConfigurationException.class, () -> JdbcConfiguration.getCompleteConnectionUrl(neither));
        assertThrows(ConnectorConfigurationException.class, () -> new DatabricksJdbcConnectorFactory().newConnector(neither, "jdbc-test"));
    }

    @Test
    void filterKeepsTheMatchingTables() {
        // Conditions combine with in, and, not and ends with; a ref is tested by its catalog,
        // schema and table parts.
        Filter filter = DatabricksFilter.compile(CTX, PropertyValueMap.create()
                .put(FilterConfiguration.filterConf(), "catalog in ('main', 'qa') and not table ends with '_bak'"));
        assertTrue(filter.matches(DatabricksFilter.filterItemRef(ItemRef.builder().catalog("main").schema("sales").name("orders").build())));
        // Same catalog and schema, but the name ends with "_bak", so the negated condition rejects
        // it.
        assertFalse(filter.matches(DatabricksFilter.filterItemRef(ItemRef.builder().catalog("main").schema("sales").name("orders_bak").build())));
        assertFalse(filter.matches(DatabricksFilter.filterCatalog("dev")));
        // A schema ref has no table, yet the table condition doesn't reject it, so schemas of
        // matching catalogs stay reachable.
        assertTrue(filter.matches(DatabricksFilter.filterSchema("qa", "checks")));

        // An empty expression compiles to a filter that keeps everything.
        Filter empty = DatabricksFilter.compile(CTX, PropertyValueMap.create().put(FilterConfiguration.filterConf(), ""));
        assertTrue(empty.matches(DatabricksFilter.filterCatalog("dev")));

        // The dangling "and" is a syntax error, reported against the filter property so the
        // message names that setting.
        ConnectorConfigurationException bad = assertThrows(ConnectorConfigurationException.class, () -> DatabricksFilter.compile(CTX,
                PropertyValueMap.create().put(FilterConfiguration.filterConf(), "catalog = 'main' and")));
        assertEquals(FilterConfiguration.filterConf(), bad.getProperty().orElseThrow());
    }

    @Test
    void fieldTypesMapByTheirLeadingWord() {
        // Only the leading word counts: case and type parameters are ignored, so "decimal(10,2)"
        // is a Number and "MAP<STRING,INT>" a Struct.
        assertEquals(JDataType.Number, AlmeroFieldType.of("decimal(10,2)"));
        assertEquals(JDataType.Struct, AlmeroFieldType.of("array<string>"));
        assertEquals(JDataType.Struct, AlmeroFieldType.of("MAP<STRING,INT>"));
        assertEquals(JDataType.Struct, AlmeroFieldType.of("Struct<a: int>"));
        assertEquals(JDataType.String, AlmeroFieldType.of("varchar(20)"));
        // timestamp_ntz still maps to Timestamp, so a suffix after an underscore doesn't hide the
        // leading word.
        assertEquals(JDataType.Timestamp, AlmeroFieldType.of("timestamp_ntz"));
        // A leading word with no mapping, and a null type name, both give Unknown rather than an
        // exception.
        assertEquals(JDataType.Unknown, AlmeroFieldType.of("interval day to second"));
        assertEquals(JDataType.Unknown, AlmeroFieldType.of(null));
    }
}
