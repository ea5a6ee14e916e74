/*
 * Test helpers that run the same initialize call an app makes. resetSdk clears CYFManager's init
 * flags and seen windows by reflection, and resets PowStore, LogBuffer, SensorState and the
 * listener. start optionally adds the two sensors, then initializes against one shared
 * ParamsServer. resumeActivity, sendSensorEvents and await let tests drive an activity, feed
 * sensor events and wait for work on other threads.
 */
package com.lormeto.cyfsecurity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import behavior.sensor.LogBuffer;
import behavior.sensor.PowStore;
import behavior.sensor.SensorState;
import paramsserver.ParamsServer;

/** Starts the SDK as an app does, on a fresh state: Robolectric keeps static state between tests. */
public class SdkTestSupport {
    /**
     * Created on first use and kept for the whole run, so every test sees the same base URL.
     */
    private static ParamsServer server;

    /**
     * A minimal activity with two EditText fields, ids 1 and 2, in a LinearLayout.
     */
    public static class FieldsActivity extends Activity {
        public EditText first;
        public EditText second;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            first = new EditText(this);
            first.setId(1);
            second = new EditText(this);
            second.setId(2);
            layout.addView(first);
            layout.addView(second);
            setContentView(layout);
        }
    }

    public static ParamsServer server() throws IOException {
        if (server == null) {
            server = new ParamsServer();
        }
        return server;
    }

    public static void resetSdk() throws Exception {
        for (String flag : new String[] {"systemInfoInitialized", "backgroundEventInitialized",
                "additionalManagerInitialized", "dciManagerInitialized"}) {
            Field field = CYFManager.class.getDeclaredField(flag);
            field.setAccessible(true);
            // The flags are static, so null is passed as the target object.
            field.setBoolean(null, false);
        }
        Field windows = CYFManager.class.getDeclaredField("seenWindowHashes");
        windows.setAccessible(true);
        ((ArrayList) windows.get(null)).clear();
        PowStore.getInstance().put(null, "");
        LogBuffer.reset();
        SensorState.reset();
        CYFMonitor.sdkListener = null;
    }

    public static CYFManager start(boolean withSensors) throws Exception {
        resetSdk();
        if (withSensors) {
            // Sensors must exist before initialize, which is where the managers look for them.
            // Without them init reports failure.
            addSensors();
        }
        CYFMonitor.initialize(RuntimeEnvironment.getApplication(), server().baseUrl());
        return CYFMonitor.getCYFManager();
    }

    /** The device's accelerometer and rotation-vector sensor. */
    public static void addSensors() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
    }

    public static ActivityController<FieldsActivity> resumeActivity() {
        // setup runs create, start and resume, so the lifecycle callbacks attach listeners to this
        // activity's window.
        return Robolectric.buildActivity(FieldsActivity.class).setup();
    }

    /** Waits, a bounded time, for work on other threads, running the main looper's posts meanwhile. */
    public static void await(Callable<Boolean> done) throws Exception {
        // Checks at most 100 times, 50 ms apart, for about five seconds, idling the main looper
        // after each sleep. The final assert fails the test on timeout.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    public static void sendSensorEvents(int sensorType, int count) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensors.getDefaultSensor(sensorType);
        for (int i = 0; i < count; i++) {
            // Event i has timestamp i ms, given in nanoseconds, and values i*0.5, 1-i and 9.8. For
            // example, i=2 gives 1.0, -1.0 and 9.8, and i restarts at 0 on every call.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                    .setTimestamp(i * 1000000L).setValues(new float[] {i * 0.5f, 1f - i, 9.8f}).build(), sensor);
        }
    }
}
