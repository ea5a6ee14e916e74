package behavior.sensor;

import android.app.Application;
import android.os.Build;

/**
 * The device facts as records: fields joined with "," and the entry ended with ";".
 */
public class DeviceInfoManager {
    private final DeviceInfo deviceInfo;

    public DeviceInfoManager(Application application) {
        deviceInfo = new DeviceInfo(application, null);
    }

    /** Model, hardware, OS version and app identifier. */
    public String getCommonDeviceInfo() {
        return deviceInfo.model() + "," + deviceInfo.hardWareType() + "," + deviceInfo.systemVersion() + ","
                + deviceInfo.appIdentifier() + ";";
    }

    /** SDK level and brand, and the Android ID when asked. */
    public String getAndroidSpecificDeviceInfo(boolean withAndroidId) {
        String info = Build.VERSION.SDK_INT + "," + Build.BRAND;
        if (withAndroidId) {
            info = info + "," + deviceInfo.androidId();
        }
        return info + ";";
    }
}
