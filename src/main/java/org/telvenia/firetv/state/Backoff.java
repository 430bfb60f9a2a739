/*
 * Computes retry delays that double with each failure from a base value, are capped, and are then
 * scaled by random jitter.
 */
package org.telvenia.firetv.state;

import java.util.Random;

/**
 * Capped exponential backoff with ±20% jitter. The delay never exceeds
 * maxMs.
 */
public final class Backoff {

    private final long baseMs;
    private final long maxMs;
    private final Random random;

    public Backoff(long baseMs, long maxMs, Random random) {
        if (baseMs <= 0 || maxMs < baseMs) throw new IllegalArgumentException("bad backoff bounds");
        this.baseMs = baseMs;
        this.maxMs = maxMs;
        this.random = random;
    }

    /**
     * @param failures 1 for the first failure, 2 for the second, …
     */
    public long delayMs(int failures) {
        // With base 1000 and max 30000, failure 1 gives 1000, 5 gives 16000, and 6 gives 32000,
        // which is capped to 30000. Zero or negative counts act as 1, and jitter is capped again.
        int exponent = Math.min(Math.max(failures, 1) - 1, 20); // cap shift well before overflow
        long grown = baseMs << exponent;
        long capped = Math.min(maxMs, grown);
        double jitter = 0.8 + random.nextDouble() * 0.4; // [0.8, 1.2]
        return Math.min(maxMs, Math.round(capped * jitter));
    }
}
