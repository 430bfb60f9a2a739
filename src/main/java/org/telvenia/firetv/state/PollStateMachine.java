/*
 * Tracks a receiver's phase, its current registration and a command cursor, and turns each
 * lifecycle event into a state change plus a fresh list of effects for the caller to run. Every
 * public method is synchronized on the instance, so each event's transition and effect list are
 * computed atomically against the three fields. A registration arrives through onRegistered,
 * onRestored or onRestoredUnpaired. Renew, poll and unpair events then move the phase between
 * PAIRING and PAIRED, and onPollAuthFailed or onUserReset drop the registration and cursor. Most
 * handlers return an empty list when no registration is held.
 */
package org.telvenia.firetv.state;

import java.util.ArrayList;
import java.util.List;

/**
 * Transport-free state machine for the receiver's pairing + command lifecycle.
 * Each event handler performs the state transition and returns the ordered list
 * of effects the caller should execute, front to back. It performs no I/O and
 * schedules nothing.
 *
 * <p>Invariants it enforces:
 * <ol>
 *   <li>A fresh register resets the poll cursor ({@code afterSeq = 0}).</li>
 *   <li>A register failure never clears credentials.</li>
 *   <li>Credentials are cleared only on a poll auth failure or a user reset.</li>
 *   <li>A command is {@link Effect.Play}ed at most once per {@code seq}, and only
 *       after an authorized poll.</li>
 * </ol>
 */
public final class PollStateMachine {

    /**
     * REGISTERING is the initial phase and the one onUserReset returns to; REVOKED is entered only
     * through onPollAuthFailed, and ERROR only through onRegisterFailed.
     */
    public enum Phase { REGISTERING, PAIRING, PAIRED, REVOKED, ERROR }

    /** A successful register response: an identity and the pairing code. */
    public static final class Registration {
        public final String deviceId;
        public final String secret;
        /**
         * Null, with expiresAtMs 0, after onUnpaired drops the code.
         */
        public final String code;
        /** epoch ms. */
        public final long expiresAtMs;

        public Registration(String deviceId, String secret, String code, long expiresAtMs) {
            this.deviceId = deviceId;
            this.secret = secret;
            this.code = code;
            this.expiresAtMs = expiresAtMs;
        }
    }

    /** A minimal view of a dispatched command, for cursor tracking. */
    public static final class Command {
        /**
         * Compared with the machine's afterSeq; onPoll plays the command only when this value is
         * strictly greater.
         */
        public final long seq;
        public final String url;
        public final String title;
        public final long positionSeconds;

        public Command(long seq, String url, String title, long positionSeconds) {
            this.seq = seq;
            this.url = url;
            this.title = title;
            this.positionSeconds = positionSeconds;
        }
    }

    private Phase phase = Phase.REGISTERING;
    /**
     * Null means no identity is held; most handlers then return no effects.
     */
    private Registration reg;
    /**
     * Highest seq already played. It is 0 after a fresh register, an auth failure or a reset, so
     * any command with seq 1 or more can play again.
     */
    private long afterSeq;

    public synchronized Phase phase() { return phase; }

    /**
     * Registration has only final fields, so the returned object cannot be altered through this
     * reference; handlers replace it rather than mutate it.
     */
    public synchronized Registration registration() { return reg; }

    public synchronized long afterSeq() { return afterSeq; }

    /** A fresh register succeeded. Resets the cursor and schedules persistence. */
    public synchronized List<Effect> onRegistered(Registration r) {
        List<Effect> effects = new ArrayList<>();
        this.reg = r;
        this.afterSeq = 0L; // new identity -> command queue restarts
        this.phase = Phase.PAIRING;
        // Persist comes before ShowPairing in the list, so a caller running effects front to back
        // stores the new identity before showing its code.
        effects.add(new Effect.PersistCredentials(r.deviceId, r.secret));
        effects.add(new Effect.ShowPairing(r.code, r.expiresAtMs));
        return effects;
    }

    /**
     * Seed an in-memory registration from stored credentials without changing the
     * phase or emitting effects.
     */
    public synchronized void onRestored(Registration r) {
        if (this.reg == null) this.reg = r; // a register that already ran wins
    }

    /**
     * Like {@link #onRestored} for a receiver that has no recorded pairing yet:
     * installs the identity if none is held, switches to the pairing phase and
     * shows the given pairing code.
     */
    public synchronized List<Effect> onRestoredUnpaired(Registration r) {
        List<Effect> effects = new ArrayList<>();
        // An already held registration is kept, but the code and deadline shown are always taken
        // from r.
        if (this.reg == null) this.reg = r;
        this.phase = Phase.PAIRING;
        effects.add(new Effect.ShowPairing(r.code, r.expiresAtMs));
        return effects;
    }

    /**
     * The advertised pairing code hit its expiry without the phase being promoted:
     * hide the code. No-op unless pairing with a registration.
     */
    public synchronized List<Effect> onCodeExpired() {
        List<Effect> effects = new ArrayList<>();
        // Only the display changes; the registration keeps its expired code and the phase stays
        // PAIRING.
        if (phase != Phase.PAIRING || reg == null) return effects;
        effects.add(new Effect.HidePairingCode());
        return effects;
    }

