/*
 * Runs an app-update flow as a phase machine guarded by one lock. A daemon worker started by
 * start() calls checkOnce, then sleeps until onUpdateSelected or onRetrySelected sets
 * downloadRequested, and then runs downloadAndInstallOnce. The injected sources, inspector and
 * installer are called outside the lock. Each such stretch records the generation it began in and
 * re-checks it before writing state, so results that finish after stop() or onLaterSelected() are
 * discarded. Each transition is copied into an immutable State and handed to the listener after
 * the lock is released, while the download and install steps share the files in stageDir.
 */
package org.telvenia.firetv.update;

import java.io.File;

import org.telvenia.firetv.Diag;

/**
 * The whole update state machine, driven by injected seams.
 *
 * <p>A single daemon worker performs the manifest check and then waits for
 * download requests. Every decision taken outside the lock is tagged with the
 * generation it started in; {@link #stop()} and {@link #onLaterSelected()} bump the
 * generation so stale results are dropped.
 */
public final class UpdateController {
    /**
     * DOWNLOADING is the only phase that keeps byte progress, because setLocked resets the
     * counters on every other phase.
     */
    public enum Phase {
        IDLE, CHECKING, CHECK_FAILED, UP_TO_DATE, AVAILABLE, DISMISSED, DOWNLOADING,
        VERIFYING, NEEDS_UNKNOWN_SOURCES, INSTALL_LAUNCHED, INSTALL_FAILED
    }

    public interface Installer {
        boolean canRequestPackageInstalls();
        void openUnknownSourcesSettings();
        void launchInstaller(File apk) throws UpdateException;
    }

    public interface ManifestSource { UpdateInfo fetch() throws Exception; }
    public interface ApkSource {
        String download(File stageDir, ReleaseClient.ProgressListener progress,
                ReleaseClient.Cancellation cancel) throws Exception;
    }
    public interface ApkInspector {
        ApkIdentity archive(File apk) throws UpdateException;
        ApkIdentity installed() throws UpdateException;
    }
    public interface Listener { void onState(State state); }

    private static final String TAG = "FireTvUpdate";

    /** Immutable state snapshot. */
    public static final class State {
        public final Phase phase;
        public final UpdateInfo info;
        public final String detail;
        public final long bytesDone;
        /**
         * Holds -1 whenever the phase is not DOWNLOADING; during a download it holds the last
         * total passed to emitProgress.
         */
        public final long bytesTotal;
        State(Phase phase, UpdateInfo info, String detail, long bytesDone, long bytesTotal) {
            this.phase = phase;
            this.info = info;
            this.detail = detail;
            this.bytesDone = bytesDone;
            this.bytesTotal = bytesTotal;
        }
    }

    /**
     * Guards every mutable field below and is also the monitor the worker waits on for download
     * requests.
     */
    private final Object lock = new Object();
    private final Listener listener;

    private final ManifestSource manifests;
    private final ApkSource apks;
    private final ApkInspector inspector;
    private final Installer installer;
    private Phase phase = Phase.IDLE;
    private UpdateInfo info;
    private String detail;
    private long bytesDone;
    private long bytesTotal = -1;
    private final File stageDir;
    private boolean running;
    private boolean downloadRequested;
    /**
     * Work tagged with an older value than this may neither change state nor emit.
     */
    private long generation;

    /**
     * Set by start() and joined by stop().
     */
    private Thread thread;

    public UpdateController(ManifestSource manifests, ApkSource apks, ApkInspector inspector,
            Installer installer, File stageDir, Listener listener) {
        this.manifests = manifests;
        this.apks = apks;
        this.inspector = inspector;
        this.installer = installer;
        this.stageDir = stageDir;
        this.listener = listener;
    }

    /** Current state for a surface that attaches after the last published transition. */
    public State state() {
        synchronized (lock) {
            return snapshotLocked();
        }
    }

    /** Starts the update worker, which checks once and then waits for download requests. */
    public void start() {
        synchronized (lock) {
            // A second start() while the worker runs returns without creating another thread.
            if (running) return;
            running = true;
        }
        // Runs after the running check, so a repeated start() leaves a running download's
        // partial archive alone.
        ReleaseClient.cleanPartial(stageDir);
        thread = new Thread(new Runnable() { @Override public void run() { loop(); } }, "firetv-update");
        thread.setDaemon(true);
        thread.start();
    }

