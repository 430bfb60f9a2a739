/*
 * Fetches the catalog with a conditional GET. fetch sends the caller's previous ETag, follows
 * redirects through RedirectingFetcher under a fresh copy of the policy, and returns a
 * FetchResult. On 304 the result has no body and echoes the caller's ETag. On 200 it holds the
 * parsed Catalog, the raw text and the response's ETag. Other statuses and unparsable bodies
 * become CatalogException, while oversized or unreadable bodies become IOException.
 */
package org.telvenia.firetv.browse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.telvenia.firetv.net.HttpTransport;
import org.telvenia.firetv.net.PolicyViolation;
import org.telvenia.firetv.net.RedirectPolicy;
import org.telvenia.firetv.net.RedirectingFetcher;
import org.telvenia.firetv.net.UrlConnectionTransport;

/**
 * The Fire TV's catalog read.
 *
 * <p>Builds the request, fetches it through {@link RedirectingFetcher} under
 * the redirect policy, and maps the status to a result or a
 * {@link CatalogException}. A previous ETag is sent as {@code If-None-Match},
 * so an unchanged catalog is answered with a 304 instead of the full body.
 */
public final class CatalogClient {

    /** Upper bound on the (decompressed) catalog body. */
    private static final int MAX_BODY_BYTES = 16 * 1024 * 1024;

    private final HttpTransport transport;
    private final RedirectPolicy policy;
    private final String apiOrigin;

    public CatalogClient(HttpTransport transport, RedirectPolicy policy,
                         String apiOrigin) throws PolicyViolation {
        // Checked as the origin plus a slash; a rejected origin throws before the client exists.
        policy.validate(apiOrigin + "/");
        this.transport = transport;
        this.policy = policy;
        this.apiOrigin = apiOrigin;
    }

    /** A fetch outcome. {@link #notModified} carries no catalog by design. */
    public static final class FetchResult {
        public final Catalog catalog;
        /** The raw body, for the cache. Null on 304. */
        public final String body;
        /** The validator; null when there was none. */
        public final String etag;
        /**
         * True only for a 304; catalog and body are then null.
         */
        public final boolean notModified;

        FetchResult(Catalog catalog, String body, String etag, boolean notModified) {
            this.catalog = catalog;
            this.body = body;
            this.etag = etag;
            this.notModified = notModified;
        }
    }

    public static final class CatalogException extends Exception {
        public final int status;

        public CatalogException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * @param etag the validator from the previous fetch, or null on first run.
     *     On 304 it is handed back unchanged.
     */
    public FetchResult fetch(String etag) throws IOException, CatalogException, PolicyViolation {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        // Ask for gzip explicitly; the body is decompressed by header below.
        headers.put("Accept-Encoding", "gzip");
        // Without an ETag the request is unconditional.
        if (etag != null) headers.put("If-None-Match", etag);

        HttpTransport.Request req =
                new HttpTransport.Request("GET", apiOrigin + "/api/catalog", headers, null);
        HttpTransport.Response resp =
                RedirectingFetcher.fetch(transport, policy.freshCopy(), req);

        // Read before the status check but used only on the 200 path.
        String responseEtag = UrlConnectionTransport.header(resp.headers, "ETag");

        if (resp.status == 304) {
            // Nothing is read on a 304; closing the stream releases the response.
            closeQuietly(resp);
            // The caller's ETag is returned rather than the response's, since a 304 confirms the
            // old validator.
            return new FetchResult(null, null, etag, true);
        }

        String body;
        try {
            // The body is read even for error statuses. readBody closes the stream when it
            // finishes; if it throws, the stream is closed here instead.
            body = readBody(resp);
        } catch (IOException e) {
            closeQuietly(resp);
            throw e;
        }

        if (resp.status != 200) {
            throw new CatalogException(resp.status, "catalog failed: " + resp.status);
        }

        try {
            return new FetchResult(Catalog.parse(body), body, responseEtag, false);
        } catch (JSONException e) {
            // A parse failure reports status 200, which tells a bad body apart from a bad status.
            throw new CatalogException(resp.status, "malformed catalog");
        }
    }

    private static String readBody(HttpTransport.Response resp) throws IOException {
        InputStream in = resp.body;
        // Decompress only when the response says it is gzip.
        if ("gzip".equalsIgnoreCase(
                UrlConnectionTransport.header(resp.headers, "Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        int total = 0;
        int n;
        while ((n = in.read(buf)) != -1) {
            total += n;
            // A body of exactly 16 MiB is accepted; the read that pushes past it throws.
            if (total > MAX_BODY_BYTES) throw new IOException("catalog too large");
            out.write(buf, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void closeQuietly(HttpTransport.Response resp) {
        try { resp.body.close(); } catch (IOException ignored) {}
    }
}
