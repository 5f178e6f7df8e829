package almero.connector.jdk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import almero.connector.ConnectorConfigurationException;
import almero.connector.source.PropertyValues;
import almero.connector.source.SourceConnectionConfigurationProperty;
import almero.connector.source.SourceProperty;

/** Stand-in for the scanner SDK: maps each property to its value; a null value is left out. */
public final class PropertyValueMap {
    private final Map<SourceProperty<?>, Object> values = new LinkedHashMap<>();

    public static PropertyValueMap create() {
        return new PropertyValueMap();
    }

    public <T> PropertyValueMap put(SourceProperty<T> property, T value) {
        if (value != null) {
            values.put(property, value);
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> get(SourceProperty<T> property) {
        return Optional.ofNullable((T) values.get(property));
    }

    public <T> T getRequired(SourceConnectionConfigurationProperty<T> property) {
        return get(property).orElseThrow(() ->
                new ConnectorConfigurationException(property, "Required property is missing"));
    }

    public PropertyValues toPropertyValues() {
        return new PropertyValues(Collections.unmodifiableMap(new LinkedHashMap<>(values)));
    }
}
