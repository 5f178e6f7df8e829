package almero.connector.common;

import java.util.List;

/** Stand-in for the scanner SDK: identifies an item by its properties. */
public record ItemIdentifier(List<IdentificationProperty> properties) {
    public static ItemIdentifier of(IdentificationProperty... properties) {
        return new ItemIdentifier(List.of(properties));
    }

    public static ItemIdentifier of(List<IdentificationProperty> properties) {
        return new ItemIdentifier(List.copyOf(properties));
    }
}
