/*
 * Declares a dataset connector for the Databricks Hive metastore as a pf4j extension.
 * configuration() describes the parameter form, with a connection section and a filter section,
 * and the technical metadata the connector reports. newConnector turns a filled-in form into a
 * working connector. It compiles the filter, builds the JDBC URL, connects the client, and then
 * hands the client, name and filter to HiveMetastoreConnector. Filter compilation and URL building
 * run before connect, so an invalid filter or missing credentials raise a configuration exception
 * before any connection is attempted.
 */
package almero.connector.databricks.hivemetastore;

import static almero.connector.jdk.ConnectorBuilders.sourceConnectorConfiguration;
import static almero.connector.jdk.ConnectorBuilders.sourcePropertyForm;
import static almero.connector.jdk.ConnectorBuilders.sourceSection;

import java.util.UUID;

import org.pf4j.Extension;

import almero.connector.commons.http.client.auth.OAuth2Configuration;
import almero.connector.commons.http.client.auth.SimpleBearerAuthHandler;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.databricks.commons.DatabricksFilter;
import almero.connector.databricks.commons.DatabricksMetadata;
import almero.connector.databricks.commons.JdbcConfiguration;
import almero.connector.databricks.hivemetastore.client.HiveMetastoreClient;
import almero.connector.filter.Filter;
import almero.connector.filter.FilterConfiguration;
import almero.connector.jdk.JConnectorFactory;
import almero.connector.jdk.PropertyValueMap;
import almero.connector.source.ConnectorId;
import almero.connector.source.ConnectorType;
import almero.connector.spi.SourceConnectorConfiguration;

/**
 * Defines a connector for the Databricks Hive Metastore.
 */
@Extension
public class HiveMetastoreConnectorFactory extends JConnectorFactory {

    /**
     * Identifier under which configuration() declares this connector.
     */
    private static final ConnectorId CONNECTOR_ID = new ConnectorId("databricks-hivemetastore");
    private static final SimpleLogger log = SimpleLogger.of(HiveMetastoreConnectorFactory.class);

    /**
     * The form lists the token and both OAuth2 fields side by side. Which one is used is decided
     * later by getCompleteConnectionUrl, not by this form. Only eight of the DatabricksMetadata
     * properties are declared here; the ID, owner, update and workflow properties are not.
     */
    public SourceConnectorConfiguration configuration() {
        return sourceConnectorConfiguration(CONNECTOR_ID)
                .connectorType(ConnectorType.dataset())
                .connectorClass(HiveMetastoreConnector.class)
                .dataStorageForm(
                        sourcePropertyForm(UUID.fromString("dd69f52c-f27a-4f6c-add9-6774ca5e3caf"))
                                .label("Parameters")
                                .section(
                                        sourceSection("Connection")
                                                .property(JdbcConfiguration.JDBC_URL)
                                                .property(SimpleBearerAuthHandler.TOKEN)
                                                .property(OAuth2Configuration.CLIENT_ID)
                                                .property(OAuth2Configuration.CLIENT_SECRET)
                                                .property(JdbcConfiguration.HTTP_PATH)
                                                .build()
                                )
                                .section(
                                         sourceSection("Filter")
                                                .property(FilterConfiguration.filterConf())
                                                .build()
                                )
                                .build()
                )
                .technicalMetadata(DatabricksMetadata.CATALOG_NAME)
                .technicalMetadata(DatabricksMetadata.SCHEMA_NAME)
                .technicalMetadata(DatabricksMetadata.TYPE)
                .technicalMetadata(DatabricksMetadata.DATA_SOURCE_FORMAT)
                .technicalMetadata(DatabricksMetadata.STORAGE_LOCATION)
                .technicalMetadata(DatabricksMetadata.CREATED_AT)
                .technicalMetadata(DatabricksMetadata.CREATED_BY)
                .technicalMetadata(DatabricksMetadata.PARTITIONED_BY)
                .build();
    }

    @Override
    public HiveMetastoreConnector newConnector(PropertyValueMap configuration, String name) {
        // The context is created from the connector name and is shared by both log entries and by
        // filter compilation, so a parse failure is reported under the same context.
        TracingContext ctx = TracingContext.newConnector(name);

        log.entry("hive_metastore_new_connector")
                .context(ctx)
                .info();

        // An absent or empty filter string yields Filter.always(); an unparsable one throws
        // ConnectorConfigurationException here, before the client exists.
        Filter databricksFilter = DatabricksFilter.compile(ctx, configuration);

        // URL construction throws when neither an OAuth2 ID/secret pair nor a token is configured.
        HiveMetastoreClient catalogClient = new HiveMetastoreClient(
                JdbcConfiguration.getCompleteConnectionUrl(configuration)
        );

        // connect runs before the connector is constructed, so the connector only ever receives a
        // client on which connect has already been called.
        catalogClient.connect(ctx);

        // Logged only after connect has returned.
        log.entry("hive_metastore_new_connector_created")
                .context(ctx)
                .info();

        // The connector receives the same client instance and the compiled filter.
        return new HiveMetastoreConnector(catalogClient, name, databricksFilter);
    }
}
