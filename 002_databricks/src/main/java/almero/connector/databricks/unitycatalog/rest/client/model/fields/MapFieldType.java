/*
 * Models a map column type whose key and value are each any FieldType, so maps may hold other
 * maps, arrays or structs. valueContainsNull marks whether values may be null. getNativeType
 * renders both sides recursively: key string and value int give "map[string,int]", with no space
 * after the comma.
 */
package almero.connector.databricks.unitycatalog.rest.client.model.fields;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import almero.connector.commons.immutables.ImmutablePojo;

@ImmutablePojo
@JsonSerialize(as = ImmutableMapFieldType.class)
@JsonDeserialize(as = ImmutableMapFieldType.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public interface MapFieldType extends FieldType {

    @JsonProperty("keyType")
    FieldType getKeyType();

    @JsonProperty("valueContainsNull")
    boolean isValueContainsNull();

    @JsonProperty("valueType")
    FieldType getValueType();

    /*
    * Return the native type, ie . in a map[subNativeKeyType,subNativeValueType]
    * */
    @Override
    default String getNativeType() {
        return "map[" + getKeyType().getNativeType() + "," + getValueType().getNativeType() + "]";
    }
}
