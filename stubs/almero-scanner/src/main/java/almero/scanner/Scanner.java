package almero.scanner;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.pf4j.DefaultPluginManager;
import org.pf4j.PluginManager;

import almero.connector.jdk.JConnectorFactory;
import almero.connector.jdk.JDatasetCollect;
import almero.connector.jdk.PropertyValueMap;
import almero.connector.source.NumberSourceConnectionConfigurationProperty;
import almero.connector.source.SourceConnectionConfigurationProperty;
import almero.connector.source.SourceItem;
import almero.connector.source.SourcePath;
import almero.connector.source.SourceSection;

/**
 * Stand-in for the scanner, the host that loads the connector plug-ins: finds the {@link JConnectorFactory}
 * extensions on the class path with pf4j, starts the one whose connector id is the connection file's
 * {@code connector_id} with the properties of its form, prints the inventory, then the items of each path.
 */
public final class Scanner {
    private Scanner() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("Usage: Scanner <connection file>");
            System.exit(2);
        }
        final Properties connection = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
            connection.load(reader);
        }
        final String connectorId = connection.getProperty("connector_id");

        final PluginManager plugins = new DefaultPluginManager();
        plugins.loadPlugins();
        plugins.startPlugins();
        final JConnectorFactory factory = plugins.getExtensions(JConnectorFactory.class).stream()
                .filter(candidate -> candidate.configuration().connectorId().name().equals(connectorId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No connector with id " + connectorId));

        final PropertyValueMap configuration = PropertyValueMap.create();
        for (SourceSection section : factory.configuration().dataStorageForm().sections()) {
            for (SourceConnectionConfigurationProperty<?> property : section.properties()) {
                final String value = connection.getProperty(property.key().value());
                if (value != null) {
                    put(configuration, property, value);
                }
            }
        }

        try (JDatasetCollect connector = factory.newConnector(configuration, connection.getProperty("code"))) {
            final List<SourcePath> paths = new ArrayList<>();
            connector.doInventory().forEachRemaining(paths::add);
            paths.forEach(path -> System.out.println("inventory: " + path.path()));
            for (SourcePath path : paths) {
                for (SourceItem item : connector.doExtractItems(path.path())) {
                    System.out.println(item);
                }
            }
        }
        plugins.stopPlugins();
    }

    @SuppressWarnings("unchecked")
    private static void put(PropertyValueMap configuration, SourceConnectionConfigurationProperty<?> property, String value) {
        final Object typed = property instanceof NumberSourceConnectionConfigurationProperty ? new BigDecimal(value.trim()) : value;
        configuration.put((SourceConnectionConfigurationProperty<Object>) property, typed);
    }
}
