package almero.connector.databricks.commons.client;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;
import lombok.Data;
import lombok.extern.jackson.Jacksonized;

/**
 * A Databricks table, with the JSON names of the Unity Catalog REST API; also read from the Hive metastore.
 */
@Builder
@Data
@Jacksonized
@JsonIgnoreProperties(ignoreUnknown = true)
public class Table {
    @JsonProperty("name")
    private String name;
    @JsonProperty("catalog_name")
    private String catalogName;
    @JsonProperty("schema_name")
    private String schemaName;
    @JsonProperty("table_type")
    private String tableType;
    @JsonProperty("data_source_format")
    private String datasourceFormat;
    @JsonProperty("storage_location")
    private String storageLocation;
    @JsonProperty("metastore_id")
    private String metastoreId;
    @JsonProperty("table_id")
    private String tableId;
    @JsonProperty("comment")
    private String comment;
    @JsonProperty("view_definition")
    private String viewDefinition;
    /** Epoch milliseconds in the REST API, the {@link java.util.Date#toString()} form in the Hive metastore. */
    @JsonProperty("created_at")
    private String createdAt;
    @JsonProperty("created_by")
    private String createdBy;
    @JsonProperty("updated_at")
    private String updatedAt;
    @JsonProperty("updated_by")
    private String updatedBy;
    /** The partition columns, comma separated. */
    private String partitionedBy;
    @JsonProperty("columns")
    private List<Field> columns;
}
