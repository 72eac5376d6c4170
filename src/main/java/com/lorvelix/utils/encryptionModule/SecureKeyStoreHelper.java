/*
 * Encrypts strings with the public half of one RSA key pair, held in the AndroidKeyStore under a
 * fixed alias. The ciphertext is kept as Base64 in one private SharedPreferences file, one entry
 * per caller alias, and getPlainText decrypts that entry with the private key. setPlainText
 * creates the key pair on first use, so a stored entry always comes from an earlier setPlainText
 * call that had a key. removeKey drops only the stored entry and leaves the key pair in place.
 */
package com.lorvelix.utils.encryptionModule;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;

import org.spongycastle.util.encoders.Base64;

/**
 * Keeps values secret with an RSA key pair in the AndroidKeyStore provider: each value is
 * encrypted with the public key and kept as Base64 in private preferences under its alias. An
 * absent value reads as null.
 */
public class SecureKeyStoreHelper {
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "SecureKeyStoreHelper";
    private static final String PREFERENCES_NAME = "SecureKeyStore";
    /**
     * Encryption and decryption must use the same transformation, and its PKCS1 padding must be
     * the padding allowed when the key was generated.
     */
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    public static void setPlainText(Context context, String alias, String plainText) throws IOException, NoSuchPaddingException, InvalidKeyException, CertificateException, KeyStoreException, NoSuchProviderException, InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        KeyStore keyStore = loadKeyStore();
        // A key is generated only when the alias is missing, which keeps earlier entries readable;
        // a new pair would leave them undecryptable.
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEY_STORE);
            // The key is allowed to both encrypt and decrypt, and only with PKCS1 padding, which
            // is the padding TRANSFORMATION names.
            generator.initialize(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .build());
            generator.generateKeyPair();
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // Encryption needs only the public key, which is read from the certificate stored with the
        // pair.
        cipher.init(Cipher.ENCRYPT_MODE, keyStore.getCertificate(KEY_ALIAS).getPublicKey());
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        // Closing the CipherOutputStream runs the cipher's final step, so the bytes in encrypted
        // are complete only after this try block ends.
        try (OutputStream out = new CipherOutputStream(encrypted, cipher)) {
            out.write(plainText.getBytes(StandardCharsets.UTF_8));
        }
        // commit writes synchronously, so the entry is saved by the time the method returns.
        preferences(context).edit().putString(alias, Base64.toBase64String(encrypted.toByteArray())).commit();
    }

    public static String getPlainText(Context context, String alias) throws IOException, CertificateException, NoSuchPaddingException, InvalidKeyException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
        String stored = preferences(context).getString(alias, null);
        // A missing entry returns null before the key store is touched, so reading an unset alias
        // works even before any key exists.
        if (stored == null) {
            return null;
        }
        // No password is passed, because AndroidKeyStore entries take none.
        PrivateKey privateKey = (PrivateKey) loadKeyStore().getKey(KEY_ALIAS, null);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        try (InputStream in = new CipherInputStream(new ByteArrayInputStream(Base64.decode(stored)), cipher)) {
            byte[] buffer = new byte[256];
            // Reads in 256-byte chunks until the stream reports -1; the final decrypted bytes
            // arrive when the cipher reaches the end of its input.
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                plain.write(buffer, 0, read);
            }
        }
        // Decodes as UTF-8, matching how setPlainText turned the text into bytes.
        return new String(plain.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void removeKey(Context context, String alias) {
        preferences(context).edit().remove(alias).commit();
    }

    private static KeyStore loadKeyStore() throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // The AndroidKeyStore provider is loaded with null because it reads from no stream.
        keyStore.load(null);
        return keyStore;
    }

    private static SharedPreferences preferences(Context context) {
        // All three public methods use this one file, so every alias shares one namespace.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
