/*
 * Robolectric tests that edit the text fields of a resumed activity and check what the manager
 * records. For each edit they check the key type left in SensorState.lastActionType, the text
 * record string with the number TraceEncoder.stringToInt gives for it, the event count, and
 * per-field focus metadata read from the private focus manager. The last test checks that building
 * sensor data through CYFMonitor empties both the text record and the focus metadata.
 */
package com.lormeto.cyfsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.util.Pair;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import behavior.sensor.FocusManager;
import behavior.sensor.SensorState;
import behavior.sensor.TraceEncoder;

@RunWith(RobolectricTestRunner.class)
public class TextFocusCaptureTest {
    private CYFManager manager;
    private SdkTestSupport.FieldsActivity activity;

    @Before
    public void setUp() throws Exception {
        manager = SdkTestSupport.start(true);
        activity = SdkTestSupport.resumeActivity().get();
        // Resetting to -1 means a value left over from an earlier test can't satisfy an assertion.
        SensorState.lastActionType = -1;
    }

    /**
     * Replaces the characters from start to end of the first field and returns the key type
     * recorded for that change; callers rely on the watcher having run before replace returns.
     */
    private int edit(int start, int end, String with) {
        activity.first.getText().replace(start, end, with);
        return SensorState.lastActionType;
    }

    private String fieldMetaData() throws Exception {
        // focusManager is private in CYFManager, so reflection is the only way the test reaches
        // getEditFieldMetaData.
        Field focus = CYFManager.class.getDeclaredField("focusManager");
        focus.setAccessible(true);
        return ((FocusManager) focus.get(manager)).getEditFieldMetaData();
    }

    @Test
    public void typingIsRecordedWithoutTheCharacters() {
        manager.setTextListener(activity.first, activity); // listened to already: still one watcher
        edit(0, 0, "A");
        // Robolectric's clock does not advance on its own, so this matches the session-relative
        // time stamped during the edit.
        long time = SystemClock.uptimeMillis() - SensorState.sessionUptimeMillis;
        String record = "5," + time + ",1;"; // key type, time, field id
        Pair data = manager.getTextChangeManager().getSensorData();
        assertEquals(record, data.first);
        assertEquals((long) TraceEncoder.stringToInt(record), data.second);
        assertEquals(1L, manager.getTextChangeManager().getTotalEventsCount());
        assertEquals(SensorState.KEY_TYPE_SHIFT, SensorState.lastActionType);
        assertEquals(time, SensorState.lastEventTime);
    }

    @Test
    public void keyTypesFollowTheChange() {
        // Traced text: "a", "a ", "a B", "a B7", then "a B" and "B", "BXyz", "Bravo", "X". Any
        // removal counts as backspace, even of two characters; inserting several characters counts
        // as paste; replacing existing characters counts as auto complete.
        assertEquals(SensorState.KEY_TYPE_PASSWORD_OR_OTHERS, edit(0, 0, "a"));
        assertEquals(SensorState.KEY_TYPE_SPACE, edit(1, 1, " "));
        assertEquals(SensorState.KEY_TYPE_SHIFT, edit(2, 2, "B"));
        assertEquals(SensorState.KEY_TYPE_PASSWORD_OR_OTHERS, edit(3, 3, "7"));
        assertEquals(SensorState.KEY_TYPE_BACKSPACE, edit(3, 4, ""));
        assertEquals(SensorState.KEY_TYPE_BACKSPACE, edit(0, 2, "")); // "B"
        assertEquals(SensorState.KEY_TYPE_PASTE, edit(1, 1, "Xyz"));
        assertEquals(SensorState.KEY_TYPE_AUTO_COMPLETE, edit(1, 4, "ravo"));
        assertEquals(SensorState.KEY_TYPE_AUTO_COMPLETE, edit(0, 5, "X"));
    }

    @Test
    public void focusMovesAreRecordedWithEachFieldsChanges() throws Exception {
        // Field 1 ends with length 3 after two changes; the later "e" leaves it at 3, so length is
        // taken only from changes made while focused.
        edit(0, 0, "ab"); // the first field has the focus since the resume
        edit(2, 2, "c");
        long moved = SystemClock.uptimeMillis() - SensorState.sessionUptimeMillis;
        activity.second.requestFocus();
        activity.second.getText().append("d");
        activity.first.getText().append("e"); // not focused: not counted
        int type = activity.first.getInputType();
        // id, input type, length, changes, focus and blur time (-1: none yet)
        String meta = "1," + type + ",3,2,\\d+," + moved + ";2," + type + ",1,1," + moved + ",-1;";
        assertTrue(fieldMetaData(), fieldMetaData().matches(meta));
    }

    @Test
    public void aSensorDataBuildResetsTextAndFocus() throws Exception {
        edit(0, 0, "a");
        // A single build of the payload is expected to clear text events, their count and all
        // field metadata.
        CYFMonitor.getSensorData();
        assertEquals("", manager.getTextChangeManager().getSensorData().first);
        assertEquals(0L, manager.getTextChangeManager().getTotalEventsCount());
        assertEquals("", fieldMetaData());
    }
}
