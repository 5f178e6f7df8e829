/*
 * Job name and optional description. No @JsonProperty is set, so the keys follow the accessors,
 * and properties not declared here are ignored on read.
 */
package almero.connector.databricks.unitycatalog.rest.client.model.lineage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import org.jetbrains.annotations.Nullable;

import almero.connector.commons.immutables.ImmutablePojo;

@ImmutablePojo
@JsonDeserialize(as = ImmutableJobSettings.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public interface JobSettings {

    String getName();

    @Nullable String getDescription();
}
