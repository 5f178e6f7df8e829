/*
 * Declares the one connection setting that switches on multi-catalog handling, and exposes both
 * its raw key text and a string-typed property registered under a fixed UUID.
 */
package almero.connector.commons.configuration;

import java.util.UUID;

import almero.connector.config.ConfigPropertyKey;
import almero.connector.jdk.ConnectorBuilders;
import almero.connector.source.StringSourceConnectionConfigurationProperty;

public class DatabaseConfiguration {
    public static final String MULTI_CATALOG_ENABLED_KEY = "multi_catalog.enabled";
    /**
     * The property's key is built from MULTI_CATALOG_ENABLED_KEY, so the two constants always name
     * the same setting.
     */
    public static final StringSourceConnectionConfigurationProperty MULTI_CATALOG_ENABLED = ConnectorBuilders.stringConfig(UUID.fromString("dd3d2aef-d575-43f0-8eed-f0d379185e22"), ConfigPropertyKey.of(MULTI_CATALOG_ENABLED_KEY), "Multi Catalog Connection");
}
