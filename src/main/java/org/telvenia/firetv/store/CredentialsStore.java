/*
 * Stores the receiver's device id, its secret and a pending pairing code with its deadline in one
 * SharedPreferences file, keeping the secret only as a SecretCipher blob. load, save and clear are
 * synchronized on the store, and each writes its changes through a single editor. load upgrades a
 * stored plaintext secret to the encrypted form. It wipes every key when decryption or key access
 * fails, so a later load finds no identity. The cipher is fetched from the provider on each load
 * or save, not at construction.
 */
package org.telvenia.firetv.store;

import android.content.Context;
import android.content.SharedPreferences;

import org.telvenia.firetv.state.PollEngine;

/**
 * Persists the receiver identity + pairing state and exposes it as the engine's
 * {@link PollEngine.CredentialsGateway}.
 *
 * <p>{@code deviceId} lives in plain prefs. The {@code receiverSecret} is stored
 * only as a blob produced by {@link SecretCipher}, using a key supplied by the
 * {@link CipherProvider} (in production an AES-256-GCM key generated inside
 * AndroidKeyStore). Keystore access is lazy: nothing is created or read at
 * construction.
 */
public final class CredentialsStore implements PollEngine.CredentialsGateway {

    /**
     * Name of the private preferences file; every key below lives in it.
     */
    private static final String PREFS = "firetv";

    private static final String KEY_DEVICE_ID = "deviceId";
    // Encrypted blob (v1.<nonce-b64>.<ciphertext-b64>) produced by SecretCipher.
    private static final String KEY_SECRET_ENC = "receiverSecretEnc";
    // Legacy plaintext key, retained only to read + migrate older installs.
    private static final String KEY_SECRET = "receiverSecret";
    private static final String KEY_PAIR_CODE = "pairingCode";
    private static final String KEY_PAIR_DEADLINE = "pairingDeadlineMs";

    private final SharedPreferences prefs;
    private final CipherProvider cipherProvider;

    /** Production constructor: prefs + an AndroidKeyStore-backed cipher provider. */
    public CredentialsStore(Context context) {
        // No keystore work happens here; the provider is only asked for a cipher inside load or
        // save.
        this(context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE),
                new KeystoreSecretCipherProvider());
    }

    /** Test seam: inject prefs and a cipher provider (e.g. a software AES key). */
    public CredentialsStore(SharedPreferences prefs, CipherProvider cipherProvider) {
        this.prefs = prefs;
        this.cipherProvider = cipherProvider;
    }

    /** Supplies the cipher used to encrypt/decrypt the receiver secret. */
    public interface CipherProvider {
        SecretCipher cipher() throws SecretStorageException;
    }

    /**
     * Loads stored credentials. A legacy plaintext secret is migrated to its
     * encrypted form and the plaintext key removed. Returns null when no
     * registered identity exists. Any crypto failure (or a plaintext secret
     * without a device id) wipes the stored credentials and returns null.
     */
    @Override
    public synchronized PollEngine.StoredCredentials load() {
        String deviceId = prefs.getString(KEY_DEVICE_ID, null);
        String plaintextSecret = prefs.getString(KEY_SECRET, null);
        String encoded = prefs.getString(KEY_SECRET_ENC, null);
        // A plaintext secret takes precedence over any encrypted blob, so an install holding both
        // is migrated again from the plaintext.
        if (plaintextSecret != null) {
            if (deviceId == null) {
                wipeKeys();
                return null;
            }
            try {
                String migrated = cipherProvider.cipher().encrypt(plaintextSecret);
                // One edit writes the blob and removes the plaintext key together. apply updates
                // the in-memory prefs at once and writes to disk in the background.
                prefs.edit().putString(KEY_SECRET_ENC, migrated).remove(KEY_SECRET).apply();
                // The migrated result carries the plaintext secret directly, with no pairing code
                // and a zero deadline.
                return new PollEngine.StoredCredentials(deviceId, plaintextSecret, null, 0L);
            } catch (SecretCipher.CryptoException | SecretStorageException e) {
                wipeKeys();
                return null;
            }
        }
        // Missing either value means no registration; nothing is wiped in this case.
        if (deviceId == null || encoded == null) return null;
        try {
            String secret = cipherProvider.cipher().decrypt(encoded);
            return new PollEngine.StoredCredentials(deviceId, secret,
                    prefs.getString(KEY_PAIR_CODE, null), prefs.getLong(KEY_PAIR_DEADLINE, 0L));
        } catch (SecretCipher.CryptoException | SecretStorageException e) {
            // A wrong key or a tampered blob removes all stored keys, so later loads return null
            // instead of failing again.
            wipeKeys();
            return null;
        }
    }

    /**
     * Persists the identity and pairing state, storing the secret only in its
     * encrypted form.
     */
    @Override
    public synchronized void save(String deviceId, String receiverSecret,
                                  String pendingPairingCode, long pendingPairingDeadlineMs) {
        // A provider failure propagates as SecretStorageException before any edit, leaving the
        // stored values unchanged.
        SecretCipher cipher = cipherProvider.cipher();
        String encoded;
        try {
            encoded = cipher.encrypt(receiverSecret);
        } catch (SecretCipher.CryptoException e) {
            throw new SecretStorageException("encrypt failed", e);
        }
        // Passing a null pending code to putString removes that key. The legacy plaintext key is
        // removed in the same edit.
        prefs.edit()
                .putString(KEY_DEVICE_ID, deviceId)
                .putString(KEY_SECRET_ENC, encoded)
                .remove(KEY_SECRET)
                .putString(KEY_PAIR_CODE, pendingPairingCode)
                .putLong(KEY_PAIR_DEADLINE, pendingPairingDeadlineMs)
                .apply();
    }

    /** Wipes the identity, secret and pairing state. */
    @Override
    public synchronized void clear() {
        prefs.edit()
                .remove(KEY_DEVICE_ID)
                .remove(KEY_SECRET)
                .remove(KEY_SECRET_ENC)
                .remove(KEY_PAIR_CODE)
                .remove(KEY_PAIR_DEADLINE)
                .apply();
    }

    /**
     * Removes the same keys as clear; it is called only from load, which already holds the lock.
     */
    private void wipeKeys() {
        prefs.edit().remove(KEY_DEVICE_ID).remove(KEY_SECRET).remove(KEY_SECRET_ENC)
                .remove(KEY_PAIR_CODE).remove(KEY_PAIR_DEADLINE).apply();
    }

    /** Unchecked signal that a cipher provider could not init or encrypt. */
    public static class SecretStorageException extends RuntimeException {
        public SecretStorageException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
