/*
 * Tests building a Proxy from dotted "proxy." keys of a ConnectionConfiguration and from a
 * PropertyValueMap. It also tests the rule that hostname and port come together. Values read from
 * a configuration fail with ConnectorConfigurationException naming the missing property. Values
 * set directly on the builder fail with a plain IllegalArgumentException.
 */
package almero.connector.commons.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import almero.connector.ConnectionConfiguration;
import almero.connector.ConnectorConfigurationException;
import almero.connector.exception.InvalidConfigurationException;
import almero.connector.jdk.PropertyValueMap;

class ProxyTest {

    @Test
    void proxyFromConnectionConfiguration() throws InvalidConfigurationException {
        Proxy proxy = Proxy.builder()
                .configuration(new ConnectionConfiguration(Map.of(
                        "proxy.scheme", "http", "proxy.hostname", "proxy.local", "proxy.port", "3128",
                        "proxy.username", "scanner", "proxy.password", "secret")))
                .build();

        assertEquals("http", proxy.getScheme());
        assertEquals("proxy.local", proxy.getHostname());
        assertEquals(3128, proxy.getPort());
        assertEquals("scanner", proxy.getUsername());
        assertEquals("secret", proxy.getPassword());
        // A non-numeric port already fails in configuration(), before build().
        assertThrows(InvalidConfigurationException.class, () -> Proxy.builder()
                .configuration(new ConnectionConfiguration(Map.of("proxy.port", "three"))));
    }

    @Test
    void proxyFromPropertyValueMap() {
        Proxy proxy = Proxy.builder()
                .configuration(PropertyValueMap.create()
                        .put(ProxyCommonConfiguration.PROXY_HOSTNAME, "proxy.local")
                        .put(ProxyCommonConfiguration.PROXY_PORT, new BigDecimal("8080")))
                .build();

        assertEquals("proxy.local", proxy.getHostname());
        assertEquals(8080, proxy.getPort());
        assertNull(proxy.getUsername());
        // A configuration with no proxy values builds null, not an empty proxy.
        assertNull(Proxy.builder().configuration(PropertyValueMap.create()).build());
    }

    @Test
    void hostnameAndPortGoTogether() {
        // A hostname without a port names PROXY_PORT as the faulty property.
        ConnectorConfigurationException noPort = assertThrows(ConnectorConfigurationException.class, () -> Proxy.builder()
                .configuration(PropertyValueMap.create().put(ProxyCommonConfiguration.PROXY_HOSTNAME, "proxy.local"))
                .build());
        assertEquals(ProxyCommonConfiguration.PROXY_PORT, noPort.getProperty().orElseThrow());

        ConnectorConfigurationException noHostname = assertThrows(ConnectorConfigurationException.class, () -> Proxy.builder()
                .configuration(PropertyValueMap.create().put(ProxyCommonConfiguration.PROXY_PORT, new BigDecimal("8080")))
                .build());
        assertEquals(ProxyCommonConfiguration.PROXY_HOSTNAME, noHostname.getProperty().orElseThrow());

        // Values set directly on the builder, not read from a configuration, raise an
        // IllegalArgumentException with this exact message.
        IllegalArgumentException unread = assertThrows(IllegalArgumentException.class, () -> Proxy.builder().port(8080).build());
        assertEquals("Proxy hostname is required when a port is provided", unread.getMessage());
    }
}
