/*
 * Registers the Unity Catalog connector and builds its instances. configuration() declares the
 * parameter form (connection endpoint, OAuth2, lineage, trust store, proxy and filter sections)
 * and the technical metadata keys the connector reports. newConnector reads those same parameters
 * from the PropertyValueMap: it compiles the filter, derives a domain from the API endpoint, and
 * builds one OAuth2-authenticated RestClient. That client is wrapped in a DatabricksRestRestClient
 * and handed to the connector, together with the filter, the lineage flag and the derived domain.
 */
package almero.connector.databricks.unitycatalog.rest;

import java.net.URI;
import java.util.Optional;
import java.util.UUID;

import org.pf4j.Extension;

import almero.connector.commons.api.TrustStoreConfig;
import almero.connector.commons.db.DbReferenceFactory;
import almero.connector.commons.http.client.RestClient;
import almero.connector.commons.http.client.RestClientConfiguration;
import almero.connector.commons.http.client.auth.OAuth2AuthHandler;
import almero.connector.commons.http.client.auth.OAuth2Configuration;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.proxy.Proxy;
import almero.connector.commons.proxy.ProxyCommonConfiguration;
import almero.connector.databricks.commons.DatabricksFilter;
import almero.connector.databricks.commons.DatabricksMetadata;
import almero.connector.databricks.commons.urlparsing.UrlProvider;
import almero.connector.databricks.unitycatalog.rest.client.DatabricksRestRestClient;
import almero.connector.filter.Filter;
import almero.connector.filter.FilterConfiguration;
import almero.connector.jdk.ConnectorBuilders;
import almero.connector.jdk.JConnectorFactory;
import almero.connector.jdk.PropertyValueMap;
import almero.connector.source.ConnectorId;
import almero.connector.source.ConnectorType;
import almero.connector.spi.SourceConnectorConfiguration;

/** Implementation of a {@link JConnectorFactory} */
@Extension
public class DatabricksRestConnectorFactory extends JConnectorFactory {

  /**
   * Its name() also keys every DbReferenceFactory created in newConnector, so changing it changes
   * the references produced by all connector instances.
   */
  private static final ConnectorId CONNECTOR_ID = new ConnectorId("databricks-unitycatalog");

  private static final SimpleLogger log = SimpleLogger.of(DatabricksRestConnectorFactory.class);

  /**
   * Scope requested with every OAuth2 token call made by the auth handler built in newConnector.
   */
  public static final String DATABRICKS_OAUTH2_SCOPE = "all-apis";

  public static final String DATABRICKS_OAUTH2_SUFFIX = "/oidc/v1/token";

  public SourceConnectorConfiguration configuration() {
    // The form UUID is a fixed literal, so repeated calls declare the same form.
    return ConnectorBuilders.sourceConnectorConfiguration(CONNECTOR_ID)
        .connectorType(ConnectorType.dataset())
        .connectorClass(DatabricksRestConnector.class)
        .dataStorageForm(
            ConnectorBuilders.sourcePropertyForm(
                    UUID.fromString("ee74807f-38de-4ccc-a60f-9a0a04f76e96"))
                .label("Parameters")
                .section(
                    ConnectorBuilders.sourceSection("Connection")
                        .property(RestClientConfiguration.API_ENDPOINT)
                        .build())
                .section(OAuth2Configuration.section())
                .section(
                    ConnectorBuilders.sourceSection("Lineage")
                        .property(DatabricksRestConfiguration.LINEAGE)
                        .build())
                .section(TrustStoreConfig.section())
                .section(ProxyCommonConfiguration.section())
                .section(
                    ConnectorBuilders.sourceSection("Filter")
                        .property(FilterConfiguration.filterConf())
                        .build())
                .build())
        .technicalMetadata(DatabricksMetadata.CATALOG_NAME)
        .technicalMetadata(DatabricksMetadata.SCHEMA_NAME)
        .technicalMetadata(DatabricksMetadata.METASTORE_ID)
        .technicalMetadata(DatabricksMetadata.TABLE_ID)
        .technicalMetadata(DatabricksMetadata.TYPE)
        .technicalMetadata(DatabricksMetadata.DATA_SOURCE_FORMAT)
        .technicalMetadata(DatabricksMetadata.STORAGE_LOCATION)
        .technicalMetadata(DatabricksMetadata.CREATED_AT)
        .technicalMetadata(DatabricksMetadata.CREATED_BY)
        .technicalMetadata(DatabricksMetadata.UPDATED_AT)
        .technicalMetadata(DatabricksMetadata.UPDATED_BY)
        .technicalMetadata(DatabricksMetadata.JOB_ID)
        .technicalMetadata(DatabricksMetadata.JOB_NAME)
        .technicalMetadata(DatabricksMetadata.JOB_URL)
        .technicalMetadata(DatabricksMetadata.SQL_QUERY)
        .build();
  }

  @Override
  public DatabricksRestConnector newConnector(PropertyValueMap pvm, String name) {

    var ctx = TracingContext.newConnector(name);
    log.entry("unity_catalog_new_connector").context(ctx).info();

    // Compiled once here, and the same Filter instance is passed to the connector.
    Filter databricksFilter = DatabricksFilter.compile(ctx, pvm);

    // A missing endpoint is passed to getDomain as an empty string, and a null domain becomes an
    // empty string. In that case the token URI is just the relative path /oidc/v1/token.
    var databricksUrl =
        Optional.ofNullable(
                UrlProvider.getDomain(pvm.get(RestClientConfiguration.API_ENDPOINT).orElse("")))
            .orElse("");
    // Proxy, trust store and OAuth2 settings all come from the same pvm, so the catalog calls and
    // the token calls use the same connection settings.
    final RestClient restClient =
        RestClient.builder(ctx, "unity_catalog_rest_client")
            .configuration(pvm)
            .authHandler(
                OAuth2AuthHandler.builder()
                    .endpoint(URI.create(databricksUrl + DATABRICKS_OAUTH2_SUFFIX))
                    .scope(DATABRICKS_OAUTH2_SCOPE)
                    .configuration(pvm)
                    .build())
            .proxy(Proxy.builder().configuration(pvm).build())
            .trustStoreConfig(TrustStoreConfig.of(pvm))
            .build();

    // Boolean.valueOf yields true only for "true", ignoring case. Any other text, or an absent
    // property, disables lineage.
    boolean isLineageEnabled =
        pvm.get(DatabricksRestConfiguration.LINEAGE).map(Boolean::valueOf).orElse(false);
    log.entry("unity_catalog_lineage_configuration")
        .context(ctx)
        .with("is_lineage_enabled", isLineageEnabled)
        .info();

    DatabricksRestRestClient catalogClient = new DatabricksRestRestClient(restClient);

    log.entry("unity_catalog_new_connector_created").context(ctx).info();
    // databricksUrl is the same derived domain that was used for the token endpoint, not the raw
    // configured endpoint.
    return new DatabricksRestConnector(
        catalogClient,
        name,
        databricksFilter,
        isLineageEnabled,
        databricksUrl,
        new DbReferenceFactory(CONNECTOR_ID.name(), name));
  }
}
