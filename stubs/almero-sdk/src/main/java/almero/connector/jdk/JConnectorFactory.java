package almero.connector.jdk;

import org.pf4j.ExtensionPoint;

import almero.connector.spi.SourceConnectorConfiguration;

/** Stand-in for the scanner SDK: the extension point through which the scanner finds and starts connectors. */
public abstract class JConnectorFactory implements ExtensionPoint {

    public abstract SourceConnectorConfiguration configuration();

    public abstract JDatasetCollect newConnector(PropertyValueMap configuration, String name);
}
