/*
 * Follows HTTP redirects for one request. It validates the starting url, sends each request
 * through the transport, and keeps looping while the status is a redirect, counting every hop on
 * the policy and resolving Location against the current url. Each hop builds a fresh Request, so
 * the caller's initial request is never changed.
 */
package org.telvenia.firetv.net;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The one place that follows redirects, and the place where the
 * Authorization header is dropped when a redirect turns into a GET.
 */
public final class RedirectingFetcher {

    /**
     * Static-only holder; no instances.
     */
    private RedirectingFetcher() {}

    /**
     * Fetches the request's url, following redirects as the policy allows. A
     * request is a value, not an accumulator: 301/302/303 issue a NEW GET
     * with the body and the Authorization header dropped; 307/308 replay
     * method, headers and body verbatim.
     */
    public static HttpTransport.Response fetch(
            HttpTransport transport,
            RedirectPolicy policy,
            HttpTransport.Request initial) throws IOException, PolicyViolation {
        HttpTransport.Request request = initial;
        policy.validate(request.url); // an invalid url dies before the first byte
        while (true) {
            HttpTransport.Response response = transport.fetch(request);
            // Any other status, errors included, is returned with its body still open for the
            // caller.
            if (!isRedirect(response.status)) return response;

            String location = UrlConnectionTransport.header(response.headers, "Location");
            // The hop is counted before Location is resolved, so it still counts when resolution
            // throws; the redirect's body is closed either way.
            String nextUrl;
            try {
                policy.countHop();
                nextUrl = policy.resolveRedirect(request.url, location);
            } finally {
                closeQuietly(response);
            }

            if (response.status == 307 || response.status == 308) {
                // Same method, same body; headers pass through.
                request = new HttpTransport.Request(
                    request.method, nextUrl, request.headers, request.body);
            } else {
                // 301/302/303: becomes a GET, the body is dropped and the
                // follow-up carries no Authorization header.
                Map<String, String> anonymous = new HashMap<>(request.headers);
                // Removal works on the copy, so the previous request's header map keeps its
                // Authorization entry.
                anonymous.remove("Authorization");
                request = new HttpTransport.Request("GET", nextUrl, anonymous, null);
            }
        }
    }

    private static boolean isRedirect(int status) {
        return status == 301 || status == 302 || status == 303
            || status == 307 || status == 308;
    }

    private static void closeQuietly(HttpTransport.Response response) {
        try { response.body.close(); } catch (IOException ignored) {}
    }
}
