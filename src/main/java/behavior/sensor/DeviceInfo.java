/*
 * Reads device and app facts on demand and caches nothing, so each call reads the value again.
 * Static helpers give the user agent and the Android ID of any context. The instance getters give
 * the OS release, model, hardware, install start time and app identifier for the held application.
 */
package behavior.sensor;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class DeviceInfo {
    private final Application application;
    private final String appIdentifier;

    public DeviceInfo(Application application, String appIdentifier) {
        this.application = application;
        this.appIdentifier = appIdentifier;
    }

    public static String getUserAgent() {
        // Returns the http.agent system property, which can be null when the runtime does not set
        // it.
        return System.getProperty("http.agent");
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String startTime() {
        return PreferencesUtil.installationTimestampDate(application);
    }

    public String systemVersion() {
        return Build.VERSION.RELEASE;
    }

    public String model() {
        return Build.MODEL;
    }

    public String hardWareType() {
        return Build.HARDWARE;
    }

    public String appIdentifier() {
        // A null identifier falls back to the package name; DeviceInfoManager always passes null,
        // so it always gets the package name.
        return appIdentifier != null ? appIdentifier : application.getPackageName();
    }

    public String androidId() {
        return getAndroidId(application);
    }
}
