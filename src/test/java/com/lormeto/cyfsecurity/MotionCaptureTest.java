/*
 * Robolectric tests of the motion and orientation managers. They check what each sensor event
 * records, when init success or failure reaches the listener, and how events during a pause are
 * kept. They also check how builds validate stored data and reset full records. start resets and
 * initializes the SDK, with or without the two sensors, and installs a listener that counts
 * successes and keeps the failure text.
 */
package com.lormeto.cyfsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import behavior.sensor.OrientationManager;
import behavior.sensor.PowStore;
import behavior.sensor.TraceEncoder;
import behavior.sensor.Triple;

@RunWith(RobolectricTestRunner.class)
public class MotionCaptureTest {
    private int successes;
    private String failure;

    private CYFManager start(boolean withSensors) throws Exception {
        CYFManager manager = SdkTestSupport.start(withSensors);
        CYFMonitor.sdkListener = new CYFMonitor.SDKListener() {
            @Override
            public void onSDKInitSuccess() {
                successes++;
            }

            @Override
            public void onSDKInitFailure(String error) {
                failure = error;
            }
        };
        return manager;
    }

    /**
     * The Triple's first element is a Pair whose first element is the record text. The Triple's
     * second is that text's checksum and its third the event count.
     */
    private static String values(Triple data) {
        return (String) ((Pair) data.first).first;
    }

    @Test
    public void capturesBothSensorsAndBackgroundTimes() throws Exception {
        CYFManager manager = start(true);
        ActivityController<SdkTestSupport.FieldsActivity> activity = SdkTestSupport.resumeActivity();
        SdkTestSupport.sendSensorEvents(Sensor.TYPE_ACCELEROMETER, 3);
        // Three accelerometer events alone report nothing. The rotation-vector events that follow
        // bring exactly one success.
        assertEquals(0, successes);
        SdkTestSupport.sendSensorEvents(Sensor.TYPE_ROTATION_VECTOR, 2);
        SdkTestSupport.sendSensorEvents(Sensor.TYPE_ROTATION_VECTOR, 1);
        assertEquals(1, successes);

        Triple motion = manager.getMotionManager().getSensorData();
        String record = values(motion);
        // Three entries, each a time and three values. The last comes from event index 2, whose
        // values are 1.0, -1.0 and 9.8.
        assertTrue(record, record.matches("(-?\\d+,[-\\d.]+,[-\\d.]+,[-\\d.]+;){3}"));
        assertTrue(record, record.endsWith(",1.0,-1.0,9.8;"));
        assertEquals((long) TraceEncoder.stringToInt(record), motion.second);
        assertEquals(3L, motion.third);
        Triple orientation = manager.getOrientationManager().getSensorData();
        // The rotation-vector events were sent as 2 then 1, so orientation also counts 3.
        assertEquals(3L, orientation.third);
        assertEquals(3, values(orientation).split(";").length);

        activity.pause();
        // Nothing is recorded at the pause itself. An accelerometer event while paused leaves the
        // total at 3 but appears as one pair of numbers after resuming.
        assertEquals("", manager.getMotionManager().getBackgroundEvent());
        SdkTestSupport.sendSensorEvents(Sensor.TYPE_ACCELEROMETER, 1);
        activity.resume();
        assertEquals(3L, manager.getMotionManager().getTotalEventsCount());
        assertTrue(manager.getMotionManager().getBackgroundEvent().matches("-?\\d+,-?\\d+;"));
    }

    @Test
    public void deviceWithoutSensorsFailsInit() throws Exception {
        CYFManager manager = start(false);
        SdkTestSupport.resumeActivity();
        // Without sensors, init fails with an empty error text and neither manager has data.
        assertEquals("", failure);
        assertFalse(manager.getMotionManager().isDataAvailable());
        assertFalse(manager.getOrientationManager().isDataAvailable());
    }

    @Test
    public void unreliableAccuracyIsReported() throws Exception {
        OrientationManager orientation = start(true).getOrientationManager();
        assertFalse(orientation.isDataUnreliable());
        orientation.onAccuracyChanged(null, SensorManager.SENSOR_STATUS_UNRELIABLE);
        assertTrue(orientation.isDataUnreliable());
        // An unreliable accuracy report makes the Pair's second element end with 0.
        assertTrue(((String) ((Pair) orientation.getSensorData().first).second).endsWith(",0;"));
    }

    @Test
    public void buildStoresReliableDataAndResetsFullRecords() throws Exception {
        CYFManager manager = start(true);
        SdkTestSupport.resumeActivity();
        SdkTestSupport.sendSensorEvents(Sensor.TYPE_ACCELEROMETER, 15);
        build(manager);
        // 15 events are not enough for PowStore to hold valid data, and the 16th makes it valid.
        // 112 more, 128 in all, make the build clear the motion record and its count.
        assertFalse(PowStore.getInstance().isValid());
        SdkTestSupport.sendSensorEvents(Sensor.TYPE_ACCELEROMETER, 1);
        build(manager);
        assertTrue(PowStore.getInstance().isValid());
        assertEquals(16, manager.getMotionManager().getTotalEventsCount());
        SdkTestSupport.sendSensorEvents(Sensor.TYPE_ACCELEROMETER, 112);
        build(manager);
        assertEquals(0, manager.getMotionManager().getTotalEventsCount());
        assertEquals("", values(manager.getMotionManager().getSensorData()));
    }

    private static void build(CYFManager manager) {
        manager.getSensorData();
        // The main looper is idled so work the build left on it runs before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
