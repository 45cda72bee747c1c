/*
 * Encrypts and decrypts configuration bytes with AES-GCM and rebuilds the key from three static
 * shares on every call. encryptConfig writes the nonce ahead of the ciphertext and tag. That is
 * the exact layout decryptConfig splits apart, so a blob decrypts only with the same shares and
 * tag length.
 */
package com.lorradex.platformer;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.io.ByteStreamsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ConfigCrypto {
    public static final ConfigCrypto INSTANCE = new ConfigCrypto();
    private static final String AES_MODE = "AES/GCM/NoPadding";
    private static final int GCM_TAG_BITS = 128;
    private static final int NONCE_LENGTH = 12;
    /**
     * 32 bytes means the derived key is used as AES-256.
     */
    private static final int KEY_LENGTH = 32;
    // Key share placeholders.
    private static final byte[] K1 = new byte[KEY_LENGTH];
    private static final byte[] K2 = new byte[KEY_LENGTH];
    private static final byte[] K3 = new byte[KEY_LENGTH];

    private ConfigCrypto() {
    }

    // The AES key is the XOR of the three key shares.
    private final byte[] deriveKey() {
        byte[] key = new byte[KEY_LENGTH];
        for (int i = 0; i < KEY_LENGTH; i++) {
            key[i] = (byte) (K1[i] ^ K2[i] ^ K3[i]);
        }
        return key;
    }

    // Input layout: 12-byte nonce followed by the GCM ciphertext.
    public final byte[] decryptConfig(InputStream inputStream) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Intrinsics.checkNotNullParameter(inputStream, "input");
        byte[] data;
        // Try-with-resources closes the caller's stream once it has been read, even if reading
        // throws.
        try (InputStream input = inputStream) {
            data = ByteStreamsKt.readBytes(input);
        }
        // 13 bytes is the nonce plus one byte; input shorter than the nonce plus the 16-byte tag
        // still passes here and is rejected by doFinal.
        if (data.length < 13) {
            throw new IllegalArgumentException("Encrypted config is too short");
        }
        byte[] nonce = Arrays.copyOfRange(data, 0, NONCE_LENGTH);
        byte[] cipherText = Arrays.copyOfRange(data, NONCE_LENGTH, data.length);
        Cipher cipher = Cipher.getInstance(AES_MODE);
        // The tag length must match the GCM_TAG_BITS used when encrypting, or the tag check fails
        // with a BadPaddingException.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(deriveKey(), "AES"), new GCMParameterSpec(GCM_TAG_BITS, nonce));
        // doFinal checks the tag first; a changed byte or a different key throws
        // AEADBadTagException, a BadPaddingException, and no plaintext is returned.
        return cipher.doFinal(cipherText);
    }

    public final byte[] encryptConfig(byte[] plainText) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Intrinsics.checkNotNullParameter(plainText, "plainText");
        byte[] nonce = new byte[NONCE_LENGTH];
        new SecureRandom().nextBytes(nonce);
        Cipher cipher = Cipher.getInstance(AES_MODE);
        // Each call takes a fresh random nonce, because GCM must never reuse a nonce under one key.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(deriveKey(), "AES"), new GCMParameterSpec(GCM_TAG_BITS, nonce));
        byte[] cipherText = cipher.doFinal(plainText);
        // The output is the nonce, then the ciphertext with its tag: a 100-byte input gives 116
        // bytes of ciphertext and a 128-byte result.
        byte[] result = Arrays.copyOf(nonce, nonce.length + cipherText.length);
        System.arraycopy(cipherText, 0, result, nonce.length, cipherText.length);
        return result;
    }
}
