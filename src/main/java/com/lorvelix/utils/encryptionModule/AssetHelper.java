/*
 * Builds and caches, per user type, an AES key and our public key for ECDH with a peer. init
 * resolves the type with parseManager. createFormatter then makes a fresh secp256r1 key pair,
 * agrees with the peer point, hashes the agreed value with SHA-256 and wraps it with our
 * compressed public key in a FormatterHelper. Dara and otp read the peer key from an asset file,
 * while push reads it from the secure store and also saves its result there so restoreFormatter
 * can reload it later. getFormatter hands out the cached value, clearFormatters resets memory and
 * removeStoredKeys resets storage.
 */
package com.lorvelix.utils.encryptionModule;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.NoSuchPaddingException;

import org.spongycastle.crypto.agreement.ECDHBasicAgreement;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECPrivateKeyParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.crypto.util.PrivateKeyFactory;
import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.interfaces.ECPublicKey;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.spec.ECParameterSpec;
import org.spongycastle.math.ec.ECCurve;
import org.spongycastle.math.ec.ECPoint;
import org.spongycastle.util.encoders.Base64;

/**
 * Caches one formatter per UserManager in static fields. Every instance and the React module share
 * them until clearFormatters clears them.
 */
public class AssetHelper {
    /**
     * Null until init or restoreFormatter sets it. Once set, init leaves it alone until
     * clearFormatters runs, even if the asset changes.
     */
    public static FormatterHelper daraFormatter;
    public static FormatterHelper otpFormatter;
    public static FormatterHelper pushFormatter;

    public void init(Context context, String userType) throws IOException, NoSuchPaddingException, InvalidKeyException, CertificateException, KeyStoreException, UnrecoverableKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        // A null or unknown userType falls back to dara, so "OTP" selects otp but "sms" quietly
        // uses the dara key.
        UserManager userManager = parseManager(userType != null ? userType : UserManager.dara.getValue());

