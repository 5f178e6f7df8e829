/*
 * Declares the password property, under key connection.token, that holds a fixed bearer token;
 * unlike OAuth2AuthHandler, nothing is fetched or refreshed.
 */
package almero.connector.commons.http.client.auth;

import static java.util.UUID.fromString;
import static almero.connector.jdk.ConnectorBuilders.passwordConfig;

import almero.connector.config.ConfigPropertyKey;
import almero.connector.source.PasswordSourceConnectionConfigurationProperty;

/** Authentication by a bearer token given in the configuration. */
public class SimpleBearerAuthHandler {

    public static final PasswordSourceConnectionConfigurationProperty TOKEN =
            passwordConfig(fromString("f41c8b27-6e3d-4a95-b0d8-2e7a9c51f6b3"), ConfigPropertyKey.of("connection.token"), "Token");
}
