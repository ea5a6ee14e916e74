/*
 * Watches EditText fields and, for every text change, records a classified key type, the session
 * time and the field id. It does not record the typed text. Each change also updates shared
 * last-action state in SensorState and notifies observers such as FocusListener. getSensorData
 * returns the record with its hash, and reset starts a new record.
 */
package behavior.sensor;

import android.content.Context;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.widget.EditText;

import java.util.Collections;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.WeakHashMap;

public class TextChangeManager {

    /**
     * A weak-keyed set lets destroyed fields be collected. It also makes listen skip a field it
     * already watches, so no second watcher is added.
     */
    private final Set<EditText> listenedFields = Collections.newSetFromMap(new WeakHashMap<EditText, Boolean>());
    private final Observable textChanges = new Observable() {
        @Override
        public void notifyObservers(Object changedField) {
            // Observable only notifies when its changed flag is set, so the flag is set before
            // every notification.
            setChanged();
            super.notifyObservers(changedField);
        }
    };
    private StringBuilder record = new StringBuilder();
    private long eventsCount = 0;

    public TextChangeManager(Context context) {
    }

    /**
     * Classifies a change by its counts. count 5 with before 0 is a paste. before 2 with count 3
     * is autocomplete. before 1 with count 0 is a backspace. A single ' ' is space, a single 'A'
     * is shift, and anything else, such as 'a', is others.
     */
    static int keyType(CharSequence text, int start, int before, int count) {
        if (count > 1 && before == 0) {
            return SensorState.KEY_TYPE_PASTE;
        }
        if (before > 0 && count > 0) {
            return SensorState.KEY_TYPE_AUTO_COMPLETE;
        }
        if (count == 0 && before > 0) {
            return SensorState.KEY_TYPE_BACKSPACE;
        }
        if (count == 1) {
            // With count 1, the character at start is the one just inserted.
            char typed = text.charAt(start);
            if (typed == ' ') {
                return SensorState.KEY_TYPE_SPACE;
            }
            if (Character.isUpperCase(typed)) {
                return SensorState.KEY_TYPE_SHIFT;
            }
        }
        return SensorState.KEY_TYPE_PASSWORD_OR_OTHERS;
    }

    public void listen(final EditText editText) {
        if (!listenedFields.add(editText)) {
            return;
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Exceptions are logged and not rethrown, so a failure here does not break the
                // host's text editing.
                try {
                    recordChange(editText.getId(), keyType(s, start, before, count));
                    textChanges.notifyObservers(editText);
                } catch (Exception e) {
                    ExceptionLogger.logException(e);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private synchronized void recordChange(int fieldId, int keyType) {
        long time = SystemClock.uptimeMillis() - SensorState.sessionUptimeMillis;
        // Record format per change: "keyType,sessionMs,fieldId;".
        record.append(keyType).append(',').append(time).append(',').append(fieldId).append(';');
        eventsCount++;
        // These shared values are overwritten on each change, so they always hold the latest
        // change from any field.
        SensorState.lastActionType = keyType;
        SensorState.lastEventTime = time;
    }

    public void setFocusListenerObserver(Observer focusListener) {
        textChanges.addObserver(focusListener);
    }

    public synchronized Pair<String, Long> getSensorData() {
        String data = record.toString();
        // The hash is computed from the same string returned, so they always match.
        return new Pair<String, Long>(data, (long) TraceEncoder.stringToInt(data));
    }

    public synchronized long getTotalEventsCount() {
        return eventsCount;
    }

    public synchronized void reset() {
        record = new StringBuilder();
        eventsCount = 0;
    }
}
