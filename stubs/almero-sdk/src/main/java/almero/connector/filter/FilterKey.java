package almero.connector.filter;

/** Stand-in for the scanner SDK: a criterion of the filter language. */
public record FilterKey(String name) {
    public static FilterKey of(String name) {
        return new FilterKey(name);
    }
}
