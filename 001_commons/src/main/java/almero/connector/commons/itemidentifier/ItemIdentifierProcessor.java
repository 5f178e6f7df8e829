/*
 * Runs a named action over item identifiers: each identifier is parsed, filtered, then handed to a
 * processor function, with log entries named after the action and tagged with the item's
 * TracingContext. Construction goes through three builder stages (action, then parser and optional
 * filter, then processor with an optional default result and error policy), so a processor cannot
 * be built without a parser and a function. Ignored, invalid and failed items all yield the
 * default result, except that under RETHROW a processor failure is logged and then rethrown.
 */
package almero.connector.commons.itemidentifier;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import almero.connector.common.ItemIdentifier;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.util.ObjectUtil;

public class ItemIdentifierProcessor<T, R> {

    private static final SimpleLogger log = SimpleLogger.of(ItemIdentifierProcessor.class);

    /**
     * RETURN_DEFAULT applies when no policy is chosen.
     */
    public enum OnError {
        RETURN_DEFAULT,
        RETHROW
    }

    public static class Builder {

        private final String action;

        private Builder(@NotNull String action) {
            this.action = Objects.requireNonNull(action);
        }

        public <T> Builder2<T> parser(@NotNull PathParserWithContext<T> parser) {
            return new Builder2<>(this, Objects.requireNonNull(parser));
        }

        public <T> Builder2<T> parser(@NotNull PathParser<T> parser) {
            Objects.requireNonNull(parser);
            // A plain parser is adapted by ignoring the context argument.
            return parser((__, p) -> parser.parse(p));
        }
    }

    public static class Builder2<T> {

        @NotNull
        private final String action;
        @NotNull
        private final PathParserWithContext<T> parser;
        /**
         * Accepts everything until a filter is set; passing null restores this accept-all filter.
         */
        @NotNull
        private Predicate<? super T> filter = __ -> true;

        private Builder2(Builder builder, @NotNull PathParserWithContext<T> parser) {
            this.action = builder.action;
            this.parser = parser;
        }

        public Builder2<T> filter(Predicate<? super T> filter) {
            this.filter = filter != null ? filter : __ -> true;
            return this;
        }

        public <R> Builder3<T, R> processor(@NotNull BiFunction<TracingContext, ? super T, R> processor) {
            return new Builder3<>(this, Objects.requireNonNull(processor));
        }

        public <R> Builder3<T, R> processor(@NotNull Function<? super T, R> processor) {
            Objects.requireNonNull(processor);
            return new Builder3<>(this, (__, ref) -> processor.apply(ref));
        }
    }

    public static class Builder3<T, R> {

        @NotNull
        private final String action;
        @NotNull
        private final PathParserWithContext<T> parser;
        @Nullable
        private final Predicate<? super T> filter;
        @NotNull
        private final BiFunction<TracingContext, ? super T, R> processor;
        /**
         * Without a supplier the default result is null.
         */
        @NotNull
        private Supplier<? extends R> defaultResult = () -> null;
        /**
         * A null value here becomes RETURN_DEFAULT in the processor's constructor.
         */
        @Nullable
        private OnError onError;


        private Builder3(Builder2<T> builder, @NotNull BiFunction<TracingContext, ? super T, R> processor) {
            this.action = builder.action;
            this.parser = builder.parser;
            this.filter = builder.filter;
            this.processor = processor;
        }

        public Builder3<T, R> defaultResult(Supplier<? extends R> defaultResult) {
            this.defaultResult = defaultResult != null ? defaultResult : () -> null;
            return this;
        }

        public Builder3<T, R> onError(@Nullable OnError onError) {
            this.onError = onError;
            return this;
        }

        /**
         * The processor copies the builder's current values, so later changes to this builder do
         * not affect processors already built.
         */
        public ItemIdentifierProcessor<T, R> build() {
            return new ItemIdentifierProcessor<>(this);
        }
    }

    @NotNull
    private final String action;
    @NotNull
    private final PathParserWithContext<T> parser;
    @NotNull
    private final Predicate<? super T> filter;
    @NotNull
    private final BiFunction<TracingContext, ? super T, R> processor;
    @NotNull
    private final Supplier<? extends R> defaultResult;
    @NotNull
    private final OnError onError;

    private ItemIdentifierProcessor(Builder3<T, R> builder) {
        this.action = Objects.requireNonNull(builder.action);
        this.parser = Objects.requireNonNull(builder.parser);
        this.filter = Objects.requireNonNull(builder.filter);
        this.processor = Objects.requireNonNull(builder.processor);
        this.defaultResult = Objects.requireNonNull(builder.defaultResult);
        this.onError = ObjectUtil.defaultTo(builder.onError, OnError.RETURN_DEFAULT);
    }

    public static Builder builder(@NotNull String action) {
        return new Builder(action);
    }

    /**
     * Same sorting as ItemIdentifierParser.parse, except that the parser also receives the
     * context.
     */
    private ParsedRef<T> parse(TracingContext ctx, ItemIdentifier itemIdentifier) {
        try {
            final T itemRef = parser.parse(ctx, itemIdentifier);
            if (filter.test(itemRef)) {
                return ParsedRef.supported(itemIdentifier, itemRef);
            } else {
                return ParsedRef.ignored(itemIdentifier);
            }
        } catch (InvalidItemIdentifierException e) {
            return ParsedRef.invalid(itemIdentifier, e);
        }
    }

    /**
     * Lazy: each identifier gets its own TracingContext from the connection code, and nothing is
     * parsed or processed until the returned stream is consumed.
     */
    public Stream<R> process(@NotNull String connectionCode, @NotNull Stream<ItemIdentifier> itemIdentifierStream) {
        return itemIdentifierStream
                .map(itemIdentifier ->
                        process(TracingContext.extractItem(connectionCode, itemIdentifier), itemIdentifier));
    }

    /**
     * For action "lineage" the log runs lineage_prestart, then either lineage_prestart_not_report
     * or lineage_start followed by one of lineage_invalid_path, lineage_success or
     * lineage_failure. An invalid path therefore still logs a start entry.
     */
    public R process(TracingContext ctx, ItemIdentifier itemIdentifier) {
        log.entry(action + "_prestart").context(ctx).debug();
        final ParsedRef<T> parsedRef = parse(ctx, itemIdentifier);
        if (parsedRef.isIgnored()) {
            log.entry(action + "_prestart_not_report").context(ctx).debug();
            return defaultResult.get();
        } else {
            log.entry(action + "_start").context(ctx).info();
        }
        if (parsedRef.isInvalid()) {
            log.entry(action + "_invalid_path").context(ctx).quiet().error(parsedRef.getException());
            return defaultResult.get();
        } else {
            try {
                // An InvalidItemIdentifierException thrown by the processor is handled as a
                // failure below, not as an invalid path.
                final R result = processor.apply(ctx, parsedRef.get());
                log.entry(action + "_success").context(ctx).info();
                return result;
            } catch (Exception e) {
                log.entry(action + "_failure").context(ctx).error(e);
                switch (onError) {
                    case RETHROW:
                        // The processor declares no checked exceptions, so only unchecked ones can
                        // reach this catch, and rethrowing needs no wrapping.
                        throw e;
                    case RETURN_DEFAULT:
                    // onError is never null after construction; this branch covers RETURN_DEFAULT.
                    default:
                        return defaultResult.get();
                }
            }
        }
    }
}
