package almero.connector.source;

import java.util.UUID;

/** Stand-in for the scanner SDK: a technical metadata property of kind String. */
public record StringSourceTechnicalMetadata(UUID id, String label) implements SourceTechnicalMetadata<String> {
}
