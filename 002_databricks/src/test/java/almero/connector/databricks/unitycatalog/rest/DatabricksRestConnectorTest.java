/*
 * Tests the REST Unity Catalog connector against a local workspace server started once for the
 * class from a JSON file on port 0, with tests reading the real port back from workspace.port().
 * Each test builds a connector with an OAuth2 client pointed at that port, with lineage on or off
 * and a filter that drops customers_raw. The tests cover listing and extraction, a wrong client
 * secret, an HTTP proxy that asks for credentials, the parsing of nested type JSON, and lineage
 * turned into data processes.
 */
package almero.connector.databricks.unitycatalog.rest;

import static almero.connector.databricks.unitycatalog.jdbc.DatabricksJdbcConnectorTest.extract;
import static almero.connector.databricks.unitycatalog.jdbc.DatabricksJdbcConnectorTest.inventory;
import static almero.connector.databricks.unitycatalog.jdbc.DatabricksJdbcConnectorTest.path;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import stubs.databricks.DatabricksWorkspace;

import almero.connector.commons.http.client.RestClientConfiguration;
import almero.connector.commons.http.client.auth.OAuth2Configuration;
import almero.connector.commons.proxy.ProxyCommonConfiguration;
import almero.connector.databricks.commons.DatabricksMetadata;
import almero.connector.databricks.unitycatalog.rest.client.model.fields.ArrayFieldType;
import almero.connector.databricks.unitycatalog.rest.client.model.fields.JsonField;
import almero.connector.databricks.unitycatalog.rest.client.model.fields.MapFieldType;
import almero.connector.databricks.unitycatalog.rest.client.model.fields.StructFieldType;
import almero.connector.filter.FilterConfiguration;
import almero.connector.jdk.PropertyValueMap;
import almero.connector.source.FieldLineage;
import almero.connector.source.SourceDataProcess;
import almero.connector.source.SourceDataset;
import almero.connector.source.SourceItem;

class DatabricksRestConnectorTest {
    /**
     * Set in startWorkspace before any test and stopped after all of them; tests take its port for
     * endpoints and for expected URLs.
     */
    private static DatabricksWorkspace workspace;

    @BeforeAll
    static void startWorkspace() throws Exception {
        // The path is resolved against the working directory, so the tests must run from the
        // module folder for "../stubs" to be found.
        workspace = DatabricksWorkspace.start(Path.of("../stubs/databricks/workspace.json"), 0, null);
    }

    @AfterAll
    static void stopWorkspace() {
        workspace.stop();
    }

    private static DatabricksRestConnector connector(String secret, String lineage) {
        return new DatabricksRestConnectorFactory().newConnector(configuration(secret, lineage), "rest-test");
    }

    /**
     * secret decides whether the token request succeeds, and lineage is passed as the string
     * "true" or "false". The filter drops customers_raw from the inventory, though the lineage
     * test still expects it as an input.
     */
    private static PropertyValueMap configuration(String secret, String lineage) {
        return PropertyValueMap.create()
                .put(RestClientConfiguration.API_ENDPOINT, "http://localhost:" + workspace.port())
                .put(OAuth2Configuration.CLIENT_ID, "almero-scanner")
                .put(OAuth2Configuration.CLIENT_SECRET, secret)
                .put(DatabricksRestConfiguration.LINEAGE, lineage)
                .put(FilterConfiguration.filterConf(), "table != 'customers_raw'");
    }

    @Test
    void connectorListsAndExtractsTheTables() {
        try (DatabricksRestConnector connector = connector("example-secret", "false")) {
            // The order is not alphabetical, big_orders following orders, and customers_raw is
            // absent because the filter excludes it.
            assertEquals(List.of(path("main", "sales", "orders"), path("main", "sales", "big_orders"), path("raw", "landing", "orders_raw")),
                    inventory(connector));

            List<SourceItem> items = extract(connector, "raw", "landing", "orders_raw");
            assertEquals(1, items.size());
            SourceDataset orders = (SourceDataset) items.get(0);
            // Nested types are rendered in bracket form, e.g. array[struct[string, integer]], and
            // each entry starts with the field's position.
            assertEquals(List.of("0:order_id:long:Number:false", "1:amount:decimal(10,2):Number:true",
                            "2:items:array[struct[string, integer]]:Struct:true", "3:attributes:map[string,string]:Struct:true"),
                    orders.fields().stream()
                            .map(f -> f.nativeIndex() + ":" + f.name() + ":" + f.nativeType() + ":" + f.dataType() + ":" + f.nullable())
                            .collect(Collectors.toList()));
            // The field description comes from the field's metadata comment, as the type JSON test
            // shows.
            assertEquals("Free attributes", orders.fields().get(3).description());
            assertEquals("2024-03-01 10:15:00 UTC", orders.technicalMetadata().values().get(DatabricksMetadata.CREATED_AT));
            assertEquals("a1b2c3d4-0000-0000-0000-000000000001", orders.technicalMetadata().values().get(DatabricksMetadata.TABLE_ID));
            assertEquals("DELTA", orders.technicalMetadata().values().get(DatabricksMetadata.DATA_SOURCE_FORMAT));

            SourceDataset view = (SourceDataset) extract(connector, "main", "sales", "big_orders").get(0);
            assertEquals("SELECT order_id, amount FROM main.sales.orders WHERE amount > 1000",
                    view.technicalMetadata().values().get(DatabricksMetadata.SQL_QUERY));
            // An unknown table gives an empty list rather than an error.
            assertEquals(List.of(), extract(connector, "main", "sales", "missing"));
        }
    }

