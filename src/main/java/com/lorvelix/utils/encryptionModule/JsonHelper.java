/*
 * Exposes the key and cipher helpers to React Native as the module "JsonHelper", and each method
 * takes a manager string that parseManager resolves. The encrypt, decrypt and public-key methods
 * first run init on a new AssetHelper, which builds the static formatter only if it is missing.
 * They then read that formatter through LifecycleHelper or getFormatter. The other methods check
 * for or delete stored pairs, store the peer key, or clear the cache. Results and errors go back
 * through the Promise.
 */
package com.lorvelix.utils.encryptionModule;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class JsonHelper extends ReactContextBaseJavaModule {
    public JsonHelper(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "JsonHelper";
    }
    /**
     * Encrypts the plainText argument with the manager's shared key. init runs first so the
     * formatter exists. The result is Base64 of the IV followed by ciphertext and tag.
     */
    @ReactMethod
    public void fetchRole(String plainText, String manager, Promise promise) throws CertificateException, KeyStoreException, UnrecoverableKeyException {
        try {
            AssetHelper assetHelper = new AssetHelper();
            // getCurrentActivity() serves as the Context for both assets and the key store. It is
            // null when no activity is attached.
            assetHelper.init(getCurrentActivity(), manager);

            String result = LifecycleHelper.encrypt(plainText,manager);
            promise.resolve(result);
        } catch (IOException |
                 NoSuchPaddingException |
                 NoSuchAlgorithmException |
                 NoSuchProviderException |
                 InvalidAlgorithmParameterException |
                 InvalidKeyException |
                 IllegalBlockSizeException |
                 BadPaddingException e) {
            // Only the listed exceptions reject the promise. The three declared on the method, and
            // any runtime exception, propagate out instead.
            promise.reject("Encrypt Failed", e);
        }
    }

    @ReactMethod
    public void decodeList(String encryptedValue, String manager, Promise promise) throws CertificateException, KeyStoreException, UnrecoverableKeyException {
        try {
            AssetHelper assetHelper = new AssetHelper();
            assetHelper.init(getCurrentActivity(), manager);

            // Expects the Base64 form that fetchRole returns. A different key or altered data
            // fails the GCM tag check, and the BadPaddingException it throws rejects the promise.
            String result = LifecycleHelper.decrypt(encryptedValue, manager);
            promise.resolve(result);
        } catch (IOException |
                 NoSuchPaddingException |
                 NoSuchAlgorithmException |
                 NoSuchProviderException |
                 InvalidAlgorithmParameterException |
                 InvalidKeyException |
                 IllegalBlockSizeException |
                 BadPaddingException e) {
            promise.reject("Decrypt Failed", e);
        }
    }

    @ReactMethod
    public void deletePermission(String manager, Promise promise) throws InvalidKeyException, NoSuchPaddingException, CertificateException, KeyStoreException, UnrecoverableKeyException {
        try {
            AssetHelper assetHelper = new AssetHelper();
            assetHelper.init(getCurrentActivity(), manager);
            // Resolves with our own Base64 compressed public key, not the peer's.
            String result = AssetHelper.getFormatter(manager).getPublicKey();
            promise.resolve(result);
        } catch (IOException | InvalidAlgorithmParameterException | NoSuchAlgorithmException |
                 NoSuchProviderException e) {
            promise.reject("Public Key Failed", e);
        }
    }

    @ReactMethod
    public void inUser(String manager, Promise promise) throws IOException, InvalidKeyException, NoSuchPaddingException, CertificateException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
        try {
            // Resolves true only when both stored entries exist. Any exception, including a store
            // failure, resolves false rather than rejecting.
            boolean result = AssetHelper.restoreFormatter(getCurrentActivity(), manager);
            promise.resolve(result);
        } catch (  Exception e) {
            promise.resolve(false);
        }
    }


    @ReactMethod
    public void syncOrder( String manager, Promise promise) {
        // Clears storage only. The cached formatter stays, so encryption keeps working until
        // convertImageToBytes clears memory.
        AssetHelper.removeStoredKeys(getCurrentActivity(), manager);
        promise.resolve(true);
    }

    @ReactMethod
    public void buildLogInBackground(String manager, String publicKey, Promise promise) throws IOException, NoSuchPaddingException, InvalidKeyException, CertificateException, KeyStoreException, NoSuchProviderException, UnrecoverableKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        // Any exception from the store propagates out of this method rather than rejecting the
        // promise.
        AssetHelper.storePeerPublicKey(getCurrentActivity(), manager, publicKey);
        promise.resolve(true);
    }

    @ReactMethod
    public void convertImageToBytes( Promise promise) throws IOException, NoSuchPaddingException, InvalidKeyException, CertificateException, KeyStoreException, NoSuchProviderException, UnrecoverableKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        // Drops all three cached formatters. The next init rebuilds dara and otp with fresh key
        // pairs, and restores push from storage if a pair is stored there.
        AssetHelper.clearFormatters();
        promise.resolve(true);
    }
}
