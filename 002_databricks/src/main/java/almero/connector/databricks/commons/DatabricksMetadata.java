package almero.connector.databricks.commons;

import static almero.connector.jdk.ConnectorBuilders.longTextData;
import static almero.connector.jdk.ConnectorBuilders.stringData;
import static almero.connector.jdk.ConnectorBuilders.tagsData;
import static almero.connector.jdk.ConnectorBuilders.urlData;

import java.util.UUID;

import almero.connector.source.LongTextSourceTechnicalMetadata;
import almero.connector.source.StringSourceTechnicalMetadata;
import almero.connector.source.TagsSourceTechnicalMetadata;
import almero.connector.source.UrlSourceTechnicalMetadata;

/**
 * Defines the technical metadata properties used in Databricks connectors.
 */
public final class DatabricksMetadata {
    /**
     * Defines a technical metadata for the catalog name.
     */
    public static final StringSourceTechnicalMetadata CATALOG_NAME = stringData(UUID.fromString("30196dc3-ce7c-4ee6-bb84-b1e3087a4f12"), "Catalog Name");
    /**
     * Defines a technical metadata for the schema name.
     */
    public static final StringSourceTechnicalMetadata SCHEMA_NAME = stringData(UUID.fromString("0706c78c-7f00-40cb-8bf2-d1f5c6960ed2"), "Schema Name");
    /**
     * Defines a technical metadata for the metastore id.
     */
    public static final StringSourceTechnicalMetadata METASTORE_ID = stringData(UUID.fromString("5a05dce4-ae6d-4a59-9f17-ec6a58746d1f"), "Metastore ID");
    /**
     * Defines a technical metadata for the table id.
     */
    public static final StringSourceTechnicalMetadata TABLE_ID = stringData(UUID.fromString("57d39ab0-a391-4739-9e7b-3ce383d7c660"), "Table ID");
    /**
     * Defines a technical metadata for the table type.
     */
    public static final StringSourceTechnicalMetadata TYPE = stringData(UUID.fromString("ce22605b-e10f-455d-a743-6131b5bce7c5"), "Type");
    /**
     * Defines a technical metadata for the data source format.
     */
    public static final StringSourceTechnicalMetadata DATA_SOURCE_FORMAT = stringData(UUID.fromString("3150d312-e5ed-4bf6-b2e4-53183e02d389"), "Data Source Format");
    /**
     * Defines a technical metadata for the storage location of the table.
     */
    public static final StringSourceTechnicalMetadata STORAGE_LOCATION = stringData(UUID.fromString("5aa15f0c-80e7-4220-9bd7-37d045a97a69"), "Storage Location");
    /**
     * Defines a technical metadata for the table creation date.
     */
    public static final StringSourceTechnicalMetadata CREATED_AT = stringData(UUID.fromString("68ef5c62-712f-40b2-80dd-29f2d915d728"), "Created At");
    /**
     * Defines a technical metadata for the table creator.
     */
    public static final StringSourceTechnicalMetadata CREATED_BY = stringData(UUID.fromString("316d94bc-d0ab-46e2-93b4-c33a851f2fa0"), "Created By");
    /**
     * Defines a technical metadata for the table last updated date.
     */
    public static final StringSourceTechnicalMetadata UPDATED_AT = stringData(UUID.fromString("05da65a8-c49d-402e-8f7f-609147d86b1d"), "Updated At");
    /**
     * Defines a technical metadata for the table last update author.
     */
    public static final StringSourceTechnicalMetadata UPDATED_BY = stringData(UUID.fromString("9b24a677-927a-4019-8c4f-d344cff3d72d"), "Updated By");
    /**
     * Defines a technical metadata for the table owner.
     */
    public static final StringSourceTechnicalMetadata OWNER = stringData(UUID.fromString("6a8c3c48-7587-4f2d-b12d-d435d2116c51"), "Owner");
    /**
     * Defines a technical metadata for the table partitioning.
     */
    public static final StringSourceTechnicalMetadata PARTITIONED_BY = stringData(UUID.fromString("7ca60484-19f6-4612-b615-c3a80ff7f458"), "Partitioned By");

    /**
     * Defines a technical metadata for the workflow ID.
     */
    public static final StringSourceTechnicalMetadata JOB_ID = stringData(UUID.fromString("e014bd22-5eff-4ace-9596-8c5f4d4f8ec9"), "Workflow ID");
    /**
     * Defines a technical metadata for the workflow name.
     */
    public static final StringSourceTechnicalMetadata JOB_NAME = stringData(UUID.fromString("2b59ef0a-f802-41aa-bf01-2fb03f6165c9"), "Workflow Name");
    /**
     * Defines a technical metadata for the workflow URL.
     */
    public static final UrlSourceTechnicalMetadata JOB_URL = urlData(UUID.fromString("297b1a67-aeed-48bb-ae58-2611c15ddc86"), "Workflow URL");


    /**
     * Defines a technical metadata for SQL Query.
     */
    public static final LongTextSourceTechnicalMetadata SQL_QUERY = longTextData(UUID.fromString("18c61716-e110-40c1-8ca2-3a1468842a4a"), "SQL Query");

    /**
     * Defines a technical metadata for the SQL query dialect.
     */
    public static final TagsSourceTechnicalMetadata SQL_QUERY_DIALECT = tagsData(UUID.fromString("b94ab627-9b06-4866-b304-47028baf5608"), "SQL Query dialect");
}
