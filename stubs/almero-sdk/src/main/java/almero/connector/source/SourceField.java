package almero.connector.source;

import almero.connector.jdk.JDataType;

import lombok.Builder;

/** Stand-in for the scanner SDK: a field of a dataset. */
@Builder
public record SourceField(
        String name,
        String key,
        Integer nativeIndex,
        String nativeType,
        JDataType dataType,
        String description,
        Boolean nullable,
        Boolean multivalued) {
}
