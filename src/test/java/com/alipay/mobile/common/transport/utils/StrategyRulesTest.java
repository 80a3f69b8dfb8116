/*
 * Tests, under Robolectric, how transport strategies read the shared config center: the DTN switch
 * and shadow count per scene, host suffix matching, and the gray check against the device's
 * Android ID. Each test starts from a config with every item cleared.
 */
package com.alipay.mobile.common.transport.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.alipay.mobile.common.transport.config.DtnStrategy;
import com.alipay.mobile.common.transport.config.TransportConfigureItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StrategyRulesTest {
    /**
     * Singleton shared by all tests, so a value set in one test stays until setUp clears it.
     */
    private final Scenes.ConfigCenter config = Scenes.ConfigCenter.getInstance();

    @Before
    public void setUp() {
        AppContexts.setContext(RuntimeEnvironment.getApplication());
        // Nulls every configure item so that no test sees another test's leftover strings.
        for (TransportConfigureItem item : TransportConfigureItem.values()) {
            config.setString(item, null);
        }
    }

    @Test
    public void strategyIsReadFromItsOwnSceneAndInvalidJsonTurnsAllOff() {
        config.setString(TransportConfigureItem.DTN_CONFIG, "{\"switch\":true,\"shadowCount\":3}");
        assertTrue(DtnStrategy.isDtnSwitchOn(Scenes.SecondaryScene.get()));
        // The DTN config is seen only by the secondary scene; the primary scene still reads the
        // switch as off.
        assertFalse(DtnStrategy.isDtnSwitchOn(Scenes.PrimaryScene.get()));
        config.setString(TransportConfigureItem.DTN_CONFIG, "{\"switch\":true,");
        // Truncated JSON makes the whole strategy fall back: switch off and shadow count 0.
        assertFalse(DtnStrategy.isDtnSwitchOn(Scenes.SecondaryScene.get()));
        assertEquals(0, DtnStrategy.getShadowCount(Scenes.SecondaryScene.get()));
    }

    @Test
    public void hostRulesCompareTheLastLabelsIgnoringCase() {
        config.setString(TransportConfigureItem.DTN_HOST_RULES, "foo.org, example.com");
        // With count 2 only the last two labels are compared, ignoring case, and the space after
        // the comma does not stop example.com from matching.
        assertTrue(HostRules.DEFAULT.matches("a.b.EXAMPLE.com", 2));
        assertTrue(HostRules.DEFAULT.matches("foo.org", 2));
        assertFalse(HostRules.DEFAULT.matches("example.com.cn", 2));
        // A host with fewer labels than the count does not match.
        assertFalse(HostRules.DEFAULT.matches("com", 2));
        // With count 3 the tail b.example.com is not in the list.
        assertFalse(HostRules.DEFAULT.matches("a.b.example.com", 3));
    }

    @Test
    public void grayValueIsComparedWithTheDevicesBucket() {
        assertTrue(GrayChecker.isGray(AppEnv.Env.current(), "1"));
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-1");
        // Read after the Android ID is set, so the env reflects device-1.
        AppEnv.Env env = AppEnv.Env.current();
        assertFalse(GrayChecker.isGray(env, "66"));
        // For device-1 a value of 67 passes and 66 does not; surrounding spaces are trimmed first.
        assertTrue(GrayChecker.isGray(env, " 67 "));
        assertFalse(GrayChecker.isGray(env, null));
        assertFalse(GrayChecker.isGray(env, ""));
        // Null, empty and non-numeric values are not gray.
        assertFalse(GrayChecker.isGray(env, "half"));
    }
}
