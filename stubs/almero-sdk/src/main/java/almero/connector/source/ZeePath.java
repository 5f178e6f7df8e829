package almero.connector.source;

import java.util.List;

/** Stand-in for the scanner SDK: the path of an item, one segment a level. */
public record ZeePath(List<String> segments) {
    public ZeePath {
        segments = List.copyOf(segments);
    }

    @Override
    public String toString() {
        return "/" + String.join("/", segments);
    }
}
