package almero.connector.source;

/** Stand-in for the scanner SDK: the id of a connector. */
public record ConnectorId(String name) {
}
