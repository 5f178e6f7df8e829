package almero.connector.source;

import java.util.List;
import java.util.UUID;

import lombok.Builder;
import lombok.Singular;

/** Stand-in for the scanner SDK: the form of a connection's properties. */
@Builder
public record SourcePropertyForm(UUID id, String label, @Singular List<SourceSection> sections) {
}
