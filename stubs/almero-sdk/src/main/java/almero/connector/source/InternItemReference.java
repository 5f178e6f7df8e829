package almero.connector.source;

import scala.Option;

/** Stand-in for the scanner SDK: an item of this or, through a connection alias, of another connection. */
public record InternItemReference(ZeePath path, Option<String> connectionAlias) {

    public static InternItemReference apply(ZeePath path) {
        return new InternItemReference(path, Option.empty());
    }

    public static InternItemReference apply(ZeePath path, Option<String> connectionAlias) {
        return new InternItemReference(path, connectionAlias);
    }
}
