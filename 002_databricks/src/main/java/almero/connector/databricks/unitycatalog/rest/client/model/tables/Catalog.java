/*
 * One catalog entry of a list response, read by Jackson as ImmutableCatalog with unknown
 * properties ignored; catalog_type holds its type string.
 */
package almero.connector.databricks.unitycatalog.rest.client.model.tables;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import almero.connector.commons.immutables.ImmutablePojo;

@ImmutablePojo
@JsonDeserialize(as = ImmutableCatalog.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public interface Catalog {

    @JsonProperty("name")
    String getName();

    @JsonProperty("catalog_type")
    String getCatalogType();
}
