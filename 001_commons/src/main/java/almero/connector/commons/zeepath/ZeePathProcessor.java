/*
 * Runs one named action on a ZeePath in two stages: a parser turns the path into a typed
 * reference, then a processor computes the result. process() logs a start entry, then a success
 * entry, or an error entry when the path is invalid or the processor throws, and in those two
 * cases returns the default result instead of throwing. Entry codes are the action name plus a
 * suffix, so "hive_metastore_extract_item" logs hive_metastore_extract_item_start and then one of
 * the _success, _invalid_path or _failure codes. A processor is built once from a builder that
 * must be given both a parser and a processor.
 */
package almero.connector.commons.zeepath;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.source.ZeePath;

/**
 * The {@link ZeePath} twin of {@link almero.connector.commons.itemidentifier.ItemIdentifierProcessor}: parses a path,
 * processes what it names, logs each step, and gives the default result for an invalid path or a failure.
 */
public class ZeePathProcessor<T, R> {

    private static final SimpleLogger log = SimpleLogger.of(ZeePathProcessor.class);

    @FunctionalInterface
    public interface Parser<T> {
        T parse(ZeePath path) throws InvalidZeePathException;
    }

    public static class Builder<T, R> {
        private final String action;
        private Parser<T> parser;
        private Function<? super T, R> processor;
        /**
         * Yields null unless set; callers that want an empty collection on failure must pass one,
         * as HiveMetastoreConnector does.
         */
        private Supplier<? extends R> defaultResult = () -> null;

        private Builder(@NotNull String action) {
            this.action = Objects.requireNonNull(action);
        }

        public Builder<T, R> parser(@NotNull Parser<T> parser) {
            this.parser = Objects.requireNonNull(parser);
            return this;
        }

        public Builder<T, R> processor(@NotNull Function<? super T, R> processor) {
            this.processor = Objects.requireNonNull(processor);
            return this;
        }

        public Builder<T, R> defaultResult(Supplier<? extends R> defaultResult) {
            // Passing null restores the null-returning default instead of failing.
            this.defaultResult = defaultResult != null ? defaultResult : () -> null;
            return this;
        }

        public ZeePathProcessor<T, R> build() {
            return new ZeePathProcessor<>(this);
        }
    }

    private final String action;
    private final Parser<T> parser;
    private final Function<? super T, R> processor;
    private final Supplier<? extends R> defaultResult;

    private ZeePathProcessor(Builder<T, R> builder) {
        this.action = builder.action;
        // Checked here because the builder's parser and processor start null: build() without
        // either throws NullPointerException.
        this.parser = Objects.requireNonNull(builder.parser);
        this.processor = Objects.requireNonNull(builder.processor);
        this.defaultResult = builder.defaultResult;
    }

    public static <T, R> Builder<T, R> builder(@NotNull String action) {
        return new Builder<>(action);
    }

    public R process(TracingContext ctx, ZeePath path) {
        log.entry(action + "_start").context(ctx).info();
        final T ref;
        // Only InvalidZeePathException is caught here; any other exception the parser throws
        // propagates to the caller.
        try {
            ref = parser.parse(path);
        } catch (InvalidZeePathException e) {
            // Logged without a stack trace, whereas processor failures below keep theirs.
            log.entry(action + "_invalid_path").context(ctx).quiet().error(e);
            return defaultResult.get();
        }
        try {
            final R result = processor.apply(ref);
            log.entry(action + "_success").context(ctx).info();
            return result;
        } catch (Exception e) {
            log.entry(action + "_failure").context(ctx).error(e);
            return defaultResult.get();
        }
    }
}
