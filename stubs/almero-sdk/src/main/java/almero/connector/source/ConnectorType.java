package almero.connector.source;

/** Stand-in for the scanner SDK: the kind of items a connector gives. */
public record ConnectorType(String name) {
    public static ConnectorType dataset() {
        return new ConnectorType("dataset");
    }
}
