package almero.connector.filter;

import java.util.UUID;

import almero.connector.config.ConfigPropertyKey;
import almero.connector.jdk.ConnectorBuilders;
import almero.connector.source.StringSourceConnectionConfigurationProperty;

/** Stand-in for the scanner SDK: the connection property that holds the filter. */
public final class FilterConfiguration {
    private static final StringSourceConnectionConfigurationProperty FILTER = ConnectorBuilders.stringConfig(
            UUID.fromString("5f0b7c1e-2d8a-4c3b-9e61-0a4d2f7b8c90"), ConfigPropertyKey.of("filter"), "Filter");

    private FilterConfiguration() {
    }

    public static StringSourceConnectionConfigurationProperty filterConf() {
        return FILTER;
    }
}
