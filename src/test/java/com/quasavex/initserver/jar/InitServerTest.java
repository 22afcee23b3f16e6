package com.quasavex.initserver.jar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quasavex.hummingbirdsvc.HbDeviceInfo;
import com.quasavex.initserver.InitServerProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the SDK's host is Unity's app
public class InitServerTest {
    @Test
    public void aGeneratedSerialIsStoredAndReadBackAndUrlsFallBackToTheCommonSuffix() {
        InitServerProvider provider = new InitServerProvider();
        ShadowContentResolver.registerProviderInternal(InitServerProvider.SN_AUTHORITY, provider);
        ShadowContentResolver.registerProviderInternal(InitServerProvider.SETTING_AUTHORITY, provider);
        provider.settings.put("PMS", "https://pms.example");
        ShadowSystemProperties.override("ro.serialno", "");
        InitServer.init(RuntimeEnvironment.getApplication());

        String sn = InitServer.getSNCode();
        assertTrue(sn, sn.matches("JD\\d{15}"));
        assertEquals(sn, InitServer.getSNCode());
        assertEquals(1, provider.snRows.size());
        assertEquals("https://pms.example", InitServer.GetUrlWithSuffix("CN", "PMS"));
    }

    @Test
    public void rssiOfTheSameControllerIsAveraged() {
        HbDeviceInfo first = new HbDeviceInfo();
        first.setDeviceMacAddress("AA:01");
        first.setScanCount(1);
        first.setSumDeviceRssi(-60);
        HbDeviceInfo again = new HbDeviceInfo();
        again.setDeviceMacAddress("AA:01");
        again.setDeviceRssi(-71);
        first.updateExistDeviceRssi(again);
        assertEquals(-65, first.getDeviceRssi());
    }
}
