/*
 * Builds the Databricks JDBC connection string from a configuration map. The two required
 * properties, URL and HTTP path, are combined with fixed HTTP transport and SSL options, then
 * exactly one authentication block is appended. OAuth2 client credentials take precedence over a
 * token, and when neither is usable a configuration exception is thrown instead of returning a
 * URL.
 */
package almero.connector.databricks.commons;

import static almero.connector.jdk.ConnectorBuilders.requiredStringConfig;

import java.util.UUID;

import almero.connector.ConnectorConfigurationException;
import almero.connector.commons.http.client.auth.OAuth2Configuration;
import almero.connector.commons.http.client.auth.SimpleBearerAuthHandler;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.config.ConfigPropertyKey;
import almero.connector.jdk.PropertyValueMap;
import almero.connector.source.StringSourceConnectionConfigurationProperty;

public class JdbcConfiguration {
    private static final SimpleLogger log = SimpleLogger.of(JdbcConfiguration.class);

    /**
     * Defines a configuration property with the JDBC URL.
     */
    public static final StringSourceConnectionConfigurationProperty JDBC_URL =
            requiredStringConfig(
                    UUID.fromString("7fa21e4e-8ae7-48d6-b926-4610067ddf7b"),
                    ConfigPropertyKey.of("connection.url"),
                    "Databricks JDBC URL"
            );

    /**
     * Defines a configuration property with the HTTP Path.
     */
    public static final StringSourceConnectionConfigurationProperty HTTP_PATH =
            requiredStringConfig(
                    UUID.fromString("8dbedcf1-e79d-402e-b922-f076ba46a4a7"),
                    ConfigPropertyKey.of("connection.http_path"),
                    "HTTP Path (Databricks compute resources URL)"
            );

    /**
     * Returns the complete JDBC connection URL, including the authentication settings.
     * @param configuration the configuration
     * @return the connection URL
     */
    public static String getCompleteConnectionUrl(PropertyValueMap configuration) {
        StringBuilder completeUrl = new StringBuilder(
                configuration.getRequired(JDBC_URL)
        )
        .append(";transportMode=http")
        .append(";ssl=1")
        .append(";httpPath=").append(configuration.getRequired(HTTP_PATH));

        // Absent optional values become empty strings, so a property that is present but empty is
        // treated the same as a missing one in the checks below.
        String clientId = configuration.get(OAuth2Configuration.CLIENT_ID).orElse("");
        String clientSecret = configuration.get(OAuth2Configuration.CLIENT_SECRET).orElse("");
        String token = configuration.get(SimpleBearerAuthHandler.TOKEN).orElse("");

        // Both ID and secret must be non-empty for this branch; when they are, any token is
        // ignored. With only one of the pair set, control falls through to the token check.
        if (!clientId.isEmpty() && !clientSecret.isEmpty()) {
            completeUrl
                    .append(";AuthMech=11")
                    .append(";Auth_Flow=1")
                    .append(";OAuth2ClientId=").append(clientId)
                    .append(";OAuth2Secret=").append(clientSecret);
        } else if (!token.isEmpty()) {
            // The token branch sends the literal user name "token" with the token itself as the
            // password.
            completeUrl
                    .append(";AuthMech=3")
                    .append(";UID=token")
                    .append(";PWD=").append(token);
        } else {
            // Reached when no complete ID/secret pair and no token are set, e.g. only a client ID
            // with no token.
            throw new ConnectorConfigurationException("Required property is missing (OAuth2 client ID and OAuth2 client secret, or token)");
        }
        return completeUrl.toString();
    }
}
