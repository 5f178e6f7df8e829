/*
 * Reads an optional trust store from connection settings and builds an SSLContext that validates
 * server certificates against that store. section() groups the path, password and type properties
 * under a TLS heading. of() reads them back and yields a record only when a path is set, so
 * callers get null otherwise. The type comes from TYPE when given, else from the file's extension.
 * sslContext() opens and loads the file on every call, so a missing file, a wrong password or a
 * wrong type fails there and not in of().
 */
package almero.connector.commons.api;

import static java.util.UUID.fromString;
import static almero.connector.jdk.ConnectorBuilders.passwordConfig;
import static almero.connector.jdk.ConnectorBuilders.sourceSection;
import static almero.connector.jdk.ConnectorBuilders.stringConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.jetbrains.annotations.Nullable;

import almero.connector.config.ConfigPropertyKey;
import almero.connector.jdk.PropertyValueMap;
import almero.connector.source.PasswordSourceConnectionConfigurationProperty;
import almero.connector.source.SourceSection;
import almero.connector.source.StringSourceConnectionConfigurationProperty;

/**
 * A trust store that the TLS connections of a client trust, instead of the JVM's.
 */
public record TrustStoreConfig(Path path, @Nullable String password, String type) {

    /**
     * The only required value for a trust store: without it of() returns null and the password and
     * type are not read into any record.
     */
    public static final StringSourceConnectionConfigurationProperty PATH =
            stringConfig(fromString("3c1f7a52-9d0e-4b8a-a6f3-51e2c7d90b14"), ConfigPropertyKey.of("tls.truststore.path"), "Trust Store Path");

    public static final PasswordSourceConnectionConfigurationProperty PASSWORD =
            passwordConfig(fromString("8e4b2d61-7a3c-4f90-b5d2-c6a1e03f9d87"), ConfigPropertyKey.of("tls.truststore.password"), "Trust Store Password");

    public static final StringSourceConnectionConfigurationProperty TYPE =
            stringConfig(fromString("b7d05e93-1c4a-4e2f-8a6b-f39c2d7e5a10"), ConfigPropertyKey.of("tls.truststore.type"), "Trust Store Type");

    public static SourceSection section() {
        return sourceSection("TLS")
                .property(PATH)
                .property(PASSWORD)
                .property(TYPE)
                .build();
    }

    /**
     * The trust store of the configuration, its type from {@link #TYPE} or else from the file's extension;
     * null when no path is set.
     */
    @Nullable
    public static TrustStoreConfig of(PropertyValueMap configuration) {
        return configuration.get(PATH)
                .map(Path::of)
                .map(path -> new TrustStoreConfig(
                        path,
                        configuration.get(PASSWORD).orElse(null),
                        configuration.get(TYPE).orElseGet(() -> typeOf(path))))
                .orElse(null);
    }

    /**
     * Lower-cased with Locale.ROOT so ".P12" matches whatever the default locale is; for example
     * "certs/CA.PFX" gives "ca.pfx" and so PKCS12, "ca.jks" gives JKS, and "ca.pem" falls to
     * KeyStore.getDefaultType().
     */
    private static String typeOf(Path path) {
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".p12") || name.endsWith(".pfx")) {
            return "PKCS12";
        }
        return name.endsWith(".jks") ? "JKS" : KeyStore.getDefaultType();
    }

    public SSLContext sslContext() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance(type);
        try (InputStream in = Files.newInputStream(path)) {
            // A null password still loads the store; KeyStore.load then skips the integrity check
            // rather than failing.
            keyStore.load(in, password != null ? password.toCharArray() : null);
        }
        // The factory of the platform's default trust algorithm checks server chains against the
        // certificates loaded above.
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // No key managers means the context presents no client certificate; the null random source
        // leaves the default one in use.
        sslContext.init(null, trustManagers.getTrustManagers(), null);
        return sslContext;
    }
}
