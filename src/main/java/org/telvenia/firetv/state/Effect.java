/*
 * Defines the closed set of effect values the state machine returns and the runner acts on; each
 * one is an immutable carrier of its final fields.
 */
package org.telvenia.firetv.state;

/** What the runner does about a decision of the state machine. */
public abstract class Effect {
    /**
     * The private constructor lets only the nested classes here extend Effect, so the listed
     * subclasses are the only kinds that can exist.
     */
    private Effect() {}

    public static final class ShowPairing extends Effect {
        public final String code; public final long expiresAtMs;
        public ShowPairing(String code, long expiresAtMs) { this.code = code; this.expiresAtMs = expiresAtMs; }
    }
    public static final class HidePairingCode extends Effect {}
    public static final class ShowPairedIdle extends Effect {}
    /**
     * Wraps the machine's Command as given.
     */
    public static final class Play extends Effect {
        public final PollStateMachine.Command command;
        public Play(PollStateMachine.Command command) { this.command = command; }
    }
    public static final class ShowError extends Effect {
        public final String message; public final boolean retryable;
        public ShowError(String message, boolean retryable) { this.message = message; this.retryable = retryable; }
    }
    public static final class ShowRevoked extends Effect {}
    public static final class ShowTransient extends Effect {
        public final String message;
        public ShowTransient(String message) { this.message = message; }
    }
    /**
     * Fields are public and set once, with no checks, so null values pass through as given.
     */
    public static final class PersistCredentials extends Effect {
        public final String deviceId, secret;
        public PersistCredentials(String deviceId, String secret) { this.deviceId = deviceId; this.secret = secret; }
    }
    public static final class ClearCredentials extends Effect {}
}
