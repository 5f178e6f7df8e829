package almero.connector.commons.log;

import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Structured log entries written through SLF4J: the entry code, the context, the {@code with} pairs and the body.
 */
public final class SimpleLogger {
    private final Logger logger;

    private SimpleLogger(Logger logger) {
        this.logger = logger;
    }

    public static SimpleLogger of(Class<?> type) {
        return new SimpleLogger(LoggerFactory.getLogger(type));
    }

    public Entry entry(String code) {
        return new Entry(code);
    }

    public final class Entry {
        private final StringBuilder message;
        private boolean quiet;
        private boolean veryQuiet;

        private Entry(String code) {
            this.message = new StringBuilder(code);
        }

        public Entry context(TracingContext ctx) {
            if (ctx != null) {
                message.append(' ').append(ctx);
            }
            return this;
        }

        public Entry with(String key, Object value) {
            message.append(' ').append(key).append('=').append(value);
            return this;
        }

        public Entry body(String body) {
            message.append(System.lineSeparator()).append(body);
            return this;
        }

        public Entry body(String title, String body) {
            return body(title + ":" + System.lineSeparator() + body);
        }

        /** Leaves the stack trace out: the exception is shown by its message. */
        public Entry quiet() {
            this.quiet = true;
            return this;
        }

        /** Logs at debug level, whatever level the entry is written at. */
        public Entry veryQuiet() {
            this.veryQuiet = true;
            return this;
        }

        public void debug() {
            log(Level.DEBUG, null);
        }

        public void info() {
            log(Level.INFO, null);
        }

        public void warn() {
            log(Level.WARN, null);
        }

        public void warn(Throwable e) {
            log(Level.WARN, e);
        }

        public void error() {
            log(Level.ERROR, null);
        }

        public void error(Throwable e) {
            log(Level.ERROR, e);
        }

        /** Logs the cause as an error and returns the exception that the factory builds from its message. */
        public <E extends Throwable> E exception(Throwable cause, BiFunction<String, Throwable, E> factory) {
            error(cause);
            return factory.apply(cause.getMessage(), cause);
        }

        private void log(Level level, Throwable e) {
            Level actual = veryQuiet ? Level.DEBUG : level;
            if (!logger.isEnabledForLevel(actual)) {
                return;
            }
            if (e != null && (quiet || veryQuiet)) {
                logger.atLevel(actual).log(message + " (" + e + ")");
            } else {
                logger.atLevel(actual).setCause(e).log(message.toString());
            }
        }
    }
}
