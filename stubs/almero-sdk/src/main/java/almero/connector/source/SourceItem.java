package almero.connector.source;

/** Stand-in for the scanner SDK: an item that a connector extracts. */
public interface SourceItem {
}
