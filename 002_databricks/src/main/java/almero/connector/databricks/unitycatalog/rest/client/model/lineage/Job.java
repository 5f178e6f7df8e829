/*
 * Jackson reads a job as ImmutableJob and skips unknown properties. settings may be absent, and
 * the connector then names the process after job_id.
 */
package almero.connector.databricks.unitycatalog.rest.client.model.lineage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import org.jetbrains.annotations.Nullable;

import almero.connector.commons.immutables.ImmutablePojo;

@ImmutablePojo
@JsonDeserialize(as = ImmutableJob.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public interface Job {

    @JsonProperty("job_id")
    String getJobId();

    @JsonProperty("settings")
    @Nullable JobSettings getSettings();
}