    @Test
    void wrongClientSecretGivesAnEmptyInventoryAndALoggedFailure() {
        // System.err is swapped for a buffer so the connector's log can be read; the finally
        // restores it even when the inventory throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try (DatabricksRestConnector connector = connector("wrong-secret", "false")) {
            // A rejected token request must not throw out of the inventory; it yields an empty
            // listing instead.
            assertEquals(List.of(), inventory(connector));
        } finally {
            System.setErr(err);
        }
        // Passing the log as the message shows what was logged when the check fails.
        assertTrue(log.toString().contains("unity_catalog_get_catalogs_failed"), log.toString());
        assertTrue(log.toString().contains("HttpUnauthorizedException"), log.toString());
    }

    @Test
    void connectorGoesThroughAProxyThatAsksForCredentials() throws Exception {
        // Basic credentials for "pu:pp", matching the proxy user name and password put on the
        // configuration below.
        String credentials = "Basic " + Base64.getEncoder().encodeToString("pu:pp".getBytes(StandardCharsets.UTF_8));
        // A CopyOnWriteArrayList, because the handler adds from server threads while the test
        // thread reads the list afterwards.
        List<String> seen = new CopyOnWriteArrayList<>();
        HttpClient direct = HttpClient.newHttpClient();
        // Port 0 lets the system pick a free port, read back through getAddress().
        HttpServer proxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Records each request as method, URI and the Proxy-Authorization header list. Without the
        // expected header it answers 407 with a Proxy-Authenticate challenge; with it, it forwards
        // the request to the workspace and relays the reply.
        proxy.createContext("/", exchange -> {
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().get("Proxy-Authorization"));
            byte[] body = new byte[0];
            if (!credentials.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
                exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
                exchange.sendResponseHeaders(407, -1);
            } else {
                // A request sent to a proxy carries the absolute URI, so it can be forwarded
                // unchanged; copying only Authorization and Content-Type keeps Proxy-Authorization
                // from reaching the workspace.
                HttpRequest.Builder forward = HttpRequest.newBuilder(exchange.getRequestURI())
                        .method(exchange.getRequestMethod(), HttpRequest.BodyPublishers.ofByteArray(exchange.getRequestBody().readAllBytes()));
                for (String header : List.of("Authorization", "Content-Type")) {
                    exchange.getRequestHeaders().getOrDefault(header, List.of()).forEach(value -> forward.header(header, value));
                }
                try {
                    HttpResponse<byte[]> response = direct.send(forward.build(), HttpResponse.BodyHandlers.ofByteArray());
                    body = response.body();
                    // For HttpServer, -1 means no body and 0 means a chunked body of unknown
                    // length, so an empty reply has to be sent as -1.
                    exchange.sendResponseHeaders(response.statusCode(), body.length == 0 ? -1 : body.length);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            // The response body is closed on both branches, which also ends the exchange after a
            // 407.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        proxy.start();
        try (DatabricksRestConnector connector = new DatabricksRestConnectorFactory().newConnector(configuration("example-secret", "false")
                .put(ProxyCommonConfiguration.PROXY_HOSTNAME, "localhost")
                .put(ProxyCommonConfiguration.PROXY_PORT, BigDecimal.valueOf(proxy.getAddress().getPort()))
                .put(ProxyCommonConfiguration.PROXY_USERNAME, "pu")
                .put(ProxyCommonConfiguration.PROXY_PASSWORD, "pp"), "rest-test")) {
            // All three tables are listed through the proxy, token request included.
            assertEquals(3, inventory(connector).size());
        } finally {
            proxy.stop(0);
        }
        // The first request seen is the OAuth2 token POST and it already carries the credentials,
        // so the connector must send them up front rather than after a 407; the brackets come from
        // the header list's toString.
        assertTrue(seen.get(0).startsWith("POST http://localhost:" + workspace.port() + "/oidc/v1/token [" + credentials + "]"), seen.toString());
        assertTrue(seen.stream().allMatch(request -> request.endsWith("[" + credentials + "]")), seen.toString());
    }

    /**
     * A plain ObjectMapper is enough, so JsonField's own annotations must drive the parsing of
     * nested types.
     */
    @Test
    void typeJsonReadsArrayMapAndStructTypes() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // A "type" is either a plain name such as "string" or an object whose own "type" names the
        // kind: array, struct or map.
        JsonField array = mapper.readValue("{\"name\":\"lines\",\"nullable\":true,\"metadata\":{\"comment\":\"Order lines\"},"
                + "\"type\":{\"type\":\"array\",\"containsNull\":false,\"elementType\":{\"type\":\"struct\",\"fields\":["
                + "{\"name\":\"sku\",\"type\":\"string\",\"nullable\":false,\"metadata\":{}},"
                + "{\"name\":\"tags\",\"type\":{\"type\":\"map\",\"keyType\":\"string\",\"valueType\":\"long\",\"valueContainsNull\":true},"
                + "\"nullable\":true,\"metadata\":{}}]}}}", JsonField.class);

        assertEquals("lines", array.getName());
        assertEquals("Order lines", array.getComment());
        ArrayFieldType arrayType = assertInstanceOf(ArrayFieldType.class, array.getType());
        StructFieldType struct = assertInstanceOf(StructFieldType.class, arrayType.getElementType());
        assertEquals("sku", struct.getFields().get(0).getName());
        // A field whose metadata has no "comment" gets a null comment, not an empty one.
        assertNull(struct.getFields().get(0).getComment());
        MapFieldType map = assertInstanceOf(MapFieldType.class, struct.getFields().get(1).getType());
        assertEquals("long", map.getValueType().getNativeType());
        // Rendering: array[x], struct[a, b] with ", " between members, map[k,v] with no space,
        // traced here as array[struct[string, map[string,long]]].
        assertEquals("array[struct[string, map[string,long]]]", array.getType().getNativeType());
    }

    @Test
    void lineageGivesADataProcessForEachJobThatWroteTheTable() {
        try (DatabricksRestConnector connector = connector("example-secret", "true")) {
            List<SourceItem> items = extract(connector, "main", "sales", "orders");
            // With lineage on, the dataset comes first and a data process follows for each job
            // that wrote the table, two here.
            assertEquals(3, items.size());
            assertInstanceOf(SourceDataset.class, items.get(0));

            SourceDataProcess load = (SourceDataProcess) items.get(1);
            assertEquals("Load orders", load.name());
            // The process path is "jobs", the job id, then the table's full dotted name.
            assertEquals(path("jobs", "101", "main.sales.orders"), load.nativePath());
            assertEquals("Joins the landed orders with their customers", load.description());
            // customers_raw is still an input, although the filter keeps it out of the inventory.
            assertEquals(List.of(path("raw", "landing", "orders_raw"), path("raw", "landing", "customers_raw")),
                    load.inputs().stream().map(input -> input.path()).collect(Collectors.toList()));
            assertEquals("localhost", load.inputs().get(0).connectionAlias().get());
            assertEquals(path("main", "sales", "orders"), load.outputs().get(0).path());
            assertEquals("Load orders", load.technicalMetadata().values().get(DatabricksMetadata.JOB_NAME));
            // The job URL is the API endpoint followed by /jobs/ and the job id.
            assertEquals("http://localhost:" + workspace.port() + "/jobs/101", load.technicalMetadata().values().get(DatabricksMetadata.JOB_URL));
            assertEquals(List.of("order_id<-orders_raw.order_id", "customer_id<-customers_raw.customer_id", "amount<-orders_raw.amount"),
                    load.fieldLineages().stream().map(DatabricksRestConnectorTest::describe).collect(Collectors.toList()));

            SourceDataProcess unreadable = (SourceDataProcess) items.get(2);
            // Job 202's process is named by its id, "202", and still carries the field lineage of
            // its columns.
            assertEquals("202", unreadable.name());
            assertEquals("202", unreadable.technicalMetadata().values().get(DatabricksMetadata.JOB_ID));
            assertEquals(List.of("order_id<-orders_raw.order_id", "amount<-orders_raw.amount"),
                    unreadable.fieldLineages().stream().map(DatabricksRestConnectorTest::describe).collect(Collectors.toList()));
        }
    }

    /**
     * Renders one lineage as the output column, then "<-" and the comma-joined table.column of
     * each input, e.g. "order_id<-orders_raw.order_id"; properties 2 and 3 hold table and column.
     */
    private static String describe(FieldLineage lineage) {
        return value(lineage.output(), 3) + "<-" + lineage.inputs().stream()
                .map(input -> value(input, 2) + "." + value(input, 3))
                .collect(Collectors.joining(","));
    }

    /**
     * Reads a reference's property value by position; a reference with fewer properties makes get
     * throw IndexOutOfBoundsException.
     */
    private static String value(almero.connector.common.ItemReference reference, int index) {
        return reference.itemIdentifier().properties().get(index).value();
    }
}
