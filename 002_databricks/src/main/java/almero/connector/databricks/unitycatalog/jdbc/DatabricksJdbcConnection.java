/*
 * Creates the JDBC connection used for Unity Catalog metadata: it sets a user-agent property,
 * loads the Databricks driver class and asks DriverManager for a connection to the given URL. The
 * work runs inside ClassLoaders.fixContextClassLoader, and every exception is caught, logged with
 * the tracing context and turned into a null return.
 */
package almero.connector.databricks.unitycatalog.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.util.ClassLoaders;
import almero.connector.databricks.commons.DatabricksIntegrationConfiguration;

/**
 * JDBC connection to Databricks Unity Catalog.
 */
public class DatabricksJdbcConnection {

    /**
     * Class name passed to Class.forName, so the driver is registered before
     * DriverManager.getConnection resolves the URL.
     */
    private static final String JDBC_DRIVER_NAME = "com.databricks.client.jdbc.Driver";
    private static final SimpleLogger log = SimpleLogger.of(DatabricksJdbcConnection.class);

    /**
     * Creates a new JDBC connection to Databricks.
     *
     * @param jdbcUrl     the Databricks JDBC URL
     * @param ctx         the tracing context
     * @return the connection reference or null
     */
    public static Connection createConnection(
            String jdbcUrl,
            TracingContext ctx
    ) {
        // Delegates through a capturing lambda, so the result, null on failure, passes straight
        // back to the caller.
        return ClassLoaders.fixContextClassLoader(() -> createConnectionAfterFixContext(
                jdbcUrl, ctx));
    }

    private static Connection createConnectionAfterFixContext(
            String jdbcUrl,
            TracingContext ctx
    ) {
        try {
            final Properties customProperties = new Properties();
            // The user agent is the only entry in the properties; credentials and other settings
            // must already be part of jdbcUrl.
            customProperties.put(DatabricksIntegrationConfiguration.JDBC_USER_AGENT, DatabricksIntegrationConfiguration.ALMERO_ISV);

            // Loading fails with ClassNotFoundException when the driver is not on the classpath,
            // which the second catch reports under its own event name.
            Class.forName(JDBC_DRIVER_NAME);
            return DriverManager.getConnection(jdbcUrl, customProperties);
        } catch (SQLException e) {
            // Failures are logged rather than rethrown, so this method never throws a checked
            // exception to its caller.
            log.entry("databricks_unity_catalog_jdbc_connection_failed")
                    .context(ctx)
                    .error(e);
        } catch (ClassNotFoundException e) {
            log.entry("databricks_unity_catalog_jdbc_class_not_found")
                    .context(ctx)
                    .error(e);
        } catch (Exception e) {
            // Broad catch so runtime errors from the driver also end in a logged event and a null
            // result.
            log.entry("databricks_unity_catalog_jdbc_unknown_exception")
                    .context(ctx)
                    .error(e);
        }
        // Every catch falls through to here, so callers see null for any kind of failure.
        return null;
    }

}
