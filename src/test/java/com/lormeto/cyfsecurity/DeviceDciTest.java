/*
 * Robolectric tests of the device facts gathered by CYFManager's private managers, and of how DCI
 * configuration drives refresh timing and sensor data. part reads private manager fields by
 * reflection, and configuredSecondsAgo backdates the last configure time the same way. device sets
 * the biometric and fingerprint shadows, then restarts the SDK so the new managers see that
 * enrolment.
 */
package com.lormeto.cyfsecurity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowFingerprintManager;

import behavior.sensor.DeviceInfoManager;
import behavior.sensor.SystemInfoManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceDciTest {
    /**
     * refreshInterval is 5 seconds, so backdating the configure time by 6 seconds is what allows a
     * refresh below.
     */
    private static final String DSN = "{\"refreshInterval\":5,\"order\":[\"a\",\"b\"],\"jsSignals\":\"js-1\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    private CYFManager manager;

    private Object part(String name) throws Exception {
        Field field = CYFManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(manager);
    }

    private void configuredSecondsAgo(int seconds) throws Exception {
        Field field = CYFManager.class.getDeclaredField("lastConfigureTime");
        field.setAccessible(true);
        // Backdates rather than sleeps. seconds is widened to long before multiplying by 1000.
        field.set(manager, new Date(System.currentTimeMillis() - seconds * 1000L));
    }

    private void device(boolean enrolled) throws Exception {
        ShadowBiometricManager biometric = Shadow.extract(app.getSystemService(BiometricManager.class));
        biometric.setCanAuthenticate(enrolled);
        ShadowFingerprintManager fingerprint = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprint.setIsHardwareDetected(true);
        fingerprint.setHasEnrolledFingerprints(enrolled);
        // The restart comes after the shadow setup, so the managers built by initialize see this
        // state.
        manager = SdkTestSupport.start(true);
    }

    @Test
    @Config(qualifiers = "fr-rFR-w400dp-h700dp-xhdpi")
    public void managersGiveTheDeviceFacts() throws Exception {
        ShadowBuild.setModel("Model-Z");
        ShadowBuild.setBrand("Brand-Q");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "aid-7");
        // Level 21 of scale 50 is 42 percent, and the charging status appears as 1. These are the
        // last two fields of the expected device info.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 21)
                .putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        device(true);

        SystemInfoManager system = (SystemInfoManager) part("systemInfoManager");
        // Only the two sensors from addSensors are listed, accelerometer first, each entry led by
        // its type number.
        String[] sensors = system.getSensorData().split(";");
        assertEquals(2, sensors.length);
        assertTrue(sensors[0].startsWith(Sensor.TYPE_ACCELEROMETER + ","));
        assertTrue(sensors[1].startsWith(Sensor.TYPE_ROTATION_VECTOR + ","));
        // The qualifiers give 400 by 700 dp at xhdpi, density 2. That makes 800 by 1400 pixels at
        // 320 dpi, followed by the fr_FR locale.
        assertEquals("800,1400,320,fr_FR,42,1;", system.getDeviceInfo());
        assertTrue(system.getNewDeviceInfo().contains(",Brand-Q,Model-Z,"));
        assertTrue(system.getNewDeviceInfo().endsWith("," + Build.VERSION.SDK_INT + ";"));

        DeviceInfoManager device = (DeviceInfoManager) part("deviceInfoManager");
        assertEquals("Model-Z," + Build.HARDWARE + "," + Build.VERSION.RELEASE + "," + app.getPackageName() + ";",
                device.getCommonDeviceInfo());
        // The boolean decides whether the ANDROID_ID set above is appended after the brand.
        assertEquals(Build.VERSION.SDK_INT + ",Brand-Q,aid-7;", device.getAndroidSpecificDeviceInfo(true));
        assertEquals(Build.VERSION.SDK_INT + ",Brand-Q;", device.getAndroidSpecificDeviceInfo(false));
    }

    @Test
    public void biometricAndFingerprintFollowEnrolment() throws Exception {
        device(true);
        SystemInfoManager system = (SystemInfoManager) part("systemInfoManager");
        assertTrue(system.isBiometricEnabled());
        assertTrue(system.isFingerprintAvailableAndEnrolled());
        // device(false) restarts the SDK, so the manager field has to be read again.
        device(false);
        system = (SystemInfoManager) part("systemInfoManager");
        assertFalse(system.isBiometricEnabled());
        assertFalse(system.isFingerprintAvailableAndEnrolled());
    }

    @Test
    public void dciConfigurationReachesRefreshAndSensorData() throws Exception {
        manager = SdkTestSupport.start(true);
        SdkTestSupport.resumeActivity();
        manager.initializeDCIManager(app, DSN, "server-sig");
        assertTrue(manager.isDCIAvailable());
        assertArrayEquals(new String[] {"a", "b"}, manager.getDciManager().getOrder());
        assertEquals("js-1", manager.getDciManager().getJsSignals());
        // Just configured with a 5-second interval, so no refresh is allowed yet.
        assertFalse(manager.canRefreshDSC());
        configuredSecondsAgo(6);
        assertTrue(manager.canRefreshDSC());
        assertTrue(CYFMonitor.getSensorData().endsWith("server-sig"));
    }

    @Test
    public void malformedConfigurationLeavesDciUnavailable() throws Exception {
        manager = SdkTestSupport.start(true);
        manager.initializeDCIManager(app, DSN, "k");
        // Truncated JSON after a valid configuration must clear the earlier order and jsSignals
        // and block refresh even after the interval has passed.
        manager.initializeDCIManager(app, "{\"refreshInterval\":", "k");
        assertFalse(manager.isDCIAvailable());
        assertNull(manager.getDciManager().getOrder());
        assertNull(manager.getDciManager().getJsSignals());
        configuredSecondsAgo(6);
        assertFalse(manager.canRefreshDSC());
    }
}
