/*
 * Owns at most one MediaPlayer at a time: play tears down any previous player, builds a new
 * range-backed source and prepares asynchronously, and only the prepared callback seeks, starts
 * and begins position reporting. The prepared flag gates every control, so pause, seek and reports
 * do nothing until then. A self-reposting Runnable on the main looper gives the one-second ticks,
 * and each path that pauses or ends playback removes it.
 */
package org.telvenia.firetv.media;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;

import org.telvenia.firetv.net.HttpTransport;
import org.telvenia.firetv.net.PolicyViolation;
import org.telvenia.firetv.net.RedirectPolicy;

/**
 * Plays an HTTPS URL on the platform MediaPlayer, with play/pause, seek and
 * position reporting. The URL is policy-checked before any byte is fetched.
 *
 * <p>Every play() runs on a fresh {@link CdnMediaDataSource} over a fresh
 * {@link HttpRangeSource}; nothing carries between streams.
 *
 * <p>While playing, the position is reported once a second, and also after
 * pause/resume and seeks.
 */
public final class PlayerController {

    public interface Listener {
        /** Playback has been prepared and started. */
        void onPlaybackReady(int durationMs);

        /** Position and duration in milliseconds. */
        void onPlaybackPosition(int positionMs, int durationMs);

        /** Natural end of stream. */
        void onPlaybackCompleted();

        void onPlaybackError(String message);
    }

    private static final String TAG = "FireTvProof";

    private final HttpTransport transport;
    private final RedirectPolicy mediaPolicy;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each report, so one post starts a one-second loop that only
     * removeCallbacks ends.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            reportPosition();
            main.postDelayed(this, 1000);
        }
    };

    private Listener listener;
    private SurfaceHolder surface;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release; controls and reports check it before
     * querying the player.
     */
    private boolean prepared;

    public PlayerController(HttpTransport transport, RedirectPolicy mediaPolicy) {
        this.transport = transport;
        this.mediaPolicy = mediaPolicy;
    }

    public void setSurface(SurfaceHolder holder) {
        surface = holder;
        // A surface set with no player is kept and applied when the next player is created.
        if (player != null && holder != null) {
            player.setDisplay(holder);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Whether a prepared player is currently playing. */
    public boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    public void play(String url, long startPositionMs) {
        // Stops and releases any previous player and its ticker before the new stream is set up.
        releasePlayer();
        CdnMediaDataSource source;
        try {
            source = new CdnMediaDataSource(
                    new HttpRangeSource(transport, mediaPolicy, url));
        } catch (PolicyViolation e) {
            // A rejected URL returns before any player is created, so the previous stream is
            // already stopped and nothing replaces it.
            notifyError("Playback URL rejected");
            return;
        }
        prepared = false;
        player = new MediaPlayer();
        try {
            player.setDataSource(source);
            if (surface != null) {
                player.setDisplay(surface);
            }
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    prepared = true;
                    // seekTo takes an int, so very large start offsets are clamped to
                    // Integer.MAX_VALUE milliseconds.
                    if (startPositionMs > 0) {
                        mp.seekTo((int) Math.min(startPositionMs, Integer.MAX_VALUE));
                    }
                    mp.start();
                    // The ticker starts only once playback has begun, and the listener then hears
                    // onPlaybackReady.
                    main.post(ticker);
                    Listener l = listener;
                    if (l != null) {
                        l.onPlaybackReady(mp.getDuration());
                    }
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    main.removeCallbacks(ticker);
                    Listener l = listener;
                    if (l != null) {
                        l.onPlaybackCompleted();
                    }
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning true marks the error handled, so no completion
                    // callback follows.
                    main.removeCallbacks(ticker);
                    // The player is now in its error state, which no control may call.
                    prepared = false;
                    notifyError("Playback failed (" + what + ")");
                    return true;
                }
            });
            player.prepareAsync();
        } catch (Exception e) {
            // Catches failures from setDataSource, setDisplay or prepareAsync; the player created
            // above stays assigned until the next play or stop releases it.
            notifyError("Could not start playback");
        }
    }

    /** Play/pause toggle; reports the current position afterwards. */
    public void togglePause() {
        if (player == null || !prepared) {
            return;
        }
        if (player.isPlaying()) {
            player.pause();
            main.removeCallbacks(ticker);
        } else {
            player.start();
            // Resuming restarts the ticker that pausing removed.
            main.post(ticker);
        }
        reportPosition();
    }

    public void seekBy(long deltaMs) {
        if (player == null || !prepared) {
            return;
        }
        // Clamped to zero and the duration: at 5,000 ms a -10,000 delta seeks to 0, and at 55,000
        // ms of 60,000 a +10,000 delta seeks to 60,000.
        long target = Math.max(0,
                Math.min(player.getDuration(), player.getCurrentPosition() + deltaMs));
        // The seek completes asynchronously; the position reported now may lag
        // until the next tick.
        player.seekTo((int) target);
        reportPosition();
    }

    public void stop() {
        releasePlayer();
    }

    private void releasePlayer() {
        main.removeCallbacks(ticker);
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException ignored) {
                // never reached a started state
            }
            player.release();
            // With the field null, every control and report treats the controller as idle until
            // the next play.
            player = null;
        }
        prepared = false;
    }

    private void reportPosition() {
        // Fields are read once into locals so the checks and the calls below use the same objects.
        MediaPlayer p = player;
        Listener l = listener;
        // Silent until prepared, so no position is sent for a player still preparing.
        if (p == null || !prepared || l == null) {
            return;
        }
        int position = p.getCurrentPosition();
        int duration = p.getDuration();
        Log.i(TAG, "playback positionMs=" + position + " durationMs=" + duration);
        l.onPlaybackPosition(position, duration);
    }

    private void notifyError(String message) {
        Listener l = listener;
        if (l != null) {
            l.onPlaybackError(message);
        }
    }
}
