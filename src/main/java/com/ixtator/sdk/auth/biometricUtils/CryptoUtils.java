/*
 * Encrypts and decrypts strings with a key derived from a text, packing the result into one base64
 * string. encode draws a fresh IV on every call, so the same input gives different output each
 * time. decode reads the IV back from the front of the data. GCM's 128-bit tag makes decode fail
 * on any changed byte.
 */
package com.ixtator.sdk.auth.biometricUtils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with the key SHA-256(keyMaterial). The text is base64 of a random 12-byte IV followed
 * by the ciphertext.
 */
public class CryptoUtils {
    private static final int IV_LENGTH = 12;

    /**
     * Returns null when encryption fails.
     */
    public static String encode(String plain, String keyMaterial) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new random IV per call is needed because GCM must never reuse an IV under the same
            // key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(keyMaterial), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Layout: 12 IV bytes, then the ciphertext with its 16-byte tag appended. A 5-byte
            // plain text gives 12 + 5 + 16 = 33 bytes, which is 44 base64 characters.
            byte[] result = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, result, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * Returns null for a null, malformed or tampered text, or another key material.
     */
    public static String decode(String encoded, String keyMaterial) {
        try {
            byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is read from the first 12 bytes. The rest, ciphertext plus tag, goes to
            // doFinal, which throws on a tag mismatch, and that throw becomes null.
            cipher.init(Cipher.DECRYPT_MODE, key(keyMaterial), new GCMParameterSpec(128, data, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(Arrays.copyOfRange(data, IV_LENGTH, data.length));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static SecretKeySpec key(String keyMaterial) throws GeneralSecurityException {
        // SHA-256 always yields 32 bytes, so the key is AES-256 whatever the length of the key
        // material.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyMaterial.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }
}
