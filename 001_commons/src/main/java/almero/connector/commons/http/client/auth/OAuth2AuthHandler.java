/*
 * Fetches and caches an OAuth2 client-credentials bearer token. A builder collects the token
 * endpoint, an optional scope, and the client id and secret, the last two from the connection
 * configuration. The built handler keeps the token and its expiry as mutable state. token() is
 * synchronized, so concurrent callers wait for one fetch and then share its result. Each fetch
 * needs a RestClient to send the form POST and parse the JSON answer.
 */
package almero.connector.commons.http.client.auth;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import com.fasterxml.jackson.databind.JsonNode;

import almero.connector.commons.http.client.RestClient;
import almero.connector.commons.http.client.RestException;
import almero.connector.commons.json.JsonParsingException;
import almero.connector.jdk.PropertyValueMap;

/**
 * OAuth2 client credentials: the client id and secret in Basic auth, posted with the scope to the token endpoint;
 * the bearer token is kept until it expires.
 */
public class OAuth2AuthHandler {
    private final URI endpoint;
    private final String scope;
    private final String clientId;
    private final String clientSecret;
    private String token;
    /**
     * Instant.MIN lies before any real time, so a handler that has never fetched counts as
     * expired.
     */
    private Instant expiresAt = Instant.MIN;

    private OAuth2AuthHandler(Builder builder) {
        this.endpoint = builder.endpoint;
        this.scope = builder.scope;
        this.clientId = builder.clientId;
        this.clientSecret = builder.clientSecret;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private URI endpoint;
        private String scope;
        private String clientId;
        private String clientSecret;

        private Builder() {
        }

        public Builder endpoint(URI endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public Builder scope(String scope) {
            this.scope = scope;
            return this;
        }

        /** Reads the client id and secret, and the token endpoint where it is set. */
        public Builder configuration(PropertyValueMap configuration) {
            // The endpoint is replaced only when the property is set, so an endpoint() call made
            // earlier survives an unset property, while one made later overrides the configured
            // value.
            configuration.get(OAuth2Configuration.ENDPOINT).map(URI::create).ifPresent(this::endpoint);
            this.clientId = configuration.getRequired(OAuth2Configuration.CLIENT_ID);
            this.clientSecret = configuration.getRequired(OAuth2Configuration.CLIENT_SECRET);
            return this;
        }

        public OAuth2AuthHandler build() {
            return new OAuth2AuthHandler(this);
        }
    }

    /** The bearer token, asked anew of the endpoint once the last one has expired. */
    public synchronized String token(RestClient client) throws RestException, JsonParsingException {
        // Refreshes when there is no token yet or when now is at or past the expiry; !isBefore
        // means a token expiring at this exact instant is refreshed.
        if (token == null || !Instant.now().isBefore(expiresAt)) {
            // The scope is left out when null and URL-encoded otherwise, so "read write" is sent
            // as "&scope=read+write".
            String form = "grant_type=client_credentials" + (scope != null ? "&scope=" + URLEncoder.encode(scope, StandardCharsets.UTF_8) : "");
            HttpRequest.Builder request = HttpRequest.newBuilder(endpoint)
                    .header("Authorization", RestClient.basicAuthorization(clientId, clientSecret))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form));
            JsonNode response = RestClient.readJson(client.send(request).body(), JsonNode.class);
            token = response.path("access_token").asText();
            // With expires_in 3600 the token is reused for an hour; a missing or non-numeric value
            // gives 0, so expiresAt is already reached and the next call fetches again.
            expiresAt = Instant.now().plusSeconds(response.path("expires_in").asLong(0));
        }
        return token;
    }
}
