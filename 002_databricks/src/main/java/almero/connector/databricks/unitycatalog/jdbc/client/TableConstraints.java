/*
 * Lombok-built mutable holder pairing a list of primary key names with one foreign key string.
 */
package almero.connector.databricks.unitycatalog.jdbc.client;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class TableConstraints {
    private List<String> primaryKey;
    private String foreignKey;
}
