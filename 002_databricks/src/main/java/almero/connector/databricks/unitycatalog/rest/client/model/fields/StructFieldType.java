/*
 * A struct column type holding an ordered list of JsonField members, each read by
 * JsonFieldDeserializer. getNativeType lists only the member types, in list order, joined by a
 * comma and a space.
 */
package almero.connector.databricks.unitycatalog.rest.client.model.fields;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

import almero.connector.commons.immutables.ImmutablePojo;

@ImmutablePojo
@JsonSerialize(as = ImmutableStructFieldType.class)
@JsonDeserialize(as = ImmutableStructFieldType.class)
public interface StructFieldType extends FieldType {

    @Override
    @JsonProperty("type")
    String getType();

    @JsonProperty("fields")
    @Nullable List<JsonField> getFields();

    /*
     * Return the native type, ie in form struct[nativeType1, nativeType2 ... nativeTypeN]
     * Do not include field name
     * */
    @Override
    default String getNativeType() {
        @Nullable var fields = getFields();
        // A null or empty member list renders as plain "struct" with no brackets.
        if (fields == null || fields.isEmpty()) return "struct";

        // Example: members id long and tags array of string give "struct[long, array[string]]".
        // Names are dropped, so two structs that differ only in member names render the same.
        return "struct[" + fields.stream().map(field -> field.getType().getNativeType()).collect(Collectors.joining(", ")) + "]";
    }
}
