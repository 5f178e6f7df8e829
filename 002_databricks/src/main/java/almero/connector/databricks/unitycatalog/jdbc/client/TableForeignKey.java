package almero.connector.databricks.unitycatalog.jdbc.client;

import java.util.List;

import almero.connector.commons.zeepath.ZeePaths;
import almero.connector.source.ZeePath;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One column of a foreign key constraint and the column of the target table it references.
 */
@Data
@AllArgsConstructor
public class TableForeignKey {
    private String name;
    private String sourceColumn;
    private String targetCatalog;
    private String targetSchema;
    private String targetTable;
    private String targetColumn;

    /** The native path of the target table. */
    public ZeePath nativePath() {
        return ZeePaths.nativePath(List.of(targetCatalog, targetSchema, targetTable));
    }
}
