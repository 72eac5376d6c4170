package com.lorvelix.utils.migrationModule;

import static com.lorvelix.ModuleCalls.settle;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.facebook.react.bridge.WritableMap;
import com.ixnolin.mobile.otpapp.TestSupport;
import com.ixnolin.mobile.otpapp.utils.OtpSharedPref;

import com.lorvelix.ModuleCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MigrationModuleTest {
    private OtpSharedPref pref;
    private MigrationModule module;

    @Before
    public void setUp() {
        pref = TestSupport.freshPreferences();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = (MigrationModule) ModuleCalls.moduleOf(new MigrationPackage(), activity);
    }

    @Test
    public void handsOverWhatActivationStored() throws Exception {
        pref.setModernOtpSecretKey("modern-secret");
        pref.setModernOtpLength(8);
        pref.setCardOtpSecretKey("card-secret");
        pref.setCardOtpLength(6);
        pref.setCardSecondOtpLength(5);
        pref.setRefreshPeriod(30000);
        pref.setOtpPinLength(4);
        assertEquals(Map.of("channels", List.of("CARD_SECOND_PASSWORD", "CARD_FIRST_PASSWORD", "MODERN_FIRST_PASSWORD"),
                "cardOtpSecretKey", "card-secret", "cardSecondPasswordOtpLength", 5, "cardFirstPasswordOtpLength", 6,
                "modernOtpSecretKey", "modern-secret", "modernOtpLength", 8, "refreshPeriod", 30000, "pinLength", 4),
                getData());
        assertEquals(true, settle(module::isEligibleToMigrate));

        assertEquals(null, settle(module::clear));
        assertEquals(false, settle(module::isEligibleToMigrate));
        assertEquals(Map.of("channels", List.of()), getData());
    }

    @Test
    public void leavesOutInactiveChannelsAndAbsentSettings() throws Exception {
        pref.setModernOtpSecretKey("modern-secret");
        pref.setModernOtpLength(8);
        pref.clearModernData();
        // A length without the shared card secret is no channel.
        pref.setCardSecondOtpLength(5);
        pref.setRefreshPeriod(30000);
        assertEquals(Map.of("channels", List.of(), "refreshPeriod", 30000), getData());
        assertEquals(false, settle(module::isEligibleToMigrate));

        pref.setCardOtpSecretKey("card-secret");
        pref.setCardOtpLength(6);
        pref.clearCardSecondData();
        assertEquals(Map.of("channels", List.of("CARD_FIRST_PASSWORD"), "cardOtpSecretKey", "card-secret",
                "cardFirstPasswordOtpLength", 6, "refreshPeriod", 30000), getData());
        assertEquals(true, settle(module::isEligibleToMigrate));
    }

    private Map<String, Object> getData() throws Exception {
        return ((WritableMap) settle(module::getData)).toHashMap();
    }
}