    /** Cancels the worker and waits for a bounded interval. */
    public void stop() {
        Thread worker;
        synchronized (lock) {
            running = false;
            downloadRequested = false;
            // Orphans any in-flight check or download result.
            generation++;
            // Drop any decision state left behind by the cancelled work.
            phase = Phase.IDLE;
            info = null;
            worker = thread;
            // Wakes the worker from lock.wait(), so loop() sees running as false and returns.
            lock.notifyAll();
        }
        if (worker == null) return;
        // Waits at most 2000 ms. A worker still busy in a download may outlive this call, but its
        // generation no longer matches, so its results are dropped.
        try { worker.join(2000); } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs one manifest check. */
    public void checkOnce() {
        long gen;
        synchronized (lock) {
            // Only an IDLE or an already CHECKING controller goes on to fetch; every other phase
            // returns at once.
            if (phase == Phase.IDLE) setLocked(Phase.CHECKING, null, null);
            if (phase != Phase.CHECKING) return;
            gen = generation;
        }
        // Publishes the CHECKING state unless a withdrawal has already bumped the generation.
        emitSnapshot(gen);
        UpdateInfo remote = null;
        ApkIdentity installed = null;
        Exception remoteError = null;
        try {
            remote = manifests.fetch();
        } catch (Exception e) {
            remoteError = e;
        }
        // The installed identity is read only after a successful fetch, and either failure ends in
        // CHECK_FAILED.
        if (remoteError == null) {
            try {
                installed = inspector.installed();
            } catch (Exception e) {
                remoteError = e;
            }
        }
        if (remoteError != null) {
            Diag.i(TAG, "update check failed: "+remoteError.getClass().getName());
        }
        State snapshot;
        synchronized (lock) {
            // Drops the result if stop or onLaterSelected ran while the fetch was in progress.
            if (gen != generation || phase != Phase.CHECKING) return;
            if (remoteError != null) {
                setLocked(Phase.CHECK_FAILED, null, "Could not check for updates");
            } else if (remote.versionCode > installed.versionCode) {
                setLocked(Phase.AVAILABLE, remote, null);
            } else {
                setLocked(Phase.UP_TO_DATE, null, null);
            }
            snapshot = snapshotLocked();
        }
        emit(snapshot);
    }

    /** Starts the worker download. */
    public void onUpdateSelected() {
        State snapshot;
        synchronized (lock) {
            if (phase != Phase.AVAILABLE) return;
            // Keeps the checked info so the worker knows which digest the download must match.
            setLocked(Phase.DOWNLOADING, info, null);
            // Consumed by loop(), which then calls downloadAndInstallOnce on the worker thread.
            downloadRequested = true;
            lock.notifyAll();
            snapshot = snapshotLocked();
        }
        emit(snapshot);
    }

    /** Defers the prompt and removes any archive that was not yet installed. */
    public void onLaterSelected() {
        State snapshot;
        synchronized (lock) {
            // Accepts any phase with a pending, running or failed prompt, and leaves IDLE,
            // CHECKING, UP_TO_DATE, DISMISSED and INSTALL_LAUNCHED unchanged.
            if (phase != Phase.AVAILABLE && phase != Phase.DOWNLOADING
                    && phase != Phase.VERIFYING && phase != Phase.NEEDS_UNKNOWN_SOURCES
                    && phase != Phase.INSTALL_FAILED && phase != Phase.CHECK_FAILED) return;
            // Orphans any in-flight check/download result.
            generation++;
            setLocked(Phase.DISMISSED, null, null);
            lock.notifyAll();
            snapshot = snapshotLocked();
        }
        // Runs after the lock is released and removes the staged files of the dismissed update.
        ReleaseClient.cleanStageDir(stageDir);
        emit(snapshot);
    }

    /** Retries after an install failure. */
    public void onRetrySelected() {
        State snapshot;
        synchronized (lock) {
            if (phase != Phase.INSTALL_FAILED) return;
            // The retry goes through the download step again, so an archive still staged with a
            // matching digest is reused rather than fetched again.
            setLocked(Phase.DOWNLOADING, info, null);
            downloadRequested = true;
            lock.notifyAll();
            snapshot = snapshotLocked();
        }
        emit(snapshot);
    }

    /** Opens the installer permission page; return is observed through {@link #onSettingsReturned}. */
    public void onOpenSettingsSelected() {
        synchronized (lock) {
            if (phase != Phase.NEEDS_UNKNOWN_SOURCES) return;
        }
        // Changes no state; the flow resumes only when onSettingsReturned is called.
        installer.openUnknownSourcesSettings();
    }

    /** Resumes the installer launch after permission settings return. */
    public void onSettingsReturned() {
        long gen;
        synchronized (lock) {
            if (phase != Phase.NEEDS_UNKNOWN_SOURCES) return;
            gen = generation;
        }
        // Re-queries the permission. If it is still missing, the phase stays NEEDS_UNKNOWN_SOURCES
        // and the state is emitted again.
        launchOrGate(gen);
    }

    /** Downloads, verifies and hands one update to the installer without another manifest check. */
    public void downloadAndInstallOnce() {
        final long gen;
        final UpdateInfo target;
        synchronized (lock) {
            if (phase != Phase.DOWNLOADING) return;
            gen = generation;
            target = info;
        }
        // A staged archive whose checksum already matches is reused instead of downloaded again.
        String digest = ReleaseClient.sha256Of(ReleaseClient.pendingApkFile(stageDir));
        if (digest != null && target.sha256.equalsIgnoreCase(digest)) {
            Diag.i(TAG, "reusing staged update apk");
        } else {
            if (digest != null) ReleaseClient.cleanStageDir(stageDir);
            try {
                // Returns the digest of the written archive, which is compared with the manifest
                // digest below.
                digest = apks.download(stageDir, new ReleaseClient.ProgressListener() {
                    @Override public void onProgress(long done, long total) {
                        emitProgress(gen, done, total);
                    }
                }, new ReleaseClient.Cancellation() {
                    @Override public boolean isCancelled() {
                        // Any generation bump since this run began counts as cancellation.
                        synchronized (lock) { return gen != generation; }
                    }
                });
            } catch (Exception e) {
                ReleaseClient.cleanStageDir(stageDir);
                // A cancelled download is a withdrawal, not an update failure.
                synchronized (lock) {
                    // Withdrawn work returns silently and leaves the state that stop or
                    // onLaterSelected set.
                    if (gen != generation) return;
                }
                Diag.i(TAG, "update download failed: "+e.getClass().getName());
                failInstall(gen, "Download failed");
                return;
            }
        }
        // A cancellation that raced the download must win over any later failure state.
        synchronized (lock) {
            // Removes the archive because it now belongs to withdrawn work.
            if (gen != generation || phase != Phase.DOWNLOADING) {
                ReleaseClient.cleanStageDir(stageDir);
                return;
            }
        }
        // The comparison ignores case, so a digest returned in uppercase still matches the
        // lowercase manifest value.
        if (!target.sha256.equalsIgnoreCase(digest)) {
            ReleaseClient.cleanStageDir(stageDir);
            Diag.i(TAG, "update checksum mismatch");
            failInstall(gen, "Downloaded update failed its integrity check");
            return;
        }
        State verifying;
        synchronized (lock) {
            // Withdrawn work leaves the state that stop or onLaterSelected set.
            if (gen != generation) return;
            // Reached only with a matching digest, after which the archive identity is checked
            // against the installed app and the manifest.
            setLocked(Phase.VERIFYING, info, null);
            verifying = snapshotLocked();
        }
        emit(verifying);
        try {
            ApkIdentity archive = inspector.archive(ReleaseClient.pendingApkFile(stageDir));
            // Any exception from either inspector call or from ApkVerifier is treated as a failed
            // verification.
            ApkVerifier.verify(inspector.installed(), archive, target);
        } catch (Exception e) {
            ReleaseClient.cleanStageDir(stageDir);
            Diag.i(TAG, "update verification failed: "+e.getClass().getName());
            failInstall(gen, "Update package could not be verified");
            return;
        }
        launchOrGate(gen);
    }

    /**
     * Either launches the installer on the staged archive or parks the flow in
     * NEEDS_UNKNOWN_SOURCES. Generation and phase are checked both before and after the permission
     * query, which runs outside the lock, so a withdrawal that happens during the query wins.
     */
    private void launchOrGate(long gen) {
        synchronized (lock) {
            if (gen != generation) return;
            if (phase != Phase.VERIFYING && phase != Phase.NEEDS_UNKNOWN_SOURCES) return;
        }
        boolean allowed = installer.canRequestPackageInstalls();
        State snapshot = null;
        synchronized (lock) {
            if (gen != generation) return;
            if (phase != Phase.VERIFYING && phase != Phase.NEEDS_UNKNOWN_SOURCES) return;
            if (!allowed) {
                setLocked(Phase.NEEDS_UNKNOWN_SOURCES, info, null);
                snapshot = snapshotLocked();
            }
        }
        if (snapshot != null) {
            emit(snapshot);
            return;
        }
        try {
            // Runs outside the lock. On failure the staged archive is left in place, and the phase
            // becomes INSTALL_FAILED, from which onRetrySelected can start again.
            installer.launchInstaller(ReleaseClient.pendingApkFile(stageDir));
        } catch (UpdateException e) {
            Diag.i(TAG, "installer launch failed: "+e.getClass().getName());
            failInstall(gen, "Could not start the installer");
            return;
        }
        State launched;
        synchronized (lock) {
            if (gen != generation) return;
            setLocked(Phase.INSTALL_LAUNCHED, info, null);
            launched = snapshotLocked();
        }
        emit(launched);
    }

    /**
     * Records a failure with a user-facing text while keeping the info, so a retry knows which
     * update to fetch.
     */
    private void failInstall(long gen, String text) {
        State state;
        synchronized (lock) {
            // The work was withdrawn; do not overwrite the state that withdrawal set.
            if (gen != generation) return;
            setLocked(Phase.INSTALL_FAILED, info, text);
            state = snapshotLocked();
        }
        emit(state);
    }

    /**
     * Called from the download's progress callback on the worker thread, and ignored once the
     * download has been withdrawn or has left DOWNLOADING.
     */
    private void emitProgress(long gen, long done, long total) {
        State snapshot;
        synchronized (lock) {
            if (gen != generation || phase != Phase.DOWNLOADING) return;
            bytesDone = done;
            bytesTotal = total;
            snapshot = snapshotLocked();
        }
        emit(snapshot);
    }

    /**
     * Runs one check, then repeats a wait-and-download cycle until stop() clears running or the
     * thread is interrupted.
     */
    private void loop() {
        Diag.i(TAG, "update worker started");
        checkOnce();
        for (;;) {
            synchronized (lock) {
                while (running && !downloadRequested) {
                    try { lock.wait(); } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                if (!running) return;
                // Cleared before the download starts, so a request made during the download
                // triggers one more pass.
                downloadRequested = false;
            }
            downloadAndInstallOnce();
        }
    }

    /**
     * Every transition goes through here, and the caller must hold the lock.
     */
    private void setLocked(Phase phase, UpdateInfo info, String detail) {
        this.phase = phase;
        this.info = info;
        this.detail = detail;
        if (phase != Phase.DOWNLOADING) {
            bytesDone = 0;
            bytesTotal = -1;
        }
    }

    /**
     * Caller must hold the lock so that the five fields are read consistently.
     */
    private State snapshotLocked() {
        return new State(phase, info, detail, bytesDone, bytesTotal);
    }

    /**
     * Publishes the current state only if no withdrawal has happened since gen was taken.
     */
    private void emitSnapshot(long gen) {
        State snapshot;
        synchronized (lock) {
            if (gen != generation) return;
            snapshot = snapshotLocked();
        }
        emit(snapshot);
    }

    private void emit(State state) {
        // Every caller invokes this after leaving the lock, so a listener may call back into the
        // controller.
        if (state != null) listener.onState(state);
    }
}
