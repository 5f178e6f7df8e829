/*
 * Turns a DbTable's engine, host, port, prefix, database, schema and table name into catalog
 * references. These are either an InternItemReference, made of a path plus an optional connection
 * alias, or ItemReference and ItemIdentifier objects made of named identification properties. At
 * each step the DbEngine feature flags decide whether a part is required, goes into the alias,
 * goes into the path, or is left out. Every alias that itemReference builds is added to a set
 * shared across calls, and close() logs that set once, so the factory is meant to be closed after
 * all references are made.
 */
package almero.connector.commons.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import scala.Option;

import almero.connector.common.DataSourceIdentifier;
import almero.connector.common.IdentificationProperty;
import almero.connector.common.ItemIdentifier;
import almero.connector.common.ItemReference;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.util.ObjectUtil;
import almero.connector.commons.util.StringUtil;
import almero.connector.commons.zeepath.ZeePaths;
import almero.connector.source.InternItemReference;

public class DbReferenceFactory implements AutoCloseable{
    private static final SimpleLogger log = SimpleLogger.of(DbReferenceFactory.class);

    /**
     * Keys of the identification properties built below; FIELD_KEY is used both for a bare column
     * identifier and for a column within a full table path.
     */
    public static final String PREFIX_NAME = "prefix";
    public static final String DATABASE_NAME = "database";
    public static final String SCHEMA_NAME = "schema";
    public static final String TABLE_NAME = "table";
    public static final String FIELD_KEY = "field_key";

    /**
     * Filled only by itemReference and deduplicated by the set; it is read by close() and
     * connectionAliases().
     */
    private final Set<String> connectionAliases = new HashSet<>();
    @NotNull
    private final String connectorPrefix;
    @NotNull
    private final String connectionCode;

    public DbReferenceFactory(@NotNull String connectorPrefix, @NotNull String connectionCode) {
        this.connectorPrefix = connectorPrefix;
        this.connectionCode = connectionCode;
    }

    /**
     * A read-only view, so callers see aliases that are added after the call.
     */
    public Set<String> connectionAliases() {
        return Collections.unmodifiableSet(connectionAliases);
    }

    @Override
    public void close() {
        // With no aliases recorded, nothing is logged.
        if (!connectionAliases.isEmpty()) {
            // Sorts the aliases and puts each on its own "    - " bullet line after a fixed
            // header, e.g. "db1:5432" and "db2:5432" become two indented lines in that order.
            String message = connectionAliases
                    .stream()
                    .sorted()
                    .collect(Collectors.joining(
                            System.lineSeparator() + "    - ",
                            "Links to items from external connections have been found." + System.lineSeparator() +
                                    "Automatic lineage can be enabled for these items by adding these values" + System.lineSeparator() +
                                    "as aliases in their corresponding configuration files." + System.lineSeparator()
                            + "    - ",
                            ""));
            log
                    .entry(connectorPrefix + "_lineage_used_connection_aliases")
                    .with("connection", connectionCode)
                    .body("Aliases", message)
                    .info();

        }
    }

    @Nullable
    public InternItemReference itemReference(DbTable table, boolean multiEnabled) {
        // A null table yields null; the engine and the table name are checked through
        // ObjectUtil.anyNull before they are dereferenced below.
        if (table == null || ObjectUtil.anyNull(table, table.engine(), table.table())) {
            return null;
        }

        DbEngine engine = table.engine();
        // Host is required unless the engine has no host; database is required unless it is absent
        // or optional; schema is required unless it is absent, defaulted or optional.
        if (!engine.has(DbEngine.Feature.NO_HOST) && table.host() == null) {
            return null;
        }
        if (!engine.has(DbEngine.Feature.NO_DB) && !engine.has(DbEngine.Feature.OPTIONAL_DB) && table.database() == null) {
            return null;
        }
        if (
                !engine.has(DbEngine.Feature.NO_SCHEMA) &&
                        !engine.has(DbEngine.Feature.DEFAULT_SCHEMA) &&
                        !engine.has(DbEngine.Feature.OPTIONAL_SCHEMA) &&
                        table.schema() == null)
        {
            return null;
        }

        StringBuilder alias = new StringBuilder();
        ArrayList<String> path = new ArrayList<>();
        // The alias identifies the connection: host, then ":port" unless the port is fixed by the
        // engine.
        if (!engine.has(DbEngine.Feature.NO_HOST)) {
            alias.append(table.host());
            if (!engine.has(DbEngine.Feature.FIXED_PORT)) {
                alias.append(':').append(table.port());
            }
        }

        if (engine.has(DbEngine.Feature.PREFIXED)) {
            List<String> prefix = table.prefix();
            if (prefix != null) {
                path.addAll(prefix);
            }
        }

        final String database = table.database();
        // A database goes into the path when the engine always addresses several databases, or
        // when it can and multiEnabled is true; otherwise it becomes "/db" in the alias. E.g. host
        // db1, port 5432, database sales, schema public, table orders gives alias "db1:5432/sales"
        // and path [public, orders], while MULTI_DB gives alias "db1:5432" and path [sales,
        // public, orders].
        if (!engine.has(DbEngine.Feature.NO_DB) && database != null) {
            if(engine.has(DbEngine.Feature.MULTI_DB)
                    || (engine.has(DbEngine.Feature.OPTIONAL_MULTI_DB) && multiEnabled)){
                path.add(database);
            } else {
                alias.append('/').append(database);
            }
        }
        if (!engine.has(DbEngine.Feature.NO_SCHEMA)) {
            String schema = table.schema();
            if (schema != null) {
                path.add(schema);
            } else if (engine.has(DbEngine.Feature.DEFAULT_SCHEMA)) {
                path.add(engine.defaultSchema());
            }
        }
        path.add(table.table());

        String connectionAlias = alias.toString();
        // The alias is empty only for a host-less engine whose database went into the path or was
        // absent; the reference then carries no alias and nothing is recorded.
        if (StringUtil.nonEmpty(connectionAlias)) {
            connectionAliases.add(connectionAlias);
            return InternItemReference.apply(ZeePaths.zeePath(path), Option.apply(connectionAlias));
        }
        return InternItemReference.apply(ZeePaths.zeePath(path));
    }

