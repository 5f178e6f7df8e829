/*
 * Tests the item identifier parser and processor. The parser sorts identifiers into parsed,
 * ignored (by filter) and invalid (by a thrown InvalidItemIdentifierException). The processor maps
 * a stream with a default result for ignored or invalid ones. A failing processor either yields
 * the default result or, with RETHROW, passes the exception through.
 */
package almero.connector.commons.itemidentifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import almero.connector.common.IdentificationProperty;
import almero.connector.common.ItemIdentifier;
import almero.connector.commons.log.TracingContext;

class ItemIdentifierProcessorTest {
    private static final ItemIdentifier ORDERS = ItemIdentifier.of(IdentificationProperty.of("table", "orders"));
    private static final ItemIdentifier TMP = ItemIdentifier.of(IdentificationProperty.of("table", "tmp_orders"));
    private static final ItemIdentifier NO_TABLE = ItemIdentifier.of(IdentificationProperty.of("schema", "sales"));

    /**
     * Throws InvalidItemIdentifierException when the identifier has no "table" property, which the
     * parser is expected to report as invalid rather than throw.
     */
    private static String table(ItemIdentifier identifier) {
        return identifier.properties().stream()
                .filter(property -> property.key().equals("table"))
                .map(IdentificationProperty::value)
                .findFirst()
                .orElseThrow(() -> new InvalidItemIdentifierException("No table in " + identifier));
    }

    @Test
    void parserTellsSupportedIgnoredAndInvalidIdentifiers() {
        // A table rejected by the filter, such as "tmp_orders", is reported as ignored, not
        // invalid.
        ItemIdentifierParser<String> parser = ItemIdentifierParser.of(ItemIdentifierProcessorTest::table)
                .filter(table -> !table.startsWith("tmp_"));

        assertEquals("orders", parser.parse(ORDERS).get());
        assertTrue(parser.parse(TMP).isIgnored());
        ParsedRef<String> invalid = parser.parse(NO_TABLE);
        assertTrue(invalid.isInvalid());
        // The invalid result keeps the original exception and its message.
        assertEquals("No table in " + NO_TABLE, invalid.getException().getMessage());
    }

    @Test
    void processorGivesTheDefaultResultForIgnoredAndInvalidIdentifiers() {
        ItemIdentifierProcessor<String, String> processor = ItemIdentifierProcessor.builder("test_extract")
                .parser(ItemIdentifierProcessorTest::table)
                .filter(table -> !table.startsWith("tmp_"))
                .processor(table -> "item " + table)
                .defaultResult(() -> "none")
                .build();

        // Output order follows input order, and ignored and invalid identifiers both map to
        // "none".
        assertEquals(List.of("item orders", "none", "none"),
                processor.process("conn", Stream.of(ORDERS, TMP, NO_TABLE)).collect(Collectors.toList()));
    }

    @Test
    void failingProcessorRethrowsOrGivesTheDefaultResult() {
        // Kept before build() so both the default and the RETHROW clients share one setup.
        ItemIdentifierProcessor.Builder3<String, String> failing = ItemIdentifierProcessor.builder("test_extract")
                .parser(ItemIdentifierProcessorTest::table)
                .<String>processor((ctx, table) -> {
                    throw new IllegalStateException("source down");
                })
                .defaultResult(() -> "none");
        TracingContext ctx = TracingContext.extractItem("conn", ORDERS);

        // By default a failing processor yields the default result.
        assertEquals("none", failing.build().process(ctx, ORDERS));
        IllegalStateException thrown = assertThrows(IllegalStateException.class,
                () -> failing.onError(ItemIdentifierProcessor.OnError.RETHROW).build().process(ctx, ORDERS));
        assertEquals("source down", thrown.getMessage());
    }
}
