package almero.connector.common;

import java.util.List;

/** Stand-in for the scanner SDK: identifies the data source that holds an item. */
public record DataSourceIdentifier(List<IdentificationProperty> properties) {
    public static DataSourceIdentifier of(List<IdentificationProperty> properties) {
        return new DataSourceIdentifier(List.copyOf(properties));
    }
}
