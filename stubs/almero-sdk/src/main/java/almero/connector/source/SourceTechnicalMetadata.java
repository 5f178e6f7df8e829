package almero.connector.source;

/** Stand-in for the scanner SDK: a technical metadata property of the items. */
public interface SourceTechnicalMetadata<T> extends SourceProperty<T> {
}
