package almero.connector.filter;

import java.util.function.Function;

/**
 * Stand-in for the scanner SDK: a compiled filter. An expression gives true, false, or null where it
 * reads a criterion that the item lacks; an item matches unless the filter is false for it, so that a
 * catalog or a schema is kept while one of its tables may still match.
 */
public final class Filter {
    private final Function<FilterItem, Boolean> expression;

    Filter(Function<FilterItem, Boolean> expression) {
        this.expression = expression;
    }

    public static Filter always() {
        return new Filter(item -> true);
    }

    public boolean matches(FilterItem item) {
        return !Boolean.FALSE.equals(expression.apply(item));
    }
}
