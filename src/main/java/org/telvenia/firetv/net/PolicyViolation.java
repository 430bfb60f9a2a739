/*
 * Checked, message-only exception thrown by Origin and RedirectPolicy and passed up through the
 * network and media classes.
 */
package org.telvenia.firetv.net;

/**
 * Raised when a URL or redirect fails the app's redirect policy: malformed,
 * non-HTTPS, credential-bearing, off the allowlist, or too many hops.
 */
public final class PolicyViolation extends Exception {

    public PolicyViolation(String message) {
        super(message);
    }
}
