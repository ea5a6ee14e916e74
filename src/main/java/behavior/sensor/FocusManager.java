/*
 * Tracks each EditText that gains or loses focus and builds one record per field. A record holds
 * the field's id, input type and text length, a count of changes made while it had focus, and its
 * last focus and blur times measured from the session's uptime start. FocusListener hears focus
 * moves as a global focus listener. As an Observer it hears text changes, so it only counts
 * changes once it is registered with the text-change source.
 */
package behavior.sensor;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import java.util.LinkedHashMap;
import java.util.Observable;
import java.util.Observer;

public class FocusManager {

    private final FocusListener focusListener = new FocusListener();

    public FocusListener getFocusListener() {
        return focusListener;
    }

    public String getEditFieldMetaData() {
        return focusListener.getRecord();
    }

    public void reset() {
        focusListener.reset();
    }

    private static class FieldRecord {
        int id;
        int inputType;
        int textLength;
        long changes = 0;
        /**
         * -1 marks a field that has not yet been focused or blurred.
         */
        long focusTime = -1;
        long blurTime = -1;
    }

    public static class FocusListener implements ViewTreeObserver.OnGlobalFocusChangeListener, Observer {

        /**
         * Insertion order keeps the records in the order fields were first seen. Views stay
         * strongly referenced here until reset.
         */
        private final LinkedHashMap<EditText, FieldRecord> fields = new LinkedHashMap<EditText, FieldRecord>();
        private EditText focusedField = null;

        /**
         * Id, input type and length are refreshed on every focus event or counted change. A record
         * therefore shows the values from the last such event, not from the moment it is read.
         */
        private FieldRecord recordOf(EditText editText) {
            FieldRecord field = fields.get(editText);
            if (field == null) {
                field = new FieldRecord();
                fields.put(editText, field);
            }
            field.id = editText.getId();
            field.inputType = editText.getInputType();
            field.textLength = editText.length();
            return field;
        }

        @Override
        public synchronized void onGlobalFocusChanged(View oldFocus, View newFocus) {
            long time = SystemClock.uptimeMillis() - SensorState.sessionUptimeMillis;
            if (oldFocus instanceof EditText) {
                recordOf((EditText) oldFocus).blurTime = time;
            }
            // Blur is stored before focus, and both use the same time value.
            if (newFocus instanceof EditText) {
                recordOf((EditText) newFocus).focusTime = time;
                focusedField = (EditText) newFocus;
            } else {
                // Focus moving to a non-EditText clears the tracked field, so changes made there
                // are not counted.
                focusedField = null;
            }
        }

        @Override
        public synchronized void update(Observable observable, Object changedField) {
            // This is an identity comparison. Changes to any field other than the currently
            // focused one are ignored.
            if (changedField == focusedField) {
                recordOf(focusedField).changes++;
            }
        }

        synchronized String getRecord() {
            StringBuilder record = new StringBuilder();
            for (FieldRecord field : fields.values()) {
                // Example: id 7, input type 129, length 6, 6 changes, focus at 1200 ms, blur at
                // 3400 ms gives "7,129,6,6," then the focus marker and 1200, a comma, then the
                // blur marker and 3400 with a closing ";".
                record.append(field.id).append(',')
                        .append(field.inputType).append(',')
                        .append(field.textLength).append(',')
                        .append(field.changes).append(',')
                        .append(SensorState.BEHAVIORAL_BIOMETRICS_FOCUS_EVENT).append(field.focusTime).append(',')
                        .append(SensorState.BEHAVIORAL_BIOMETRICS_BLUR_EVENT).append(field.blurTime).append(';');
            }
            return record.toString();
        }

        synchronized void reset() {
            // Only the records are cleared; the focused field is kept, so typing continues to
            // count after a reset.
            fields.clear();
        }
    }
}
