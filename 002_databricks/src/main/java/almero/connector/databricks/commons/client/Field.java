package almero.connector.databricks.commons.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;
import lombok.Data;
import lombok.extern.jackson.Jacksonized;

/**
 * A column of a Databricks table, with the JSON names of the Unity Catalog REST API.
 */
@Builder
@Data
@Jacksonized
@JsonIgnoreProperties(ignoreUnknown = true)
public class Field {
    @JsonProperty("name")
    private String name;
    @JsonProperty("position")
    private int position;
    @JsonProperty("type_name")
    private String typeName;
    @JsonProperty("type_json")
    private String typeJson;
    @JsonProperty("comment")
    private String comment;
    @JsonProperty("nullable")
    private boolean nullable;
}
