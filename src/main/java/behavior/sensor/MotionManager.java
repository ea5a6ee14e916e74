/*
 * Binds SensorCaptureManager to the device's default accelerometer; start, stop and data reads all
 * act on that one sensor.
 */
package behavior.sensor;

import android.app.Application;
import android.hardware.Sensor;

/**
 * Captures the accelerometer.
 */
public class MotionManager extends SensorCaptureManager {

    public MotionManager(Application application, InitListener initListener) {
        super(application, initListener, Sensor.TYPE_ACCELEROMETER);
    }
}
