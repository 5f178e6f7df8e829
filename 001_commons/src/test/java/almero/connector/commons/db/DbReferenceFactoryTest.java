/*
 * Checks that DbReferenceFactory shapes item references, field references and dataset references
 * by each engine's features. It also checks that the factory records the connection aliases of the
 * references it builds, and logs those aliases to standard error on close.
 */
package almero.connector.commons.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import scala.Option;

import almero.connector.common.DataSourceIdentifier;
import almero.connector.common.IdentificationProperty;
import almero.connector.common.ItemIdentifier;
import almero.connector.common.ItemReference;
import almero.connector.commons.db.DbEngine.Feature;
import almero.connector.source.InternItemReference;
import almero.connector.source.ZeePath;

class DbReferenceFactoryTest {
    /**
     * With no features, host, port, database and schema are all required, and the alias is
     * "host:port/database".
     */
    private static final DbEngine POSTGRES = new DbEngine("postgres", null, Set.of());
    /**
     * Has no host and no database; a table without a schema falls into "main".
     */
    private static final DbEngine SQLITE = new DbEngine("sqlite", "main", EnumSet.of(Feature.NO_HOST, Feature.NO_DB, Feature.DEFAULT_SCHEMA));

    /**
     * JUnit builds a new test instance per method, so each test starts with a fresh factory and no
     * recorded aliases.
     */
    private final DbReferenceFactory factory = new DbReferenceFactory("test", "conn");

    @Test
    void itemReferencesFollowTheEngineFeatures() {
        // MULTI_DB puts the catalog "main" into the path, and FIXED_PORT keeps port 443 out of the
        // alias, leaving just the host.
        assertEquals(
                InternItemReference.apply(new ZeePath(List.of("main", "sales", "orders")), Option.apply("adb.example.com")),
                factory.itemReference(new DbTable(DbEngine.DATABRICKS, "adb.example.com", 443, null, "main", "sales", "orders"), false));
        // The database "shop" goes into the alias, not the path, which is just schema and table.
        assertEquals(
                InternItemReference.apply(new ZeePath(List.of("public", "orders")), Option.apply("db.example.com:5432/shop")),
                factory.itemReference(new DbTable(POSTGRES, "db.example.com", 5432, null, "shop", "public", "orders"), false));
        // The null schema becomes the default "main". With no host the reference has no alias.
        assertEquals(
                InternItemReference.apply(new ZeePath(List.of("main", "orders"))),
                factory.itemReference(new DbTable(SQLITE, null, 0, null, null, null, "orders"), false));

        // Only the two references with a host add aliases; the SQLite one adds none.
        assertEquals(Set.of("adb.example.com", "db.example.com:5432/shop"), factory.connectionAliases());
    }

    @Test
    void itemReferenceNeedsWhatTheEngineRequires() {
        // Each of host, database, schema and table that the engine requires gives a null reference
        // when it is missing.
        assertNull(factory.itemReference(new DbTable(POSTGRES, null, 5432, null, "shop", "public", "orders"), false));
        assertNull(factory.itemReference(new DbTable(POSTGRES, "db.example.com", 5432, null, null, "public", "orders"), false));
        assertNull(factory.itemReference(new DbTable(POSTGRES, "db.example.com", 5432, null, "shop", null, "orders"), false));
        assertNull(factory.itemReference(new DbTable(POSTGRES, "db.example.com", 5432, null, "shop", "public", null), false));
        // References that come back null record no alias.
        assertTrue(factory.connectionAliases().isEmpty());
    }

    @Test
    void fieldReferencesIdentifyTheColumnAndItsDataSource() {
        // Databricks keeps the catalog as the "database" property and identifies the data source
        // by host alone.
        assertEquals(
                ItemReference.builder()
                        .itemIdentifier(ItemIdentifier.of(
                                IdentificationProperty.of("database", "main"),
                                IdentificationProperty.of("schema", "sales"),
                                IdentificationProperty.of("table", "orders"),
                                IdentificationProperty.of("field_key", "amount")))
                        .dataSourceIdentifier(DataSourceIdentifier.of(List.of(IdentificationProperty.of("host", "adb.example.com"))))
                        .build(),
                factory.sourceFieldReference(new DbTable(DbEngine.DATABRICKS, "adb.example.com", 443, null, "main", "sales", "orders"), "amount"));
        // SQLite gets no database property, a defaulted schema and no data source identifier.
        assertEquals(
                ItemReference.of(ItemIdentifier.of(
                        IdentificationProperty.of("schema", "main"),
                        IdentificationProperty.of("table", "orders"),
                        IdentificationProperty.of("field_key", "id"))),
                factory.sourceFieldReference(new DbTable(SQLITE, null, 0, null, null, null, "orders"), "id"));
        // The port is written as the string "5432" next to the host.
        assertEquals(
                DataSourceIdentifier.of(List.of(IdentificationProperty.of("host", "db.example.com"), IdentificationProperty.of("port", "5432"))),
                factory.sourceDatasetReference(new DbTable(POSTGRES, "db.example.com", 5432, null, "shop", "public", "orders")).dataSourceIdentifier());
    }

    @Test
    void closeLogsTheConnectionAliasesMet() {
        // Records the Databricks alias so close has something to log.
        factory.itemReference(new DbTable(DbEngine.DATABRICKS, "adb.example.com", 443, null, "main", "sales", "orders"), true);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The alias log is expected on standard error, so it is captured here and restored in
        // finally even if close throws.
        System.setErr(new PrintStream(log, true));
        try {
            factory.close();
        } finally {
            System.setErr(err);
        }
        // The entry code is the factory name plus "_lineage_used_connection_aliases", followed by
        // the connection name, with each alias on its own indented line.
        assertTrue(log.toString().contains("test_lineage_used_connection_aliases connection=conn"), log.toString());
        assertTrue(log.toString().contains("    - adb.example.com"), log.toString());
    }
}
