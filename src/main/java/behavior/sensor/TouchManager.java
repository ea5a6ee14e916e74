/*
 * Records touches from one Android window as text. listen puts a TouchWindowCallback in front of
 * the window's existing callback and subscribes this object to it, so each dispatched touch
 * reaches update as a TouchEvent. update appends one phase,x,y,time entry and bumps the count. The
 * read and reset methods share that state under the same lock.
 */
package behavior.sensor;

import android.util.Pair;
import android.view.MotionEvent;
import android.view.Window;

import java.util.Observable;
import java.util.Observer;

public class TouchManager implements Observer {

    private StringBuilder record = new StringBuilder();
    private long touchEventsCount = 0;

    public void listen(Window window) {
        // The old callback is handed to the wrapper. Calling listen twice on one window therefore
        // wraps the first wrapper.
        TouchWindowCallback callback = new TouchWindowCallback(window.getCallback());
        window.setCallback(callback);
        callback.addObserver(this);
    }

    @Override
    public synchronized void update(Observable observable, Object data) {
        TouchEvent touch = (TouchEvent) data;
        MotionEvent event = touch.event;
        int index = event.getActionIndex();
        // Times are relative to the session start. For example, an event at 15000 ms uptime with
        // sessionUptimeMillis 12000 is stored as 3000.
        long time = event.getEventTime() - SensorState.sessionUptimeMillis;
        record.append(touch.phase).append(',')
                .append((int) event.getX(index)).append(',')
                .append((int) event.getY(index)).append(',')
                .append(time).append(';');
        touchEventsCount++;
        SensorState.lastEventTime = time;
        // The event is recycled here, so nothing may read it after update returns.
        event.recycle();
    }

    public synchronized Pair<String, Long> getSensorData() {
        String data = record.toString();
        return new Pair<String, Long>(data, (long) TraceEncoder.stringToInt(data));
    }

    public synchronized long getTotalTouchEventsCount() {
        return touchEventsCount;
    }

    public synchronized void reset() {
        record = new StringBuilder();
        touchEventsCount = 0;
    }
}
