/*
 * Builds a JSON-over-HTTP client and sends GET requests through it. The Builder gathers the
 * settings, and build() sets up the JDK client with redirects, an optional proxy selector and an
 * optional SSL context. configuration() must come before build(), since the constructor trims the
 * base URL and would fail on null. get() builds the URI and headers, then passes them to send(),
 * which adds proxy credentials and turns non-2xx statuses into exceptions. readJson then maps the
 * body with one shared mapper.
 */
package almero.connector.commons.http.client;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import almero.connector.commons.api.TrustStoreConfig;
import almero.connector.commons.http.client.auth.OAuth2AuthHandler;
import almero.connector.commons.json.JsonParsingException;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.proxy.Proxy;
import almero.connector.commons.util.ObjectUtil;
import almero.connector.jdk.PropertyValueMap;

/**
 * A JSON REST client on the JDK's {@link HttpClient}: the base URL from {@link RestClientConfiguration#API_ENDPOINT},
 * a bearer token from its auth handler, through a proxy and with a trust store where given.
 */
public class RestClient implements Closeable {
    private static final SimpleLogger log = SimpleLogger.of(RestClient.class);
    /**
     * Shared by every client and call. Unknown JSON properties are skipped, so extra fields in a
     * response don't fail the read.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final String name;
    private final String baseUrl;
    private final HttpClient http;
    @Nullable
    private final OAuth2AuthHandler authHandler;
    /** Basic proxy credentials sent as a header: an {@code Authenticator} on the client would drop each {@code Authorization} header. */
    @Nullable
    private final String proxyAuthorization;

    private RestClient(Builder builder, HttpClient http) {
        this.name = builder.name;
        this.baseUrl = builder.baseUrl.replaceAll("/+$", "");
        this.http = http;
        this.authHandler = builder.authHandler;
        Proxy proxy = builder.proxy;
        // Set only when the proxy has a username. A null password counts as empty, so user
        // "scanner" alone encodes "scanner:".
        this.proxyAuthorization = proxy == null || proxy.getUsername() == null ? null
                : basicAuthorization(proxy.getUsername(), ObjectUtil.defaultTo(proxy.getPassword(), ""));
    }

    /** The value of a Basic {@code Authorization} header for the user and password. */
    public static String basicAuthorization(String username, String password) {
        // Base64 of the UTF-8 bytes of "user:password"; for example, "a:b" gives "Basic YTpi".
        return "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public static Builder builder(TracingContext ctx, String name) {
        return new Builder(ctx, name);
    }

    public static class Builder {
        private final TracingContext ctx;
        private final String name;
        private String baseUrl;
        private OAuth2AuthHandler authHandler;
        private Proxy proxy;
        private TrustStoreConfig trustStoreConfig;

        private Builder(TracingContext ctx, String name) {
            this.ctx = ctx;
            this.name = name;
        }

        public Builder configuration(PropertyValueMap configuration) {
            this.baseUrl = configuration.getRequired(RestClientConfiguration.API_ENDPOINT);
            return this;
        }

        public Builder authHandler(@Nullable OAuth2AuthHandler authHandler) {
            this.authHandler = authHandler;
            return this;
        }

        public Builder proxy(@Nullable Proxy proxy) {
            this.proxy = proxy;
            return this;
        }

        public Builder trustStoreConfig(@Nullable TrustStoreConfig trustStoreConfig) {
            this.trustStoreConfig = trustStoreConfig;
            return this;
        }

        public RestClient build() {
            // NORMAL follows redirects except from HTTPS to HTTP.
            HttpClient.Builder http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL);
            if (proxy != null) {
                // Only the host and port go to the selector; the credentials travel as the
                // Proxy-Authorization header added in send().
                http.proxy(ProxySelector.of(new InetSocketAddress(proxy.getHostname(), proxy.getPort())));
            }
            if (trustStoreConfig != null) {
                try {
                    // A trust store that can't be loaded is logged with its path and rethrown as
                    // IllegalArgumentException with the cause's message, so build() never returns
                    // a client without the requested SSL context.
                    http.sslContext(trustStoreConfig.sslContext());
                } catch (IOException | GeneralSecurityException e) {
                    throw log.entry(name + "_truststore_failed").context(ctx).with("path", trustStoreConfig.path())
                            .exception(e, IllegalArgumentException::new);
                }
            }
            log.entry(name + "_created").context(ctx).with("url", baseUrl).with("proxy", proxy != null).debug();
            return new RestClient(this, http.build());
        }
    }

    public <T> T get(RestRequest<T> request) throws RestException, JsonParsingException {
        // Each key and value is form-encoded on its own and the pairs are joined by "&"; ("max
        // results", "10") becomes "max+results=10".
        String query = request.queryParams().stream()
                .map(param -> encode(param.left()) + "=" + encode(param.right()))
                .collect(Collectors.joining("&"));
        // The "?" is added only when there is at least one parameter.
        URI uri = URI.create(baseUrl + request.path() + (query.isEmpty() ? "" : "?" + query));
        HttpRequest.Builder builder = HttpRequest.newBuilder(uri).GET().header("Accept", "application/json");
        request.headers().forEach(header -> builder.header(header.left(), header.right()));
        if (authHandler != null) {
            // A token is asked for on every call, and the handler is given this client.
            builder.header("Authorization", "Bearer " + authHandler.token(this));
        }
        log.entry(name + "_get").context(request.ctx()).with("uri", uri).debug();
        // The body of a 2xx response is mapped into the type the request names; a body that
        // doesn't fit raises JsonParsingException.
        return readJson(send(builder).body(), request.responseType());
    }

    /** Sends the request, with the proxy's credentials where set; a response other than 2xx is a {@link RestException}, 401 and 403 their own. */
    public HttpResponse<String> send(HttpRequest.Builder builder) throws RestException {
        if (proxyAuthorization != null) {
            // The proxy header is added here rather than in get(), so callers that pass their own
            // builder to send() get it too.
            builder.header("Proxy-Authorization", proxyAuthorization);
        }
        HttpRequest request = builder.build();
        HttpResponse<String> response;
        try {
            response = http.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            // I/O failures are wrapped with the method and URI, keeping the cause.
            throw new RestException(request.method() + " " + request.uri() + " failed: " + e, e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers up the stack can still
            // see the interruption.
            Thread.currentThread().interrupt();
            throw new RestException(request.method() + " " + request.uri() + " interrupted", e);
        }
        int status = response.statusCode();
        // The message carries the full response body, which helps when reading error answers.
        String message = request.method() + " " + request.uri() + " answered " + status + ": " + response.body();
        // 401 and 403 are tested before the range check so they get their own subclasses. A 404
        // falls to a plain RestException, and a 204 passes.
        if (status == 401) {
            throw new HttpUnauthorizedException(message);
        } else if (status == 403) {
            throw new HttpForbiddenException(message);
        } else if (status < 200 || status >= 300) {
            throw new RestException(message);
        }
        return response;
    }

    public static <T> T readJson(String body, Class<T> type) throws JsonParsingException {
        try {
            return MAPPER.readValue(body, type);
        } catch (JsonProcessingException e) {
            // The message names the target type and holds the whole body that failed.
            throw new JsonParsingException("Can't read " + type.getSimpleName() + " from: " + body, e);
        }
    }

    private static String encode(String value) {
        // Uses form encoding: a space becomes "+", and reserved characters such as "&" and "=" are
        // percent-encoded.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        // Only writes a debug entry. The client keeps no tracing context, so none is attached.
        log.entry(name + "_closed").with("url", baseUrl).debug();
    }
}
