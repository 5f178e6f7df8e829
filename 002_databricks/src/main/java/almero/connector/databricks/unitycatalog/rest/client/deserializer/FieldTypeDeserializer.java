/*
 * Turns a column type JSON value into a FieldType. A bare string becomes a simple type, and an
 * object is routed by its "type" key to the array, map or struct model. Those models hold nested
 * FieldType and JsonField members, so binding them re-enters this class, directly or through
 * JsonFieldDeserializer, until every level ends in a plain string. A type it cannot place yields
 * null instead of an exception.
 */
package almero.connector.databricks.unitycatalog.rest.client.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

import almero.connector.commons.log.SimpleLogger;
import almero.connector.databricks.unitycatalog.rest.DatabricksRestConnectorFactory;
import almero.connector.databricks.unitycatalog.rest.client.model.fields.FieldType;
import almero.connector.databricks.unitycatalog.rest.client.model.fields.ImmutableArrayFieldType;
import almero.connector.databricks.unitycatalog.rest.client.model.fields.ImmutableMapFieldType;
import almero.connector.databricks.unitycatalog.rest.client.model.fields.ImmutableSimpleFieldType;
import almero.connector.databricks.unitycatalog.rest.client.model.fields.ImmutableStructFieldType;

public class FieldTypeDeserializer extends StdDeserializer<FieldType> {
    private final static SimpleLogger log = SimpleLogger.of(DatabricksRestConnectorFactory.class);

    public FieldTypeDeserializer() {
        this(null);
    }

    public FieldTypeDeserializer(Class<?> vc) {
        super(vc);
    }

    @Override
    public FieldType deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        // Reads the whole value as a tree so its shape can be checked before a target class is
        // chosen.
        final JsonNode node = jp.getCodec().readTree(jp);
        // A fresh mapper binds the chosen model; its nested FieldType members come back here
        // through the annotation on FieldType.
        final ObjectMapper mapper = new ObjectMapper();

        try {
            // Example: the text "int" becomes a SimpleFieldType whose value is int.
            if (node.isTextual()) {
                return ImmutableSimpleFieldType.builder().value(node.textValue()).build();
            }
            // An object without "type" makes get return null and throw, which the catch handles;
            // any other "type" value falls past the switch to the null return.
            final var type = node.get("type").asText();
            switch (type) {
                case "array": return mapper.treeToValue(node, ImmutableArrayFieldType.class);
                case "map": return mapper.treeToValue(node, ImmutableMapFieldType.class);
                case "struct": return mapper.treeToValue(node, ImmutableStructFieldType.class);
            }

        } catch (Exception e) {
            // Logs the node and falls through to return null, so a bad nested type becomes a null
            // member instead of an error for the caller.
            log.entry("unity_catalog_deserialize_json_field_type_failed").with("node", node.asText()).error(e);
        }
        return null;
    }
}
