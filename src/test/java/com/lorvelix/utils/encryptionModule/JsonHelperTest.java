package com.lorvelix.utils.encryptionModule;

import static com.lorvelix.ModuleCalls.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.lorvelix.ReactModulesExample;

import com.lorvelix.ModuleCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.spec.ECParameterSpec;
import org.spongycastle.util.encoders.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import devicekeystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class JsonHelperTest {
    private static final ECParameterSpec CURVE = ECNamedCurveTable.getParameterSpec("secp256r1");
    private Activity activity;
    private JsonHelper module;

    @Before
    public void setUp() {
        Security.addProvider(new AndroidKeyStoreProvider());
        AssetHelper.clearFormatters();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = (JsonHelper) ModuleCalls.moduleOf(new LoggerHelper(), activity);
    }

    @Test
    public void assetManagersAgreeKeysAndKeepTheirValuesApart() throws Exception {
        String daraKey = (String) settle(p -> module.deletePermission("dara", p));
        String otpKey = (String) settle(p -> module.deletePermission("otp", p));
        for (String key : new String[]{daraKey, otpKey}) {
            // 44 characters: 33 bytes, which a P-256 point has only when compressed.
            assertEquals(44, key.length());
            CURVE.getCurve().decodePoint(Base64.decode(key));
        }
        String encrypted = (String) settle(p -> module.fetchRole("for the dara server", "dara", p));
        assertEquals("for the dara server", settle(p -> module.decodeList(encrypted, "dara", p)));
        assertEquals("rejected Decrypt Failed", settle(p -> module.decodeList(ReactModulesExample.tamper(encrypted), "dara", p)));
        assertEquals("rejected Decrypt Failed", settle(p -> module.decodeList(encrypted, "otp", p)));

        // The key is agreed once and kept in memory until the cache is dropped.
        assertEquals(daraKey, settle(p -> module.deletePermission("dara", p)));
        assertEquals(true, settle(module::convertImageToBytes));
        assertNotEquals(daraKey, settle(p -> module.deletePermission("dara", p)));
    }

    @Test
    public void pushKeyIsAgreedWithThePeerStoredRestoredAndRemoved() throws Exception {
        BigInteger peerPrivateKey = BigInteger.valueOf(987654321987L);
        String peerPublicKey = Base64.toBase64String(CURVE.getG().multiply(peerPrivateKey).getEncoded(false));
        assertEquals(true, settle(p -> module.buildLogInBackground("push", peerPublicKey, p)));
        String ourKey = (String) settle(p -> module.deletePermission("push", p));
        byte[] peerKey = ReactModulesExample.agreedKey(peerPrivateKey, ourKey);
        assertEquals("from the peer", settle(p -> module.decodeList(ReactModulesExample.encrypt(peerKey, "from the peer"), "push", p)));
        assertEquals("to the peer", peerDecrypt(peerKey, (String) settle(p -> module.fetchRole("to the peer", "push", p))));
        SharedPreferences store = activity.getSharedPreferences("SecureKeyStore", Context.MODE_PRIVATE);
        for (Object stored : store.getAll().values()) {
            String kept = stored + new String(Base64.decode((String) stored), StandardCharsets.ISO_8859_1);
            assertFalse(kept, kept.contains(ourKey) || kept.contains(peerPublicKey));
        }

        // As after a restart: nothing in memory, no provider registered by an earlier agreement.
        assertEquals(true, settle(module::convertImageToBytes));
        Security.removeProvider("SC");
        assertEquals(true, settle(p -> module.inUser("push", p)));
        assertEquals(ourKey, settle(p -> module.deletePermission("push", p)));
        assertEquals("restored", settle(p -> module.decodeList(ReactModulesExample.encrypt(peerKey, "restored"), "push", p)));

        assertEquals(true, settle(p -> module.syncOrder("push", p)));
        assertEquals(false, settle(p -> module.inUser("push", p)));
        assertEquals(0, store.getAll().size());
        assertNull(SecureKeyStoreHelper.getPlainText(activity, "absent"));
    }

    @Test
    public void keyGenerationThatFailsRejects() throws Exception {
        // A provider under the name init registers that has no ECDH generator.
        Security.removeProvider("SC");
        Security.addProvider(new Provider("SC", "1.0", "no algorithms") {
        });
        try {
            assertEquals("rejected Public Key Failed", settle(p -> module.deletePermission("dara", p)));
        } finally {
            Security.removeProvider("SC");
        }
    }

    private static String peerDecrypt(byte[] key, String encrypted) throws Exception {
        byte[] bytes = Base64.decode(encrypted);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, bytes, 0, 12));
        return new String(cipher.doFinal(bytes, 12, bytes.length - 12), StandardCharsets.UTF_8);
    }
}
