/*
 * Identifies a job by workspace id and job id, both kept as strings from the workspace_id and
 * job_id keys. LineageStream holds a list of these.
 */
package almero.connector.databricks.unitycatalog.rest.client.model.lineage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import almero.connector.commons.immutables.ImmutablePojo;

@ImmutablePojo
@JsonDeserialize(as = ImmutableJobInfo.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public interface JobInfo {

    @JsonProperty("workspace_id")
    String getWorkspaceId();

    @JsonProperty("job_id")
    String getJobId();

}
