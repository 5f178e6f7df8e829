/*
 * Registers itself with DriverManager when the class loads and answers jdbc:databricks: URLs with
 * an in-memory SQLite connection wrapped in dynamic proxies. The proxies pass the SQL in a call's
 * first String argument through the connection's Session before SQLite sees it, except in methods
 * whose names begin with "set". Statements and prepared statements the connection makes are
 * wrapped the same way, so a database chosen by USE stays in effect for later calls on that
 * connection.
 */
package com.databricks.client.jdbc;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Databricks JDBC driver and a SQL warehouse together. It accepts {@code jdbc:databricks:} URLs,
 * takes the URL's {@code httpPath} as the path of a SQL script, opens an in-memory SQLite database with
 * {@code information_schema} attached, runs the script, and hands SQL on to SQLite. {@code system.information_schema}
 * shows the Unity Catalog rows, without catalog {@code hive_metastore}; {@code information_schema} named without a
 * catalog shows only the rows of the session's current catalog, {@code main}; the Databricks commands of the Hive
 * metastore ({@code SHOW DATABASES}, {@code USE}, {@code SHOW TABLES}, {@code DESCRIBE TABLE FORMATTED}) are answered
 * from the rows of catalog {@code hive_metastore}.
 */
public class Driver implements java.sql.Driver {
    private static final String PREFIX = "jdbc:databricks:";
    private static final Pattern HTTP_PATH = Pattern.compile("(?i);httpPath=([^;]*)");
    private static final Pattern SYSTEM_TABLE = Pattern.compile("`system`\\.`information_schema`\\.`(\\w+)`");
    private static final Pattern CURRENT_CATALOG_TABLE = Pattern.compile("(?<![\\w.`])information_schema\\.(\\w+)");
    private static final String CURRENT_CATALOG = "main";
    private static final Pattern USE = Pattern.compile("(?is)\\s*USE\\s+(?:SCHEMA\\s+|DATABASE\\s+)?`?([^`;\\s]+)`?\\s*;?\\s*");
    private static final Pattern SHOW_DATABASES = Pattern.compile("(?is)\\s*SHOW\\s+(?:DATABASES|SCHEMAS)\\s*;?\\s*");
    private static final Pattern SHOW_TABLES = Pattern.compile("(?is)\\s*SHOW\\s+TABLES\\s*;?\\s*");
    private static final Pattern DESCRIBE = Pattern.compile("(?is)\\s*DESC(?:RIBE)?\\s+(?:TABLE\\s+)?FORMATTED\\s+`?([^`;\\s]+)`?\\s*;?\\s*");
    private static final String HIVE = "table_catalog = 'hive_metastore' AND table_schema = '%1$s'";
    private static final String HIVE_TABLE = HIVE + " AND table_name = '%2$s'";
    private static final String DESCRIBE_QUERY = "WITH t AS (SELECT * FROM information_schema.tables WHERE " + HIVE_TABLE + "),"
            + " c AS (SELECT * FROM information_schema.columns WHERE " + HIVE_TABLE + ")"
            + " SELECT col_name, data_type, comment FROM ("
            + " SELECT 0 AS part, ordinal_position AS pos, column_name AS col_name, data_type, comment FROM c"
            + " UNION ALL SELECT 1, 0, '', '', ''"
            + " UNION ALL SELECT 2, 0, '# Partition Information', '', '' WHERE EXISTS (SELECT 1 FROM c WHERE partition_index IS NOT NULL)"
            + " UNION ALL SELECT 3, partition_index, column_name, data_type, comment FROM c WHERE partition_index IS NOT NULL"
            + " UNION ALL SELECT 4, 0, '# Detailed Table Information', '', ''"
            + " UNION ALL SELECT 5, 1, 'Catalog', table_catalog, '' FROM t"
            + " UNION ALL SELECT 5, 2, 'Database', table_schema, '' FROM t"
            + " UNION ALL SELECT 5, 3, 'Table', table_name, '' FROM t"
            // the java.util.Date#toString form, in UTC
            + " UNION ALL SELECT 5, 4, 'Created Time', substr('SunMonTueWedThuFriSat', 1 + 3 * strftime('%%w', created), 3)"
            + " || ' ' || substr('JanFebMarAprMayJunJulAugSepOctNovDec', 3 * strftime('%%m', created) - 2, 3)"
            + " || strftime(' %%d %%H:%%M:%%S UTC %%Y', created), '' FROM t"
            + " UNION ALL SELECT 5, 5, 'Created By', created_by, '' FROM t"
            + " UNION ALL SELECT 5, 6, 'Type', table_type, '' FROM t"
            + " UNION ALL SELECT 5, 7, 'Provider', data_source_format, '' FROM t"
            + " UNION ALL SELECT 5, 8, 'Location', storage_path, '' FROM t"
            + " UNION ALL SELECT 5, 9, 'Owner', table_owner, '' FROM t"
            + " UNION ALL SELECT 5, 10, 'Comment', comment, '' FROM t"
            + ") WHERE data_type IS NOT NULL ORDER BY part, pos";

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Matcher httpPath = HTTP_PATH.matcher(url);
        if (!httpPath.find()) {
            throw new SQLException("The URL names no httpPath: " + url);
        }
        // The host in the URL and every property in info are ignored, and nothing goes over the
        // network, unlike the real driver, which connects over HTTPS to the workspace host named
        // in the URL.
        Connection sqlite = new org.sqlite.JDBC().connect("jdbc:sqlite::memory:", new Properties());
        try (Statement statement = sqlite.createStatement()) {
            statement.execute("ATTACH DATABASE ':memory:' AS information_schema");
            statement.executeUpdate(Files.readString(Path.of(httpPath.group(1))));
        } catch (IOException e) {
            sqlite.close();
            throw new SQLException("Can't read the warehouse script " + httpPath.group(1), e);
        }
        return (Connection) proxy(Connection.class, sqlite, new Session(sqlite));
    }

    /** The connection's current Hive metastore database, set by {@code USE}. */
    private static final class Session {
        private final Connection sqlite;
        private String database = "default";

        private Session(Connection sqlite) {
            this.sqlite = sqlite;
        }

        private String translate(String sql) throws SQLException {
            Matcher matcher;
            if ((matcher = USE.matcher(sql)).matches()) {
                database = matcher.group(1);
                return "SELECT 1";
            } else if (SHOW_DATABASES.matcher(sql).matches()) {
                return "SELECT DISTINCT table_schema AS databaseName FROM information_schema.tables"
                        + " WHERE table_catalog = 'hive_metastore' ORDER BY 1";
            } else if (SHOW_TABLES.matcher(sql).matches()) {
                return String.format("SELECT table_schema AS \"database\", table_name AS tableName, 0 AS isTemporary"
                        + " FROM information_schema.tables WHERE " + HIVE + " ORDER BY 2", literal(database));
            } else if ((matcher = DESCRIBE.matcher(sql)).matches()) {
                String table = literal(matcher.group(1));
                try (Statement statement = sqlite.createStatement();
                        ResultSet found = statement.executeQuery(String.format(
                                "SELECT 1 FROM information_schema.tables WHERE " + HIVE_TABLE, literal(database), table))) {
                    if (!found.next()) {
                        throw new SQLException("[TABLE_OR_VIEW_NOT_FOUND] hive_metastore." + database + "." + matcher.group(1));
                    }
                }
                return String.format(DESCRIBE_QUERY, literal(database), table);
            }
            String current = CURRENT_CATALOG_TABLE.matcher(sql).replaceAll(table -> rows(table.group(1), " = '" + CURRENT_CATALOG + "'"));
            return SYSTEM_TABLE.matcher(current).replaceAll(table -> rows(table.group(1), " <> 'hive_metastore'"));
        }

        /** The rows of an information_schema relation whose catalog meets the condition. */
        private static String rows(String relation, String condition) {
            String catalog = relation.equals("referential_constraints") ? "constraint_catalog" : "table_catalog";
            return "(SELECT * FROM information_schema." + relation + " WHERE " + catalog + condition + ")";
        }

        private static String literal(String value) {
            return value.replace("'", "''");
        }
    }

    /** Hands every call on to the SQLite object, with the SQL translated and the statements made wrapped alike. */
    private static Object proxy(Class<?> type, Object target, Session session) {
        InvocationHandler handler = (proxy, method, args) -> {
            if (args != null && args.length > 0 && args[0] instanceof String sql && !method.getName().startsWith("set")) {
                args[0] = session.translate(sql);
            }
            try {
                Object result = method.invoke(target, args);
                if (result instanceof PreparedStatement) {
                    return proxy(PreparedStatement.class, result, session);
                }
                return result instanceof Statement ? proxy(Statement.class, result, session) : result;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        };
        return Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[] {type}, handler);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
