/*
 * A struct member shape bound by plain Jackson rules, not a custom deserializer. The comment comes
 * from a top-level "comment" key, and the type may be null, unlike JsonField. Its type value still
 * passes through FieldTypeDeserializer, since FieldType carries that annotation.
 */
package almero.connector.databricks.unitycatalog.rest.client.model.fields;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.jetbrains.annotations.Nullable;

import almero.connector.commons.immutables.ImmutablePojo;

@ImmutablePojo
@JsonSerialize(as = ImmutableStructField.class)
@JsonDeserialize(as = ImmutableStructField.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public interface StructField {

    @JsonProperty("name")
    String getName();

    @JsonProperty("comment")
    @Nullable String getComment();

    @JsonProperty("type")
    @Nullable FieldType getType();

    @JsonProperty("nullable")
    boolean isNullable();
}
