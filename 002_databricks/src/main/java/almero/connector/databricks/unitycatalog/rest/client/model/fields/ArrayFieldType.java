/*
 * Models an array column type whose element is any FieldType, so arrays nest arbitrarily.
 * containsNull marks whether elements may be null. getNativeType renders the element recursively:
 * element "int" gives "array[int]", and an array of arrays of string gives "array[array[string]]".
 */
package almero.connector.databricks.unitycatalog.rest.client.model.fields;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import almero.connector.commons.immutables.ImmutablePojo;

@ImmutablePojo
@JsonSerialize(as = ImmutableArrayFieldType.class)
@JsonDeserialize(as = ImmutableArrayFieldType.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public interface ArrayFieldType extends FieldType {

    /**
     * The getter name differs from the JSON key "containsNull"; the annotation keeps them linked.
     */
    @JsonProperty("containsNull")
    boolean getContainsNullable();

    @Override
    @JsonProperty("type")
    String getType();

    @JsonProperty("elementType")
    FieldType getElementType();

    /*
    * Return the native type, ie in array[subNativeType] form
    * */
    @Override
    default String getNativeType() {
        return "array[" + getElementType().getNativeType() + "]";
    }
}
