/*
 * Binds SensorCaptureManager to the device's default rotation-vector sensor; start, stop and data
 * reads all act on it alone.
 */
package behavior.sensor;

import android.app.Application;
import android.hardware.Sensor;

/**
 * Captures the rotation vector.
 */
public class OrientationManager extends SensorCaptureManager {

    public OrientationManager(Application application, InitListener initListener) {
        super(application, initListener, Sensor.TYPE_ROTATION_VECTOR);
    }
}
