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

import io.ByteStreams;
import io.Closeables;
import internal.Intrinsics;

/**
 * AES-GCM for the config. Both directions use the layout 12-byte nonce followed by the ciphertext,
 * with the 16-byte tag at its end.
 */
public final class ConfigCrypto {
    public static final ConfigCrypto INSTANCE = new ConfigCrypto();
    private static final String AES_MODE = "AES/GCM/NoPadding";
    private static final int GCM_TAG_BITS = 128;
    private static final int NONCE_LENGTH = 12;
    private static final int KEY_LENGTH = 32;
    // Key share placeholders.
    private static final byte[] K1 = new byte[KEY_LENGTH];
    private static final byte[] K2 = new byte[KEY_LENGTH];
    private static final byte[] K3 = new byte[KEY_LENGTH];

    private ConfigCrypto() {
    }

    // The AES key is the XOR of the three key shares.
    private final byte[] deriveKey() {
        byte[] key = new byte[32];
        for (int i = 0; i < 32; i++) {
            key[i] = (byte) (K1[i] ^ K2[i] ^ K3[i]);
        }
        return key;
    }

    // Input layout: 12-byte nonce followed by the GCM ciphertext.
    public final byte[] decryptConfig(InputStream inputStream) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Intrinsics.checkNotNullParameter("input", inputStream);
        byte[] data;
        // The stream is closed after reading whether or not the read succeeds.
        try {
            data = ByteStreams.readBytes(inputStream);
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                Closeables.closeFinally(inputStream, th);
            }
        }
        inputStream.close();
        // 13 bytes is a nonce plus at least one byte. Input shorter than nonce plus tag still
        // fails inside doFinal.
        if (data.length < 13) {
            throw new IllegalArgumentException("Encrypted config is too short");
        }
        ByteStreams.checkToIndex(12, data.length);
        byte[] nonce = Arrays.copyOfRange(data, 0, 12);
        Intrinsics.checkNotNullExpressionValue("copyOfRange(...)", nonce);
        int length = data.length;
        ByteStreams.checkToIndex(length, data.length);
        byte[] cipherText = Arrays.copyOfRange(data, 12, length);
        Intrinsics.checkNotNullExpressionValue("copyOfRange(...)", cipherText);
        Cipher cipher = Cipher.getInstance(AES_MODE);
        // Mode 2 is Cipher.DECRYPT_MODE. The 128-bit tag must match GCM_TAG_BITS used when
        // encrypting, or the tag check fails with a BadPaddingException.
        cipher.init(2, new SecretKeySpec(deriveKey(), "AES"), new GCMParameterSpec(128, nonce));
        byte[] plainText = cipher.doFinal(cipherText);
        Intrinsics.checkNotNullExpressionValue("doFinal(...)", plainText);
        return plainText;
    }

    public final byte[] encryptConfig(byte[] plainText) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Intrinsics.checkNotNullParameter("plainText", plainText);
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        Cipher cipher = Cipher.getInstance(AES_MODE);
        // Mode 1 is Cipher.ENCRYPT_MODE. Each call takes a fresh random nonce, because GCM must
        // never reuse a nonce under one key.
        cipher.init(1, new SecretKeySpec(deriveKey(), "AES"), new GCMParameterSpec(GCM_TAG_BITS, nonce));
        byte[] cipherText = cipher.doFinal(plainText);
        Intrinsics.checkNotNull(cipherText);
        // 100 plaintext bytes give 12 + 100 + 16 = 128 output bytes.
        byte[] result = Arrays.copyOf(nonce, nonce.length + cipherText.length);
        System.arraycopy(cipherText, 0, result, nonce.length, cipherText.length);
        Intrinsics.checkNotNull(result);
        return result;
    }
}
