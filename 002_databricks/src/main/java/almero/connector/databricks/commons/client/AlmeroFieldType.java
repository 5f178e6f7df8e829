/*
 * Classifies a Databricks column type string into a coarse JDataType by reading only its leading
 * word and looking it up in a fixed table, so parameters and element types don't matter. Integer,
 * floating and decimal types all map to Number, and arrays, maps and structs to Struct. Null,
 * empty or unrecognised input gives Unknown rather than an error.
 */
package almero.connector.databricks.commons.client;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import almero.connector.jdk.JDataType;

/**
 * Maps a Databricks type name to a {@link JDataType} by its leading word, whatever its case and parameters
 * ({@code decimal(10,2)}, {@code array<string>}).
 */
public final class AlmeroFieldType {
    /**
     * Letters and underscores only, after optional leading whitespace, so TIMESTAMP_NTZ is read
     * whole while a digit, bracket or angle bracket ends the word; "decimal(10,2)" gives
     * "decimal".
     */
    private static final Pattern LEADING_WORD = Pattern.compile("\\s*([A-Za-z_]+)");

    private static final Map<String, JDataType> TYPES = Map.ofEntries(
            Map.entry("BOOLEAN", JDataType.Boolean),
            Map.entry("TINYINT", JDataType.Number),
            Map.entry("BYTE", JDataType.Number),
            Map.entry("SMALLINT", JDataType.Number),
            Map.entry("SHORT", JDataType.Number),
            Map.entry("INT", JDataType.Number),
            Map.entry("INTEGER", JDataType.Number),
            Map.entry("BIGINT", JDataType.Number),
            Map.entry("LONG", JDataType.Number),
            Map.entry("FLOAT", JDataType.Number),
            Map.entry("REAL", JDataType.Number),
            Map.entry("DOUBLE", JDataType.Number),
            Map.entry("DECIMAL", JDataType.Number),
            Map.entry("DEC", JDataType.Number),
            Map.entry("NUMERIC", JDataType.Number),
            Map.entry("STRING", JDataType.String),
            Map.entry("CHAR", JDataType.String),
            Map.entry("VARCHAR", JDataType.String),
            Map.entry("DATE", JDataType.Date),
            Map.entry("TIMESTAMP", JDataType.Timestamp),
            Map.entry("TIMESTAMP_NTZ", JDataType.Timestamp),
            Map.entry("BINARY", JDataType.Binary),
            Map.entry("ARRAY", JDataType.Struct),
            Map.entry("MAP", JDataType.Struct),
            Map.entry("STRUCT", JDataType.Struct));

    private AlmeroFieldType() {
    }

    public static JDataType of(String typeName) {
        // A null name is matched as an empty string, where lookingAt finds no word and Unknown is
        // returned.
        final Matcher matcher = LEADING_WORD.matcher(typeName != null ? typeName : "");
        if (!matcher.lookingAt()) {
            return JDataType.Unknown;
        }
        // Upper-cased with Locale.ROOT so the lookup doesn't depend on the default locale; for
        // example " array<string>" gives ARRAY and so Struct, while "interval" is absent from the
        // table and gives Unknown.
        return TYPES.getOrDefault(matcher.group(1).toUpperCase(Locale.ROOT), JDataType.Unknown);
    }
}
