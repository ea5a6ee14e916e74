/*
 * Runs the SDK the way a host app would, with Robolectric standing in as the device and
 * SdkTestSupport supplying sensors, a local server and an activity with two text fields. It sets
 * the init listener, initializes against the server, feeds accelerometer and rotation-vector
 * events, then a tap, then typing into each field in turn. It prints the assembled sensor data. It
 * then asks ApiParamsManager for parameters and blocks until one of the callbacks reports.
 */
import android.app.Application;
import android.hardware.Sensor;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.lormeto.cyfsecurity.CYFMonitor;
import com.lormeto.cyfsecurity.SdkTestSupport;
import com.lormeto.cyfsecurity.SdkTestSupport.FieldsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import behavior.sensor.ApiParamsManager;

/**
 * What an app does with the SDK, run under Robolectric as its host. Not one of the tests:
 * mvn -B test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport.addSensors();
        // The listener is assigned before initialize so any init outcome reported during or after
        // that call reaches it.
        CYFMonitor.sdkListener = new CYFMonitor.SDKListener() {
            public void onSDKInitSuccess() { System.out.println("listener: onSDKInitSuccess"); }
            public void onSDKInitFailure(String error) { System.out.println("listener: onSDKInitFailure " + error); }
        };
        CYFMonitor.initialize(app, SdkTestSupport.server().baseUrl());

        FieldsActivity activity = SdkTestSupport.resumeActivity().get();
        // These are the two sensor types that MotionManager and OrientationManager capture.
        SdkTestSupport.sendSensorEvents(Sensor.TYPE_ACCELEROMETER, 20);
        SdkTestSupport.sendSensorEvents(Sensor.TYPE_ROTATION_VECTOR, 20);

        long now = SystemClock.uptimeMillis();
        // The down and up share a down time; the up comes 80 ms later and 2 px right, 1 px down,
        // forming a short tap.
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 60, 0));
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 42, 61, 0));
        // Focus moves before each append, so the change lands on the focused field, which is the
        // only kind FocusListener.update counts.
        activity.first.requestFocus();
        activity.first.append("Hello world");
        activity.second.requestFocus();
        activity.second.append("secret");

        System.out.println("sensor data: " + CYFMonitor.getSensorData());

        // A one-element array lets the anonymous callback store a result that this thread can read
        // afterwards.
        final Object[] got = new Object[1];
        ApiParamsManager.getInstance().getParams(app, SdkTestSupport.server().baseUrl(), 0,
                new ApiParamsManager.CYFAPIManagerCallback() {
                    public void onFailure(String error) { got[0] = "onFailure " + error; }
                    public void onNoInternet() { got[0] = "onNoInternet"; }
                    public void onSuccess(JSONObject result) { got[0] = "onSuccess " + result; }
                });
        // Blocks until any of the three callbacks has stored its message.
        SdkTestSupport.await(() -> got[0] != null);
        System.out.println("getParams: " + got[0]);
    }
}
