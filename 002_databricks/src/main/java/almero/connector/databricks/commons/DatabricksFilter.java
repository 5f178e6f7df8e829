package almero.connector.databricks.commons;

import java.util.Optional;

import almero.connector.ConnectorConfigurationException;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.databricks.commons.client.ItemRef;
import almero.connector.databricks.commons.client.Table;
import almero.connector.filter.Filter;
import almero.connector.filter.FilterConfiguration;
import almero.connector.filter.FilterItem;
import almero.connector.filter.FilterKey;
import almero.connector.filter.FilterKeyValue;
import almero.connector.filter.FilterParser;
import almero.connector.filter.FilterValue;
import almero.connector.jdk.PropertyValueMap;

/**
 * Utility class to parse and convert {@link Filter}.
 */
public class DatabricksFilter {
    private static final SimpleLogger log = SimpleLogger.of(DatabricksFilter.class);

    /**
     * These three keys are the only ones the parser accepts, and the FilterItem builders below use
     * the same constants, so items built here line up with compiled filters.
     */
    public static final FilterKey catalogKey = FilterKey.of("catalog");
    public static final FilterKey schemaKey = FilterKey.of("schema");
    public static final FilterKey tableKey = FilterKey.of("table");

    /**
     * Compiles a {@link Filter} according to {@link FilterConfiguration#filterConf()} configuration property.
     *
     * @param ctx the tracing context
     * @param configuration the configuration property value map
     * @return a compiled {@link Filter}
     * @throws ConnectorConfigurationException if the filter string is not valid
     */
    public static Filter compile(final TracingContext ctx, final PropertyValueMap configuration) {
        Optional<String> filterString  = configuration.get(FilterConfiguration.filterConf());

        // An absent or empty filter string skips parsing and returns Filter.always(). A
        // whitespace-only value is not empty here, so it still goes to the parser.
        if(filterString.isEmpty() || filterString.get().isEmpty()) {
            return Filter.always();
        }

        try {
            // The parser is given catalog, schema and table only, so a filter naming any other key
            // cannot compile.
            return FilterParser
                    .of(
                            catalogKey,
                            schemaKey,
                            tableKey
                    ).compile(filterString.get());
        } catch (IllegalArgumentException e) {
            // A parse failure is rethrown as a ConnectorConfigurationException bound to the filter
            // property, so the error points at that field. The raw filter value is logged with it.
            throw  log.entry("databricks_filter_parse_failed").context(ctx)
                    .with("filter", filterString)
                    .exception(e, (msg, cause) -> new ConnectorConfigurationException(FilterConfiguration.filterConf(), msg, cause));
        }
    }

    /**
     * Converts a Databricks catalog to a {@link FilterItem}.
     *
     * @param catalog the Databricks catalog to convert.
     * @return a newly built {@link FilterItem}.
     */
    public static FilterItem filterCatalog(String catalog) {
        // A catalog item carries only the catalog key, with no schema or table entries.
        return FilterItem.of(
                FilterKeyValue.of(catalogKey, FilterValue.text(catalog))
        );
    }

    /**
     * Converts a Databricks schema to a {@link FilterItem}.
     *
     * @param catalog the Databricks catalog of the schema.
     * @param schema the Databricks schema to convert.
     * @return a newly built {@link FilterItem}.
     */
    public static FilterItem filterSchema(String catalog, String schema) {
        return FilterItem.of(
                FilterKeyValue.of(catalogKey, FilterValue.text(catalog)),
                FilterKeyValue.of(schemaKey, FilterValue.text(schema))
        );
    }

    /**
     * Converts an {@link ItemRef itemRef} to a {@link FilterItem}.
     *
     * @param table the {@link ItemRef} to convert.
     * @return a newly built {@link FilterItem}
     */
    public static FilterItem filterItemRef(ItemRef table) {
        // ItemRef exposes getCatalog/getSchema where Table has getCatalogName/getSchemaName, but
        // both produce the same three keys.
        return FilterItem.of(
                FilterKeyValue.of(catalogKey, FilterValue.text(table.getCatalog())),
                FilterKeyValue.of(schemaKey, FilterValue.text(table.getSchema())),
                FilterKeyValue.of(tableKey, FilterValue.text(table.getName()))
        );
    }

    /**
     * Converts a {@link Table Databricks table} to a {@link FilterItem}.
     *
     * @param table the Databricks {@link Table} to convert.
     * @return a newly built {@link FilterItem}
     */
    public static FilterItem filterTable(Table table) {
        return FilterItem.of(
                FilterKeyValue.of(catalogKey, FilterValue.text(table.getCatalogName())),
                FilterKeyValue.of(schemaKey, FilterValue.text(table.getSchemaName())),
                FilterKeyValue.of(tableKey, FilterValue.text(table.getName()))
        );
    }
}
