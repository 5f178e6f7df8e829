package almero.connector.databricks.commons;

/**
 * Configuration constants for Databricks integration.
 */
public class DatabricksIntegrationConfiguration {

    /**
     * User agent header added to REST API sessions.
     */
    public static final String REST_USER_AGENT = "User-Agent";

    /**
     * User agent header added to JDBC connections.
     */
    public static final String JDBC_USER_AGENT = "UserAgentEntry";

    /**
     * ISV tag for Almero / Actian
     */
    public static final String ALMERO_ISV = "Almero+Actian";
}
