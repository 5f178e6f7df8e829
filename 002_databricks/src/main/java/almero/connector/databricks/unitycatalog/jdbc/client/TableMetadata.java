/*
 * Lombok-built mutable holder of descriptive table attributes; every field, including the created
 * and updated times, is kept as a String.
 */
package almero.connector.databricks.unitycatalog.jdbc.client;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class TableMetadata {
    private String type;
    private String comment;
    private String owner;
    private String dataSourceFormat;
    private String storagePath;
    private String createdTime;
    private String createdBy;
    private String updatedTime;
    private String updatedBy;
    private String viewText;
}
