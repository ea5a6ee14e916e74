/*
 * Collects system facts once, when setAll runs, and caches them for the getters; until then the
 * strings are empty and both flags are false. It captures the sensor list, the display, locale and
 * battery state, the build fields, and whether biometric authentication and enrolled fingerprints
 * are available. Biometric and fingerprint failures are logged and read as false. Other readers
 * can throw out of setAll.
 */
package behavior.sensor;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.BatteryManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.List;

/**
 * The system facts, gathered once by {@link #setAll(Application)}, each as a record:
 * fields joined with "," and each entry ended with ";".
 */
public class SystemInfoManager {
    private String sensorData = "";
    private String deviceInfo = "";
    private String newDeviceInfo = "";
    private boolean biometricEnabled;
    private boolean fingerprintEnrolled;

    /**
     * Every field is overwritten on each call, so a later call replaces all cached values.
     */
    public void setAll(Application app) {
        sensorData = readSensors(app);
        deviceInfo = readDevice(app);
        newDeviceInfo = readBuild();
        biometricEnabled = readBiometric(app);
        fingerprintEnrolled = readFingerprint(app);
    }

    /** One entry per sensor of the device: type, name, vendor. */
    public String getSensorData() {
        return sensorData;
    }

    /** Display width, height and density, locale, battery level (percent) and charging (1 or 0). */
    public String getDeviceInfo() {
        return deviceInfo;
    }

    /** The build: manufacturer, brand, model, device, product, board, hardware, build id, release, SDK level. */
    public String getNewDeviceInfo() {
        return newDeviceInfo;
    }

    public boolean isBiometricEnabled() {
        return biometricEnabled;
    }

    public boolean isFingerprintAvailableAndEnrolled() {
        return fingerprintEnrolled;
    }

    private static String readSensors(Application app) {
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // TYPE_ALL lists every sensor the device reports, not just those the SDK captures.
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        StringBuilder record = new StringBuilder();
        for (Sensor sensor : sensors) {
            record.append(sensor.getType()).append(',').append(sensor.getName()).append(',')
                    .append(sensor.getVendor()).append(';');
        }
        return record.toString();
    }

    private static String readDevice(Application app) {
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        // Only the first locale of the configured list is used.
        String locale = app.getResources().getConfiguration().getLocales().get(0).toString();
        int level = -1;
        int charging = 0;
        // Registering a null receiver returns the last sticky battery intent without keeping a
        // registration; it can be null.
        Intent battery = app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            // A missing scale defaults to 100, so the level is treated as already a percent.
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Example: level 45 on scale 50 gives 45 * 100 / 50 = 90. A missing level on scale 100
            // gives -1.
            level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / scale;
            int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery counts as charging, giving 1.
            if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) {
                charging = 1;
            }
        }
        // Example record: "1080,2340,440,en_US,90,1;".
        return metrics.widthPixels + "," + metrics.heightPixels + "," + metrics.densityDpi + "," + locale
                + "," + level + "," + charging + ";";
    }

    private static String readBuild() {
        return Build.MANUFACTURER + "," + Build.BRAND + "," + Build.MODEL + "," + Build.DEVICE + ","
                + Build.PRODUCT + "," + Build.BOARD + "," + Build.HARDWARE + "," + Build.ID + ","
                + Build.VERSION.RELEASE + "," + Build.VERSION.SDK_INT + ";";
    }

    private static boolean readBiometric(Application app) {
        try {
            // If the service is absent, a null return or an unsupported call throws, which is
            // caught and read as false.
            BiometricManager biometricManager = app.getSystemService(BiometricManager.class);
            return biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
        } catch (Exception e) {
            ExceptionLogger.logException(e);
            return false;
        }
    }

    private static boolean readFingerprint(Application app) {
        try {
            FingerprintManager fingerprintManager = app.getSystemService(FingerprintManager.class);
            // True only when fingerprint hardware exists and at least one fingerprint is enrolled.
            return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
        } catch (Exception e) {
            ExceptionLogger.logException(e);
            return false;
        }
    }
}
