/*
 * Runs a daemon polling thread. Each cycle calls maintainRenewal, which hides the pairing code at
 * its deadline and renews it after a grace period, and then pollOnce, which registers when no
 * credentials are stored and polls with them otherwise. Every network result is fed to
 * PollStateMachine under one lock, and the effects it returns go to the Listener after the lock is
 * released. Reset, retry, auth-failure and unpaired signals change the same locked state and wake
 * the waiting thread. Server timestamps are converted to client time through an offset taken from
 * the last server time seen.
 */
package org.telvenia.firetv.state;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.telvenia.firetv.Diag;
import org.telvenia.firetv.net.ApiClient;
import org.telvenia.firetv.net.PolicyViolation;

/**
 * The polling runner: drives the machine with registration, polls,
 * code renewal and backoff reconnects. Every decision lives in
 * {@link PollStateMachine}; this class performs the I/O, feeds results
 * back, and re-polls on a timer.
 *
 * Stale-response defense: every network completion captures the generation
 * it started under and is ignored if the generation moved before it
 * returned — unpair/reset/auth-failure bump the generation, so a request
 * that was in flight cannot resurrect state from before.
 */
public final class PollEngine {

    /**
     * Storage for the receiver credentials and the current pairing code with its client-time
     * deadline. Save failures surface as RuntimeException, which registration and code persistence
     * catch and log.
     */
    public interface CredentialsGateway {
        /** @return stored credentials, or null when none are stored. */
        StoredCredentials load();
        void save(String deviceId, String secret, String pairingCode, long pairingDeadlineMs);
        void clear();
    }

    /**
     * Immutable snapshot from load. pairingDeadlineMs is in client time, as saved after
     * server-to-client conversion; clearing the code stores null and 0.
     */
    public static final class StoredCredentials {
        public final String deviceId, secret, pairingCode;
        public final long pairingDeadlineMs;
        public StoredCredentials(String deviceId, String secret, String pairingCode, long pairingDeadlineMs) {
            this.deviceId = deviceId; this.secret = secret;
            this.pairingCode = pairingCode; this.pairingDeadlineMs = pairingDeadlineMs;
        }
    }

    /**
     * Invoked outside the lock, either from the poll thread or from whichever thread called
     * requestReset, notifyAuthFailed or notifyNotPaired.
     */
    public interface Listener {
        /** Called with the effects of one decision (never empty). */
        void onEffects(List<Effect> effects);
    }

    private static final String TAG = "FireTvEngine";
    /**
     * Gap between consecutive polls while healthy; after failures the gap
     * comes from the exponential backoff instead.
     */
    private static final long POLL_INTERVAL_MS = 2500L;
    /** The engine's clock; production uses the wall clock {@link #SYSTEM_CLOCK}. */
    public interface Clock { long nowMs(); }
    private static final Clock SYSTEM_CLOCK =
            new Clock() { @Override public long nowMs() { return System.currentTimeMillis(); } };

    private final ApiClient api;
    private final CredentialsGateway credentials;
    private final Listener listener;
    private final Clock clock;
    /**
     * Every on… handler call on the machine happens under lock, which keeps its transitions in
     * order with the counters below.
     */
    private final PollStateMachine machine = new PollStateMachine();
    /**
     * Poll backoff: about 1 s after the first failure, doubling up to a 30 s cap.
     */
    private final Backoff backoff = new Backoff(1_000, 30_000, new Random());
    // Separate backoff for renew retries, driven by renewFailures.
    private final Backoff renewBackoff = new Backoff(1_000, 30_000, new Random());

    /**
     * Guards all mutable fields and is also the monitor the loop waits on, so notifyAll cuts a
     * pending wait short.
     */
    private final Object lock = new Object();
    // Failure accounting for the poll backoff. Reads/writes under lock.
    private int consecutiveFailures;
    // Poll cycles to skip registering after credentials were dropped on an
    // auth failure. Reads/writes under lock.
    private int registerHoldCycles;
    /**
     * Captured at the start of each network round and compared when the round returns; a mismatch
     * drops the result. Read and written under lock.
     */
    private long generation;
    // Code-expiry state. All read/written under lock.
    private long codeDeadlineMs; // active code client-time deadline; 0 = unknown
    /**
     * Set once onCodeExpired has run for the armed deadline, so the hide is emitted only once per
     * code. Register, renew and restore re-arm it.
     */
    private boolean expiryHidden; // the expiry of this code was already reported
    /**
     * Counts consecutive renew failures for both the backoff and the server-paced schedule; any
     * parsed renew response resets it.
     */
    private int renewFailures;
    /**
     * 0 means no floor; compared against the engine clock.
     */
    private long renewNotBeforeMs; // floor before the next renew attempt

