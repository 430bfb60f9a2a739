/*
 * Adapts an HttpRangeSource to the platform MediaDataSource contract so MediaPlayer can pull bytes
 * at any offset; readAt, getSize and close each forward to the wrapped source, and the two
 * throwing calls turn its checked PolicyViolation into the only exception type the overridden
 * signatures allow.
 */
package org.telvenia.firetv.media;

import android.media.MediaDataSource;

import java.io.IOException;

import org.telvenia.firetv.net.PolicyViolation;

/**
 * Presents the range-backed {@link HttpRangeSource} as the
 * {@link android.media.MediaDataSource} MediaPlayer reads from. MediaPlayer
 * pulls bytes itself through {@link #readAt(long, byte[], int, int)}. A policy
 * violation becomes an IOException, which MediaPlayer surfaces as an error
 * callback.
 */
public final class CdnMediaDataSource extends MediaDataSource {

    private final HttpRangeSource source;

    public CdnMediaDataSource(HttpRangeSource source) {
        this.source = source;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        try {
            return source.readAt(position, buffer, offset, size);
        } catch (PolicyViolation violation) {
            // The violation is not chained as a cause, so only this fixed message reaches the
            // player.
            throw new IOException("media url blocked by origin policy");
        }
    }

    @Override
    public long getSize() throws IOException {
        try {
            return source.size();
        } catch (PolicyViolation violation) {
            throw new IOException("media url blocked by origin policy");
        }
    }

    @Override
    public void close() {
        source.close();
    }
}
