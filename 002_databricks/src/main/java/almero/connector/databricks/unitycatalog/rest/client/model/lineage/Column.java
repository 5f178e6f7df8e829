/*
 * One column in a lineage response, placed by its catalog, schema and table name along with its
 * own name and the table's type string. The snake_case keys such as catalog_name map onto the
 * camelCase getters through the annotations.
 */
package almero.connector.databricks.unitycatalog.rest.client.model.lineage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import almero.connector.commons.immutables.ImmutablePojo;

@ImmutablePojo
@JsonDeserialize(as = ImmutableColumn.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public interface Column {

    @JsonProperty("name")
    String getName();

    @JsonProperty("catalog_name")
    String getCatalogName();

    @JsonProperty("schema_name")
    String getSchemaName();

    @JsonProperty("table_name")
    String getTableName();

    @JsonProperty("table_type")
    String getTableType();
}
