package almero.connector.databricks.commons.urlparsing;

import java.net.URI;
import java.net.URISyntaxException;

import org.jetbrains.annotations.Nullable;

public final class UrlProvider {
    private UrlProvider() {
    }

    /**
     * Returns the scheme and authority of a URL ({@code https://host:port}) without its path, or null when the
     * URL has no scheme or host.
     */
    @Nullable
    public static String getDomain(String url) {
        try {
            final URI uri = new URI(url.trim());
            if (uri.getScheme() == null || uri.getHost() == null) {
                return null;
            }
            return uri.getScheme() + "://" + uri.getRawAuthority();
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
