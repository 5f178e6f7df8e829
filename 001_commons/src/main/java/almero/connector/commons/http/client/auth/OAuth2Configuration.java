/*
 * Declares the three OAuth2 client-credentials settings and groups them under an OAuth2 section of
 * the connection form. The token endpoint is optional; OAuth2AuthHandler.Builder.configuration
 * reads it only when set but requires the client id and secret. The secret is a password property,
 * while the id and endpoint are plain strings.
 */
package almero.connector.commons.http.client.auth;

import static java.util.UUID.fromString;
import static almero.connector.jdk.ConnectorBuilders.passwordConfig;
import static almero.connector.jdk.ConnectorBuilders.sourceSection;
import static almero.connector.jdk.ConnectorBuilders.stringConfig;

import almero.connector.config.ConfigPropertyKey;
import almero.connector.source.PasswordSourceConnectionConfigurationProperty;
import almero.connector.source.SourceSection;
import almero.connector.source.StringSourceConnectionConfigurationProperty;

/** The OAuth2 client credentials of a connection. */
public class OAuth2Configuration {

    /**
     * When unset, the handler keeps whatever endpoint its builder was given directly.
     */
    public static final StringSourceConnectionConfigurationProperty ENDPOINT =
            stringConfig(fromString("6d2e9a14-b3c7-4f58-8e01-a9c4d7b2e563"), ConfigPropertyKey.of("connection.oauth.endpoint"), "OAuth2 Token Endpoint");

    public static final StringSourceConnectionConfigurationProperty CLIENT_ID =
            stringConfig(fromString("0b7f3c95-e2d4-4a81-96c7-5d3e8f1a2b40"), ConfigPropertyKey.of("connection.oauth.client_id"), "OAuth2 Client ID");

    public static final PasswordSourceConnectionConfigurationProperty CLIENT_SECRET =
            passwordConfig(fromString("a5e18d3c-4f72-4b69-b3a0-7c9e2d6f4185"), ConfigPropertyKey.of("connection.oauth.client_secret"), "OAuth2 Client Secret");

    public static SourceSection section() {
        return sourceSection("OAuth2")
                .property(ENDPOINT)
                .property(CLIENT_ID)
                .property(CLIENT_SECRET)
                .build();
    }
}
