/*
 * Declares the Databricks JDBC connector as a plugin extension and creates its instances.
 * configuration() describes the parameter form, with a Connection section and a Filter section,
 * and lists the technical metadata keys items will carry. newConnector compiles the filter from
 * the saved configuration, builds the full JDBC URL, opens a connection through
 * DatabricksJdbcConnection, wraps it in a DatabricksJdbcClient and hands client, name and filter
 * to a new DatabricksJdbcConnector.
 */
package almero.connector.databricks.unitycatalog.jdbc;

import java.sql.Connection;
import java.util.UUID;

import org.pf4j.Extension;

import almero.connector.commons.http.client.auth.OAuth2Configuration;
import almero.connector.commons.http.client.auth.SimpleBearerAuthHandler;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.databricks.commons.DatabricksFilter;
import almero.connector.databricks.commons.DatabricksMetadata;
import almero.connector.databricks.commons.JdbcConfiguration;
import almero.connector.databricks.unitycatalog.jdbc.client.DatabricksJdbcClient;
import almero.connector.filter.Filter;
import almero.connector.filter.FilterConfiguration;
import almero.connector.jdk.ConnectorBuilders;
import almero.connector.jdk.JConnectorFactory;
import almero.connector.jdk.PropertyValueMap;
import almero.connector.source.ConnectorId;
import almero.connector.source.ConnectorType;
import almero.connector.spi.SourceConnectorConfiguration;

@Extension
public class DatabricksJdbcConnectorFactory extends JConnectorFactory {

    /**
     * Identifier under which the configuration below is registered.
     */
    private static final ConnectorId CONNECTOR_ID = new ConnectorId("databricks-jdbc");
    private static final SimpleLogger log = SimpleLogger.of(DatabricksJdbcConnectorFactory.class);

    @Override
    public SourceConnectorConfiguration configuration() {
        // Both the token and the OAuth client id and secret are offered in the Connection section,
        // next to the JDBC URL and HTTP path; the Filter section holds the expression compiled in
        // newConnector.
        return ConnectorBuilders.sourceConnectorConfiguration(CONNECTOR_ID)
                .connectorType(ConnectorType.dataset())
                .connectorClass(DatabricksJdbcConnector.class)
                .dataStorageForm(ConnectorBuilders.sourcePropertyForm(UUID.fromString("dd69f52c-f27a-4f6c-add9-6774ca5e3caf"))
                        .label("Parameters")
                        .section(ConnectorBuilders.sourceSection("Connection")
                                .property(JdbcConfiguration.JDBC_URL)
                                .property(SimpleBearerAuthHandler.TOKEN)
                                .property(OAuth2Configuration.CLIENT_ID)
                                .property(OAuth2Configuration.CLIENT_SECRET)
                                .property(JdbcConfiguration.HTTP_PATH)
                                .build())
                        .section(ConnectorBuilders.sourceSection("Filter")
                                .property(FilterConfiguration.filterConf())
                                .build())
                        .build()
                )
                .technicalMetadata(DatabricksMetadata.CATALOG_NAME)
                .technicalMetadata(DatabricksMetadata.SCHEMA_NAME)
                .technicalMetadata(DatabricksMetadata.TYPE)
                .technicalMetadata(DatabricksMetadata.DATA_SOURCE_FORMAT)
                .technicalMetadata(DatabricksMetadata.STORAGE_LOCATION)
                .technicalMetadata(DatabricksMetadata.CREATED_AT)
                .technicalMetadata(DatabricksMetadata.CREATED_BY)
                .technicalMetadata(DatabricksMetadata.UPDATED_AT)
                .technicalMetadata(DatabricksMetadata.UPDATED_BY)
                .technicalMetadata(DatabricksMetadata.OWNER)
                .technicalMetadata(DatabricksMetadata.SQL_QUERY_DIALECT)
                .technicalMetadata(DatabricksMetadata.SQL_QUERY)
                .build();
    }

    @Override
    public DatabricksJdbcConnector newConnector(
            PropertyValueMap configuration,
            String name
    ) {
        // The connector name is the tracing key for every log entry of this creation.
        final TracingContext ctx = TracingContext.newConnector(name);
        log.entry("databricks_unity_catalog_jdbc_new_connector")
                .context(ctx)
                .info();

        // The filter is compiled before any connection is opened, and it is applied later only
        // during inventory.
        final Filter databricksFilter = DatabricksFilter.compile(ctx, configuration);
        // Built from the saved configuration; this URL, with only the user-agent property added,
        // is all the driver receives.
        String completeJdbcUrl = JdbcConfiguration.getCompleteConnectionUrl(configuration);

        try {
            // createConnection logs its own failures and returns null instead of throwing; that
            // null is passed on to the client as it is.
            Connection databricksConnection = DatabricksJdbcConnection.createConnection(completeJdbcUrl, ctx);
            final DatabricksJdbcClient catalogClient = new DatabricksJdbcClient(databricksConnection);

            log.entry("databricks_unity_catalog_jdbc_new_connector_created")
                    .context(ctx)
                    .info();

            return new DatabricksJdbcConnector(catalogClient, name, databricksFilter);

        } catch (Exception e) {
            log.entry("databricks_unity_catalog_jdbc_connection_failed")
                    .context(ctx)
                    .error(e);
            throw new RuntimeException("Failed to create Databricks JDBC connector for " + name + ": " + e.getMessage(), e);
        }
    }
}
