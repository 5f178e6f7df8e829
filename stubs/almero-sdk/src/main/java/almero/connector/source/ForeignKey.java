package almero.connector.source;

import java.util.List;

import lombok.Builder;

/** Stand-in for the scanner SDK: a foreign key from a dataset's fields to those of the target dataset. */
@Builder
public record ForeignKey(ZeePath targetPath, String name, List<String> sourceFields, List<String> targetFields) {
}
