/*
 * Exposes the tables of the Hive metastore as datasets through the JDatasetCollect hooks.
 * doInventory lists every table through the client, keeps the ones the connection's filter matches
 * and returns their paths. doExtractItems parses a path back into an ItemRef, fetches that table
 * and converts its metadata with DatabricksJdbcConnector. The connector takes the client at
 * construction and closes it in close().
 */
package almero.connector.databricks.hivemetastore;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.zeepath.ZeePathProcessor;
import almero.connector.commons.zeepath.ZeePaths;
import almero.connector.databricks.commons.DatabricksFilter;
import almero.connector.databricks.commons.client.ItemRef;
import almero.connector.databricks.hivemetastore.client.HiveMetastoreClient;
import almero.connector.databricks.unitycatalog.jdbc.DatabricksJdbcConnector;
import almero.connector.filter.Filter;
import almero.connector.jdk.JDatasetCollect;
import almero.connector.source.SourceItem;
import almero.connector.source.SourcePath;
import almero.connector.source.ZeePath;

/**
 * Connector of the Databricks Hive metastore: the tables of catalog {@code hive_metastore}, as datasets.
 */
public class HiveMetastoreConnector extends JDatasetCollect {
    private static final SimpleLogger log = SimpleLogger.of(HiveMetastoreConnector.class);
    private final HiveMetastoreClient client;
    private final String connectionCode;
    private final Filter filter;

    public HiveMetastoreConnector(HiveMetastoreClient client, String connectionCode, Filter filter) {
        this.client = client;
        this.connectionCode = connectionCode;
        this.filter = filter;
    }

    @Override
    public void close() {
        // Closing the connector closes the client it was given, which both other methods use.
        client.close();
    }

    @Override
    public Iterator<SourcePath> doInventory() {
        final TracingContext ctx = TracingContext.inventory(connectionCode);
        log.entry("hive_metastore_inventory_start").context(ctx).info();

        // Filtering comes before mapping, so excluded tables never get a path; the list is
        // collected in full so its size can be logged before the iterator is returned.
        final List<SourcePath> inventoryList = client.listTables(ctx).stream()
                .filter(table -> filter.matches(DatabricksFilter.filterItemRef(table)))
                .map(table -> ZeePaths.sourcePath(table.toZeePath()))
                .collect(Collectors.toList());

        log.entry("hive_metastore_inventory_success").context(ctx).with("nb_items", inventoryList.size()).info();
        return inventoryList.iterator();
    }

    @Override
    public Iterable<SourceItem> doExtractItems(ZeePath path) {
        final TracingContext ctx = TracingContext.extractItem(connectionCode, path);
        // An invalid path, or any exception from getTable or convertMetadata, gives an empty list
        // instead of propagating, and is logged under the hive_metastore_extract_item codes.
        return ZeePathProcessor.<ItemRef, List<SourceItem>>builder("hive_metastore_extract_item")
                .parser(ItemRef::of)
                .processor(ref -> DatabricksJdbcConnector.convertMetadata(ctx, ref, client.getTable(ctx, ref)))
                .defaultResult(Collections::emptyList)
                .build()
                .process(ctx, path);
    }
}
