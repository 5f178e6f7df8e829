package almero.connector.commons.db;

import java.util.EnumSet;
import java.util.Set;

/**
 * A database engine, by the features that shape the references to its tables.
 *
 * @param defaultSchema the schema of a table that names none, for {@link Feature#DEFAULT_SCHEMA}
 */
public record DbEngine(String name, String defaultSchema, Set<Feature> features) {

    public enum Feature {
        /** Tables are not reached through a host. */
        NO_HOST,
        /** The host alone names the server: no port in the connection alias. */
        FIXED_PORT,
        /** Tables have no database. */
        NO_DB,
        /** A table may name no database. */
        OPTIONAL_DB,
        /** The database is part of the table's path, not of the connection alias. */
        MULTI_DB,
        /** The database is part of the path when multi-catalog is enabled. */
        OPTIONAL_MULTI_DB,
        /** Tables have no schema. */
        NO_SCHEMA,
        /** A table that names no schema is in the default schema. */
        DEFAULT_SCHEMA,
        /** A table may name no schema. */
        OPTIONAL_SCHEMA,
        /** The path of a table starts with its prefix. */
        PREFIXED
    }

    /** Databricks: the catalog stands as the database in the path, behind the workspace host. */
    public static final DbEngine DATABRICKS = new DbEngine("databricks", null, EnumSet.of(Feature.MULTI_DB, Feature.FIXED_PORT));

    public boolean has(Feature feature) {
        return features.contains(feature);
    }
}
