package almero.connector.common;

/** Stand-in for the scanner SDK: an item, and where given the data source that holds it. */
public record ItemReference(ItemIdentifier itemIdentifier, DataSourceIdentifier dataSourceIdentifier) {

    public static ItemReference of(ItemIdentifier itemIdentifier) {
        return new ItemReference(itemIdentifier, null);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private ItemIdentifier itemIdentifier;
        private DataSourceIdentifier dataSourceIdentifier;

        public Builder itemIdentifier(ItemIdentifier itemIdentifier) {
            this.itemIdentifier = itemIdentifier;
            return this;
        }

        public Builder dataSourceIdentifier(DataSourceIdentifier dataSourceIdentifier) {
            this.dataSourceIdentifier = dataSourceIdentifier;
            return this;
        }

        public ItemReference build() {
            return new ItemReference(itemIdentifier, dataSourceIdentifier);
        }
    }
}
