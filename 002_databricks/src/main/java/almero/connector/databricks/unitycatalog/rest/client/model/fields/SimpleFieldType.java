/*
 * A primitive type given in JSON as a bare string. The string serves as both the kind and the
 * native rendering, so for "int" both getType and getNativeType return int. FieldTypeDeserializer
 * builds it directly from the text.
 */
package almero.connector.databricks.unitycatalog.rest.client.model.fields;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import almero.connector.commons.immutables.ImmutablePojo;

@ImmutablePojo
@JsonDeserialize(as = ImmutableSimpleFieldType.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public interface SimpleFieldType extends FieldType {

    String getValue();

    @Override
    default String getType() {
        return getValue();
    }

    @Override
    default String getNativeType() {
        return getValue();
    }
}
