/*
 * Describes one REST GET request as an immutable record assembled through a builder. The builder
 * is created with the response type, then takes the tracing context, path, query parameters and
 * headers in any order. build() copies the current state into the record. Query parameters and
 * headers are lists of pairs, so a name may appear more than once and order is kept.
 */
package almero.connector.commons.http.client;

import java.util.List;

import almero.connector.commons.log.TracingContext;
import almero.connector.commons.util.Pair;

/** A GET request: the path under the client's base URL, its query parameters and headers, and the type of its JSON body. */
public record RestRequest<T>(
        Class<T> responseType,
        TracingContext ctx,
        String path,
        List<Pair<String, String>> queryParams,
        List<Pair<String, String>> headers) {

    public static <T> Builder<T> builder(Class<T> responseType) {
        return new Builder<>(responseType);
    }

    public static class Builder<T> {
        private final Class<T> responseType;
        /**
         * Stays null unless set; SimpleLogger.Entry.context skips a null context rather than
         * printing it.
         */
        private TracingContext ctx;
        /**
         * An empty path targets the client's base URL itself.
         */
        private String path = "";
        private List<Pair<String, String>> queryParams = List.of();
        private List<Pair<String, String>> headers = List.of();

        private Builder(Class<T> responseType) {
            this.responseType = responseType;
        }

        public Builder<T> ctx(TracingContext ctx) {
            this.ctx = ctx;
            return this;
        }

        public Builder<T> path(String path) {
            this.path = path;
            return this;
        }

        public Builder<T> queryParams(List<Pair<String, String>> queryParams) {
            // List.copyOf takes an unmodifiable copy, so later changes to the caller's list don't
            // reach the request; a null list or null element throws NullPointerException.
            this.queryParams = List.copyOf(queryParams);
            return this;
        }

        public Builder<T> headers(List<Pair<String, String>> headers) {
            this.headers = List.copyOf(headers);
            return this;
        }

        public RestRequest<T> build() {
            return new RestRequest<>(responseType, ctx, path, queryParams, headers);
        }
    }
}
