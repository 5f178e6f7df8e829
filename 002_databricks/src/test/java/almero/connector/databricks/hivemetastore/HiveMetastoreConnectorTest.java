package almero.connector.databricks.hivemetastore;

import static almero.connector.databricks.unitycatalog.jdbc.DatabricksJdbcConnectorTest.connection;
import static almero.connector.databricks.unitycatalog.jdbc.DatabricksJdbcConnectorTest.extract;
import static almero.connector.databricks.unitycatalog.jdbc.DatabricksJdbcConnectorTest.inventory;
import static almero.connector.databricks.unitycatalog.jdbc.DatabricksJdbcConnectorTest.path;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import almero.connector.databricks.commons.DatabricksMetadata;
import almero.connector.source.SourceDataset;

class HiveMetastoreConnectorTest {

    @Test
    void connectorListsAndExtractsTheHiveMetastoreTables() {
        try (HiveMetastoreConnector connector = new HiveMetastoreConnectorFactory().newConnector(connection(), "hive-test")) {
            assertEquals(List.of(path("hive_metastore", "default", "events"), path("hive_metastore", "default", "users")),
                    inventory(connector));

            SourceDataset events = (SourceDataset) extract(connector, "hive_metastore", "default", "events").get(0);
            assertEquals(path("hive_metastore", "default", "events"), events.nativePath());
            assertEquals("Click events", events.description());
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
            assertFalse(users.technicalMetadata().values().containsKey(DatabricksMetadata.PARTITIONED_BY));

            assertEquals(List.of(), extract(connector, "hive_metastore", "default", "missing"));
        }
    }
}
