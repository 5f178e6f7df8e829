package almero.connector.source;

import java.util.List;

import almero.connector.common.ItemReference;

/** Stand-in for the scanner SDK: an output field and the input fields it comes from. */
public record FieldLineage(ItemReference output, List<ItemReference> inputs) {
}
