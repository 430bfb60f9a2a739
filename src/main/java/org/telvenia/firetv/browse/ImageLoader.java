/*
 * Loads poster and backdrop images off the main thread and sets them on an ImageView. Each load
 * stamps the view with a fresh token and checks the byte-bounded cache. On a miss it queues a job
 * on a two-thread pool, which fetches through the redirecting fetcher, decodes with power-of-two
 * downsampling, caches the bitmap and posts it back through the main handler. A shared epoch lets
 * cancelPending and destroy drop queued or finished work. The token check on the main thread keeps
 * a rebound view from showing an older request's image.
 */
package org.telvenia.firetv.browse;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.telvenia.firetv.Diag;
import org.telvenia.firetv.net.HttpTransport;
import org.telvenia.firetv.net.RedirectPolicy;
import org.telvenia.firetv.net.RedirectingFetcher;

/**
 * Asynchronous poster/backdrop loader: an LRU bitmap cache (bounded by bytes) over a small
 * fixed thread pool, delivering onto the main thread.
 *
 * <p>Fetches go through {@link RedirectingFetcher} with a fresh copy of the CDN redirect
 * policy. Failed or undecodable downloads leave the card with its text fallback.
 */
public final class ImageLoader {
    private static final String TAG = "FireTvBrowse";
    /**
     * The budget is counted as the sum of Bitmap.getByteCount over the cached bitmaps.
     */
    private static final int CACHE_BYTES = 24 * 1024 * 1024;

    private final HttpTransport transport;
    private final RedirectPolicy cdnPolicy;
    private final Handler main;
    private final LruImageCache cache = new LruImageCache(CACHE_BYTES);
    private final ExecutorService pool = Executors.newFixedThreadPool(2);
    private final AtomicLong tokens = new AtomicLong();
    /**
     * Volatile, so pool threads see bumps made from the caller's thread.
     */
    private volatile long epoch; // bumped to invalidate in-flight loads

    public ImageLoader(HttpTransport transport, RedirectPolicy cdnPolicy, Handler main) {
        this.transport = transport;
        this.cdnPolicy = cdnPolicy;
        this.main = main;
    }

    /**
     * Loads {@code url} into {@code view}, scaled to the requested dimensions. The view keeps
     * its text fallback on failure.
     */
    public void load(final String url, final ImageView view, final int reqWidth, final int reqHeight) {
        final long token = tokens.incrementAndGet();
        // The tag is set before the empty-url and cache checks, so any earlier in-flight load for
        // this view is superseded even when this call loads nothing.
        view.setTag(token);
        if (url == null || url.isEmpty()) {
            return;
        }
        // A cache hit still goes through deliver, so the bitmap is set later by a posted task.
        Bitmap cached = (Bitmap) cache.get(url);
        if (cached != null) {
            deliver(view, token, cached);
            return;
        }
        // This value is compared both before fetching and after decoding, so a cancel during the
        // download discards the result without caching it.
        final long myEpoch = epoch;
        pool.execute(new Runnable() {
            public void run() {
                if (myEpoch != epoch) {
                    return;
                }
                Bitmap bitmap;
                try {
                    bitmap = fetch(url, reqWidth, reqHeight);
                } catch (Exception e) {
                    // Keep the text fallback, never crash the UI.
                    Diag.i(TAG, "image load failed: " + e.getClass().getName());
                    return;
                }
                if (bitmap == null || myEpoch != epoch) {
                    return;
                }
                // Caching comes before the token check in deliver, so a bitmap whose view has
                // since been rebound is still kept for later loads of the same url.
                cache.put(url, bitmap, bitmap.getByteCount());
                deliver(view, token, bitmap);
            }
        });
    }

    /** Invalidates queued/in-flight loads (call before rebinding the grid). */
    public void cancelPending() {
        epoch++;
    }

    public void destroy() {
        epoch++;
        pool.shutdownNow();
        cache.clear();
    }

    private void deliver(final ImageView view, final long token, final Bitmap bitmap) {
        main.post(new Runnable() {
            public void run() {
                Object current = view.getTag();
                // Skips views whose tag has changed since the request, such as a card rebound to
                // another url.
                if (current instanceof Long && (Long) current == token) {
                    view.setImageBitmap(bitmap);
                }
            }
        });
    }

    /**
     * Decodes in two passes: bounds only, then pixels at a sample size chosen from those bounds. A
     * non-200 status or unreadable dimensions give null, while transport and size-limit errors
     * propagate to the job's catch.
     */
    private Bitmap fetch(String url, int reqWidth, int reqHeight) throws Exception {
        HttpTransport.Response response = RedirectingFetcher.fetch(transport,
                cdnPolicy.freshCopy(),
                new HttpTransport.Request("GET", url, new HashMap<String, String>(), null));
        if (response.status != 200) {
            closeQuietly(response);
            return null;
        }
        byte[] bytes = readBounded(response.body);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, reqWidth, reqHeight);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
    }

    /** Largest power-of-two sample size that keeps both dimensions >= the requested size. */
    private static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
        // Example: a 2000x3000 image requested at 300x450 passes at 1000x1500 and 500x750 but not
        // 250x375, giving 4. A requested size of zero or less keeps 1.
        int sample = 1;
        while ((reqWidth > 0 && reqHeight > 0)
                && width / (sample * 2) >= reqWidth && height / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }

    private static final int MAX_IMAGE_BYTES = 8 * 1024 * 1024;

    private static byte[] readBounded(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        int total = 0;
        int n;
        try {
            while ((n = in.read(buf)) != -1) {
                total += n;
                if (total > MAX_IMAGE_BYTES) {
                    throw new IOException("image too large");
                }
                out.write(buf, 0, n);
            }
        } finally {
            // The stream is closed whether reading ends, fails, or passes the size cap.
            in.close();
        }
        return out.toByteArray();
    }

    private static void closeQuietly(HttpTransport.Response response) {
        try {
            response.body.close();
        } catch (IOException ignored) {
            // Best effort on an unread body.
        }
    }
}
