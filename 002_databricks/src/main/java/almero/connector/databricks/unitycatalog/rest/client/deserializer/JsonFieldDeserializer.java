/*
 * Builds a JsonField from one struct member object. For example,
 * {"name":"id","type":"long","nullable":true,"metadata":{"comment":"key"}} yields name id,
 * nullable true, comment key and a simple type long. The type value is handed to
 * FieldTypeDeserializer, which may call back here for the members of a nested struct.
 */
package almero.connector.databricks.unitycatalog.rest.client.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

import almero.connector.databricks.unitycatalog.rest.client.model.fields.FieldType;
import almero.connector.databricks.unitycatalog.rest.client.model.fields.ImmutableJsonField;
import almero.connector.databricks.unitycatalog.rest.client.model.fields.JsonField;

public class JsonFieldDeserializer extends StdDeserializer<JsonField> {
    public JsonFieldDeserializer() {
        this(null);
    }

    public JsonFieldDeserializer(Class<?> vc) {
        super(vc);
    }

    @Override
    public JsonField deserialize(JsonParser jp, DeserializationContext ctx) throws IOException {
        final JsonNode node = jp.getCodec().readTree(jp);
        final var fieldName = node.get("name").asText();
        final var nullable = node.get("nullable").asBoolean();
        // The comment is read only from metadata.comment, not from a top-level key. The metadata
        // object must be present, while a missing comment gives null.
        final var comment = node.get("metadata").has("comment") ? node.get("metadata").get("comment").asText() : null;
        final FieldType type = new ObjectMapper().treeToValue(node.get("type"), FieldType.class);
        return ImmutableJsonField.builder().name(fieldName).nullable(nullable).comment(comment).type(type).build();
    }
}
