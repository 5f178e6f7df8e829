/*
 * Plain holder pairing one JobInfo with one Table. It has no JSON binding, so it is built through
 * the constructor, and both values are stored as given.
 */
package almero.connector.databricks.unitycatalog.rest.client.model.lineage;

import almero.connector.databricks.commons.client.Table;

public class JobLineage {
    final JobInfo jobInfo;
    final Table tableInfo;

    public JobLineage(JobInfo jobInfo, Table tableInfo) {
        this.jobInfo = jobInfo;
        this.tableInfo = tableInfo;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public Table getTableInfo() {
        return tableInfo;
    }
}
