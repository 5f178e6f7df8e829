/*
 * One named member of a struct type, with its nullability, an optional comment and its FieldType.
 * Input is read by JsonFieldDeserializer, so the @JsonProperty names here do not decide where
 * values come from on read; the comment, for instance, is taken from the nested metadata object.
 */
package almero.connector.databricks.unitycatalog.rest.client.model.fields;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import org.jetbrains.annotations.Nullable;

import almero.connector.commons.immutables.ImmutablePojo;
import almero.connector.databricks.unitycatalog.rest.client.deserializer.JsonFieldDeserializer;

@ImmutablePojo
@JsonDeserialize(using = JsonFieldDeserializer.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public interface JsonField {

    @JsonProperty("name")
    String getName();

    @JsonProperty("comment")
    @Nullable String getComment();

    @JsonProperty("type")
    FieldType getType();

    @JsonProperty("nullable")
    boolean isNullable();
}
