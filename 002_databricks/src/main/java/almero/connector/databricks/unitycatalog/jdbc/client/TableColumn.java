/*
 * Lombok gives one column's name, type, comment and nullability a builder, accessors and equality.
 */
package almero.connector.databricks.unitycatalog.jdbc.client;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class TableColumn {
    private String name;
    private String type;
    private String comment;
    private boolean nullable;
}
