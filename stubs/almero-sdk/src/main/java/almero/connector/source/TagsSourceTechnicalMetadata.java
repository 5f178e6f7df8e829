package almero.connector.source;

import java.util.UUID;

/** Stand-in for the scanner SDK: a technical metadata property of kind Tags. */
public record TagsSourceTechnicalMetadata(UUID id, String label) implements SourceTechnicalMetadata<java.util.List<almero.connector.jdk.TagValue>> {
}
