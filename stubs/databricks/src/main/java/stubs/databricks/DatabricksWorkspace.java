/*
 * handle wraps both token and api: it parses the query string, calls the handler, and writes the
 * returned status and JSON body before closing the exchange. The two handlers share only the token
 * set.
 */
package stubs.databricks;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.StreamSupport;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for a Databricks workspace's REST API, served from a JSON file: the OAuth2 token endpoint (client
 * credentials checked against the file), Unity Catalog catalogs, schemas and tables, table and column lineage computed
 * from the file's lineage edges, and jobs (403 for a job marked not viewable). Every API call needs an issued token.
 * Usage: {@code DatabricksWorkspace <data.json> <port> [keystore password]}; with a password it serves HTTPS with the
 * PKCS12 keystore beside the data file ({@code workspace.json} gives {@code workspace.p12}).
 */
public final class DatabricksWorkspace {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final JsonNode data;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    private DatabricksWorkspace(JsonNode data, HttpServer server) {
        this.data = data;
        this.server = server;
        server.createContext("/oidc/v1/token", exchange -> handle(exchange, this::token));
        server.createContext("/api/", exchange -> handle(exchange, this::api));
        server.start();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: DatabricksWorkspace <data.json> <port> [keystore password]");
            System.exit(2);
        }
        DatabricksWorkspace workspace = start(Path.of(args[0]), Integer.parseInt(args[1]), args.length > 2 ? args[2] : null);
        System.out.println("Databricks workspace stand-in listening on port " + workspace.port());
    }

    /** Starts serving the data file on the port (0: a free one), over HTTPS where a keystore password is given. */
    public static DatabricksWorkspace start(Path dataFile, int port, String keystorePassword) throws Exception {
        JsonNode data = MAPPER.readTree(dataFile.toFile());
        InetSocketAddress address = new InetSocketAddress("localhost", port);
        if (keystorePassword == null) {
            return new DatabricksWorkspace(data, HttpServer.create(address, 0));
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(dataFile.toString().replaceAll("\\.json$", "") + ".p12"))) {
            keyStore.load(in, keystorePassword.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, keystorePassword.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return new DatabricksWorkspace(data, server);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private record Response(int status, JsonNode body) {
    }

    private interface Handler {
        Response handle(HttpExchange exchange, Map<String, String> params) throws IOException;
    }

    private static void handle(HttpExchange exchange, Handler handler) throws IOException {
        try (exchange) {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            Response response = handler.handle(exchange, params);
            byte[] body = MAPPER.writeValueAsBytes(response.body());
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(response.status(), body.length);
            exchange.getResponseBody().write(body);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static Response error(int status, String code, String message) {
        return new Response(status, MAPPER.createObjectNode().put("error_code", code).put("message", message));
    }

    /** Client credentials in Basic auth or in the form, checked against the file; gives a new bearer token. */
    private Response token(HttpExchange exchange, Map<String, String> query) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String clientId = form.get("client_id");
        String clientSecret = form.get("client_secret");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            clientId = credentials[0];
            clientSecret = credentials.length > 1 ? credentials[1] : null;
        }
        if (!"POST".equals(exchange.getRequestMethod()) || !"client_credentials".equals(form.get("grant_type"))) {
            return error(400, "invalid_request", "Expected a POST of grant_type=client_credentials");
        }
        if (!data.path("client_id").asText().equals(clientId) || !data.path("client_secret").asText().equals(clientSecret)) {
            return error(401, "invalid_client", "Client authentication failed");
        }
        // Tokens are random UUIDs kept in memory until the process ends, and they never expire
        // despite expires_in, unlike Databricks, whose OAuth access tokens lapse after an hour.
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return new Response(200, MAPPER.createObjectNode()
                .put("access_token", token).put("token_type", "Bearer").put("expires_in", 3600).put("scope", form.get("scope")));
    }

    private Response api(HttpExchange exchange, Map<String, String> params) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // The Bearer prefix is optional here, so a header holding just the token passes as well,
        // unlike Databricks, which expects the Bearer scheme.
        if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            return error(401, "UNAUTHENTICATED", "A valid bearer token is required");
        }
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/api/2.1/unity-catalog/catalogs")) {
            return list("catalogs", data.path("catalogs"), Map.of());
        } else if (path.equals("/api/2.1/unity-catalog/schemas")) {
            // A missing catalog_name gives an empty list here, whereas the Unity Catalog API
            // requires that parameter for listing schemas.
            return list("schemas", data.path("schemas"), Map.of("catalog_name", params.getOrDefault("catalog_name", "")));
        } else if (path.equals("/api/2.1/unity-catalog/tables")) {
            // Every matching table comes in one response with no next_page_token, unlike the Unity
            // Catalog tables list, which can page its results. A missing catalog_name or
            // schema_name gives an empty list here, where the real API requires both.
            return list("tables", data.path("tables"), Map.of(
                    "catalog_name", params.getOrDefault("catalog_name", ""), "schema_name", params.getOrDefault("schema_name", "")));
        } else if (path.startsWith("/api/2.1/unity-catalog/tables/")) {
            JsonNode table = table(path.substring("/api/2.1/unity-catalog/tables/".length()));
            return table != null ? new Response(200, table) : error(404, "TABLE_DOES_NOT_EXIST", "Table does not exist");
        } else if (path.equals("/api/2.0/lineage-tracking/table-lineage")) {
            String table = params.getOrDefault("table_name", "");
            return new Response(200, MAPPER.createObjectNode()
                    .<ObjectNode>set("upstreams", tableLineage(table, "target", "source"))
                    .set("downstreams", tableLineage(table, "source", "target")));
        } else if (path.equals("/api/2.0/lineage-tracking/column-lineage")) {
            String table = params.getOrDefault("table_name", "");
            String column = params.getOrDefault("column_name", "");
            return new Response(200, MAPPER.createObjectNode()
                    .<ObjectNode>set("upstream_cols", columnLineage(table, column, true))
                    .set("downstream_cols", columnLineage(table, column, false)));
        } else if (path.equals("/api/2.1/jobs/get")) {
            JsonNode job = find(data.path("jobs"), Map.of("job_id", params.getOrDefault("job_id", "")));
            if (job == null) {
                return error(400, "INVALID_PARAMETER_VALUE", "Job does not exist");
            }
            return job.path("viewable").asBoolean(true)
                    ? new Response(200, job)
                    : error(403, "PERMISSION_DENIED", "User does not have permission CAN_VIEW on job");
        }
        return error(404, "ENDPOINT_NOT_FOUND", "No API found for " + path);
    }

    private static Response list(String name, JsonNode items, Map<String, String> filter) {
        ArrayNode list = MAPPER.createArrayNode();
        items.forEach(item -> {
            if (filter.entrySet().stream().allMatch(entry -> item.path(entry.getKey()).asText().equals(entry.getValue()))) {
                list.add(item);
            }
        });
        return new Response(200, MAPPER.createObjectNode().set(name, list));
    }

    private static JsonNode find(JsonNode items, Map<String, String> filter) {
        return StreamSupport.stream(items.spliterator(), false)
                .filter(item -> filter.entrySet().stream().allMatch(entry -> item.path(entry.getKey()).asText().equals(entry.getValue())))
                .findFirst()
                .orElse(null);
    }

    private JsonNode table(String fullName) {
        String[] names = fullName.split("\\.", 3);
        return names.length < 3 ? null : find(data.path("tables"), Map.of("catalog_name", names[0], "schema_name", names[1], "name", names[2]));
    }

    private ObjectNode tableInfo(String fullName) {
        String[] names = fullName.split("\\.", 3);
        JsonNode table = table(fullName);
        return MAPPER.createObjectNode().put("name", names[2]).put("catalog_name", names[0]).put("schema_name", names[1])
                .put("table_type", table != null ? table.path("table_type").asText() : "TABLE");
    }

    private ObjectNode columnInfo(String fullName, String column) {
        ObjectNode info = tableInfo(fullName);
        return info.put("table_name", info.path("name").asText()).put("name", column);
    }

    /** The tables at the other end of the lineage edges whose {@code end} is the table, each with the jobs of its edges. */
    private ArrayNode tableLineage(String table, String end, String otherEnd) {
        Map<String, ArrayNode> jobs = new LinkedHashMap<>();
        data.path("lineage").forEach(edge -> {
            if (edge.path(end).asText().equals(table)) {
                jobs.computeIfAbsent(edge.path(otherEnd).asText(), other -> MAPPER.createArrayNode())
                        .add(MAPPER.createObjectNode().put("workspace_id", data.path("workspace_id").asText()).put("job_id", edge.path("job_id").asText()));
            }
        });
        ArrayNode streams = MAPPER.createArrayNode();
        jobs.forEach((other, jobInfos) -> streams.add(MAPPER.createObjectNode().<ObjectNode>set("tableInfo", tableInfo(other)).set("jobInfos", jobInfos)));
        return streams;
    }

    /**
     * The columns that the column comes from (upstream) or goes to (downstream), from the edges' {@code columns}:
     * each target column with the source columns it is computed from.
     */
    private ArrayNode columnLineage(String table, String column, boolean upstream) {
        Set<JsonNode> columns = new LinkedHashSet<>();
        data.path("lineage").forEach(edge -> {
            String source = edge.path("source").asText();
            String target = edge.path("target").asText();
            edge.path("columns").fields().forEachRemaining(mapping -> {
                List<String> sources = StreamSupport.stream(mapping.getValue().spliterator(), false).map(JsonNode::asText).toList();
                if (upstream && target.equals(table) && mapping.getKey().equals(column)) {
                    sources.forEach(name -> columns.add(columnInfo(source, name)));
                } else if (!upstream && source.equals(table) && sources.contains(column)) {
                    columns.add(columnInfo(target, mapping.getKey()));
                }
            });
        });
        return MAPPER.createArrayNode().addAll(columns);
    }
}