        switch (userManager) {
            case dara:
                // The formatter is built only once per process, so later calls reuse the same key
                // pair instead of generating a new one each time.
                if (daraFormatter == null) {
                    // readAsset returns the asset's raw bytes as Base64, and computeSharedSecret
                    // decodes them back into a curve point.
                    daraFormatter = createFormatter(readAsset(userManager.getKeyName(), context));
                }
                break;
            case otp:
                // This is the same lazy build as dara, but from the asset named "key.ecc.secret".
                if (otpFormatter == null) {
                    otpFormatter = createFormatter(readAsset(userManager.getKeyName(), context));
                }
                break;
            case push:
                if (pushFormatter == null) {
                    // If a pair is already stored, restoreFormatter loads it into pushFormatter
                    // and nothing new is generated. It returns true only when both stored values
                    // exist.
                    if (restoreFormatter(context, userType)){
                        return;
                    }
                    // The push peer key comes from the key-store entry written by
                    // storePeerPublicKey, not from assets. Any read failure becomes an empty
                    // string here.
                    String publicKey = readPublicKey(userManager,context);
                    String storedPrefix = userManager.getStoredPrefix();
                    // The writes below run only after createFormatter returns, so a failure here
                    // leaves no partial pair in the store.
                    pushFormatter = createFormatter(publicKey);
                    // Persists the secret as Base64 and our compressed public key under the push
                    // prefix, so restoreFormatter can restore them after a restart.
                    SecureKeyStoreHelper.setPlainText(context,
                            storedPrefix + SHARED_KEY_SUFFIX,
                            Base64.toBase64String(pushFormatter.getSharedSecret()));
                    // This is written second. restoreFormatter needs both entries, so if this
                    // write fails, the stored shared key alone is ignored on restore.
                    SecureKeyStoreHelper.setPlainText(context,
                            storedPrefix + PUBLIC_KEY_SUFFIX,
                            pushFormatter.getPublicKey());
                }
                break;
        }
    }

    /**
     * Reloads a pair saved by init without generating keys. The stored shared key is the Base64 of
     * the SHA-256 output, so decoding it gives the 32-byte AES key directly. If both entries
     * exist, it overwrites any cached formatter for the type. If either is missing, it returns
     * false and leaves the cache unchanged.
     */
    public static boolean restoreFormatter(Context context, String userType) throws IOException, CertificateException, NoSuchPaddingException, InvalidKeyException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {

        UserManager userManager = parseManager(userType != null ? userType : UserManager.dara.getValue());

        String storedPrefix = userManager.getStoredPrefix();

        String publicKey = SecureKeyStoreHelper.getPlainText(context, storedPrefix + PUBLIC_KEY_SUFFIX);
        String privateKey = SecureKeyStoreHelper.getPlainText(context,  storedPrefix + SHARED_KEY_SUFFIX);

        if (publicKey != null && privateKey != null) {
            switch (userManager) {
                case dara:
                    daraFormatter = new FormatterHelper(Base64.decode(privateKey), publicKey);
                    break;
                case otp:
                    otpFormatter = new FormatterHelper(Base64.decode(privateKey), publicKey);
                    break;
                case push:
                    pushFormatter = new FormatterHelper(Base64.decode(privateKey), publicKey);
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Matches case-insensitively against the constant names, so "Push" becomes push. Null, or any
     * other name, yields dara rather than throwing.
     */
    private static UserManager parseManager(String userType) {
        if (userType == null) {
            return UserManager.dara;
        }
        try {
            return UserManager.valueOf(userType.toLowerCase());
        } catch (IllegalArgumentException e) {
            return UserManager.dara;
        }
    }

    /**
     * Deletes our stored pair and the peer key stored by storePeerPublicKey. Formatters already
     * cached in memory stay set.
     */
    public static void removeStoredKeys(Context context, String userType) {
        // For push this deletes "chapar-stored-publicKey", "chapar-stored-sharedKey" and the peer
        // entry "chapar.stored-publicKey".
        UserManager userManager = parseManager(userType != null ? userType : UserManager.dara.getValue());

        String storedPrefix = userManager.getStoredPrefix();
        SecureKeyStoreHelper.removeKey(context, storedPrefix + PUBLIC_KEY_SUFFIX);
        SecureKeyStoreHelper.removeKey(context, storedPrefix + SHARED_KEY_SUFFIX);
        SecureKeyStoreHelper.removeKey(context, userManager.getKeyName() + PUBLIC_KEY_SUFFIX);
    }

    /**
     * Appended to getStoredPrefix() for our own pair. The public-key suffix is also appended to
     * getKeyName() to name the peer key entry.
     */
    private static final  String SHARED_KEY_SUFFIX = "-sharedKey";
    private static final String PUBLIC_KEY_SUFFIX = "-publicKey";

    /**
     * Clears memory only. Stored entries survive, so a later push init restores the stored pair
     * instead of creating a new one.
     */
    public static void clearFormatters(){
        daraFormatter = null;
        otpFormatter = null;
        pushFormatter = null;
    }

    /**
     * Stores the peer public key that init reads for push, under getKeyName() + "-publicKey". For
     * push this must happen before init unless a pair is already stored.
     */
    public static void storePeerPublicKey(Context context, String userType, String publicKey) throws IOException, NoSuchPaddingException, InvalidKeyException, CertificateException, KeyStoreException, NoSuchProviderException, UnrecoverableKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        UserManager userManager = parseManager(userType != null ? userType : UserManager.dara.getValue());
        // Overwrites any earlier peer key for the type. It does not clear a stored push pair, so
        // init keeps restoring that pair until removeStoredKeys runs.
        SecureKeyStoreHelper.setPlainText(context, userManager.getKeyName() + PUBLIC_KEY_SUFFIX, publicKey);
    }

    /**
     * Returns null until init or restoreFormatter has filled the formatter for this type.
     */
    public static FormatterHelper getFormatter(String userType) {
        UserManager userManager = parseManager(userType != null ? userType : UserManager.dara.getValue());
        switch (userManager) {
            case dara:
                return daraFormatter;
            case otp:
                return otpFormatter;
            case push:
                return pushFormatter;
            default:
                return daraFormatter;
        }
    }

    // Reads an asset file and returns its contents Base64-encoded
    private String readAsset(String path,
                             Context context
    ) throws IOException {
        AssetManager asset = context.getAssets();

        byte[] buffer;
        try (InputStream is = asset.open(path)) {
            int size = is.available();

            buffer = new byte[size];

            is.read(buffer, 0, size);
        }

        // Base64 output lets asset keys go through the same decoding as key-store values in
        // createFormatter.
        return Base64.toBase64String(buffer);
    }

    private String readPublicKey(UserManager userManager,
                                 Context context
    ) {
        try {
            return SecureKeyStoreHelper.getPlainText(context, userManager.getKeyName()+PUBLIC_KEY_SUFFIX);
        }catch (Exception e){
            return "";
        }

    }

    /**
     * Each call makes a new key pair, so two calls with the same peer key give different secrets
     * and public keys. The argument must be a Base64-encoded secp256r1 point. The result holds a
     * 32-byte AES key and our 33-byte compressed public key in Base64.
     */
    public static FormatterHelper createFormatter(String base64PublicKey) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, IOException {
        // Add BouncyCastle as a security provider
        Security.addProvider(new BouncyCastleProvider());

        KeyPair keyPair = generateKeyPair();

        // Hashing turns the variable-length agreement value into exactly 32 bytes, which
        // LifecycleHelper uses as an AES-256 key.
        byte[] sharedSecretBytes = sha256(computeSharedSecret(base64PublicKey, keyPair));

        String publicKey = encodePublicKey(keyPair);

        return new FormatterHelper(sharedSecretBytes, publicKey);
    }

    /**
     * Re-parses our JCA private key as BouncyCastle parameters so that the curve and domain come
     * from our own key, and the peer point is decoded on that same curve. ECDHBasicAgreement
     * returns the x-coordinate of the shared point.
     */
    private static BigInteger computeSharedSecret(String publicKey, KeyPair keyPair) throws IOException {
        ECPrivateKeyParameters ecPrivateKeyParameters = (ECPrivateKeyParameters) PrivateKeyFactory.createKey(keyPair.getPrivate().getEncoded());

        ECCurve curve = ecPrivateKeyParameters.getParameters().getCurve();
        ECDomainParameters ecDomainParameters = ecPrivateKeyParameters.getParameters();

        byte[] peerKeyBytes = Base64.decode(publicKey);
        // decodePoint accepts both compressed (33-byte) and uncompressed (65-byte) encodings for
        // this curve.
        ECPoint peerPoint = curve.decodePoint(peerKeyBytes);

        ECPublicKeyParameters ecPublicKeyParameters = new ECPublicKeyParameters(peerPoint, ecDomainParameters);

        ECDHBasicAgreement agreement = new ECDHBasicAgreement();
        agreement.init(ecPrivateKeyParameters);
        return agreement.calculateAgreement(ecPublicKeyParameters);

    }

    private static String encodePublicKey(KeyPair keyPair) {
        ECPublicKey publicKeyECC = (ECPublicKey) keyPair.getPublic();


        // The true flag selects compressed form: one prefix byte plus the 32-byte x-coordinate, 33
        // bytes in all, which Base64 turns into 44 characters.
        byte[] q = publicKeyECC.getQ().getEncoded(true);

        byte[] x = Base64.encode(q);

        return new String(x);

    }

    private static KeyPair generateKeyPair() throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {
        // The "SC" provider is the one createFormatter registers just before this call.
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("ECDH", "SC");
        ECParameterSpec ecSpec = ECNamedCurveTable.getParameterSpec("secp256r1");
        keyGen.initialize(ecSpec);
        return keyGen.generateKeyPair();
    }

    private static byte[] sha256(BigInteger sharedSecret) {
        // toByteArray is signed. An x-coordinate with its top bit set gains a leading zero byte
        // (33 bytes), and one with leading zero bytes comes out shorter, yet the digest is 32
        // bytes in every case.
        final byte[] sharedSecretArray = sharedSecret.toByteArray();
        final SHA256Digest digester = new SHA256Digest();
        final byte[] returnValue = new byte[digester.getDigestSize()];
        digester.update(sharedSecretArray, 0, sharedSecretArray.length);
        digester.doFinal(returnValue, 0);
        return returnValue;
    }
}
