package almero.connector.spi;

import java.util.ArrayList;
import java.util.List;

import almero.connector.source.ConnectorId;
import almero.connector.source.ConnectorType;
import almero.connector.source.SourcePropertyForm;
import almero.connector.source.SourceTechnicalMetadata;

/** Stand-in for the scanner SDK: what a connector is, the form of its connections and its technical metadata. */
public record SourceConnectorConfiguration(
        ConnectorId connectorId,
        ConnectorType connectorType,
        Class<?> connectorClass,
        SourcePropertyForm dataStorageForm,
        List<SourceTechnicalMetadata<?>> technicalMetadata) {

    public static Builder builder(ConnectorId connectorId) {
        return new Builder(connectorId);
    }

    public static class Builder {
        private final ConnectorId connectorId;
        private ConnectorType connectorType;
        private Class<?> connectorClass;
        private SourcePropertyForm dataStorageForm;
        private final List<SourceTechnicalMetadata<?>> technicalMetadata = new ArrayList<>();

        private Builder(ConnectorId connectorId) {
            this.connectorId = connectorId;
        }

        public Builder connectorType(ConnectorType connectorType) {
            this.connectorType = connectorType;
            return this;
        }

        public Builder connectorClass(Class<?> connectorClass) {
            this.connectorClass = connectorClass;
            return this;
        }

        public Builder dataStorageForm(SourcePropertyForm dataStorageForm) {
            this.dataStorageForm = dataStorageForm;
            return this;
        }

        public Builder technicalMetadata(SourceTechnicalMetadata<?> technicalMetadata) {
            this.technicalMetadata.add(technicalMetadata);
            return this;
        }

        public SourceConnectorConfiguration build() {
            return new SourceConnectorConfiguration(connectorId, connectorType, connectorClass, dataStorageForm, List.copyOf(technicalMetadata));
        }
    }
}
