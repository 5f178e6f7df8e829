package almero.connector;

import java.util.Optional;

import almero.connector.source.SourceConnectionConfigurationProperty;

/** Stand-in for the scanner SDK: a connector configuration that can't be used, on a property where one is named. */
public class ConnectorConfigurationException extends RuntimeException {
    private final SourceConnectionConfigurationProperty<?> property;

    public ConnectorConfigurationException(String message) {
        this(null, message, null);
    }

    public ConnectorConfigurationException(SourceConnectionConfigurationProperty<?> property, String message) {
        this(property, message, null);
    }

    public ConnectorConfigurationException(SourceConnectionConfigurationProperty<?> property, String message, Throwable cause) {
        super(property == null ? message : property.key().value() + ": " + message, cause);
        this.property = property;
    }

    public Optional<SourceConnectionConfigurationProperty<?>> getProperty() {
        return Optional.ofNullable(property);
    }
}
