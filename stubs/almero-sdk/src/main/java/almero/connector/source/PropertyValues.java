package almero.connector.source;

import java.util.Map;
import java.util.stream.Collectors;

/** Stand-in for the scanner SDK: the values of properties, in the order they were put. */
public record PropertyValues(Map<SourceProperty<?>, Object> values) {
    @Override
    public String toString() {
        return values.entrySet().stream()
                .map(entry -> entry.getKey().label() + "=" + entry.getValue())
                .collect(Collectors.joining(", ", "{", "}"));
    }
}
