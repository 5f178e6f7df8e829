/*
 * Immutable pair of two values, used for request query parameters and headers.
 */
package almero.connector.commons.util;

public record Pair<L, R>(L left, R right) {
    public static <L, R> Pair<L, R> of(L left, R right) {
        return new Pair<>(left, right);
    }
}
