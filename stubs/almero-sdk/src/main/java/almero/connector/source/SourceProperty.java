package almero.connector.source;

import java.util.UUID;

/** Stand-in for the scanner SDK: a property whose values are of type T. */
public interface SourceProperty<T> {
    UUID id();

    String label();
}
