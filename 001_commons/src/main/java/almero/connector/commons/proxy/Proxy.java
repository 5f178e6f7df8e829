/*
 * Holds proxy connection settings (scheme, hostname, port and optional credentials) as an
 * immutable value assembled through its nested Builder. The builder can take values from a
 * ConnectionConfiguration looked up by string key, from a PropertyValueMap looked up by property
 * object, or from plain setters. Later calls overwrite earlier ones, but an absent key leaves the
 * earlier value in place. build() returns a Proxy only when hostname and port are both set,
 * returns null when neither is set, and hands the half-set cases to ProxyConfigException.
 */
package almero.connector.commons.proxy;

import static almero.connector.commons.proxy.ProxyCommonConfiguration.PROXY_HOSTNAME;
import static almero.connector.commons.proxy.ProxyCommonConfiguration.PROXY_HOSTNAME_KEY;
import static almero.connector.commons.proxy.ProxyCommonConfiguration.PROXY_PASSWORD;
import static almero.connector.commons.proxy.ProxyCommonConfiguration.PROXY_PASSWORD_KEY;
import static almero.connector.commons.proxy.ProxyCommonConfiguration.PROXY_PORT;
import static almero.connector.commons.proxy.ProxyCommonConfiguration.PROXY_PORT_KEY;
import static almero.connector.commons.proxy.ProxyCommonConfiguration.PROXY_SCHEME;
import static almero.connector.commons.proxy.ProxyCommonConfiguration.PROXY_SCHEME_KEY;
import static almero.connector.commons.proxy.ProxyCommonConfiguration.PROXY_USERNAME;
import static almero.connector.commons.proxy.ProxyCommonConfiguration.PROXY_USERNAME_KEY;

import java.math.BigDecimal;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import almero.connector.ConnectionConfiguration;
import almero.connector.exception.InvalidConfigurationException;
import almero.connector.jdk.PropertyValueMap;

public class Proxy {

    @Nullable private final String scheme;
    @NotNull private final String hostname;
    private final int port;
    @Nullable private final String username;
    @Nullable private final String password;

    /**
     * Copies the builder's fields; hostname and port must be non-null, and a null port fails in
     * requireNonNull with a NullPointerException before it is unboxed to int. build() checks both
     * before calling this, but the constructor is public, so direct callers must ensure the same.
     */
    public Proxy(Builder builder) {
        this.scheme = builder.scheme;
        this.hostname = Objects.requireNonNull(builder.hostname);
        this.port = Objects.requireNonNull(builder.port);
        this.username = builder.username;
        this.password = builder.password;
    }

    @Nullable
    public String getScheme() {
        return scheme;
    }

    @NotNull
    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    @Nullable
    public String getUsername() {
        return username;
    }

    @Nullable
    public String getPassword() {
        return password;
    }

    @NotNull
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fields stay null until set; port is a boxed Integer so that null can mean "not set", unlike
     * the primitive int kept in Proxy.
     */
    public static class Builder {
        private String scheme;
        private String hostname;
        private Integer port;
        private String username;
        private String password;
        /**
         * Becomes true once either configuration overload runs, even if it found no keys; build()
         * passes it to ProxyConfigException in the half-set cases.
         */
        private boolean configRead;

        private Builder() {
        }

        /**
         * Reads by the plain string keys, and only present values reach the matching setter, so
         * missing keys keep whatever was set before. The port arrives as a long and is narrowed
         * with intValue, which keeps only the low 32 bits.
         */
        public Builder configuration(@NotNull ConnectionConfiguration configuration) throws InvalidConfigurationException {
            configRead = true;
            configuration.getStringOptional(PROXY_SCHEME_KEY).ifPresent(this::scheme);
            configuration.getStringOptional(PROXY_HOSTNAME_KEY).ifPresent(this::hostname);
            configuration.getLongOptional(PROXY_PORT_KEY).map(Long::intValue).ifPresent(this::port);
            configuration.getStringOptional(PROXY_USERNAME_KEY).ifPresent(this::username);
            configuration.getStringOptional(PROXY_PASSWORD_KEY).ifPresent(this::password);

            return this;
        }

        /**
         * Works like the other overload but looks values up by property object, assigning the
         * fields directly instead of through the setters. The port comes back as a BigDecimal, and
         * intValue drops any fraction, so 8080.9 becomes 8080.
         */
        public Builder configuration(@NotNull PropertyValueMap configuration) {
            configRead = true;
            configuration.get(PROXY_SCHEME).ifPresent(scheme -> this.scheme = scheme);
            configuration.get(PROXY_HOSTNAME).ifPresent(hostname -> this.hostname = hostname);
            configuration.get(PROXY_PORT).map(BigDecimal::intValue).ifPresent(port -> this.port = port);
            configuration.get(PROXY_USERNAME).ifPresent(username -> this.username = username);
            configuration.get(PROXY_PASSWORD).ifPresent(password -> this.password = password);

            return this;
        }

        /**
         * Setters accept null, which returns the field to unset; for hostname and port this
         * changes which branch build() takes.
         */
        public Builder scheme(String scheme) {
            this.scheme = scheme;
            return this;
        }

        public Builder hostname(String hostname) {
            this.hostname = hostname;
            return this;
        }

        public Builder port(Integer port) {
            this.port = port;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        /**
         * Decides by hostname and port alone. Both set yields a Proxy. Neither set yields null,
         * meaning no proxy, even if a scheme or credentials were given. Exactly one set calls
         * ProxyConfigException with the missing property and a message, and its result is
         * returned.
         */
        @Nullable
        public Proxy build() {
            if (hostname != null && port != null) {
                return new Proxy(this);
            } else if (hostname != null) {
                return ProxyConfigException.throwConfigException(
                        configRead,
                        PROXY_PORT,
                        "Proxy port is required when a hostname is provided");
            } else if (port != null) {
                return ProxyConfigException.throwConfigException(
                        configRead,
                        PROXY_HOSTNAME,
                        "Proxy hostname is required when a port is provided");
            }

            return null;
        }
    }
}
