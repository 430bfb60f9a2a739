/*
 * One HTTP exchange: a request value in, a response with status, headers and an open body out.
 * Redirects are not followed here; RedirectingFetcher applies the RedirectPolicy to each hop.
 */
package org.telvenia.firetv.net;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/** Sends one request and returns any status with its body; the caller closes the body. */
public interface HttpTransport {

    Response fetch(Request request) throws IOException;

    /** An immutable request; body is null when none is sent. */
    final class Request {
        public final String method;
        public final String url;
        public final Map<String, String> headers;
        public final byte[] body;

        public Request(String method, String url, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.url = url;
            this.headers = headers;
            this.body = body;
        }
    }

    /** Status, response headers and the still open body stream. */
    final class Response {
        public final int status;
        public final Map<String, List<String>> headers;
        public final InputStream body;

        public Response(int status, Map<String, List<String>> headers, InputStream body) {
            this.status = status;
            this.headers = headers;
            this.body = body;
        }
    }
}
