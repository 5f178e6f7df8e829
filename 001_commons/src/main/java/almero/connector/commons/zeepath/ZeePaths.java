package almero.connector.commons.zeepath;

import java.util.List;

import almero.connector.source.SourcePath;
import almero.connector.source.ZeePath;

public final class ZeePaths {
    private ZeePaths() {
    }

    public static ZeePath zeePath(List<String> segments) {
        return new ZeePath(segments);
    }

    /** The path of an item in its source. */
    public static ZeePath nativePath(List<String> segments) {
        return zeePath(segments);
    }

    /** The inventory entry of the item at that path. */
    public static SourcePath sourcePath(ZeePath path) {
        return new SourcePath(path);
    }
}
