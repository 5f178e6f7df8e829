package almero.connector.commons.proxy;

import almero.connector.ConnectorConfigurationException;
import almero.connector.source.SourceConnectionConfigurationProperty;

/** A proxy that can't be built from the values given. */
public class ProxyConfigException extends IllegalArgumentException {

    public ProxyConfigException(String message) {
        super(message);
    }

    /**
     * Throws a {@link ConnectorConfigurationException} on the property when the values were read from a
     * configuration, else a {@link ProxyConfigException}.
     */
    public static <T> T throwConfigException(boolean configRead, SourceConnectionConfigurationProperty<?> property, String message) {
        if (configRead) {
            throw new ConnectorConfigurationException(property, message);
        }
        throw new ProxyConfigException(message);
    }
}
