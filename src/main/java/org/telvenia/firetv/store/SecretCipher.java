/*
 * Encrypts and decrypts short strings with AES/GCM under the given key, packing version, nonce and
 * ciphertext into one dot-separated text blob. encrypt draws a new nonce from the instance's
 * SecureRandom. decrypt checks the layout and lengths before handing the nonce and ciphertext to
 * the cipher, and every failure surfaces as CryptoException.
 */
package org.telvenia.firetv.store;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-GCM encryption for a small secret, with the key supplied by the caller.
 *
 * <p>This class is key-source-agnostic: it just encrypts/decrypts with whatever
 * {@link SecretKey} it is given. In production (see {@code CredentialsStore}) that
 * key lives in AndroidKeyStore; in a unit test a plain software AES key can stand in.
 *
 * <p>Representation: {@code v1.<nonce-b64url>.<ciphertext+tag-b64url>} (12-byte
 * nonce, 128-bit tag, unpadded base64url). A fresh random nonce is used per call,
 * and the GCM tag authenticates the ciphertext so tampering fails {@link #decrypt}
 * instead of returning garbage.
 */
public final class SecretCipher {

    private static final String VERSION = "v1";
    static final int IV_BYTES = 12;   // GCM standard nonce length
    static final int TAG_BITS = 128;  // GCM auth tag length

    private final SecretKey key;
    /**
     * One generator per instance, shared by all encrypt calls on it.
     */
    private final SecureRandom random = new SecureRandom();

    public SecretCipher(SecretKey key) {
        this.key = key;
    }

    /** Encrypts {@code plaintext} to a {@code v1.<iv>.<ct>} blob. */
    public String encrypt(String plaintext) throws CryptoException {
        byte[] iv = new byte[IV_BYTES];
        random.nextBytes(iv);
        byte[] ciphertext;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            // doFinal returns the ciphertext with the 16-byte tag appended; for example, a 10-byte
            // secret gives 26 bytes.
            ciphertext = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new CryptoException("encrypt failed", e);
        }
        // Example: the 12-byte nonce encodes to 16 characters and 26 bytes encode to 35. Base64url
        // never emits a dot, so the separators stay unambiguous.
        return VERSION + "." + b64(iv) + "." + b64(ciphertext);
    }

    /**
     * Decrypts a {@code v1} blob. Throws {@link CryptoException} for an unrecognized
     * encoding, malformed base64/nonce/tag length, or an authentication failure
     * (tampered ciphertext, or the wrong key).
     */
    public String decrypt(String encoded) throws CryptoException {
        // The -1 limit keeps trailing empty fields, so a blob ending in a dot still splits into
        // three parts and is rejected by the length checks rather than the part count. Null input
        // yields no parts and is reported as unrecognized.
        String[] parts = encoded == null ? new String[0] : encoded.split("\\.", -1);
        if (parts.length != 3 || !VERSION.equals(parts[0])) {
            throw new CryptoException("unrecognized encoding");
        }
        byte[] iv;
        byte[] ciphertext;
        // The URL decoder accepts the unpadded text and throws IllegalArgumentException on
        // characters outside its alphabet, which is reported as a malformed encoding.
        try {
            iv = b64decode(parts[1]);
            ciphertext = b64decode(parts[2]);
        } catch (IllegalArgumentException e) {
            throw new CryptoException("malformed encoding");
        }
        // The ciphertext must hold more than the 16 tag bytes, meaning at least one byte of
        // encrypted data.
        if (iv.length != IV_BYTES || ciphertext.length <= (TAG_BITS / 8)) {
            throw new CryptoException("malformed encoding");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A wrong key or any altered byte fails the tag check in doFinal with a
            // GeneralSecurityException.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("decrypt failed", e);
        }
    }

    private static String b64(byte[] in) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(in);
    }

    private static byte[] b64decode(String s) {
        return Base64.getUrlDecoder().decode(s);
    }

    /** Checked signal that encryption or decryption failed or the key is unusable. */
    public static final class CryptoException extends Exception {
        /**
         * The constructors are package-private, so only code in this package raises this
         * exception.
         */
        CryptoException(String message) {
            super(message);
        }

        CryptoException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
