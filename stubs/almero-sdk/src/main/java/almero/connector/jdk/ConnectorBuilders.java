package almero.connector.jdk;

import java.util.UUID;

import almero.connector.config.ConfigPropertyKey;
import almero.connector.source.ConnectorId;
import almero.connector.source.ForeignKey;
import almero.connector.source.LongTextSourceTechnicalMetadata;
import almero.connector.source.NumberSourceConnectionConfigurationProperty;
import almero.connector.source.PasswordSourceConnectionConfigurationProperty;
import almero.connector.source.SourceDataProcess;
import almero.connector.source.SourceDataset;
import almero.connector.source.SourceField;
import almero.connector.source.SourcePropertyForm;
import almero.connector.source.SourceSection;
import almero.connector.source.StringSourceConnectionConfigurationProperty;
import almero.connector.source.StringSourceTechnicalMetadata;
import almero.connector.source.TagsSourceTechnicalMetadata;
import almero.connector.source.UrlSourceTechnicalMetadata;
import almero.connector.source.ZeePath;
import almero.connector.spi.SourceConnectorConfiguration;

/** Stand-in for the scanner SDK: builders of properties, configurations and items. */
public final class ConnectorBuilders {
    private ConnectorBuilders() {
    }

    public static StringSourceConnectionConfigurationProperty stringConfig(UUID id, ConfigPropertyKey key, String label) {
        return new StringSourceConnectionConfigurationProperty(id, key, label, false);
    }

    public static StringSourceConnectionConfigurationProperty requiredStringConfig(UUID id, ConfigPropertyKey key, String label) {
        return new StringSourceConnectionConfigurationProperty(id, key, label, true);
    }

    public static NumberSourceConnectionConfigurationProperty numberConfig(UUID id, ConfigPropertyKey key, String label) {
        return new NumberSourceConnectionConfigurationProperty(id, key, label, false);
    }

    public static PasswordSourceConnectionConfigurationProperty passwordConfig(UUID id, ConfigPropertyKey key, String label) {
        return new PasswordSourceConnectionConfigurationProperty(id, key, label, false);
    }

    public static StringSourceTechnicalMetadata stringData(UUID id, String label) {
        return new StringSourceTechnicalMetadata(id, label);
    }

    public static LongTextSourceTechnicalMetadata longTextData(UUID id, String label) {
        return new LongTextSourceTechnicalMetadata(id, label);
    }

    public static TagsSourceTechnicalMetadata tagsData(UUID id, String label) {
        return new TagsSourceTechnicalMetadata(id, label);
    }

    public static UrlSourceTechnicalMetadata urlData(UUID id, String label) {
        return new UrlSourceTechnicalMetadata(id, label);
    }

    public static SourceSection.SourceSectionBuilder sourceSection(String label) {
        return SourceSection.builder().label(label);
    }

    public static SourcePropertyForm.SourcePropertyFormBuilder sourcePropertyForm(UUID id) {
        return SourcePropertyForm.builder().id(id);
    }

    public static SourceConnectorConfiguration.Builder sourceConnectorConfiguration(ConnectorId connectorId) {
        return SourceConnectorConfiguration.builder(connectorId);
    }

    public static SourceDataset.SourceDatasetBuilder sourceDataset(String name) {
        return SourceDataset.builder().name(name);
    }

    public static SourceDataProcess.SourceDataProcessBuilder sourceDataProcess(String name) {
        return SourceDataProcess.builder().name(name);
    }

    public static SourceField.SourceFieldBuilder sourceField(String name) {
        return SourceField.builder().name(name);
    }

    public static ForeignKey.ForeignKeyBuilder foreignKey(ZeePath targetPath) {
        return ForeignKey.builder().targetPath(targetPath);
    }
}
