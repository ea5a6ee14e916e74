/*
 * Records one sensor's readings for the session. Each value event appends the session time and the
 * event's values. Each accuracy report appends the time and the accuracy level. Each gap between
 * stop and a later start is appended as a background interval. The first value event fires the
 * InitListener once. getSensorData returns both records with a hash of the values record and the
 * event count.
 */
package behavior.sensor;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.util.Pair;

/**
 * Records the events of one device sensor: each event's values and each accuracy report, with their times
 * from the session's uptime start.
 */
abstract class SensorCaptureManager implements SensorEventListener {

    private final InitListener initListener;
    private final SensorManager sensorManager;
    private final Sensor sensor;
    /**
     * Format per event: session ms followed by each value, as "t,v1,v2,v3;".
     */
    private StringBuilder valuesRecord = new StringBuilder();
    private StringBuilder accuracyRecord = new StringBuilder();
    private long eventCount = 0;
    private boolean dataUnreliable = false;
    private boolean hasMinEventCaptured = false;
    private boolean listening = false;
    /**
     * -1 means not stopped since the last start, so no background gap is pending.
     */
    private long stopUptimeMillis = -1;
    /**
     * Holds "stopTime,restartTime;" pairs in session ms, cleared whenever getBackgroundEvent reads
     * them.
     */
    private StringBuilder backgroundEvent = new StringBuilder();

    SensorCaptureManager(Application application, InitListener initListener, int sensorType) {
        this.initListener = initListener;
        this.sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
        // Null when the device lacks this sensor type; isDataAvailable reports that.
        this.sensor = sensorManager.getDefaultSensor(sensorType);
    }

    private static long sessionTime(long uptimeMillis) {
        return uptimeMillis - SensorState.sessionUptimeMillis;
    }

    public synchronized void start() {
        if (sensor == null) {
            // Starting without a sensor throws, so callers need isDataAvailable first.
            throw new IllegalStateException();
        }
        // A repeated start is ignored, so the listener is registered once.
        if (listening) {
            return;
        }
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        listening = true;
        // Example: session start at uptime 1000, stop at 5000, restart at 8000 appends
        // "4000,7000;".
        if (stopUptimeMillis >= 0) {
            backgroundEvent.append(sessionTime(stopUptimeMillis)).append(",")
                    .append(sessionTime(SystemClock.uptimeMillis())).append(";");
            stopUptimeMillis = -1;
        }
    }

    public synchronized void stop() {
        if (!listening) {
            return;
        }
        sensorManager.unregisterListener(this);
        listening = false;
        stopUptimeMillis = SystemClock.uptimeMillis();
    }

    /**
     * Only the values, accuracy and count are cleared. The first-event flag, unreliable flag and
     * background gaps remain, so the InitListener does not fire again after a reset.
     */
    public synchronized void reset() {
        valuesRecord = new StringBuilder();
        accuracyRecord = new StringBuilder();
        eventCount = 0;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean firstEvent;
        // The record is updated under the lock, but the listener is called after it is released.
        synchronized (this) {
            valuesRecord.append(sessionTime(SystemClock.uptimeMillis()));
            for (float value : event.values) {
                valuesRecord.append(",").append(value);
            }
            valuesRecord.append(";");
            eventCount++;
            firstEvent = !hasMinEventCaptured;
            hasMinEventCaptured = true;
        }
        if (firstEvent) {
            initListener.onInitSuccess();
        }
    }

    @Override
    public synchronized void onAccuracyChanged(Sensor changed, int accuracy) {
        accuracyRecord.append(sessionTime(SystemClock.uptimeMillis())).append(",").append(accuracy).append(";");
        // The flag reflects only the latest accuracy report; a later reliable report clears it.
        dataUnreliable = accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE;
    }

    public synchronized Triple<Pair<String, String>, Long, Long> getSensorData() {
        String values = valuesRecord.toString();
        // Returns the values and accuracy records, the values record's hash widened to long, and
        // the event count.
        return new Triple<Pair<String, String>, Long, Long>(new Pair<String, String>(values, accuracyRecord.toString()),
                (long) TraceEncoder.stringToInt(values), eventCount);
    }

    public synchronized long getTotalEventsCount() {
        return eventCount;
    }

    public synchronized boolean isDataUnreliable() {
        return dataUnreliable;
    }

    public boolean isDataAvailable() {
        return sensor != null;
    }

    public synchronized boolean updateHasMinEventCaptured() {
        return hasMinEventCaptured;
    }

    /**
     * Read-and-clear: each background gap is returned only once.
     */
    public synchronized String getBackgroundEvent() {
        String events = backgroundEvent.toString();
        backgroundEvent = new StringBuilder();
        return events;
    }
}
