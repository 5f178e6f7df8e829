/*
 * Common contract for every column type model: getType gives the kind, and getNativeType gives the
 * rendered type string. Reading JSON as FieldType goes through FieldTypeDeserializer, which picks
 * the simple, array, map or struct form.
 */
package almero.connector.databricks.unitycatalog.rest.client.model.fields;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.jetbrains.annotations.Nullable;

import almero.connector.commons.immutables.ImmutablePojo;
import almero.connector.databricks.unitycatalog.rest.client.deserializer.FieldTypeDeserializer;

@ImmutablePojo
@JsonDeserialize(using = FieldTypeDeserializer.class)
@JsonSerialize(as = ImmutableFieldType.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public interface FieldType {

    String getType();

    String getNativeType();
    
    /**
     * May be null, so callers must check it.
     */
    @Nullable String getDescription();
}