    /** A renew while pairing: adopt the fresh code + deadline. */
    public synchronized List<Effect> onRenewed(String code, long expiresAtMs) {
        List<Effect> effects = new ArrayList<>();
        if (phase != Phase.PAIRING || reg == null) return effects;
        // Registration is immutable, so the id and secret are copied into a new instance carrying
        // the renewed code and deadline.
        reg = new Registration(reg.deviceId, reg.secret, code, expiresAtMs);
        effects.add(new Effect.ShowPairing(code, expiresAtMs));
        return effects;
    }

    /**
     * A renew found the identity already paired: promote to PAIRED. The
     * registration is kept.
     */
    public synchronized List<Effect> onRenewPaired() {
        List<Effect> effects = new ArrayList<>();
        // Skipping when already PAIRED keeps ShowPairedIdle from being emitted twice. Any other
        // phase, including REVOKED or ERROR, is promoted as long as a registration is held.
        if (reg == null || phase == Phase.PAIRED) return effects;
        phase = Phase.PAIRED;
        effects.add(new Effect.ShowPairedIdle());
        return effects;
    }

    /**
     * A register call failed. The phase flips to ERROR; credentials are never
     * cleared here.
     */
    public synchronized List<Effect> onRegisterFailed(String message) {
        List<Effect> effects = new ArrayList<>();
        // The phase is set even when a registration is held; reg and afterSeq are left as they
        // were.
        phase = Phase.ERROR;
        effects.add(new Effect.ShowError(message, true));
        return effects;
    }

    /**
     * One poll tick resolved.
     *
     * @param authorized whether the poll confirmed the pairing; an unauthorized
     *                   result is left to the caller and changes nothing here
     * @param cmd        the single dispatched command, or null to idle
     */
    public synchronized List<Effect> onPoll(boolean authorized, Command cmd) {
        List<Effect> effects = new ArrayList<>();
        if (reg == null) return effects; // no registration to poll with yet

        // An unauthorized tick leaves the phase alone, so a PAIRING receiver keeps its pairing
        // state.
        if (!authorized) return effects;

        // On the first authorized tick ShowPairedIdle is added ahead of any Play in the same list.
        if (phase != Phase.PAIRED) {
            phase = Phase.PAIRED; // first authorized tick
            effects.add(new Effect.ShowPairedIdle());
        }

        // Example: with afterSeq 5, a command with seq 5 or 3 is ignored, while one with seq 6
        // moves the cursor to 6 and is played. Moving the cursor here is what stops a repeated
        // delivery of the same seq from playing again.
        if (cmd != null && cmd.seq > afterSeq) {
            afterSeq = cmd.seq;
            effects.add(new Effect.Play(cmd));
        }
        return effects;
    }

    /**
     * The poll was rejected as unauthenticated: the identity is revoked, so the
     * registration and cursor are dropped and stored credentials cleared.
     */
    public synchronized List<Effect> onPollAuthFailed(int status) {
        List<Effect> effects = new ArrayList<>();
        // Runs in every phase, even when no registration is held.
        this.reg = null;
        this.afterSeq = 0L;
        phase = Phase.REVOKED;

        // ClearCredentials precedes ShowRevoked, so when effects run front to back the stored
        // credentials are removed before the revoked screen appears.
        effects.add(new Effect.ClearCredentials());
        effects.add(new Effect.ShowRevoked());
        return effects;
    }

    /**
     * The pairing was removed remotely. Undo the pairing confirmation; the
     * registration identity and cursor are kept, only the code is dropped.
     * No-op unless paired.
     */
    public synchronized List<Effect> onUnpaired() {
        List<Effect> effects = new ArrayList<>();
        if (phase != Phase.PAIRED || reg == null) return effects;
        // The cursor is untouched, so commands already played are not replayed if the same
        // identity pairs again.
        reg = new Registration(reg.deviceId, reg.secret, null, 0L);
        phase = Phase.PAIRING;
        effects.add(new Effect.ShowPairing(null, 0L));
        return effects;
    }

    /** Transient poll failure. Show a transient state; do not clear anything. */
    public synchronized List<Effect> onPollTransportFailed(String message) {
        List<Effect> effects = new ArrayList<>();
        // No state changes, so the next successful poll continues from the same phase and cursor.
        if (reg == null) return effects;
        effects.add(new Effect.ShowTransient(message));
        return effects;
    }

    /**
     * A user-initiated reset: wipes credentials and the delivery cursor, and
     * returns to the fresh-register phase.
     */
    public synchronized List<Effect> onUserReset() {
        List<Effect> effects = new ArrayList<>();
        this.reg = null;
        this.afterSeq = 0L;
        // Only ClearCredentials is emitted; no screen effect accompanies the reset.
        this.phase = Phase.REGISTERING;
        effects.add(new Effect.ClearCredentials());
        return effects;
    }
}
