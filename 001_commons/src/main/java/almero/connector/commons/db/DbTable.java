package almero.connector.commons.db;

import java.util.List;

/** A table of a database engine, as far as a reference to it needs. */
public record DbTable(DbEngine engine, String host, int port, List<String> prefix, String database, String schema, String table) {
}
