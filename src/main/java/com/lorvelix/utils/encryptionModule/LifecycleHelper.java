/*
 * Encrypts and decrypts strings with AES-GCM under the 32-byte key held by the formatter for a
 * user type. encrypt draws a random 12-byte IV per call and returns Base64 of the IV, ciphertext
 * and 128-bit tag. decrypt splits that same layout apart, so the two must agree on GCM_IV_LENGTH
 * and GCM_T_LENGTH.
 */
package com.lorvelix.utils.encryptionModule;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.util.encoders.Base64;

/**
 * AES-GCM using the key from AssetHelper.getFormatter. That formatter must already be set for the
 * type, by init or restoreFormatter.
 */
public class LifecycleHelper {

    // AES/GCM/NoPadding with 128-bit tag length and 12-byte IV
    private static final String ALGORITHM = "AES/GCM/NoPadding";

    private static final int GCM_IV_LENGTH = 12;
    /**
     * The tag length is in bits, so doFinal appends 16 bytes to each ciphertext.
     */
    private static final int GCM_T_LENGTH = 128;

    public static String encrypt(String text, String userType) throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {

        // A pair restored by restoreFormatter reaches here without createFormatter having
        // registered "SC".
        Security.addProvider(new BouncyCastleProvider());
        Cipher cipher = Cipher.getInstance(ALGORITHM, "SC");

        // A null formatter for this type makes this line throw a NullPointerException.
        SecretKeySpec secretKeySpec = new SecretKeySpec(AssetHelper.getFormatter(userType).getSharedSecret(), "AES");

        byte[] iv = new byte[GCM_IV_LENGTH];

        SecureRandom secureRandom = new SecureRandom();

        // GCM needs a fresh IV for each message under a fixed key. The IV travels in front of the
        // ciphertext so decrypt can read it back.
        secureRandom.nextBytes(iv);

        GCMParameterSpec spec = new GCMParameterSpec(GCM_T_LENGTH, iv);

        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, spec);

        byte[] encodedBytes = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));

        // For example, "hello" is 5 UTF-8 bytes, so doFinal returns 5 + 16 = 21 bytes. The buffer
        // is then 12 + 21 = 33 bytes, and the Base64 result is 44 characters.
        ByteBuffer byteBuffer = ByteBuffer.allocate(iv.length + encodedBytes.length);

        byteBuffer.put(iv);

        byteBuffer.put(encodedBytes);

        return new String(Base64.encode(byteBuffer.array()));
    }


    public static String decrypt(String encryptedValue, String userType) throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {

        Security.addProvider(new BouncyCastleProvider());
        Cipher cipher = Cipher.getInstance(ALGORITHM, "SC");

        SecretKeySpec secretKeySpec = new SecretKeySpec(AssetHelper.getFormatter(userType).getSharedSecret(), "AES");

        byte[] bytes = Base64.decode(encryptedValue);

        // The IV is taken from the first 12 decoded bytes. The rest, ciphertext plus tag, goes to
        // doFinal, which verifies the tag before returning plaintext.
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new GCMParameterSpec(GCM_T_LENGTH, bytes, 0, GCM_IV_LENGTH));

        byte[] resultBytes = cipher.doFinal(bytes, GCM_IV_LENGTH, bytes.length - GCM_IV_LENGTH);

        return new String(resultBytes);
    }
}
