/*
 * Routes diagnostic messages through one replaceable process-wide sink: i forwards each category
 * and message to whichever sink setSink installed last, and the default sink drops everything.
 */
package org.telvenia.firetv;

/**
 * Minimal diagnostics seam: every {@link #i} call is forwarded to the
 * installed {@link Sink}, which discards messages until one is set.
 */
public final class Diag {
    private Diag() {}

    /** Receives every {@link #i}. */
    public interface Sink {
        void log(String category, String message);
    }

    // Installed by the UI layer; a no-op until then.
    private static volatile Sink sink = new Sink() {
        @Override public void log(String category, String message) {}
    };

    public static void setSink(Sink s) { sink = s; }

    public static void i(String category, String message) {
        // The volatile field is read once per call, so a sink set on another thread is seen by
        // later calls.
        sink.log(category, message);
    }
}
