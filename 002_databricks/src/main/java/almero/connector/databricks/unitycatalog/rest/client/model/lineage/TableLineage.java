/*
 * Table lineage result: a list of LineageStream entries read from the "upstreams" key. The getter
 * name differs from that key, so the annotation keeps the mapping.
 */
package almero.connector.databricks.unitycatalog.rest.client.model.lineage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

import almero.connector.commons.immutables.ImmutablePojo;

@ImmutablePojo
@JsonDeserialize(as = ImmutableTableLineage.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public interface TableLineage {

    @JsonProperty("upstreams")
    List<LineageStream> getUpstreamTables();
}
