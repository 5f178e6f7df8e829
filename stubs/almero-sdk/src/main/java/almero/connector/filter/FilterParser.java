package almero.connector.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Stand-in for the scanner SDK: compiles the filter language over the criteria it is given.
 * Strings in single quotes (backslash escapes), sets {@code ('a', 'b')}, regular expressions {@code /.../};
 * {@code is null}, {@code is not null}, {@code =}, {@code !=}, {@code starts with}, {@code ends with},
 * {@code contains}, {@code in}, {@code not in}, {@code ~} (a simple pattern with {@code *} and {@code ?},
 * or a regular expression, matching the whole value); {@code not}/{@code !}, {@code and}/{@code &&},
 * {@code or}/{@code ||} (and binds tighter), parentheses. Bad input is an {@link IllegalArgumentException}.
 */
public final class FilterParser {
    private enum Kind { WORD, STRING, REGEX, SYMBOL, END }

    private record Token(Kind kind, String text, String raw) {
    }

    private final Set<FilterKey> keys;
    private List<Token> tokens;
    private int position;

    private FilterParser(Set<FilterKey> keys) {
        this.keys = keys;
    }

    public static FilterParser of(FilterKey... keys) {
        return new FilterParser(Set.of(keys));
    }

    public synchronized Filter compile(String text) {
        tokens = tokenize(text);
        position = 0;
        Function<FilterItem, Boolean> expression = or();
        if (peek().kind() != Kind.END) {
            throw new IllegalArgumentException("Unexpected '" + peek().text() + "' in filter: " + text);
        }
        return new Filter(expression);
    }

