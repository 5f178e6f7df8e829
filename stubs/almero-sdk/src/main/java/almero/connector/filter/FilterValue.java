package almero.connector.filter;

/** Stand-in for the scanner SDK: the value of a criterion for one item. */
public record FilterValue(String text) {
    public static FilterValue text(String text) {
        return new FilterValue(text);
    }
}
