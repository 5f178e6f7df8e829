/*
 * Declares the five proxy settings a connector accepts, each as a key string plus a typed property
 * built from a fixed UUID, a ConfigPropertyKey made from that key, and a display label.
 * Proxy.Builder reads values by the key strings from a ConnectionConfiguration and by the property
 * objects from a PropertyValueMap, so each pair must stay in step. section() groups the properties
 * into one source section named Proxy.
 */
package almero.connector.commons.proxy;

import static java.util.UUID.fromString;
import static almero.connector.jdk.ConnectorBuilders.numberConfig;
import static almero.connector.jdk.ConnectorBuilders.passwordConfig;
import static almero.connector.jdk.ConnectorBuilders.sourceSection;
import static almero.connector.jdk.ConnectorBuilders.stringConfig;

import almero.connector.config.ConfigPropertyKey;
import almero.connector.source.NumberSourceConnectionConfigurationProperty;
import almero.connector.source.PasswordSourceConnectionConfigurationProperty;
import almero.connector.source.SourceSection;
import almero.connector.source.StringSourceConnectionConfigurationProperty;

public class ProxyCommonConfiguration {

    /**
     * Each key string is used both inside its property's ConfigPropertyKey and directly by
     * Proxy.Builder, so renaming one here changes both lookups.
     */
    public static final String PROXY_SCHEME_KEY = "proxy.scheme";
    public static final StringSourceConnectionConfigurationProperty PROXY_SCHEME =
            stringConfig(
                    fromString("0edfbc02-a317-4630-8998-5830536741e0"),
                    ConfigPropertyKey.of(PROXY_SCHEME_KEY),
                    "Proxy Scheme");

    public static final String PROXY_HOSTNAME_KEY = "proxy.hostname";
    public static final StringSourceConnectionConfigurationProperty PROXY_HOSTNAME =
            stringConfig(
                    fromString("1a2895f6-b451-49c3-ba3a-b16d192e0ffe"),
                    ConfigPropertyKey.of(PROXY_HOSTNAME_KEY),
                    "Proxy Hostname");

    public static final String PROXY_PORT_KEY = "proxy.port";
    /**
     * Port is a number property; Proxy.Builder reads it as a BigDecimal through this object or as
     * a long through its key, and narrows either one to int.
     */
    public static final NumberSourceConnectionConfigurationProperty PROXY_PORT =
            numberConfig(
                    fromString("dae03034-c82d-403b-a11b-6bbbce7333b6"),
                    ConfigPropertyKey.of(PROXY_PORT_KEY),
                    "Proxy Port");

    public static final String PROXY_USERNAME_KEY = "proxy.username";
    public static final StringSourceConnectionConfigurationProperty PROXY_USERNAME =
            stringConfig(
                    fromString("e6b467f8-d1ef-4679-9b56-f67fbd2c00ff"),
                    ConfigPropertyKey.of(PROXY_USERNAME_KEY),
                    "Proxy Username");

    public static final String PROXY_PASSWORD_KEY = "proxy.password";
    /**
     * Built with passwordConfig rather than stringConfig, which gives it a property type distinct
     * from the username.
     */
    public static final PasswordSourceConnectionConfigurationProperty PROXY_PASSWORD =
            passwordConfig(
                    fromString("50b2145f-eb6b-4bf3-a812-ed8e8dd1aefd"),
                    ConfigPropertyKey.of(PROXY_PASSWORD_KEY),
                    "Proxy Password");

    /**
     * Builds a new section on each call, listing the properties in the order scheme, hostname,
     * port, username, password.
     */
    public static SourceSection section() {
        return sourceSection("Proxy")
                .property(PROXY_SCHEME)
                .property(PROXY_HOSTNAME)
                .property(PROXY_PORT)
                .property(PROXY_USERNAME)
                .property(PROXY_PASSWORD)
                .build();
    }
}