    private static List<Token> tokenize(String text) {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '/') {
                StringBuilder value = new StringBuilder();
                int start = ++i;
                while (i < text.length() && text.charAt(i) != c) {
                    if (text.charAt(i) == '\\' && i + 1 < text.length()) {
                        i++;
                        if (c == '/' && text.charAt(i) != '/') {
                            value.append('\\');
                        }
                    }
                    value.append(text.charAt(i++));
                }
                if (i >= text.length()) {
                    throw new IllegalArgumentException("Unterminated " + (c == '/' ? "regular expression" : "string") + " in filter: " + text);
                }
                tokens.add(new Token(c == '/' ? Kind.REGEX : Kind.STRING, value.toString(), text.substring(start, i++)));
            } else if (Character.isLetterOrDigit(c) || c == '_') {
                int start = i;
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_')) {
                    i++;
                }
                tokens.add(new Token(Kind.WORD, text.substring(start, i), null));
            } else if (text.startsWith("&&", i) || text.startsWith("||", i) || text.startsWith("!=", i)) {
                tokens.add(new Token(Kind.SYMBOL, text.substring(i, i + 2), null));
                i += 2;
            } else if ("()!=~,".indexOf(c) >= 0) {
                tokens.add(new Token(Kind.SYMBOL, String.valueOf(c), null));
                i++;
            } else {
                throw new IllegalArgumentException("Unexpected character '" + c + "' in filter: " + text);
            }
        }
        tokens.add(new Token(Kind.END, "end of filter", null));
        return tokens;
    }

    private Token peek() {
        return tokens.get(position);
    }

    private boolean accept(String... words) {
        for (String word : words) {
            Token token = peek();
            if (token.kind() != Kind.STRING && token.kind() != Kind.REGEX && token.text().equalsIgnoreCase(word)) {
                position++;
                return true;
            }
        }
        return false;
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw new IllegalArgumentException("Expected '" + word + "' but found '" + peek().text() + "'");
        }
    }

    private Token expect(Kind kind) {
        Token token = peek();
        if (token.kind() != kind) {
            throw new IllegalArgumentException("Expected a " + kind.name().toLowerCase(Locale.ROOT) + " but found '" + token.text() + "'");
        }
        position++;
        return token;
    }

    private Function<FilterItem, Boolean> or() {
        return binary(this::and, Boolean.TRUE, "or", "||");
    }

    private Function<FilterItem, Boolean> and() {
        return binary(this::unary, Boolean.FALSE, "and", "&&");
    }

    /** Operands joined by an operator in three-valued logic: the operator's dominant value on either side decides. */
    private Function<FilterItem, Boolean> binary(Supplier<Function<FilterItem, Boolean>> operand, Boolean dominant, String... operator) {
        Function<FilterItem, Boolean> left = operand.get();
        while (accept(operator)) {
            Function<FilterItem, Boolean> l = left;
            Function<FilterItem, Boolean> r = operand.get();
            left = item -> {
                Boolean a = l.apply(item);
                if (dominant.equals(a)) {
                    return dominant;
                }
                Boolean b = r.apply(item);
                return dominant.equals(b) ? dominant : a == null || b == null ? null : !dominant;
            };
        }
        return left;
    }

    private Function<FilterItem, Boolean> unary() {
        if (accept("not", "!")) {
            Function<FilterItem, Boolean> operand = unary();
            return item -> {
                Boolean value = operand.apply(item);
                return value == null ? null : !value;
            };
        }
        if (accept("(")) {
            Function<FilterItem, Boolean> expression = or();
            expect(")");
            return expression;
        }
        return unit();
    }

    private Function<FilterItem, Boolean> unit() {
        FilterKey key = FilterKey.of(expect(Kind.WORD).text());
        if (!keys.contains(key)) {
            throw new IllegalArgumentException("Unknown criterion '" + key.name() + "', expected one of " + keys);
        }
        if (accept("is")) {
            boolean not = accept("not");
            expect("null");
            return criterion(key, !not, value -> not);
        }
        if (accept("=")) {
            String text = expect(Kind.STRING).text();
            return criterion(key, false, text::equals);
        }
        if (accept("!=")) {
            String text = expect(Kind.STRING).text();
            return criterion(key, false, value -> !text.equals(value));
        }
        if (accept("starts")) {
            expect("with");
            String text = expect(Kind.STRING).text();
            return criterion(key, false, value -> value.startsWith(text));
        }
        if (accept("ends")) {
            expect("with");
            String text = expect(Kind.STRING).text();
            return criterion(key, false, value -> value.endsWith(text));
        }
        if (accept("contains")) {
            String text = expect(Kind.STRING).text();
            return criterion(key, false, value -> value.contains(text));
        }
        if (accept("in")) {
            Set<String> set = set();
            return criterion(key, false, set::contains);
        }
        if (accept("not")) {
            expect("in");
            Set<String> set = set();
            return criterion(key, false, value -> !set.contains(value));
        }
        if (accept("~")) {
            Pattern pattern = pattern();
            return criterion(key, false, value -> pattern.matcher(value).matches());
        }
        throw new IllegalArgumentException("Expected an operator after '" + key.name() + "' but found '" + peek().text() + "'");
    }

    private Set<String> set() {
        expect("(");
        List<String> values = new ArrayList<>();
        do {
            values.add(expect(Kind.STRING).text());
        } while (accept(","));
        expect(")");
        return Set.copyOf(values);
    }

    private Pattern pattern() {
        Token token = peek();
        if (token.kind() == Kind.REGEX) {
            position++;
            try {
                return Pattern.compile(token.text());
            } catch (PatternSyntaxException e) {
                throw new IllegalArgumentException("Invalid regular expression /" + token.raw() + "/", e);
            }
        }
        String raw = expect(Kind.STRING).raw();
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '\\' && i + 1 < raw.length()) {
                regex.append(Pattern.quote(String.valueOf(raw.charAt(++i))));
            } else if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    private static Function<FilterItem, Boolean> criterion(FilterKey key, boolean whenNull, Predicate<String> test) {
        return item -> {
            Optional<FilterValue> value = item.value(key);
            if (value.isEmpty()) {
                return null;
            }
            String text = value.get().text();
            return text == null ? whenNull : test.test(text);
        };
    }
}
