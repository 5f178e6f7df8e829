package almero.connector.filter;

/** Stand-in for the scanner SDK: a criterion and its value. */
public record FilterKeyValue(FilterKey key, FilterValue value) {
    public static FilterKeyValue of(FilterKey key, FilterValue value) {
        return new FilterKeyValue(key, value);
    }
}