    public ItemReference sourceDatasetReference(DbTable table) {
        ItemReference.Builder builder = ItemReference.builder();
        ItemIdentifier itemIdentifier = sourceDatasetIdentifier(table);
        builder.itemIdentifier(itemIdentifier);
        // The data source part is attached only when the table has a host and the engine yields
        // one; getDataSourceIdentifier returns null for host-less engines.
        if (table.host() != null) {
            Optional.ofNullable(getDataSourceIdentifier(table))
                    .ifPresent(builder::dataSourceIdentifier);
        }
        return builder.build();
    }

    public ItemReference sourceFieldReference(DbTable table, String columnName) {
        ItemReference.Builder builder = ItemReference.builder();
        builder.itemIdentifier(sourceFieldIdentifier(table, columnName));
        Optional.ofNullable(table.host())
                .flatMap(host -> Optional.ofNullable(getDataSourceIdentifier(table)))
                .ifPresent(builder::dataSourceIdentifier);
        return builder.build();
    }

    /**
     * Carries only the column name, with no table context.
     */
    public ItemReference fieldReference(String columnName) {
        return ItemReference.of(fieldIdentifier(columnName));
    }

    /**
     * Builds host and port properties, leaving out the port for fixed-port engines; it returns
     * null when the engine has no host. It does not check that host is non-null, which is why the
     * callers above test it first.
     */
    @Nullable
    public DataSourceIdentifier getDataSourceIdentifier(DbTable table) {
        List<IdentificationProperty> properties = new ArrayList<>();
        DbEngine engine = table.engine();
        if (!engine.has(DbEngine.Feature.NO_HOST)) {
            properties.add(IdentificationProperty.of("host", table.host()));
        }
        if (!engine.has(DbEngine.Feature.NO_HOST)  && !engine.has(DbEngine.Feature.FIXED_PORT)) {
            properties.add(IdentificationProperty.of("port", String.valueOf(table.port())));
        }

        return properties.isEmpty() ? null : DataSourceIdentifier.of(properties);
    }

    @NotNull
    public ItemIdentifier sourceDatasetIdentifier(DbTable table) {
        return sourceDatasetIdentifier(table.engine(), table.prefix(), table.database(), table.schema(), table.table());
    }

    @NotNull
    public ItemIdentifier sourceFieldIdentifier(DbTable table, String columnName) {
        return sourceFieldIdentifier(table.engine(), table.prefix(), table.database(), table.schema(), table.table(), columnName);
    }

    @NotNull
    public ItemIdentifier fieldIdentifier(String columnName) {
        return ItemIdentifier.of(
                IdentificationProperty.of(FIELD_KEY, columnName)
        );
    }

    @NotNull
    public ItemIdentifier sourceFieldIdentifier(DbEngine engine, List<String> prefix, String database, String schema, String table, String column) {
        return ItemIdentifier.of(getIdentificationProperties(engine, prefix, database, schema, table, column));
    }

    @NotNull
    public ItemIdentifier sourceDatasetIdentifier(DbEngine engine, List<String> prefix, String database, String schema, String table) {
        return ItemIdentifier.of(getIdentificationProperties(engine, prefix, database, schema, table, null));
    }

    /**
     * Unlike itemReference, this includes the database whenever the engine supports multiple
     * databases, whatever the multi-catalog setting, and it adds no host or port. Empty strings
     * count as absent. The order is: the prefix entries, one property each in list order, then
     * database, schema, table, field.
     */
    @NotNull
    private List<IdentificationProperty> getIdentificationProperties(DbEngine engine, List<String> prefix, String database, String schema, String table, String column) {
        List<IdentificationProperty> properties = new ArrayList<>();
        if(engine.has(DbEngine.Feature.PREFIXED)){
            Optional.ofNullable(prefix)
                    .ifPresent(prefixList -> prefixList
                            .forEach(p -> properties.add(IdentificationProperty.of(PREFIX_NAME, p))));
        }
        if (!engine.has(DbEngine.Feature.NO_DB) && StringUtils.isNotEmpty(database)){
            if(engine.has(DbEngine.Feature.MULTI_DB) || engine.has(DbEngine.Feature.OPTIONAL_MULTI_DB)) {
                properties.add(IdentificationProperty.of(DATABASE_NAME, database));
            }
        }

        if (!engine.has(DbEngine.Feature.NO_SCHEMA)) {
            if (StringUtils.isNotEmpty(schema)) {
                properties.add(IdentificationProperty.of(SCHEMA_NAME, schema));
            } else if (engine.has(DbEngine.Feature.DEFAULT_SCHEMA)) {
                properties.add(IdentificationProperty.of(SCHEMA_NAME, engine.defaultSchema()));
            }
        }
        if (StringUtils.isNotEmpty(table)) {
            properties.add(IdentificationProperty.of(TABLE_NAME, table));
        }

        // Column is null for dataset identifiers, so only field identifiers get a field_key entry.
        if (StringUtils.isNotEmpty(column)) {
            properties.add(IdentificationProperty.of(FIELD_KEY, column));
        }
        return properties;
    }
}
