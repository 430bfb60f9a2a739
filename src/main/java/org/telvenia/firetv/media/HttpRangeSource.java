/*
 * Serves random-access reads of one remote media object by fetching fixed-size byte windows with
 * HTTP Range requests and caching a few of them. The object size is learned once through a
 * one-byte probe and stored. Each read maps its position to a window index and copies from that
 * window, fetching it on a cache miss. Windows are cut against the size, so the last one is
 * usually shorter. The private helpers run only under the lock taken by the synchronized public
 * methods.
 */
package org.telvenia.firetv.media;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.telvenia.firetv.net.HttpTransport;
import org.telvenia.firetv.net.PolicyViolation;
import org.telvenia.firetv.net.RedirectPolicy;
import org.telvenia.firetv.net.RedirectingFetcher;
import org.telvenia.firetv.net.UrlConnectionTransport;

/**
 * Size discovery plus byte-range window reads for the application-layer media
 * source. {@link CdnMediaDataSource} hands windows of
 * {@link #DEFAULT_WINDOW_BYTES} drawn from this source to the platform decoder,
 * which reads by calling back into {@link #readAt(long, byte[], int, int)}.
 *
 * <p>Size comes from a 206 Content-Range total or a 200 Content-Length. Each
 * window fetch goes through {@link RedirectingFetcher} under a fresh copy of the
 * policy. A 200 answer to a request at a non-zero offset has no window to cut
 * to and is refused. The total object size is capped.
 *
 * <p>All public methods are synchronized. After {@link #close()} every call
 * fails with an IOException.
 */
public final class HttpRangeSource {

    /** Window read from the origin per request. */
    static final int DEFAULT_WINDOW_BYTES = 1024 * 1024;

    /** Ceiling on bytes the source will accept (12 GiB). */
    public static final long MAX_MEDIA_BYTES = 12L * 1024 * 1024 * 1024;

    /** Ceiling on cached windows. */
    private static final int MAX_WINDOWS = 4;

    private final HttpTransport transport;
    private final RedirectPolicy policy;
    private final String url;
    private final int windowBytes;

    /** Cached windows keyed by window index, least-recently-read evicted. */
    private final LinkedHashMap<Long, byte[]> windows =
            new LinkedHashMap<>(8, 0.75f, true);
    /** Object size; -1 until {@link #size()} discovers it. */
    private long size = -1;
    private boolean closed;

    /**
     * A non-positive window is rejected before the policy is consulted; validate runs before url
     * is stored, so a disallowed URL leaves no instance and no request is made for it.
     */
    HttpRangeSource(HttpTransport transport, RedirectPolicy policy, String url,
            int windowBytes) throws PolicyViolation {
        if (windowBytes <= 0) {
            throw new IllegalArgumentException("windowBytes must be positive");
        }
        this.transport = transport;
        this.policy = policy;
        this.windowBytes = windowBytes;
        // The media url is checked against the allowlist before any request.
        policy.validate(url);
        this.url = url;
    }

    public HttpRangeSource(HttpTransport transport, RedirectPolicy policy, String url)
            throws PolicyViolation {
        this(transport, policy, url, DEFAULT_WINDOW_BYTES);
    }

    /** Total object bytes, fetched once via a 1-byte range probe. */
    public synchronized long size() throws IOException, PolicyViolation {
        ensureOpen();
        if (size < 0) {
            // Range bytes=0-0 asks for only the first byte; a 206 reply carries the total after
            // the slash in Content-Range, while an origin that ignores ranges answers 200 with
            // Content-Length.
            HttpTransport.Response resp = open(0, 0);
            try {
                size = parseSize(resp);
            } finally {
                closeQuietly(resp.body);
            }
            if (size > MAX_MEDIA_BYTES) {
                // Not kept, so every later size or read call is refused too.
                size = -1;
                throw new IOException("media object too large");
            }
        }
        return size;
    }

    /** Reads up to {@code length} bytes at {@code position}; -1 at/after EOF. */
    public synchronized int readAt(long position, byte[] buffer, int offset, int length)
            throws IOException, PolicyViolation {
        ensureOpen();
        // Stored after the first probe, so later reads make no extra request for it.
        long total = size();
        if (position >= total) {
            return -1;
        }
        // With 1 MiB windows (1,048,576 bytes), position 2,500,000 falls in window 2, which starts
        // at 2,097,152, so inWindow is 402,848.
        long windowIndex = position / windowBytes;
        byte[] window = window(windowIndex);
        int inWindow = (int) (position - windowIndex * windowBytes);
        // A read never crosses into the next window: near a window end it returns fewer bytes than
        // asked, and the caller must ask again for the rest.
        int n = Math.min(length, window.length - inWindow);
        System.arraycopy(window, inWindow, buffer, offset, n);
        return n;
    }

