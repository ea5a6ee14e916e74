/*
 * Robolectric tests of CYFManager behaviour as seen through CYFMonitor.getSensorData, each on a
 * freshly started SDK with a resumed activity. buildWithEvents feeds equal numbers of
 * accelerometer and rotation-vector events and then builds, so each test chooses how much motion
 * data a build sees. The tests cover DCI status and fallback to stored data, decryption after a
 * key change, exception traces in LogBuffer, and ApiParamsManager with and without a network.
 */
package com.lormeto.cyfsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Base64;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import behavior.sensor.ApiParamsManager;
import behavior.sensor.ExceptionLogger;
import behavior.sensor.LogBuffer;
import behavior.sensor.PowStore;

@RunWith(RobolectricTestRunner.class)
public class CYFManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CYFManager manager;

    @Before
    public void setUp() throws Exception {
        manager = SdkTestSupport.start(true);
        SdkTestSupport.resumeActivity();
    }

    /**
     * Events go first and the build second, so count decides what this build sees. A count of 0
     * builds from the events already recorded.
     */
    private String buildWithEvents(int count) {
        SdkTestSupport.sendSensorEvents(Sensor.TYPE_ACCELEROMETER, count);
        SdkTestSupport.sendSensorEvents(Sensor.TYPE_ROTATION_VECTOR, count);
        return CYFMonitor.getSensorData();
    }

    @Test
    public void changedServerSignalSetsStatusAndFewEventsFallBackToStoredData() throws Exception {
        // With a new server signal and 20 events per sensor the expected status is 12. After
        // setting it back to 0, 130 events per sensor must leave it at 0.
        manager.initializeDCIManager(app, "{}", "signal-a");
        buildWithEvents(20);
        assertEquals(12, manager.getDciStatus());
        manager.setDciStatus(0);
        buildWithEvents(130);
        assertEquals(0, manager.getDciStatus());

        String stored = PowStore.getInstance().get();
        // With no new events, the result must start with what PowStore holds and end with the
        // signal given to initializeDCIManager.
        String fallback = buildWithEvents(0);
        assertTrue(fallback.startsWith(stored));
        assertTrue(fallback.endsWith("signal-a"));

        // A different signal string brings status 12 back.
        manager.initializeDCIManager(app, "{}", "signal-b");
        buildWithEvents(20);
        assertEquals(12, manager.getDciStatus());
    }

    @Test
    public void decryptStringUsesTheKeyTheDataWasBuiltWith() throws Exception {
        manager.initializeDCIManager(app, "{\"refreshInterval\":60,\"order\":[],\"jsSignals\":\"js-marker\"}", "");
        buildWithEvents(20);
        // The private key field is read by reflection to spot when encryptString has replaced it.
        // await is used because the replacement need not be visible at once.
        Field key = SensorDataBuilder.class.getDeclaredField("key");
        key.setAccessible(true);
        Object built = key.get(SensorDataBuilder.getInstance());
        manager.encryptString();
        SdkTestSupport.await(() -> key.get(SensorDataBuilder.getInstance()) != built);
        // After the key change, decryptString must still decrypt the earlier build, so the
        // jsSignals marker from the configuration reaches the log.
        manager.decryptString();
        SdkTestSupport.await(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("js-marker")));
    }

    @Test
    public void loggedExceptionReachesTheBufferUntilTheNextBuild() {
        ExceptionLogger.logException(new IllegalStateException("boom"));
        // LogBuffer.buffer holds the stack trace as unwrapped Base64, and one build empties it.
        String trace = new String(Base64.decode(LogBuffer.buffer, Base64.NO_WRAP));
        assertTrue(trace.contains("IllegalStateException: boom"));
        buildWithEvents(1);
        assertEquals("", LogBuffer.buffer);
    }

    @Test
    public void getParamsAnswersFromServerOrReportsNoInternet() throws Exception {
        final Object[] got = new Object[1];
        ApiParamsManager.CYFAPIManagerCallback callback = new ApiParamsManager.CYFAPIManagerCallback() {
            public void onFailure(String error) { got[0] = "failure " + error; }
            public void onNoInternet() { got[0] = "offline"; }
            public void onSuccess(JSONObject result) { got[0] = result; }
        };
        ApiParamsManager.getInstance().getParams(app, SdkTestSupport.server().baseUrl(), 0, callback);
        SdkTestSupport.await(() -> got[0] != null);
        JSONObject result = (JSONObject) got[0];
        // The test server answers with six parameters, one containing the device model.
        assertEquals(6, result.getJSONArray("parameters").length());
        assertTrue(result.getJSONArray("parameters").toString().contains(Build.MODEL));

        got[0] = null;
        // With no active network, getParams must report onNoInternet instead of a result or a
        // failure.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ApiParamsManager.getInstance().getParams(app, SdkTestSupport.server().baseUrl(), 0, callback);
        SdkTestSupport.await(() -> got[0] != null);
        assertEquals("offline", got[0]);
    }
}
