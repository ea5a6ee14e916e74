/*
 * Robolectric tests for touch capture on a resumed activity's decor view. Each touch must still
 * reach the view's own listener and be recorded by the touch manager as "phase,x,y,time;". One
 * test pauses and resumes first, so one entry per touch shows the window callback is wrapped only
 * once. The other enables background recording and uses the manager's monitor to show that
 * recording happens off the dispatching thread. tearDown clears the static background flag so the
 * setting doesn't carry into later tests.
 */
package com.lormeto.cyfsecurity;

import static org.junit.Assert.assertEquals;

import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import behavior.sensor.SensorState;
import behavior.sensor.TouchManager;
import behavior.sensor.TouchWindowCallback;
import behavior.sensor.TraceEncoder;

@RunWith(RobolectricTestRunner.class)
public class TouchCaptureTest {
    private CYFManager manager;

    @Before
    public void setUp() throws Exception {
        manager = SdkTestSupport.start(true);
    }

    @After
    public void tearDown() throws Exception {
        Field enabled = TouchWindowCallback.class.getDeclaredField("backgroundEnabled");
        enabled.setAccessible(true);
        // The field is static, so passing null sets the class-wide value, which would otherwise
        // outlive this test instance.
        enabled.setBoolean(null, false);
    }

    /** A touch at time t after the session start; xy holds each pointer's x and y. */
    private static MotionEvent touch(int action, long t, float... xy) {
        // Two floats per pointer; pointer ids run from 0 to n - 1.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long start = SensorState.sessionUptimeMillis;
        // The down time is the session start and the event time is start + t, so the recorded time
        // is t itself. For example, t = 5 gives an entry ending in ",5".
        return MotionEvent.obtain(start, start + t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesPassOnToTheActivityAndAreRecorded() {
        View decor = SdkTestSupport.resumeActivity().pause().resume().get().getWindow().getDecorView();
        final List<Integer> passedOn = new ArrayList<>();
        // below the fields: the decor view itself handles them
        decor.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                passedOn.add(event.getActionMasked());
                return true;
            }
        });
        decor.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 10, 300));
        decor.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 6, 15, 310));
        decor.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 0x100, 7, 15, 310, 100, 400));
        decor.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 0x100, 8, 15, 310, 100, 400));
        decor.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 9, 15, 310));

        // These are masked actions: 0 down, 2 move, 5 pointer down, 6 pointer up, 1 up.
        assertEquals(List.of(0, 2, 5, 6, 1), passedOn);
        // once wrapped although resumed twice: one entry per touch; phases 2 down, 1 move, 3 up
        String record = "2,10,300,5;1,15,310,6;2,100,400,7;3,100,400,8;3,15,310,9;";
        Pair data = manager.getTouchManager().getSensorData();
        assertEquals(record, data.first);
        assertEquals((long) TraceEncoder.stringToInt(record), data.second);
        assertEquals(5L, manager.getTouchManager().getTotalTouchEventsCount());
        // This is the time of the final up event, relative to the session start.
        assertEquals(9L, SensorState.lastEventTime);
    }

    @Test
    public void backgroundTouchesAreRecordedOnTheTouchThread() throws Exception {
        manager.enableBackgroundTouchEvent();
        View decor = SdkTestSupport.resumeActivity().get().getWindow().getDecorView();
        TouchManager touches = manager.getTouchManager();
        // Java monitors are reentrant, so recording done inline on this thread would get past the
        // lock and the count would already be 1.
        synchronized (touches) { // the touch thread waits for the manager; the main thread would not
            decor.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 3, 40, 50));
            assertEquals(0L, touches.getTotalTouchEventsCount());
        }
        // Once the lock is released, the touch thread can record the entry; this polls until the
        // count rises.
        SdkTestSupport.await(() -> touches.getTotalTouchEventsCount() > 0);
        assertEquals("2,40,50,3;", touches.getSensorData().first);
    }
}
