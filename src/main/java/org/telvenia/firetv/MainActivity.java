/*
 * Runs the whole TV app in one activity by swapping a single root FrameLayout between a status
 * screen (loading, pairing code, revoked, error), a browse view owned by BrowseController and a
 * full-screen player, with an update prompt laid over whichever is current. onCreate builds the
 * views, then wires one shared HTTP transport into the poll engine, the player, the update
 * controller and the browse controller. Engine effects, update states and player error/completion
 * are posted to the main handler and turned into screen changes by applyEffects, renderUpdateState
 * and leavePlayer. The flags showingPlayer, browseShowing, errorScreenShowing and
 * updatePromptShowing record the current surface and decide how dispatchKeyEvent routes remote
 * keys. A shown pairing code is tracked by a CodeDeadline and hidden by a tokenized main-handler
 * timer that every screen change disarms.
 */
package org.telvenia.firetv;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.telvenia.firetv.branding.HomeLogoSizing;
import org.telvenia.firetv.browse.BrowseController;
import org.telvenia.firetv.media.PlayerController;
import org.telvenia.firetv.net.ApiClient;
import org.telvenia.firetv.net.Origin;
import org.telvenia.firetv.net.PolicyViolation;
import org.telvenia.firetv.net.RedirectPolicy;
import org.telvenia.firetv.net.UrlConnectionTransport;
import org.telvenia.firetv.state.CodeDeadline;
import org.telvenia.firetv.state.Effect;
import org.telvenia.firetv.state.PollEngine;
import org.telvenia.firetv.state.PollStateMachine;
import org.telvenia.firetv.store.CredentialsStore;
import org.telvenia.firetv.update.AndroidApkInstaller;
import org.telvenia.firetv.update.PackageManagerApkInspector;
import org.telvenia.firetv.update.ReleaseClient;
import org.telvenia.firetv.update.UpdateController;
import org.telvenia.firetv.update.UpdateInfo;

/**
 * Pairing, browse and player screen. Keeps the screen on; BACK exits.
 * A displayed pairing code is hidden again at its deadline, which is rechecked
 * on every resume.
 */
public final class MainActivity extends Activity {
    /**
     * ARGB colors: BG fills the root and status screen, ACCENT marks the code, the banner and a
     * focused button, FG is used for headlines and labels, and DIM for secondary text.
     */
    private static final int BG = 0xFF0B0B0F;
    private static final int ACCENT = 0xFFE2574C;
    private static final int FG = 0xFFF4F4F2;
    private static final int DIM = 0xFF9A9AA2;

    /**
     * Main-looper handler: callbacks from the engine, the update controller and the player are
     * posted here so views change on the UI thread, and it also carries the code-hide timer.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Holds the current surface as its first child; screens swap that child, and the update
     * overlay is added as an extra child on top of it that a swap leaves in place.
     */
    private FrameLayout root;
    private BrowseController browseController;
    /**
     * True while the browse view is in root; showStatusScreen and enterPlayer clear it and call
     * browseController.onHidden once per hide.
     */
    private boolean browseShowing;
    private LinearLayout statusScreen;
    private ImageView logoView;
    private TextView headlineText;
    private TextView codeText;
    private TextView detailText;
    private TextView bannerText;
    private FrameLayout playerScreen;
    private TextView playerTitleText;
    private TextView playerPositionText;

    private LinearLayout updateOverlay;
    private TextView updateTitleText;
    private TextView updateDetailText;
    private TextView updatePrimaryButton;
    private TextView updateSecondaryButton;

    private PollEngine engine;
    private PlayerController playerController;
    /**
     * Latest play command, from the engine or from browse; SELECT on the error screen replays it
     * while paired, and a revoke clears it.
     */
    private PollStateMachine.Command lastCommand;
    private boolean showingPlayer;
    /**
     * Set only by showErrorScreen; it makes SELECT a retry and stops a stale hidePairingCode from
     * overwriting the error text.
     */
    private boolean errorScreenShowing;

    private UpdateController updateController;
    private CredentialsStore credentialsStore;
    /**
     * Whether updateOverlay is attached to root; it guards against a double add or remove and
     * makes BACK act as Later.
     */
    private boolean updatePromptShowing;
    /**
     * Kept even while the player suppresses the prompt, so leavePlayer can re-apply it and the
     * primary button knows which action its prompt stands for.
     */
    private UpdateController.State lastUpdateState;

