package almero.connector.source;

import java.time.Instant;
import java.util.List;

import almero.connector.jdk.PropertyValueMap;

import lombok.Builder;

/** Stand-in for the scanner SDK: a dataset item. */
@Builder
public record SourceDataset(
        String name,
        ZeePath nativePath,
        String description,
        List<SourceField> fields,
        List<String> primaryKey,
        List<ForeignKey> foreignKeys,
        PropertyValues technicalMetadata,
        Instant updateTime) implements SourceItem {

    public static class SourceDatasetBuilder {
        public SourceDatasetBuilder technicalMetadata(PropertyValueMap technicalMetadata) {
            return technicalMetadata(technicalMetadata.toPropertyValues());
        }

        public SourceDatasetBuilder technicalMetadata(PropertyValues technicalMetadata) {
            this.technicalMetadata = technicalMetadata;
            return this;
        }
    }
}
