/*
 * Reduces a URL to a comparable scheme, host and port: both strings are lowercased with Locale.US,
 * a missing port is filled from the scheme, and equals and hashCode use all three fields, so
 * instances work as keys in the policy's HashSet.
 */
package org.telvenia.firetv.net;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Scheme+host+port identity used to allowlist every origin the app may touch.
 * Default ports are normalized so https://example.com and https://example.com:443
 * compare equal.
 */
public final class Origin {

    public final String scheme;
    public final String host;
    public final int port;

    public Origin(String scheme, String host, int port) {
        this.scheme = scheme.toLowerCase(Locale.US);
        this.host = host.toLowerCase(Locale.US);
        this.port = port;
    }

    public static Origin of(String url) throws PolicyViolation {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            throw new PolicyViolation("malformed url");
        }
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // Relative or opaque URIs, and authorities java.net.URI cannot parse as server-based, have
        // a null scheme or host and are rejected.
        if (scheme == null || host == null) {
            throw new PolicyViolation("url lacks scheme/host");
        }
        int port = uri.getPort();
        // Only https gets 443; any other scheme, not just http, defaults to 80.
        if (port == -1) {
            port = "https".equalsIgnoreCase(scheme) ? 443 : 80;
        }
        return new Origin(scheme, host, port);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Origin)) {
            return false;
        }
        Origin that = (Origin) o;
        return scheme.equals(that.scheme) && host.equals(that.host) && port == that.port;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * scheme.hashCode() + host.hashCode()) + port;
    }

    @Override
    public String toString() {
        // Always prints the port, so a default-port origin shows :443 or :80.
        return scheme + "://" + host + ":" + port;
    }
}
