/*
 * One entry of a lineage list. Either part may be null, so an entry can name a table, a list of
 * jobs, both or neither, and readers must check each before use.
 */
package almero.connector.databricks.unitycatalog.rest.client.model.lineage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import almero.connector.commons.immutables.ImmutablePojo;
import almero.connector.databricks.commons.client.Table;

@ImmutablePojo
@JsonDeserialize(as = ImmutableLineageStream.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public interface LineageStream {

    @Nullable Table getTableInfo();

    @Nullable List<JobInfo> getJobInfos();
}
