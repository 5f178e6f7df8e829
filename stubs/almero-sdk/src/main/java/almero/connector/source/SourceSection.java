package almero.connector.source;

import java.util.List;

import lombok.Builder;
import lombok.Singular;

/** Stand-in for the scanner SDK: a labelled section of connection properties. */
@Builder
public record SourceSection(String label, @Singular List<SourceConnectionConfigurationProperty<?>> properties) {
}