    /** Releases cached bytes; every later call fails. */
    public synchronized void close() {
        // The flag makes ensureOpen fail every later size or readAt call.
        closed = true;
        windows.clear();
    }

    private void ensureOpen() throws IOException {
        if (closed) {
            throw new IOException("source closed");
        }
    }

    private byte[] window(long windowIndex) throws IOException, PolicyViolation {
        byte[] cached = windows.get(windowIndex);
        if (cached != null) {
            return cached;
        }
        // Computed in long, so offsets past 2 GiB stay exact.
        long start = windowIndex * windowBytes;
        // Inclusive end clipped to the object: with size 2,500,000, window 2 requests bytes
        // 2,097,152 through 2,499,999, a 402,848-byte window.
        long end = Math.min(start + windowBytes, size()) - 1;
        HttpTransport.Response resp = open(start, end);
        if (resp.status != 206 && resp.status != 200) {
            closeQuietly(resp.body);
            throw new IOException("media fetch failed: " + resp.status);
        }
        if (resp.status == 200 && start > 0) {
            // A full-body answer to a request at a non-zero offset has no
            // window to cut it to.
            closeQuietly(resp.body);
            throw new IOException("range requests unsupported by media origin");
        }
        // A 200 for window 0 is accepted; readWindow keeps only the first window's bytes of the
        // full body and closes the rest.
        byte[] data = readWindow(resp, start, end);
        windows.put(windowIndex, data);
        // Keep only a few windows rather than everything ever read.
        while (windows.size() > MAX_WINDOWS) {
            // The map is in access order, so the first key is the window least recently returned
            // by get or put; removing it keeps at most MAX_WINDOWS entries.
            windows.remove(windows.keySet().iterator().next());
        }
        return data;
    }

    /** Reads the requested slice of the body and closes it. */
    private static byte[] readWindow(HttpTransport.Response resp, long start, long end)
            throws IOException {
        // Fits in int because a window never exceeds windowBytes.
        int expected = (int) (end - start + 1);
        byte[] data = new byte[expected];
        int have = 0;
        try {
            InputStream in = resp.body;
            // InputStream.read may return fewer bytes than asked, so reading loops until the
            // window is full or the stream ends.
            while (have < expected) {
                int n = in.read(data, have, expected - have);
                if (n == -1) {
                    break;
                }
                have += n;
            }
        } finally {
            closeQuietly(resp.body);
        }
        // A body that ends early is an error rather than a partial window, so every cached window
        // has its full expected length.
        if (have != expected) {
            throw new IOException("truncated media response");
        }
        return data;
    }

    private HttpTransport.Response open(long start, long end)
            throws IOException, PolicyViolation {
        Map<String, String> headers = new HashMap<>();
        // Range ends are inclusive; the open-ended form bytes=start- is used only for a negative
        // end, which no call in this class passes.
        headers.put("Range", end >= 0 ? "bytes=" + start + "-" + end
                : "bytes=" + start + "-");
        HttpTransport.Request request =
                new HttpTransport.Request("GET", url, headers, null);
        // Fresh per-fetch hop budget that keeps the allowlist.
        return RedirectingFetcher.fetch(transport, policy.freshCopy(), request);
    }

    /** Total length from 206 Content-Range or 200 Content-Length, else fail. */
    private static long parseSize(HttpTransport.Response resp) throws IOException {
        if (resp.status == 206) {
            String range = UrlConnectionTransport.header(resp.headers, "Content-Range");
            if (range != null) {
                // The total is the text after the last slash, e.g. bytes 0-0/734003200 gives
                // 734003200; a * total fails the parse and reaches the throw below.
                int slash = range.lastIndexOf('/');
                if (slash >= 0) {
                    try {
                        return Long.parseLong(range.substring(slash + 1).trim());
                    } catch (NumberFormatException e) {
                        // unknown total ("*") cannot drive seeking
                    }
                }
            }
            // A 206 without a parseable total is not retried through Content-Length.
            throw new IOException("missing content-range");
        }
        if (resp.status == 200) {
            String length = UrlConnectionTransport.header(resp.headers, "Content-Length");
            if (length != null) {
                try {
                    return Long.parseLong(length.trim());
                } catch (NumberFormatException e) {
                    // fall through
                }
            }
        }
        throw new IOException("cannot determine media size (status " + resp.status + ")");
    }

    /**
     * Null bodies are tolerated and close failures swallowed, so cleanup never replaces an
     * exception already being thrown.
     */
    private static void closeQuietly(InputStream body) {
        if (body == null) {
            return;
        }
        try {
            body.close();
        } catch (IOException ignored) {
            // best-effort cleanup
        }
    }
}
