/*
 * Declares the connection's API endpoint as a required string setting stored under the key
 * connection.url.
 */
package almero.connector.commons.http.client;

import static java.util.UUID.fromString;
import static almero.connector.jdk.ConnectorBuilders.requiredStringConfig;

import almero.connector.config.ConfigPropertyKey;
import almero.connector.source.StringSourceConnectionConfigurationProperty;

public class RestClientConfiguration {

    /**
     * Built with requiredStringConfig, unlike the optional stringConfig settings elsewhere, so the
     * configuration must supply it.
     */
    public static final StringSourceConnectionConfigurationProperty API_ENDPOINT =
            requiredStringConfig(
                    fromString("c2a9e6f4-58b1-4d7e-9f03-7b6d1e4a2c85"),
                    ConfigPropertyKey.of("connection.url"),
                    "API Endpoint");
}
