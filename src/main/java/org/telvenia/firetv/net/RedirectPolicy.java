/*
 * Holds a fixed set of allowed origins plus a mutable redirect hop counter. validate checks a
 * URL's scheme, credentials, host and origin in that order; resolveRedirect makes a Location value
 * absolute against the current URL and then applies the same checks; countHop spends the budget.
 * Because hops only grows, each request needs its own instance, which freshCopy supplies.
 */
package org.telvenia.firetv.net;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Redirect and navigation allowlist enforcement for outbound requests.
 *
 * <p>URLs are validated against the allowed origins, and redirect targets are
 * resolved and validated the same way. {@link #freshCopy()} gives the same
 * allowlist under a reset hop budget. The hop count guards redirect loops.
 */
public final class RedirectPolicy {

    private final Set<Origin> allowed;
    private final int maxHops;
    private int hops;

    public RedirectPolicy(Origin[] allowedOrigins, int maxHops) {
        // Copied into a HashSet, so later changes to the caller's array do not alter the
        // allowlist, and duplicate origins collapse.
        this.allowed = new HashSet<>(Arrays.asList(allowedOrigins));
        this.maxHops = maxHops;
    }

    /** Same allowlist with the hop budget reset. */
    public RedirectPolicy freshCopy() {
        return new RedirectPolicy(allowed.toArray(new Origin[0]), maxHops);
    }

    /**
     * Validates a URL; throws on any violation: malformed, non-HTTPS, embedded
     * credentials, host-less URIs, or an origin off the allowlist.
     */
    public void validate(String url) throws PolicyViolation {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            throw new PolicyViolation("malformed url");
        }
        if (!"https".equalsIgnoreCase(uri.getScheme())) {
            throw new PolicyViolation("only https urls are permitted");
        }
        if (uri.getUserInfo() != null) {
            throw new PolicyViolation("credentials in url are not permitted");
        }
        if (uri.getHost() == null) {
            throw new PolicyViolation("url lacks a host");
        }
        // Origin.of fills in default ports, so the same host with or without an explicit :443
        // matches one allowlist entry.
        if (!allowed.contains(Origin.of(url))) {
            throw new PolicyViolation("origin not allowlisted");
        }
    }

    /**
     * Resolves a redirect {@code location} against the current URL and validates
     * it, returning the absolute target to follow.
     */
    public String resolveRedirect(String currentUrl, String location) throws PolicyViolation {
        if (location == null || location.isEmpty()) {
            throw new PolicyViolation("redirect without location");
        }
        URI current;
        try {
            current = new URI(currentUrl);
        } catch (URISyntaxException e) {
            throw new PolicyViolation("malformed current url");
        }
        // URI.resolve handles relative locations, e.g. a location of /next keeps the current
        // scheme, host and port; an absolute location replaces them and must pass validate on its
        // own.
        String target = current.resolve(location).toASCIIString();
        validate(target);
        return target;
    }

    /** Consumes one hop of redirect budget; throws once the budget is spent. */
    public void countHop() throws PolicyViolation {
        // Incremented before the check, so with maxHops 3 the fourth call throws.
        hops++;
        if (hops > maxHops) {
            throw new PolicyViolation("too many redirects");
        }
    }
}
