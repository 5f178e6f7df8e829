package almero.connector.source;

import java.util.List;

import lombok.Builder;
import lombok.Singular;

/** Stand-in for the scanner SDK: a data process item, with its inputs, outputs and field lineage. */
@Builder
public record SourceDataProcess(
        String name,
        ZeePath nativePath,
        String description,
        List<InternItemReference> inputs,
        List<InternItemReference> outputs,
        PropertyValues technicalMetadata,
        @Singular List<FieldLineage> fieldLineages) implements SourceItem {
}
