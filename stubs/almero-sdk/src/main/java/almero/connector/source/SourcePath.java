package almero.connector.source;

/** Stand-in for the scanner SDK: one path of a connector's inventory. */
public record SourcePath(ZeePath path) {
}
