package almero.connector.source;

import almero.connector.config.ConfigPropertyKey;

/** Stand-in for the scanner SDK: a property of a connection, read from its key. */
public interface SourceConnectionConfigurationProperty<T> extends SourceProperty<T> {
    ConfigPropertyKey key();

    boolean required();
}