    private Thread thread;
    private boolean running;

    public PollEngine(ApiClient api, CredentialsGateway credentials, Listener listener, Clock clock) {
        this.api = api;
        this.credentials = credentials;
        this.listener = listener;
        this.clock = clock;
    }

    /** Production constructor: wall-clock {@link #SYSTEM_CLOCK}. */
    public PollEngine(ApiClient api, CredentialsGateway credentials, Listener listener) {
        this(api, credentials, listener, SYSTEM_CLOCK);
    }

    public PollStateMachine machine() { return machine; }

    /** Starts the poll thread. Idempotent. */
    public void start() {
        // The flag flips under lock, so only the first of several racing start calls creates a
        // thread. A thread left from before a stop sees it is no longer this one and ends.
        synchronized (lock) {
            if (running) return;
            running = true;
            thread = new Thread(this::loop, "firetv-poll");
        }
        // Daemon, so this thread alone does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    /** Stops the thread (best-effort join; callbacks may still arrive). */
    public void stop() {
        synchronized (lock) {
            running = false;
            // Wakes a pending wait so the loop sees running as false without sleeping out its
            // delay.
            lock.notifyAll();
        }
        if (thread != null) {
            try { thread.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    /** User pressed Reset: wipe credentials, bump the generation, re-register now. */
    public void requestReset() {
        List<Effect> effects;
        synchronized (lock) {
            // Bumped first under the same lock, so any request already in flight is discarded when
            // it completes.
            generation++;
            consecutiveFailures = 0;
            effects = machine.onUserReset();
            credentials.clear();
            // No hold after a user reset: the next cycle registers right away.
            registerHoldCycles = 0;
            clearRenewalStateLocked(); // fresh credentials => fresh renewal state
            lock.notifyAll();
        }
        emit(effects);
    }

    /** User pressed Retry: clear backoff and poll/re-register immediately. */
    public void retryNow() {
        synchronized (lock) {
            // Only the failure count is cleared. The generation and any register hold stay, so
            // in-flight results still apply and a pending hold still skips cycles.
            consecutiveFailures = 0;
            lock.notifyAll();
        }
    }

    /**
     * The receiver's credentials were reported as rejected. Bumps the
     * generation so in-flight requests cannot resurrect state, clears the
     * credentials and holds re-registration for a few poll cycles.
     */
    public void notifyAuthFailed(int status) {
        List<Effect> effects;
        synchronized (lock) {
            generation++;
            consecutiveFailures = 0;
            // With failures reset, the hold skips four cycles at the healthy interval, roughly 10
            // s, before registering on the fifth.
            registerHoldCycles = 4;
            effects = machine.onPollAuthFailed(status);
            credentials.clear();
            clearRenewalStateLocked(); // fresh credentials => fresh renewal state
            lock.notifyAll();
        }
        emit(effects);
    }

    /**
     * The device was reported as unpaired. Bumps the generation and resets
     * the renewal state, but keeps the stored credentials.
     */
    public void notifyNotPaired() {
        List<Effect> effects;
        synchronized (lock) {
            // Credentials and consecutiveFailures are kept; only the generation and the code
            // schedule are reset.
            generation++;
            effects = machine.onUnpaired();
            clearRenewalStateLocked();
            lock.notifyAll();
        }
        emit(effects);
    }

    /**
     * Renewal maintenance runs before each poll or register so an expired code is hidden first.
     * Any Throwable from either step counts as a failure and lengthens the next wait.
     */
    private void loop() {
        Diag.i(TAG, "poll thread started");
        while (true) {
            synchronized (lock) { if (!running || thread != Thread.currentThread()) return; }
            try {
                maintainRenewal();
                pollOnce();
            } catch (Throwable t) {
                Diag.i(TAG, "poll iteration failed: " + t.getClass().getName());
                synchronized (lock) { consecutiveFailures++; }
            }
            long delay;
            synchronized (lock) {
                // For example, three failures give a backoff of 4000 ms ±20%; with a code deadline
                // 1500 ms ahead, the wait shrinks to 1500 ms.
                delay = consecutiveFailures == 0 ? POLL_INTERVAL_MS : backoff.delayMs(consecutiveFailures);
                // Wake at the active code's deadline so expiry handling is timely
                // even while the backoff gap is long.
                long now = clock.nowMs();
                // Only a future deadline shortens the wait; a 0 or already passed deadline leaves
                // it unchanged.
                if (codeDeadlineMs > now) delay = Math.min(delay, codeDeadlineMs - now);
            }
            synchronized (lock) {
                // Rechecked in the same block as the wait, so a stop that lands between the two
                // synchronized blocks still ends the loop.
                if (!running || thread != Thread.currentThread()) return;
                // An interrupt ends the thread after restoring the interrupt flag.
                try { lock.wait(delay); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
            }
        }
    }

    /** One iteration: register if no credentials are stored, otherwise a poll. Blocking network I/O. Public for tests. */
    public void pollOnce() {
        final long g;
        final StoredCredentials creds;
        synchronized (lock) {
            // Generation and credentials are read together so the round is tied to the state it
            // saw.
            g = generation;
            creds = credentials.load();
        }
        if (creds == null) {
            // While a hold is pending, skip this cycle instead of registering.
            synchronized (lock) {
                // The hold is spent only on cycles that find no credentials.
                if (registerHoldCycles > 0) {
                    registerHoldCycles--;
                    return;
                }
            }
            registerOnce(g);
            return;
        }
        pollRemote(g, creds);
    }

    /**
     * Each failure type maps to its own message and counts as a failure, unless the generation has
     * moved.
     */
    private void registerOnce(long g) {
        ApiClient.Registration result;
        try {
            result = api.register();
        } catch (ApiClient.ApiException e) {
            Diag.i(TAG, "register failed: " + e.getClass().getName() + causeChain(e));
            applyRegisterFailure(g, "Pairing service unavailable (" + e.status + ")");
            return;
        } catch (PolicyViolation e) {
            Diag.i(TAG, "register failed: " + e.getClass().getName() + causeChain(e));
            applyRegisterFailure(g, "Configuration error");
            return;
        } catch (IOException e) {
            Diag.i(TAG, "register failed: " + e.getClass().getName() + causeChain(e));
            applyRegisterFailure(g, "Network unavailable — check the connection");
            return;
        }
        List<Effect> effects;
        synchronized (lock) {
            if (g != generation) return;
            // Update the server-clock offset first, so the expiry deadline below
            // is converted with the current offset.
            updateServerOffsetLocked(result.serverTimeMs);
            // Example: server time 100000 read at client time 98000 gives an offset of 2000, so
            // expiry 160000 becomes 160000 - 2000 - 1000 = 157000 in client time.
            long deadline = toClientMsLocked(result.expiresAtMs);
            // The machine is told before saving. If save throws, these effects are replaced by a
            // register failure and the deadline stays unarmed.
            effects = machine.onRegistered(
                new PollStateMachine.Registration(result.deviceId, result.receiverSecret, result.code, deadline));
            try {
                credentials.save(result.deviceId, result.receiverSecret, result.code, deadline);
                consecutiveFailures = 0;
                codeDeadlineMs = deadline; // arm the expiry handling
                expiryHidden = false;
                renewFailures = 0;
                renewNotBeforeMs = 0L;
            } catch (RuntimeException e) {
                Diag.i(TAG, "register failed: " + e.getClass().getName() + causeChain(e));
                consecutiveFailures++;
                effects = machine.onRegisterFailed("Secure storage unavailable");
            }
        }
        emit(effects);
    }

    /** Diag.i shows only the top exception; walk the cause chain so failures surface their root cause. */
    private static String causeChain(Throwable t) {
        // Returns an empty string when there is no cause; otherwise it adds one arrow-prefixed
        // class name per nested cause, outermost first.
        StringBuilder sb = new StringBuilder();
        Throwable cause = t.getCause();
        while (cause != null) {
            sb.append(" ← ").append(cause.getClass().getName());
            cause = cause.getCause();
        }
        return sb.toString();
    }

    /**
     * Dropped entirely when the generation has moved, so a stale failure neither counts nor shows.
     */
    private void applyRegisterFailure(long g, String message) {
        List<Effect> effects;
        synchronized (lock) {
            if (g != generation) return;
            consecutiveFailures++;
            effects = machine.onRegisterFailed(message);
        }
        emit(effects);
    }

    private void pollRemote(long g, StoredCredentials creds) {
        ApiClient.PollResult result;
        try {
            result = api.poll(creds.secret, machine.afterSeq());
        } catch (ApiClient.ApiException e) {
            final List<Effect> effects;
            synchronized (lock) {
                if (g != generation) return;
                // 401, 404 and 410 mean the secret is no longer accepted; any other status counts
                // toward the poll backoff.
                if (e.status == 401 || e.status == 404 || e.status == 410) {
                    // The credentials are no longer accepted: drop them and hold
                    // re-registration for a few cycles.
                    consecutiveFailures = 0;
                    registerHoldCycles = 4;
                    effects = machine.onPollAuthFailed(e.status);
                    credentials.clear();
                    clearRenewalStateLocked();
                } else {
                    consecutiveFailures++;
                    effects = machine.onPollTransportFailed("Server error " + e.status);
                }
            }
            emit(effects);
            return;
        } catch (PolicyViolation e) {
            // Policy and I/O failures both count as transient failures and back off.
            applyTransient(g, "Connection blocked");
            return;
        } catch (IOException e) {
            applyTransient(g, "Network unavailable");
            return;
        }
        List<Effect> effects = null;
        synchronized (lock) {
            if (g != generation) return;
            // A successful poll, whatever its content, restores the healthy interval.
            consecutiveFailures = 0;
            // Keep the server-time offset fresh so later codes convert with the
            // current skew.
            updateServerOffsetLocked(result.serverTimeMs);
            // Mapped into the machine's own Command type; null when the server sent none.
            PollStateMachine.Command cmd = result.command == null ? null
                : new PollStateMachine.Command(result.command.seq, result.command.url,
                    result.command.title, result.command.positionSeconds);
            // Re-hydration: a restart has no in-memory registration, so the
            // first poll after start restores state from stored creds.
            if (machine.registration() == null) {
                if (result.paired) {
                    // The return value is not assigned, so effects stays null and onPoll below
                    // produces this cycle's effects.
                    machine.onRestored(new PollStateMachine.Registration(
                        creds.deviceId, creds.secret, null, 0L));
                } else {
                    // Restore the stored code and its deadline while it is still
                    // valid, so a restart both shows the code and handles its expiry.
                    boolean livePairingCode = creds.pairingCode != null
                        && CodeDeadline.isDisplayable(
                            creds.pairingCode,
                            creds.pairingDeadlineMs,
                            clock.nowMs());
                    // When this returns a list, onPoll is skipped for this response, so its paired
                    // flag and command are not applied in this cycle.
                    effects = machine.onRestoredUnpaired(new PollStateMachine.Registration(
                        creds.deviceId, creds.secret,
                        livePairingCode ? creds.pairingCode : null,
                        livePairingCode ? creds.pairingDeadlineMs : 0L));
                    // With no live code, the deadline is 0 and expiryHidden is true, so nothing is
                    // hidden again. Because 0 + 2000 <= now, renewal becomes due on the next
                    // maintainRenewal while the machine is PAIRING.
                    codeDeadlineMs = livePairingCode ? creds.pairingDeadlineMs : 0L;
                    expiryHidden = !livePairingCode;
                }
            }
            if (effects == null) effects = machine.onPoll(result.paired, cmd);
            // Once paired, the code schedule is dropped so the deadline no longer shortens the
            // loop's wait.
            if (machine.phase() == PollStateMachine.Phase.PAIRED) clearRenewalStateLocked();
        }
        emit(effects);
    }

    /**
     * Maintains the pairing code while pairing: hides it as soon as its
     * deadline passes, and renews it once the deadline plus a grace period
     * has passed and no retry floor is pending. Runs on the engine thread;
     * blocking network I/O is fine.
     */
    public void maintainRenewal() {
        // Example: deadline 50000 is hidden from now 50000 on and renewed from 52000, or later if
        // renewNotBeforeMs is further out. With a deadline of 0 only renewal applies, and it is
        // due immediately.
        final long g;
        final StoredCredentials creds;
        final boolean doRenew;
        final List<Effect> expiryEffects;
        synchronized (lock) {
            g = generation;
            creds = credentials.load();
            long now = clock.nowMs();
            // A code is due when it is past its deadline (+ a grace period) and
            // no retry floor is pending.
            doRenew = creds != null
                && machine.phase() == PollStateMachine.Phase.PAIRING
                && codeDeadlineMs + RENEW_GRACE_MS <= now
                && now >= renewNotBeforeMs;
            // Hide the code the instant its deadline passes, before any network,
            // so an expired code never lingers on screen.
            if (creds != null && machine.phase() == PollStateMachine.Phase.PAIRING
                    && codeDeadlineMs > 0L && now >= codeDeadlineMs && !expiryHidden) {
                // Marks the hide as done so later cycles do not call onCodeExpired again for the
                // same deadline.
                expiryHidden = true;
                expiryEffects = machine.onCodeExpired();
            } else {
                expiryEffects = null;
            }
        }
        // Emitted before the renew call blocks on the network.
        emit(expiryEffects);
        if (doRenew) renewOnce(g, creds);
    }

    /**
     * Renew failures leave consecutiveFailures alone except on rejection; renewNotBeforeMs paces
     * them instead.
     */
    private void renewOnce(long g, StoredCredentials creds) {
        ApiClient.RenewResult result;
        try {
            result = api.renew(creds.secret);
        } catch (ApiClient.ApiException e) {
            List<Effect> effects = null;
            synchronized (lock) {
                if (g == generation) {
                    if (e.status == 401 || e.status == 404 || e.status == 410) {
                        // Same handling as a rejected poll.
                        consecutiveFailures = 0;
                        registerHoldCycles = 4;
                        effects = machine.onPollAuthFailed(e.status);
                        credentials.clear();
                        clearRenewalStateLocked();
                    } else if (e.status == 429) {
                        // Server-paced: wait out the longer retry interval.
                        scheduleServerPacedRetryLocked();
                    } else {
                        // Other statuses show an error and back off the renew through
                        // renewBackoff; the 429 branch shows nothing.
                        effects = machine.onPollTransportFailed("Server error " + e.status);
                        // Transient failure: back off before the next renew attempt.
                        scheduleRenewRetryLocked();
                    }
                }
            }
            // effects stays null on the 429 branch or with a stale generation, and emit ignores
            // null.
            emit(effects);
            return;
        } catch (PolicyViolation e) {
            renewTransient(g, "Connection blocked");
            return;
        } catch (IOException e) {
            renewTransient(g, "Network unavailable");
            return;
        }
        List<Effect> effects = null;
        synchronized (lock) {
            if (g != generation) return;
            updateServerOffsetLocked(result.serverTimeMs);
            // Any parsed response ends the failure streak, the still-active case included.
            renewFailures = 0;
            switch (result.status) {
                case RENEWED: {
                    // Re-arms the deadline and clears the hide flag and the floor, so the new code
                    // is hidden at its own deadline.
                    long deadline = toClientMsLocked(result.expiresAtMs);
                    codeDeadlineMs = deadline;
                    expiryHidden = false;
                    renewNotBeforeMs = 0L;
                    effects = machine.onRenewed(result.code, deadline);
                    // Stored after the machine update so a restart can show the new code; a
                    // storage failure is only logged.
                    persistCodeLocked(creds, result.code, deadline);
                    break;
                }
                case PAIRED:
                    // Pairing finished during renewal: the schedule is cleared and any stored code
                    // is erased.
                    clearRenewalStateLocked();
                    effects = machine.onRenewPaired();
                    clearPersistedCodeLocked(creds);
                    break;
                default:
                    // A code is still active: resync the deadline and retry after
                    // it; without a deadline, fall back to server pacing.
                    if (result.activeExpiresAtMs > 0L) {
                        // Example: an active expiry that converts to 80000 client time allows the
                        // next renew no earlier than 82000. expiryHidden is left as it was.
                        long deadline = toClientMsLocked(result.activeExpiresAtMs);
                        codeDeadlineMs = deadline;
                        renewNotBeforeMs = deadline + RENEW_GRACE_MS;
                    } else {
                        scheduleServerPacedRetryLocked();
                    }
                    break;
            }
        }
        emit(effects);
    }

    /**
     * Unlike a poll transport failure, this leaves consecutiveFailures alone, so the poll cadence
     * is unaffected.
     */
    private void renewTransient(long g, String message) {
        List<Effect> effects;
        synchronized (lock) {
            if (g != generation) return;
            effects = machine.onPollTransportFailed(message);
            scheduleRenewRetryLocked();
        }
        emit(effects);
    }

    /** Backoff before the next renew attempt after a transient failure. */
    private void scheduleRenewRetryLocked() {
        renewFailures++;
        // Example: renewFailures 1 waits about 1 s and 3 about 4 s, each ±20%; 6 or more stay
        // within 24–30 s.
        renewNotBeforeMs = clock.nowMs() + renewBackoff.delayMs(renewFailures);
    }

    /**
     * Server-paced re-attempt: ~60 s for the first {@value #RENEW_SERVER_RETRY_SLOW_AFTER}
     * consecutive failures, then ~5 min.
     */
    private void scheduleServerPacedRetryLocked() {
        renewFailures++;
        // Failures 1 to 5 wait 60 s and the sixth and later 300 s, counted from now. The count
        // resets only on a parsed response or in clearRenewalStateLocked.
        long wait = (renewFailures <= RENEW_SERVER_RETRY_SLOW_AFTER)
            ? RENEW_SERVER_RETRY_MS : RENEW_SERVER_RETRY_MAX_MS;
        renewNotBeforeMs = clock.nowMs() + wait;
    }

    private void persistCodeLocked(StoredCredentials creds, String code, long expiresAtMs) {
        try {
            credentials.save(creds.deviceId, creds.secret, code, expiresAtMs);
        } catch (RuntimeException e) {
            // Persisting the code is best-effort; the in-memory schedule still
            // drives this run.
            Diag.i(TAG, "code persistence failed: " + e.getClass().getName() + causeChain(e));
        }
    }

    private void clearPersistedCodeLocked(StoredCredentials creds) {
        // Writes only when the snapshot loaded at the start of the cycle held a code, saving null
        // and 0 with the same device id and secret.
        if (creds.pairingCode != null) persistCodeLocked(creds, null, 0L);
    }

    /**
     * A 0 deadline turns off hiding and the wait shortening; renewal stays possible once the floor
     * allows it.
     */
    private void clearRenewalStateLocked() {
        codeDeadlineMs = 0L;
        expiryHidden = false;
        renewFailures = 0;
        renewNotBeforeMs = 0L;
    }

    // Server clock minus client clock, from the last server time seen; used to
    // convert server expiry times into client time.
    private long serverOffsetMs = 0L;

    private void updateServerOffsetLocked(long serverTimeMs) {
        // Non-positive server times keep the previous offset, which starts at 0.
        if (serverTimeMs > 0) serverOffsetMs = serverTimeMs - clock.nowMs();
    }

    private long toClientMsLocked(long serverExpiresAtMs) {
        // A 0 or negative server expiry maps to 0, the unknown marker; any other value shifts into
        // client time 1 s early.
        return serverExpiresAtMs > 0L ? serverExpiresAtMs - serverOffsetMs - CLOCK_SKEW_GRACE_MS : 0L;
    }

    /**
     * Renewal waits this long past the deadline, after the code has been hidden.
     */
    private static final long RENEW_GRACE_MS = 2_000L;
    // Subtract a small constant so the expiry arms a touch EARLIER than the
    // server's instant.
    private static final long CLOCK_SKEW_GRACE_MS = 1_000L;
    // Server-paced renew retry intervals.
    private static final long RENEW_SERVER_RETRY_MS = 60_000L;
    private static final long RENEW_SERVER_RETRY_MAX_MS = 300_000L;
    private static final int RENEW_SERVER_RETRY_SLOW_AFTER = 5;

    private void applyTransient(long g, String message) {
        List<Effect> effects;
        synchronized (lock) {
            if (g != generation) return;
            // Counts toward the poll backoff, unlike renewTransient.
            consecutiveFailures++;
            effects = machine.onPollTransportFailed(message);
        }
        emit(effects);
    }

    private void emit(List<Effect> effects) {
        // Null or empty lists never reach the listener, and the listener gets a read-only view.
        if (effects == null || effects.isEmpty()) return;
        listener.onEffects(Collections.unmodifiableList(effects));
    }
}
