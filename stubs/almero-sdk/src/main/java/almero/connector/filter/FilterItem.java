package almero.connector.filter;

import java.util.List;
import java.util.Optional;

/** Stand-in for the scanner SDK: what a filter is matched against; a criterion it lacks is unknown. */
public record FilterItem(List<FilterKeyValue> values) {
    public static FilterItem of(FilterKeyValue... values) {
        return new FilterItem(List.of(values));
    }

    Optional<FilterValue> value(FilterKey key) {
        return values.stream().filter(value -> value.key().equals(key)).map(FilterKeyValue::value).findFirst();
    }
}