    static {
        // Routes Diag output to logcat.
        Diag.setSink(new Diag.Sink() {
            @Override
            public void log(String tag, String line) {
                Log.i(tag, line);
            }
        });
    }

    // Hides a displayed code at its deadline. Tokenized so a teardown can drop
    // any pending callback.
    private CodeDeadline codeHide;
    /**
     * Passing this object as the token lets removeCallbacksAndMessages cancel only the hide
     * callback and leave other posts on main alone.
     */
    private final Object codeHideToken = new Object();
    private final Runnable codeHideRunnable = new Runnable() {
        @Override
        public void run() {
            onCodeHideTimer();
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // buildViews creates root and must run before setContentView; showStatusScreen then gives
        // root a child before any effect arrives.
        buildViews();
        setContentView(root);
        showStatusScreen();

        // API calls follow redirects only within the API origins; media
        // redirects follow the CDN origins.
        UrlConnectionTransport transport = new UrlConnectionTransport();
        final ApiClient client;
        final RedirectPolicy mediaPolicy;
        try {
            RedirectPolicy apiPolicy = new RedirectPolicy(parseOrigins(BuildConfig.API_ORIGINS), 4);
            // The first configured API origin is the base address; the release and browse clients
            // below use the same one.
            client = new ApiClient(transport, apiPolicy, BuildConfig.API_ORIGINS[0]);
            mediaPolicy = new RedirectPolicy(parseOrigins(BuildConfig.CDN_ORIGINS), 4);
        } catch (PolicyViolation v) {
            throw new IllegalStateException("invalid origin configuration", v);
        }
        // The player shares the transport with the API clients but follows redirects under the
        // media policy.
        playerController = new PlayerController(transport, mediaPolicy);
        playerController.setListener(new PlayerController.Listener() {
            @Override
            public void onPlaybackReady(final int durationMs) {
                // Ready reports position 0 with the known duration, so the overlay's "Loading…"
                // gives way to a time readout.
                updatePlayerPosition(0, durationMs);
            }
            @Override
            public void onPlaybackPosition(final int positionMs, final int durationMs) {
                updatePlayerPosition(positionMs, durationMs);
            }
            @Override
            public void onPlaybackError(final String redactedReason) {
                // Posted to the main handler before touching views; leavePlayer restores the
                // status screen first, and then the error text is written into it.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        leavePlayer();
                        showErrorScreen(redactedReason);
                    }
                });
            }
            @Override
            public void onPlaybackCompleted() {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        leavePlayer();
                        // After a completed playback the screen returns to browse or, when the
                        // device was revoked, to the revoked screen.
                        renderIdleIfPaired();
                    }
                });
            }
        });

        // The same store is handed to the poll engine and to the browse controller.
        credentialsStore = new CredentialsStore(this);
        engine = new PollEngine(client, credentialsStore, new PollEngine.Listener() {
            @Override
            public void onEffects(final List<Effect> effects) {
                // Each batch of effects is applied on the main thread in list order.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        applyEffects(effects);
                    }
                });
            }
        });
        engine.start();
        // Effects are posted to the main handler, so none can be applied before this loading text
        // is set during the same onCreate.
        showLoading("Contacting pairing service…");

        // Release-manifest check and APK download/install flow.
        final ReleaseClient releaseClient;
        try {
            releaseClient = new ReleaseClient(transport,
                    new RedirectPolicy(parseOrigins(BuildConfig.API_ORIGINS), 3),
                    BuildConfig.API_ORIGINS[0]);
        } catch (PolicyViolation v) {
            throw new IllegalStateException("invalid origin configuration", v);
        }
        // The two anonymous sources adapt the release client to the controller's interfaces;
        // downloads work inside an "update" folder under the app's files directory.
        updateController = new UpdateController(
                new UpdateController.ManifestSource() {
                    @Override
                    public UpdateInfo fetch() throws Exception {
                        return releaseClient.fetchManifest();
                    }
                },
                new UpdateController.ApkSource() {
                    @Override
                    public String download(File apkFile, ReleaseClient.ProgressListener progress,
                                           ReleaseClient.Cancellation cancel) throws Exception {
                        return releaseClient.downloadApk(apkFile, progress, cancel);
                    }
                },
                new PackageManagerApkInspector(this),
                new AndroidApkInstaller(this),
                new File(getFilesDir(), "update"),
                new UpdateController.Listener() {
                    @Override
                    public void onState(final UpdateController.State state) {
                        // Every state change reaches renderUpdateState on the main thread.
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                renderUpdateState(state);
                            }
                        });
                    }
                });
        updateController.start();

        // Library browsing; its play requests use the same player UI, and auth
        // failures are reported to the poll engine.
        try {
            // Browse gets its own API redirect policy instance but shares the media policy, the
            // credentials store and the main handler.
            browseController = new BrowseController(this, transport, BuildConfig.API_ORIGINS[0],
                    new RedirectPolicy(parseOrigins(BuildConfig.API_ORIGINS), 4), mediaPolicy,
                    credentialsStore, main, new BrowseController.Listener() {
                @Override
                public void onPlay(PollStateMachine.Command cmd) {
                    // Browse play requests take the same path as engine Play effects, including
                    // recording lastCommand for a SELECT retry.
                    lastCommand = cmd;
                    enterPlayer(cmd);
                }
                @Override
                public void onAuthFailed(int status) {
                    // Browse forwards auth failures and not-paired responses to the engine instead
                    // of changing screens itself.
                    engine.notifyAuthFailed(status);
                }
                @Override
                public void onNotPaired() {
                    engine.notifyNotPaired();
                }
            });
        } catch (PolicyViolation v) {
            throw new IllegalStateException("invalid origin configuration", v);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The code deadline may have passed while in the background.
        revalidateCodeDeadline();
        // Returning from the unknown-sources settings screen re-checks install
        // eligibility.
        if (updateController != null) {
            updateController.onSettingsReturned();
        }
    }

    @Override
    protected void onDestroy() {
        // The code-hide timer is removed first; each controller is null-checked, so teardown also
        // works when onCreate did not reach it.
        disarmCodeHide();
        if (updateController != null) updateController.stop();
        if (engine != null) engine.stop();
        if (playerController != null) playerController.stop();
        if (browseController != null) browseController.destroy();
        super.onDestroy();
    }

    /**
     * Remembers the latest update state. While the player owns the screen the
     * prompt is not shown; it is applied when the player is left.
     */
    private void renderUpdateState(UpdateController.State state) {
        lastUpdateState = state;
        if (showingPlayer) {
            return;
        }
        applyUpdateState(state);
    }

    /**
     * Maps each phase to prompt texts; DOWNLOADING and VERIFYING pass a null primary, so only
     * Cancel shows, and that secondary button calls onLaterSelected. Any phase not listed hides
     * the prompt.
     */
    private void applyUpdateState(UpdateController.State state) {
        switch (state.phase) {
            case AVAILABLE:
                showUpdatePrompt("Update available",
                        "Version " + state.info.versionName + " is ready to install.\n"
                                + "The update is verified and installed by the system.",
                        "Update now", "Later");
                return;
            case DOWNLOADING:
                showUpdatePrompt("Updating", downloadDetail(state), null, "Cancel");
                return;
            case VERIFYING:
                showUpdatePrompt("Updating", "Verifying update…", null, "Cancel");
                return;
            case NEEDS_UNKNOWN_SOURCES:
                showUpdatePrompt("Allow app installs",
                        "To install the update, allow installs from this source in "
                                + "the system settings, then return here.",
                        "Open settings", "Later");
                return;
            case INSTALL_FAILED:
                showUpdatePrompt("Update failed",
                        (state.detail == null ? "The update could not be installed." : state.detail)
                                + "\nRetry downloads the update again.",
                        "Retry", "Later");
                return;
            default:
                hideUpdatePrompt();
        }
    }

    /**
     * With a known total it shows a percentage, e.g. 52,428,800 of 104,857,600 bytes gives 50%,
     * capped at 100 if done exceeds total. With a total of 0 or less it shows whole megabytes,
     * e.g. 3,500,000 bytes gives 3 MB.
     */
    private static String downloadDetail(UpdateController.State state) {
        if (state.bytesTotal > 0) {
            return "Downloading update… "
                    + Math.min((int) (state.bytesDone * 100 / state.bytesTotal), 100) + "%";
        }
        return "Downloading update… " + (state.bytesDone / (1024 * 1024)) + " MB";
    }

    /** A null label hides that button. */
    private void showUpdatePrompt(String title, String detail, String primary, String secondary) {
        updateTitleText.setText(title);
        updateDetailText.setText(detail);
        configureButton(updatePrimaryButton, primary);
        configureButton(updateSecondaryButton, secondary);
        // The overlay is attached and focused only on the first call; later calls change just the
        // texts and buttons, so focus is not pulled back on each progress update. Focus goes to
        // the primary button when visible, otherwise to the secondary.
        if (!updatePromptShowing) {
            // Browse below can neither take the prompt's focus nor be reached by the D-pad.
            browseController.view().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            root.addView(updateOverlay);
            updatePromptShowing = true;
            (updatePrimaryButton.getVisibility() == View.VISIBLE
                    ? updatePrimaryButton : updateSecondaryButton).requestFocus();
        }
    }

    private void configureButton(TextView button, String label) {
        // GONE rather than INVISIBLE, so a hidden button takes no space in the centered row.
        if (label == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setVisibility(View.VISIBLE);
        button.setText(label);
    }

    private void hideUpdatePrompt() {
        // removeView runs only while attached, so calling this with no prompt showing does
        // nothing.
        if (updatePromptShowing) {
            // Unblocked first, so the focus the prompt gives up goes back to browse.
            browseController.view().setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            root.removeView(updateOverlay);
            updatePromptShowing = false;
        }
    }

    private void onUpdatePrimaryPressed() {
        // lastUpdateState is set before the prompt is applied, so the phase here is the one whose
        // prompt is on screen; phases with no visible primary button fall to the no-op default.
        if (lastUpdateState == null) return;
        switch (lastUpdateState.phase) {
            case AVAILABLE:
                updateController.onUpdateSelected();
                break;
            case NEEDS_UNKNOWN_SOURCES:
                updateController.onOpenSettingsSelected();
                break;
            case INSTALL_FAILED:
                updateController.onRetrySelected();
                break;
            default:
                break;
        }
    }

    private void applyEffects(List<Effect> effects) {
        // Effects apply one after another, so a later effect in the same batch can replace the
        // screen an earlier one set.
        for (Effect e : effects) {
            if (e instanceof Effect.ShowPairing) {
                Effect.ShowPairing sp = (Effect.ShowPairing) e;
                showPairingScreen(sp.code, sp.expiresAtMs);
            } else if (e instanceof Effect.HidePairingCode) {
                hidePairingCode();
            } else if (e instanceof Effect.ShowPairedIdle) {
                // Paired-idle renders the browse screen, but never over the player.
                if (!showingPlayer) showBrowseScreen();
            } else if (e instanceof Effect.Play) {
                Effect.Play p = (Effect.Play) e;
                // Recorded before entering the player so SELECT on a later error screen can replay
                // it.
                lastCommand = p.command;
                enterPlayer(p.command);
            } else if (e instanceof Effect.ShowRevoked) {
                lastCommand = null;
                playerController.stop(); // never keep playing past an unpair
                // leavePlayer swaps screens only if the player was showing; either way the revoked
                // screen is drawn next.
                leavePlayer();
                showRevokedScreen();
            } else if (e instanceof Effect.ShowError) {
                Effect.ShowError se = (Effect.ShowError) e;
                showErrorScreen(se.message);
            } else if (e instanceof Effect.ShowTransient) {
                // Non-focusable notice below the status text.
                bannerText.setText(((Effect.ShowTransient) e).message);
                bannerText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Drops any code timer and error state and clears the code, so the status screen shows only
     * the headline and this message.
     */
    private void showLoading(String text) {
        disarmCodeHide();
        errorScreenShowing = false;
        headlineText.setText("Example Cinema");
        codeText.setText("");
        detailText.setText(text);
        bannerText.setVisibility(View.GONE);
        showStatusScreen();
    }

    private void showPairingScreen(String code, long expiresAtMs) {
        errorScreenShowing = false;
        headlineText.setText("Pair this TV");
        long now = System.currentTimeMillis();
        // CodeDeadline decides from the code, its expiry and the wall clock whether the code may
        // be shown at all.
        if (CodeDeadline.isDisplayable(code, expiresAtMs, now)) {
            codeText.setText(code);
            // The detail text includes a rounded-up minutes line, and the hide timer is armed only
            // when the code is actually shown.
            detailText.setText("Open tv-pairing.example/link on your phone or computer and enter this code.\n"
                    + expiryLine(expiresAtMs)
                    + "\n\nPress BACK to exit.");
            armCodeHide(expiresAtMs);
        } else {
            // The code can't be shown: keep only the link hint until a new one arrives.
            disarmCodeHide();
            codeText.setText("");
            detailText.setText("Open tv-pairing.example/link on your phone or computer.\n"
                    + "Getting a new code…");
        }
        bannerText.setVisibility(View.GONE);
        showStatusScreen();
    }

    private void hidePairingCode() {
        // Disarms first, so even a hide that is ignored below leaves no pending timer.
        disarmCodeHide();
        // Ignore stale hides on error or playback surfaces.
        if (errorScreenShowing || showingPlayer) return;
        codeText.setText("");
        detailText.setText("This code expired.\nOpen tv-pairing.example/link on your phone or computer — a new code appears here automatically.\n\nPress BACK to exit.");
    }

    // --- Code expiry ----------------------------------------------------------

    private void armCodeHide(long serverExpiresAtMs) {
        // Replaces any earlier deadline; CodeDeadline receives both the wall clock and
        // elapsedRealtime at arming, and every later check passes both again.
        disarmCodeHide();
        long wallNow = System.currentTimeMillis();
        codeHide = CodeDeadline.arm(serverExpiresAtMs, wallNow, SystemClock.elapsedRealtime());
        scheduleCodeHide();
    }

    private void scheduleCodeHide() {
        if (codeHide == null) return;
        // postAtTime runs on the uptimeMillis clock, so the remaining time is added to the current
        // uptime. Uptime pauses in deep sleep, which can delay the callback; onResume's recheck
        // covers a deadline passed in the background.
        long remaining = codeHide.remainingMs(System.currentTimeMillis(),
                SystemClock.elapsedRealtime());
        main.postAtTime(codeHideRunnable, codeHideToken,
                SystemClock.uptimeMillis() + remaining);
    }

    private void onCodeHideTimer() {
        // A null deadline means the code was disarmed in the meantime, so there is nothing to
        // hide.
        if (codeHide == null) return;
        if (!codeHide.isDue(System.currentTimeMillis(), SystemClock.elapsedRealtime())) {
            // Fired early: re-arm from the current remaining time.
            scheduleCodeHide();
            return;
        }
        hidePairingCode();
    }

    private void disarmCodeHide() {
        // Clears both the deadline and the queued callback, so neither the timer nor
        // revalidateCodeDeadline can hide a code after this.
        codeHide = null;
        main.removeCallbacksAndMessages(codeHideToken);
    }

    private void revalidateCodeDeadline() {
        // Acts only while a code is armed; a due deadline hides it at once instead of waiting for
        // the delayed timer.
        if (codeHide != null
                && codeHide.isDue(System.currentTimeMillis(), SystemClock.elapsedRealtime())) {
            hidePairingCode();
        }
    }

    private static String expiryLine(long serverExpiresAtMs) {
        // A non-positive expiry gives an empty line. Otherwise minutes round up with a floor of
        // one, e.g. 90,000 ms left gives (90,000 + 59,999) / 60,000 = 2, and 30,000 ms or an
        // already-past time gives 1.
        if (serverExpiresAtMs <= 0) return "";
        long minutes = Math.max(1, (serverExpiresAtMs - System.currentTimeMillis() + 59_999L) / 60_000L);
        return "Code expires in " + minutes + (minutes == 1 ? " minute." : " minutes.");
    }

    private void showBrowseScreen() {
        disarmCodeHide();
        errorScreenShowing = false;
        showingPlayer = false;
        browseShowing = true;
        // The browse view is re-added only when it is not already the first child; show() runs on
        // every call.
        if (root.getChildAt(0) != browseController.view()) {
            root.removeView(root.getChildAt(0));
            root.addView(browseController.view(), 0);
        }
        browseController.show();
    }

    private void showRevokedScreen() {
        disarmCodeHide();
        errorScreenShowing = false;
        headlineText.setText("Device unlinked");
        codeText.setText("");
        // SELECT on this screen is handled by onSelectPressed, which asks the engine to reset.
        detailText.setText("This TV was unlinked from the website.\nPress SELECT to pair again, or BACK to exit.");
        bannerText.setVisibility(View.GONE);
        showStatusScreen();
    }

    private void showErrorScreen(String message) {
        disarmCodeHide();
        // Sets the flag that turns SELECT into a retry and makes stale code hides leave this text
        // alone.
        errorScreenShowing = true;
        headlineText.setText("Something went wrong");
        codeText.setText("");
        detailText.setText(message + "\n\nPress SELECT to retry, or BACK to exit.");
        bannerText.setVisibility(View.GONE);
        showStatusScreen();
    }

    /** Where a finished or stopped playback returns: the revoked screen, otherwise browse. */
    private void renderIdleIfPaired() {
        // Reads the engine's current phase directly rather than waiting for an effect.
        PollStateMachine.Phase phase = engine.machine().phase();
        if (phase == PollStateMachine.Phase.PAIRED) {
            showBrowseScreen();
        } else if (phase == PollStateMachine.Phase.REVOKED) {
            showRevokedScreen();
        } else {
            showBrowseScreen();
        }
    }

    private void showStatusScreen() {
        // Tells browse it was hidden only when it was showing, then swaps root only if the status
        // screen is not already current.
        showingPlayer = false;
        if (browseShowing) {
            browseShowing = false;
            browseController.onHidden();
        }
        if (root.getChildAt(0) != statusScreen) {
            root.removeView(root.getChildAt(0));
            root.addView(statusScreen, 0);
        }
    }

    // --- Player ---------------------------------------------------------------

    private void enterPlayer(PollStateMachine.Command cmd) {
        // Order: clear the code timer and surface flags, hide browse and the update prompt, fill
        // the overlay, swap root, then start playback.
        disarmCodeHide();
        errorScreenShowing = false;
        showingPlayer = true;
        if (browseShowing) {
            browseShowing = false;
            browseController.onHidden();
        }
        bannerText.setVisibility(View.GONE);
        hideUpdatePrompt(); // the player owns the screen
        // A null or empty title falls back to a fixed label.
        playerTitleText.setText((cmd.title == null || cmd.title.isEmpty()) ? "Now playing" : cmd.title);
        playerPositionText.setText("Loading…");
        root.removeAllViews();
        root.addView(playerScreen);
        // The 1000L literal makes the seconds-to-milliseconds product a long.
        playerController.play(cmd.url, cmd.positionSeconds * 1000L);
    }

    private void leavePlayer() {
        // Playback is stopped on every call; the screen changes only if the player was showing, so
        // a second call is harmless.
        playerController.stop();
        if (showingPlayer) {
            showingPlayer = false;
            showStatusScreen();
            // Show any update prompt that arrived during playback.
            if (lastUpdateState != null) {
                // Applies the state held back during playback, e.g. an AVAILABLE that arrived
                // mid-film now shows its prompt.
                applyUpdateState(lastUpdateState);
            }
        }
    }

    private void updatePlayerPosition(int positionMs, int durationMs) {
        // A pause mark is appended whenever the controller reports it is not playing.
        playerPositionText.setText(formatMs(positionMs) + " / " + formatMs(durationMs)
                + (playerController.isPlaying() ? "" : "  ⏸"));
    }

    private static String formatMs(int ms) {
        // Negative values clamp to zero; e.g. 3,725,000 ms is 3,725 s, formatted as 1:02:05.
        int total = Math.max(ms, 0) / 1000;
        return String.format("%d:%02d:%02d", total / 3600, (total / 60) % 60, total % 60);
    }

    // --- Remote keys ----------------------------------------------------------

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first ACTION_DOWN of a press is handled. The player gets priority, then browse
        // unless the update prompt lies over it, then the prompt, then the status screen.
        if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0) {
            return super.dispatchKeyEvent(event); // ignore key-up and auto-repeat
        }
        int key = event.getKeyCode();
        if (showingPlayer) {
            switch (key) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // Centre, Enter and play/pause toggle pause; right seeks 30 s forward, left 10
                    // s back, and BACK leaves to browse or the revoked screen.
                    playerController.togglePause();
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    playerController.seekBy(30_000L);
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    playerController.seekBy(-10_000L);
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    leavePlayer();
                    renderIdleIfPaired();
                    return true;
                default:
                    return super.dispatchKeyEvent(event);
            }
        }
        if (browseShowing && !updatePromptShowing) {
            // Browse handles BACK first; exit when it doesn't.
            if (key == KeyEvent.KEYCODE_BACK) {
                if (!browseController.onBackPressed()) finish();
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
        if (updatePromptShowing) {
            // The prompt's own focusable buttons own navigation; BACK means Later.
            if (key == KeyEvent.KEYCODE_BACK) {
                updateController.onLaterSelected();
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
        // Plain status screen: BACK exits the activity, and SELECT is handled by onSelectPressed.
        switch (key) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                onSelectPressed();
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    private void onSelectPressed() {
        // Revoked always resets pairing. On the error screen, a paired engine with a recorded
        // command replays it, and an ERROR phase retries polling; an error screen in any other
        // phase ignores SELECT.
        PollStateMachine.Phase phase = engine.machine().phase();
        if (phase == PollStateMachine.Phase.REVOKED) {
            engine.requestReset();
            showLoading("Contacting pairing service…");
        } else if (errorScreenShowing) {
            if (phase == PollStateMachine.Phase.PAIRED && lastCommand != null) {
                enterPlayer(lastCommand);
            } else if (phase == PollStateMachine.Phase.ERROR) {
                engine.retryNow();
                showLoading("Retrying…");
            }
        }
        // Otherwise SELECT does nothing.
    }

    // --- View construction ----------------------------------------------------

    private void buildViews() {
        // Every surface is created once here and reused; screen switches only re-parent these
        // views.
        root = new FrameLayout(this);
        root.setBackgroundColor(BG);

        statusScreen = new LinearLayout(this);
        statusScreen.setOrientation(LinearLayout.VERTICAL);
        statusScreen.setGravity(Gravity.CENTER);
        statusScreen.setPadding(dp(48), dp(24), dp(48), dp(24));
        statusScreen.setBackgroundColor(BG);

        // Logo size in pixels, derived from the display size (see HomeLogoSizing).
        DisplayMetrics dm = getResources().getDisplayMetrics();
        final int logoSizePx = HomeLogoSizing.sizePx(dm.widthPixels, dm.heightPixels);

        logoView = new ImageView(this);
        logoView.setImageResource(
                getResources().getIdentifier("ic_launcher", "drawable", getPackageName()));
        // App label for accessibility services.
        logoView.setContentDescription(getString(getApplicationInfo().labelRes));
        // Square logo of the computed size, with a gap before the headline.
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(logoSizePx, logoSizePx);
        logoParams.setMarginEnd(dp(16));
        logoView.setLayoutParams(logoParams);

        headlineText = text(32, FG, Typeface.DEFAULT_BOLD);
        headlineText.setGravity(Gravity.CENTER);

        // The logo sits to the left of the headline, centered as a group.
        LinearLayout headlineRow = new LinearLayout(this);
        headlineRow.setOrientation(LinearLayout.HORIZONTAL);
        headlineRow.setGravity(Gravity.CENTER);
        headlineRow.addView(logoView);
        headlineRow.addView(headlineText);

        // The pairing code is drawn large, in a monospace face and the accent color.
        codeText = text(96, ACCENT, Typeface.MONOSPACE);
        codeText.setGravity(Gravity.CENTER);
        codeText.setPadding(0, dp(12), 0, dp(12));

        detailText = text(20, DIM, Typeface.DEFAULT);
        detailText.setGravity(Gravity.CENTER);

        bannerText = text(16, ACCENT, Typeface.DEFAULT);
        bannerText.setGravity(Gravity.CENTER);
        bannerText.setPadding(0, dp(24), 0, 0);
        bannerText.setVisibility(View.GONE);

        statusScreen.addView(headlineRow);
        statusScreen.addView(codeText);
        statusScreen.addView(detailText);
        statusScreen.addView(bannerText);

        playerScreen = new FrameLayout(this);
        playerScreen.setBackgroundColor(Color.BLACK);

        SurfaceView surface = new SurfaceView(this);
        // The player gets the holder when the surface is created and null when it is destroyed, so
        // it never keeps a surface that is gone.
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                playerController.setSurface(holder);
            }
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                playerController.setSurface(null);
            }
        });
        playerScreen.addView(surface, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout playerOverlay = new LinearLayout(this);
        playerOverlay.setOrientation(LinearLayout.VERTICAL);
        playerOverlay.setPadding(dp(32), dp(24), dp(32), dp(24));
        // A semi-transparent strip pinned to the bottom carries the title and position over the
        // video.
        playerOverlay.setBackgroundColor(0xAA000000);

        playerTitleText = text(24, FG, Typeface.DEFAULT_BOLD);
        playerPositionText = text(18, DIM, Typeface.MONOSPACE);
        playerOverlay.addView(playerTitleText);
        playerOverlay.addView(playerPositionText);

        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        playerScreen.addView(playerOverlay, overlayParams);

        buildUpdateOverlay();
    }

    private void buildUpdateOverlay() {
        // Built once; showUpdatePrompt and hideUpdatePrompt attach and detach it from root.
        updateOverlay = new LinearLayout(this);
        updateOverlay.setOrientation(LinearLayout.VERTICAL);
        updateOverlay.setGravity(Gravity.CENTER);
        updateOverlay.setPadding(dp(48), dp(40), dp(48), dp(40));
        updateOverlay.setBackgroundColor(0xF216161E);

        updateTitleText = text(28, FG, Typeface.DEFAULT_BOLD);
        updateTitleText.setGravity(Gravity.CENTER);
        updateDetailText = text(20, DIM, Typeface.DEFAULT);
        updateDetailText.setGravity(Gravity.CENTER);
        updateDetailText.setPadding(0, dp(16), 0, dp(24));

        LinearLayout buttonRow = new LinearLayout(this);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.CENTER);
        // The primary button's action depends on the current phase; the secondary always calls
        // onLaterSelected, whether labelled Later or Cancel.
        updatePrimaryButton = updateButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUpdatePrimaryPressed();
            }
        });
        updateSecondaryButton = updateButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateController.onLaterSelected();
            }
        });
        buttonRow.addView(updatePrimaryButton);
        // Relies on updateButton having set LinearLayout.LayoutParams, then adds a left margin to
        // separate the two buttons.
        LinearLayout.LayoutParams secondaryParams =
                (LinearLayout.LayoutParams) updateSecondaryButton.getLayoutParams();
        secondaryParams.setMargins(dp(24), 0, 0, 0);
        updateSecondaryButton.setLayoutParams(secondaryParams);
        buttonRow.addView(updateSecondaryButton);

        updateOverlay.addView(updateTitleText);
        updateOverlay.addView(updateDetailText);
        updateOverlay.addView(buttonRow);
    }

    private TextView updateButton(View.OnClickListener onClick) {
        TextView button = text(20, FG, Typeface.DEFAULT_BOLD);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(24), dp(12), dp(24), dp(12));
        // Focusable so the D-pad can move between buttons; the background turns to ACCENT on
        // focus, the only visual focus cue.
        button.setFocusable(true);
        button.setClickable(true);
        button.setBackgroundColor(0xFF2A2A33);
        button.setOnClickListener(onClick);
        button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                v.setBackgroundColor(hasFocus ? ACCENT : 0xFF2A2A33);
            }
        });
        button.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    private TextView text(int sp, int color, Typeface face) {
        TextView t = new TextView(this);
        // setTextSize with no unit treats the value as scaled pixels.
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setTypeface(face);
        return t;
    }

    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel, e.g. density 1.33 makes dp(24) = (int)(31.92 + 0.5) = 32.
        return (int) (value * density + 0.5f);
    }

    private static Origin[] parseOrigins(String[] raw) throws PolicyViolation {
        // Keeps input order, so index 0 matches the base origin taken from the same array; the
        // first unparsable entry throws PolicyViolation.
        Origin[] out = new Origin[raw.length];
        for (int i = 0; i < raw.length; i++) {
            out[i] = Origin.of(raw[i]);
        }
        return out;
    }
}
