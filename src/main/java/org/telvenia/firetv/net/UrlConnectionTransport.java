/*
 * HttpTransport over HttpURLConnection. It never follows redirects itself and never throws on a
 * status: 4xx/5xx come back with the error stream, or an empty stream when there is none.
 */
package org.telvenia.firetv.net;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/** The app's one transport; Range and gzip are left to the callers that set and read them. */
public final class UrlConnectionTransport implements HttpTransport {
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;

    @Override
    public Response fetch(Request request) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(request.url).openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setRequestMethod(request.method);
        if (request.headers != null) {
            for (Map.Entry<String, String> h : request.headers.entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
        }
        if (request.body != null) {
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(request.body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(request.body);
            }
        }
        int status = conn.getResponseCode();
        InputStream body = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        return new Response(status, conn.getHeaderFields(),
                body != null ? body : new ByteArrayInputStream(new byte[0]));
    }

    /** First value of the named header, matched case-insensitively; null when absent. */
    public static String header(Map<String, List<String>> headers, String name) {
        if (headers == null) return null;
        for (Map.Entry<String, List<String>> h : headers.entrySet()) {
            if (h.getKey() != null && h.getKey().equalsIgnoreCase(name)
                    && h.getValue() != null && !h.getValue().isEmpty()) {
                return h.getValue().get(0);
            }
        }
        return null;
    }
}
