/*
 * Holds a pairing code's expiry as an immutable pair of deadlines, one on the wall clock and one
 * on a monotonic clock, built by arm from two clock reads taken at arming. isDue and remainingMs
 * then take fresh reads of both clocks. The static isDisplayable checks a stored code against the
 * wall clock alone.
 */
package org.telvenia.firetv.state;

/**
 * Pairing code-expiry accounting, in pure arithmetic, Android-free.
 *
 * Hiding is keyed to two clocks at once and the EARLIER signal wins:
 *
 *   - the wall clock compared to the absolute deadline (expiresAtMs) — this
 *     still hides the code after the app was backgrounded, when a suspended
 *     process could not evaluate a countdown;
 *   - the monotonic clock compared to armed-at + window — immune to
 *     wall-clock changes, so a wrong device clock can't keep an expired code
 *     displayed.
 */
public final class CodeDeadline {

    private final long wallDeadlineMs;
    private final long hideAtElapsedMs;

    private CodeDeadline(long wallDeadlineMs, long hideAtElapsedMs) {
        this.wallDeadlineMs = wallDeadlineMs;
        this.hideAtElapsedMs = hideAtElapsedMs;
    }

    /** A code may be shown iff one is held and its deadline is still ahead. */
    public static boolean isDisplayable(String pairingCode, long expiresAtMs, long nowMs) {
        return pairingCode != null && expiresAtMs > nowMs;
    }

    /**
     * Arms a deadline from the two clock reads taken when a code is received
     * or renewed.
     *
     * @param wallDeadlineMs  the absolute expiry in client wall-clock time
     * @param wallNowMs       the wall clock at arming
     * @param elapsedNowMs    the monotonic clock at arming
     */
    public static CodeDeadline arm(long wallDeadlineMs, long wallNowMs, long elapsedNowMs) {
        // A passed deadline gives a zero window. Wall deadline 10000, wall now 4000 and elapsed
        // 500 arm the monotonic hide at 6500; a wall now of 12000 would arm it at 500, which is
        // due at once.
        long windowMs = Math.max(0L, wallDeadlineMs - wallNowMs);
        return new CodeDeadline(wallDeadlineMs, elapsedNowMs + windowMs);
    }

    /** True once EITHER signal places the deadline at or before now. */
    public boolean isDue(long wallNowMs, long elapsedNowMs) {
        return wallNowMs >= wallDeadlineMs || elapsedNowMs >= hideAtElapsedMs;
    }

    /**
     * Milliseconds until the earlier of the two signals fires, floored at
     * zero.
     */
    public long remainingMs(long wallNowMs, long elapsedNowMs) {
        long untilWall = wallDeadlineMs - wallNowMs;
        long untilElapsed = hideAtElapsedMs - elapsedNowMs;
        // Either gap may be negative; the floor turns an overdue deadline into 0.
        return Math.max(0L, Math.min(untilWall, untilElapsed));
    }
}
