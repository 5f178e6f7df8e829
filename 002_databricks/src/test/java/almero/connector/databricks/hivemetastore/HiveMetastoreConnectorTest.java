/*
 * Tests the Hive metastore connector with the JDBC test's shared connection() configuration, and
 * imports that class's static helpers to drain inventories and extractions into lists. The first
 * test checks the listing order, the extracted fields and the technical metadata of two tables,
 * and that an unknown table gives no items. The second registers an extra JDBC driver that hands
 * out proxied connections which refuse USE `default`. It then checks that the listing skips that
 * database and still reaches the other one.
 */
package almero.connector.databricks.hivemetastore;

import static almero.connector.databricks.unitycatalog.jdbc.DatabricksJdbcConnectorTest.connection;
import static almero.connector.databricks.unitycatalog.jdbc.DatabricksJdbcConnectorTest.extract;
import static almero.connector.databricks.unitycatalog.jdbc.DatabricksJdbcConnectorTest.inventory;
import static almero.connector.databricks.unitycatalog.jdbc.DatabricksJdbcConnectorTest.path;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.databricks.client.jdbc.Driver;

import almero.connector.databricks.commons.DatabricksMetadata;
import almero.connector.databricks.commons.JdbcConfiguration;
import almero.connector.source.SourceDataset;

class HiveMetastoreConnectorTest {
    /**
     * URL prefix claimed by the driver registered in the second test; the rest of the URL is
     * handed to the Databricks driver behind "jdbc:databricks:".
     */
    private static final String REFUSING = "jdbc:refusing-default:";

    @Test
    void connectorListsAndExtractsTheHiveMetastoreTables() {
        try (HiveMetastoreConnector connector = new HiveMetastoreConnectorFactory().newConnector(connection(), "hive-test")) {
            // The comparison is of lists, so order matters: both default tables must come before
            // legacy's, as the connector yields them.
            assertEquals(List.of(path("hive_metastore", "default", "events"), path("hive_metastore", "default", "users"),
                            path("hive_metastore", "legacy", "accounts")),
                    inventory(connector));

            SourceDataset events = (SourceDataset) extract(connector, "hive_metastore", "default", "events").get(0);
            assertEquals(path("hive_metastore", "default", "events"), events.nativePath());
            assertEquals("Click events", events.description());
            // Each entry is index:name:type:description; a missing description turns into "null"
            // through string concatenation, so only event_id has one.
            assertEquals(List.of("0:event_id:bigint:Event key", "1:payload:map<string,string>:null", "2:event_date:date:null"),
                    events.fields().stream()
                            .map(f -> f.nativeIndex() + ":" + f.name() + ":" + f.nativeType() + ":" + f.description())
                            .collect(Collectors.toList()));
            assertEquals("2023-11-07 10:15:00 UTC", events.technicalMetadata().values().get(DatabricksMetadata.CREATED_AT));
            assertEquals("event_date", events.technicalMetadata().values().get(DatabricksMetadata.PARTITIONED_BY));
            assertEquals("delta", events.technicalMetadata().values().get(DatabricksMetadata.DATA_SOURCE_FORMAT));

            SourceDataset users = (SourceDataset) extract(connector, "hive_metastore", "default", "users").get(0);
            assertEquals(List.of("user_id"), users.fields().stream().map(f -> f.name()).collect(Collectors.toList()));
            assertEquals("EXTERNAL", users.technicalMetadata().values().get(DatabricksMetadata.TYPE));
            assertEquals("2022-02-14 16:30:00 UTC", users.technicalMetadata().values().get(DatabricksMetadata.CREATED_AT));
            // users has no partition column, so the key must be absent from the map, not present
            // with an empty value.
            assertFalse(users.technicalMetadata().values().containsKey(DatabricksMetadata.PARTITIONED_BY));

            // An unknown table gives an empty list rather than an exception.
            assertEquals(List.of(), extract(connector, "hive_metastore", "default", "missing"));
        }
    }

    @Test
    void listingGoesOnPastADatabaseThatCantBeUsed() throws SQLException {
        // the warehouse behind REFUSING URLs refuses USE `default`, as for a database the user has no rights on
        DriverManager.registerDriver(new Driver() {
            // The anonymous subclass claims only REFUSING URLs, then connects through the real
            // driver and wraps the result.
            @Override
            public Connection connect(String url, Properties info) throws SQLException {
                return url.startsWith(REFUSING) ? (Connection) refusingDefault(Connection.class,
                        super.connect("jdbc:databricks:" + url.substring(REFUSING.length()), info)) : null;
            }
        });
        try (HiveMetastoreConnector connector = new HiveMetastoreConnectorFactory().newConnector(
                connection().put(JdbcConfiguration.JDBC_URL, REFUSING + "//localhost:443/default"), "hive-test")) {
            // Both default tables are gone because USE `default` fails, yet legacy's table is
            // listed, so that failure must drop only its own database and not end the listing.
            assertEquals(List.of(path("hive_metastore", "legacy", "accounts")), inventory(connector));
        }
    }

    /**
     * Wraps target in a dynamic proxy implementing type. A call whose first argument is exactly
     * "USE `default`" throws, and every other call is passed on to target. Statements returned by
     * a call are wrapped the same way, so the refused SQL fails whether it is prepared on the
     * connection or executed through a Statement.
     */
    private static Object refusingDefault(Class<?> type, Object target) {
        return Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // args is null for methods without parameters, hence the check; the match is exact, so
            // other spacing or letter case passes through.
            if (args != null && "USE `default`".equals(args[0])) {
                throw new SQLException("[INSUFFICIENT_PERMISSIONS] User does not have USAGE on database default");
            }
            try {
                Object result = method.invoke(target, args);
                // Only results that are Statements get wrapped, and the wrapper implements just
                // Statement, so callers see only that interface on it.
                return result instanceof Statement ? refusingDefault(Statement.class, result) : result;
            } catch (InvocationTargetException e) {
                // Method.invoke wraps whatever the target throws; rethrowing the cause gives the
                // caller the original SQLException instead of a reflection error.
                throw e.getCause();
            }
        });
    }
}
