/*
 * Drives the three lorvelix native modules from plain Java in a fixed order and prints each
 * promise's outcome. run() registers the key store provider and builds a ReactApplicationContext
 * whose current activity is a Robolectric activity. It collects the modules by name from their
 * packages, seeds the OTP preferences, and then goes through the calls. call() invokes each method
 * by reflection with a printing Promise appended and returns what that promise resolved. For the
 * push channel the example also plays the server's side: it makes a P-256 key pair, passes the
 * public key in, takes the module's public key back, derives the AES key in agreedKey() and
 * encrypts messages with encrypt().
 */
package com.lorvelix;

import android.app.Activity;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.ixnolin.mobile.otpapp.utils.OtpSharedPref;
import com.lorvelix.utils.deviceCheck.SettingsHelper;
import com.lorvelix.utils.encryptionModule.LoggerHelper;
import com.lorvelix.utils.migrationModule.MigrationPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.spec.ECNamedCurveParameterSpec;
import org.spongycastle.math.ec.ECPoint;
import org.spongycastle.util.encoders.Base64;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import devicekeystore.AndroidKeyStoreProvider;

/**
 * Does React Native's part for the three lorvelix modules, under Robolectric: builds the context
 * over the app with a current activity, takes the modules from their packages and calls their
 * methods as JavaScript would, printing what each promise resolves or rejects. The push server's
 * side of the key agreement is played here too.
 *
 * An example, not a test: it asserts nothing, and the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactModulesExample {
    /**
     * Parameters of the secp256r1 curve; its generator makes the peer's public key, and its curve
     * decodes the module's public key for the agreement.
     */
    private static final ECNamedCurveParameterSpec CURVE = ECNamedCurveTable.getParameterSpec("secp256r1");

    /**
     * Modules keyed by the name they report; a later module with the same name replaces an earlier
     * one.
     */
    private final Map<String, NativeModule> modules = new HashMap<>();

    @Test
    public void run() throws Exception {
        // On a device the system registers its key store; here the stand-in is registered instead.
        Security.addProvider(new AndroidKeyStoreProvider());
        Activity activity = Robolectric.setupActivity(Activity.class);
        ReactApplicationContext reactContext = new ReactApplicationContext(activity);
        // onHostResume sets the activity as the context's current activity.
        reactContext.onHostResume(activity);
        for (ReactPackage reactPackage : new ReactPackage[]{new MigrationPackage(), new LoggerHelper(), new SettingsHelper()}) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                modules.put(module.getName(), module);
            }
        }

        // What the OTP app stored when its card channel was activated.
        OtpSharedPref otpSharedPref = OtpSharedPref.getInstance(activity);
        otpSharedPref.setCardOtpSecretKey("card-secret");
        otpSharedPref.setCardOtpLength(6);
        otpSharedPref.setRefreshPeriod(30000);
        otpSharedPref.setOtpPinLength(4);
        // The four preference values are set before the MigrationModule calls; isEligibleToMigrate
        // runs before and after clear, so both answers are printed.
        call("MigrationModule", "getData");
        call("MigrationModule", "isEligibleToMigrate");
        call("MigrationModule", "clear");
        call("MigrationModule", "isEligibleToMigrate");

        call("JsonHelper", "deletePermission", "dara");
        call("JsonHelper", "deletePermission", "otp");
        // The value that fetchRole resolves for dara is decoded twice, once unchanged and once
        // with one character altered, so both outcomes are printed.
        String encrypted = call("JsonHelper", "fetchRole", "a secret for the dara server", "dara");
        call("JsonHelper", "decodeList", encrypted, "dara");
        call("JsonHelper", "decodeList", tamper(encrypted), "dara");

        // A 255-bit random number plus one lies in 1 to 2^255, all below the curve order, so it is
        // a nonzero private key in range.
        BigInteger peerPrivateKey = new BigInteger(255, new SecureRandom()).add(BigInteger.ONE);
        // The uncompressed encoding is 0x04 followed by the 32-byte x and y, 65 bytes in all,
        // passed in as Base64.
        String peerPublicKey = Base64.toBase64String(CURVE.getG().multiply(peerPrivateKey).getEncoded(false));
        call("JsonHelper", "buildLogInBackground", "push", peerPublicKey);
        // The value that deletePermission resolves for push is taken as the module's public key,
        // so it must be Base64 of an encoded point for agreedKey to decode it.
        String ourPublicKey = call("JsonHelper", "deletePermission", "push");
        byte[] peerKey = agreedKey(peerPrivateKey, ourPublicKey);
        // Messages are encrypted with the key derived on the server's side, so decodeList can only
        // succeed if the module derived the same key.
        call("JsonHelper", "decodeList", encrypt(peerKey, "sent by the push server"), "push");
        call("JsonHelper", "convertImageToBytes");
        call("JsonHelper", "inUser", "push");
        // No new key is agreed between the two push decodeList calls; both use peerKey, with
        // convertImageToBytes and inUser called in between.
        call("JsonHelper", "decodeList", encrypt(peerKey, "still agreed after the restore"), "push");
        call("JsonHelper", "syncOrder", "push");
        call("JsonHelper", "inUser", "push");

        // The SoundHelper arguments go in as Base64 of UTF-8 text, some as comma-separated lists,
        // and several methods are called both with a name that exists here, such as /proc or the
        // app's own package, and with one that does not.
        call("SoundHelper", "handleResponse");
        call("SoundHelper", "validateCache");
        call("SoundHelper", "mergeMetadata", base64("robolectric"));
        call("SoundHelper", "mergeMetadata", base64("no-such-build"));
        call("SoundHelper", "handleLogWrite", base64("/proc"));
        call("SoundHelper", "calculateSessionIfNeeded", base64("/proc"));
        call("SoundHelper", "createResponse", base64(activity.getPackageName() + ",no.such.app"));
        call("SoundHelper", "sendSession", base64("no.such.app"));
        call("SoundHelper", "decodeSession", base64("/no/such/file,/proc/version"));
        call("SoundHelper", "syncCache", base64("/no/such/file"));
    }

    /** The key that the push server agrees on from its private key and our public key. */
    public static byte[] agreedKey(BigInteger peerPrivateKey, String ourPublicKey) throws Exception {
        // Multiplies the module's public point by the peer's private key; normalize() gives affine
        // coordinates, and x serves as the shared secret.
        ECPoint shared = CURVE.getCurve().decodePoint(Base64.decode(ourPublicKey)).multiply(peerPrivateKey).normalize();
        // The key is SHA-256 of x as BigInteger.toByteArray, a minimal signed encoding: an x with
        // its top bit set gains a leading zero byte (33 bytes), and an x with leading zero bytes
        // loses them.
        return MessageDigest.getInstance("SHA-256").digest(shared.getAffineXCoord().toBigInteger().toByteArray());
    }

    /** What the push server sends: Base64 of a 12-byte IV, then the AES-GCM ciphertext and tag. */
    public static String encrypt(byte[] key, String text) throws Exception {
        // A fresh random 12-byte IV for each message; with a 128-bit tag the ciphertext is the
        // text's length plus 16 bytes.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // For "sent by the push server" (23 bytes) the buffer holds 12 + 23 + 16 = 51 bytes, which
        // encode to 68 Base64 characters.
        return Base64.toBase64String(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
    }

    /** The same text with one character of its ciphertext changed. */
    public static String tamper(String encrypted) {
        // With encrypt()'s layout the 12 IV bytes fill exactly 16 Base64 characters, so character
        // 20 begins the group for bytes 15 to 17 and alters byte 15, the fourth ciphertext byte;
        // swapping between 'A' and 'B' always changes it, and the text needs at least 21
        // characters.
        char changed = encrypted.charAt(20) == 'A' ? 'B' : 'A';
        return encrypted.substring(0, 20) + changed + encrypted.substring(21);
    }

    private static String base64(String list) {
        return java.util.Base64.getEncoder().encodeToString(list.getBytes(StandardCharsets.UTF_8));
    }

    /** Calls a module method as React Native does, with a promise last; returns what it resolved. */
    private String call(String moduleName, String methodName, Object... arguments) throws Exception {
        // An unknown module name gives null, and the getClass() call below throws.
        NativeModule module = modules.get(moduleName);
        // The promise goes last, after the given arguments, as the methods' trailing Promise
        // parameter expects.
        Object[] withPromise = new Object[arguments.length + 1];
        System.arraycopy(arguments, 0, withPromise, 0, arguments.length);
        // A one-element array lets the anonymous Promise store its result, since captured locals
        // must be effectively final; it stays null when the promise rejects or never settles.
        final String[] resolved = new String[1];
        final String label = moduleName + "." + methodName;
        withPromise[arguments.length] = new Promise() {
            @Override
            public void resolve(Object value) {
                resolved[0] = String.valueOf(value);
                System.out.println(label + " resolved: " + value);
            }

            @Override
            public void reject(String code, String message) {
                System.out.println(label + " rejected: " + code + " " + message);
            }

            @Override
            public void reject(String code, Throwable throwable) {
                System.out.println(label + " rejected: " + code + " " + throwable);
            }

            @Override
            public void reject(Throwable throwable) {
                System.out.println(label + " rejected: " + throwable);
            }
        };
        for (Method method : module.getClass().getMethods()) {
            // Methods are matched by name and by a parameter count that includes the promise: a
            // name with no match invokes nothing and returns null, every overload of that count is
            // invoked, and an argument of the wrong type makes invoke throw and ends run().
            if (method.getName().equals(methodName) && method.getParameterCount() == withPromise.length) {
                method.invoke(module, withPromise);
            }
        }
        return resolved[0];
    }
}
