/*
 * Opens AndroidKeyStore on every cipher() call. It reuses the AES key under a fixed alias when
 * that key accepts a nonce supplied by the caller; otherwise it deletes the key and generates a
 * 256-bit GCM key in its place. Any failure, including a stored entry that is not a SecretKey,
 * becomes a SecretStorageException.
 */
package org.telvenia.firetv.store;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Production {@link CredentialsStore.CipherProvider}: returns a {@link SecretCipher}
 * whose AES key is generated inside AndroidKeyStore. The key is created lazily on
 * first use and reused after that; on any keystore failure {@link #cipher()}
 * raises {@link CredentialsStore.SecretStorageException}.
 */
final class KeystoreSecretCipherProvider implements CredentialsStore.CipherProvider {

    /**
     * Changing the alias orphans the old key: blobs made with it no longer decrypt, and
     * CredentialsStore.load then wipes them.
     */
    private static final String ALIAS = "firetv_receiver_secret";
    private static final String PROVIDER = "AndroidKeyStore";

    @Override
    public SecretCipher cipher() throws CredentialsStore.SecretStorageException {
        try {
            KeyStore keyStore = KeyStore.getInstance(PROVIDER);
            SecretKey key = null;
            // AndroidKeyStore must be loaded, with null parameters, before its entries can be
            // read.
            keyStore.load(null);
            SecretKey existing = (SecretKey) keyStore.getKey(ALIAS, null);
            // After the deletion key stays null, so a replacement is generated under the same
            // alias; secrets encrypted with the deleted key can no longer be decrypted.
            if (existing != null && !supportsCallerSuppliedIv(existing)) {
                // A key that rejects a caller-supplied IV can't be used by
                // SecretCipher, so rotate the alias.
                keyStore.deleteEntry(ALIAS);
            } else {
                key = existing;
            }
            if (key == null) {
                KeyGenerator generator =
                        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
                // Randomized encryption is turned off because SecretCipher passes its own nonce to
                // Cipher.init, which the keystore would otherwise refuse.
                generator.init(new KeyGenParameterSpec.Builder(
                        ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .setRandomizedEncryptionRequired(false)
                        .build());
                key = generator.generateKey();
            }
            return new SecretCipher(key);
        } catch (Exception e) {
            throw new CredentialsStore.SecretStorageException("keystore unavailable", e);
        }
    }

    /**
     * Probes the key by initializing an AES/GCM encrypt with a caller-made 12-byte nonce and a
     * 128-bit tag, the same shape SecretCipher uses. A GeneralSecurityException means the key
     * refuses such parameters.
     */
    private static boolean supportsCallerSuppliedIv(SecretKey key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key,
                    new GCMParameterSpec(SecretCipher.TAG_BITS, new byte[SecretCipher.IV_BYTES]));
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }
}
