/*
 * Maps a JSON object whose "tables" array holds Table entries to a value; Jackson builds it as
 * ImmutableTables and skips any other property.
 */
package almero.connector.databricks.unitycatalog.rest.client.model.tables;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import almero.connector.commons.immutables.ImmutablePojo;
import almero.connector.databricks.commons.client.Table;

@ImmutablePojo
@JsonDeserialize(as = ImmutableTables.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public interface Tables {

    /**
     * Marked nullable, so this can be null when the JSON has no "tables" property, and callers
     * must check before iterating.
     */
    @JsonProperty("tables")
    @Nullable List<Table> getTables();
}
