package almero.connector.source;

import java.util.UUID;

import almero.connector.config.ConfigPropertyKey;

/** Stand-in for the scanner SDK: a connection property whose value is a BigDecimal. */
public record NumberSourceConnectionConfigurationProperty(UUID id, ConfigPropertyKey key, String label, boolean required)
        implements SourceConnectionConfigurationProperty<java.math.BigDecimal> {
}
