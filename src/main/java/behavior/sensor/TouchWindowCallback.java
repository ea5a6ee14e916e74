/*
 * Wraps an existing Window.Callback, forwarding every callback unchanged; for touch events it also
 * notifies java.util.Observable observers with a TouchEvent built from a copy of the event.
 * dispatchTouchEvent maps the action to a phase, and emitTouchEvent sets the SensorState touch
 * flags and notifies observers either inline or on a shared HandlerThread. The wrapped callback's
 * return value is always passed back, so whether an event counts as consumed does not change.
 */
package behavior.sensor;

import android.os.Handler;
import android.os.HandlerThread;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.Observable;

public class TouchWindowCallback extends Observable implements Window.Callback {

    private static final String tag = "TouchListener";
    /**
     * A single thread for the whole process, started by the first constructor that runs while
     * background delivery is enabled; the isAlive check prevents a second start.
     */
    private static final HandlerThread touchThread = new HandlerThread(StringDecoder.decode(""));
    /**
     * Background delivery needs this set before a TouchWindowCallback is constructed; if it is set
     * later and no thread is running, emitTouchEvent keeps notifying inline.
     */
    private static boolean backgroundEnabled = false;
    private final Window.Callback wrappedCallback;

    TouchWindowCallback(Window.Callback wrappedCallback) {
        this.wrappedCallback = wrappedCallback;
		if (backgroundEnabled && !touchThread.isAlive()) {
			touchThread.start();
		}
    }

    /**
     * The posted path notifies observers on touchThread, after dispatch has moved on, while the
     * inline path notifies before the wrapped callback sees the event. Observable notifies only
     * after setChanged, so both paths call it first. The try covers only the posting or the inline
     * notification, and errors are logged so touch dispatch continues.
     */
    private void emitTouchEvent(final MotionEvent event, final int phase) {
        try {
			if (backgroundEnabled && touchThread.isAlive()) {
				new Handler(touchThread.getLooper()).post(new Runnable() {
					@Override
					public void run() {
						SensorState.touchActive = 1;
						SensorState.touchPending = 1;
						setChanged();
						// The second argument is 1 only for move events (phase 1) and 0 otherwise.
						notifyObservers(new TouchEvent(event, phase == 1 ? 1 : 0, phase));
					}
				});
			} else {
				SensorState.touchActive = 1;
				SensorState.touchPending = 1;
				setChanged();
				notifyObservers(new TouchEvent(event, phase == 1 ? 1 : 0, phase));
			}
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
    }

    public static void enableBackgroundTouchEvent() {
        backgroundEnabled = true;
    }
    public static boolean isBackgroundProcess() {
		return backgroundEnabled;
	}
    /**
     * This method and the other non-touch callbacks forward straight to the wrapped callback with
     * no side effects.
     */
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return this.wrappedCallback.dispatchGenericMotionEvent(event);
    }
    public boolean dispatchKeyEvent(KeyEvent event) {
        return this.wrappedCallback.dispatchKeyEvent(event);
    }
	@Override
	public boolean dispatchKeyShortcutEvent(KeyEvent event) {
		return this.wrappedCallback.dispatchKeyShortcutEvent(event);
	}
	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		return this.wrappedCallback.dispatchPopulateAccessibilityEvent(event);
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// MotionEvent.obtain copies the event because the framework may recycle the original after
		// dispatch, and the copy may be read later on touchThread; actions outside the switch,
		// such as ACTION_CANCEL, still get a copy but emit nothing.
		MotionEvent clone= MotionEvent.obtain(event);
		// Masking strips the pointer index bits so multi-touch actions match; down actions map to
		// phase 2, up actions to 3, and move to 1.
		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				emitTouchEvent(clone, 2);
				break;
			case MotionEvent.ACTION_UP:
				emitTouchEvent(clone, 3);
				break;
			case MotionEvent.ACTION_MOVE:
				emitTouchEvent(clone, 1);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				emitTouchEvent(clone, 2);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				emitTouchEvent(clone, 3);
				break;
		}
		// The wrapped callback gets the original event, not the copy.
		return this.wrappedCallback.dispatchTouchEvent(event);
	}
	@Override
	public boolean dispatchTrackballEvent(MotionEvent event) {
		return this.wrappedCallback.dispatchTrackballEvent(event);
	}
	public void onActionModeFinished(ActionMode mode) {
		this.wrappedCallback.onActionModeFinished(mode);
	}
	public void onActionModeStarted(ActionMode mode) {
		this.wrappedCallback.onActionModeStarted(mode);
	}
	public void onAttachedToWindow() {
		this.wrappedCallback.onAttachedToWindow();
	}
	public void onContentChanged() {
		this.wrappedCallback.onContentChanged();
	}
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		return this.wrappedCallback.onCreatePanelMenu(featureId, menu);
	}
	public View onCreatePanelView(int featureId) {
		return this.wrappedCallback.onCreatePanelView(featureId);
	}
	public void onDetachedFromWindow() {
		this.wrappedCallback.onDetachedFromWindow();
	}
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return this.wrappedCallback.onMenuItemSelected(featureId, item);
	}
	public boolean onMenuOpened(int featureId, Menu menu) {
		return this.wrappedCallback.onMenuOpened(featureId, menu);
	}
	public void onPanelClosed(int featureId, Menu menu) {
		this.wrappedCallback.onPanelClosed(featureId, menu);
	}
	public boolean onPreparePanel(int featureId, View v, Menu menu) {
		return this.wrappedCallback.onPreparePanel(featureId, v, menu);
	}
	public boolean onSearchRequested() {
		return this.wrappedCallback.onSearchRequested();
	}
	public boolean onSearchRequested(SearchEvent event) {
		return this.wrappedCallback.onSearchRequested(event);
	}
	public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
		this.wrappedCallback.onWindowAttributesChanged(attrs);
	}
	public void onWindowFocusChanged(boolean hasFocus) {
		this.wrappedCallback.onWindowFocusChanged(hasFocus);
	}
	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
		return this.wrappedCallback.onWindowStartingActionMode(callback);
	}
	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
		return this.wrappedCallback.onWindowStartingActionMode(callback, type);
	}

}
