/*
 * Wraps the schemas array of a list response, read by Jackson as ImmutableSchemas, with any other
 * properties ignored.
 */
package almero.connector.databricks.unitycatalog.rest.client.model.tables;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

import almero.connector.commons.immutables.ImmutablePojo;

@ImmutablePojo
@JsonDeserialize(as = ImmutableSchemas.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public interface Schemas {

    @JsonProperty("schemas")
    List<Schema> getSchemas();
}
