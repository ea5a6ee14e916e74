/*
 * Process-wide static holder for the session clocks, touch flags, last action type and shared
 * constants; other classes read and write these fields directly.
 */
package behavior.sensor;

import android.os.SystemClock;

public class SensorState {

    public static final String BEHAVIORAL_BIOMETRICS_FOCUS_EVENT = "";
    public static final String BEHAVIORAL_BIOMETRICS_BLUR_EVENT = "";
    public static final String FLAG_ORI_DISABLED = "";
    public static final String PLATFORM_ANDROID = "";
    public static final String PLATFORM_CORDOVA = "";
    public static final String PLATFORM_FLUTTER = "";
    public static final String PLATFORM_REACT_NATIVE = "";
    /**
     * Set when the class loads and refreshed by reset; sessionUptimeMillis stays 0 until the first
     * reset.
     */
    public static long sessionStartMillis = System.currentTimeMillis();
    public static String sensorDataFieldName = StringDecoder.decode("");
    public static long sessionUptimeMillis = 0;
    /**
     * TouchWindowCallback sets both flags to 1 for each touch it reports; nothing in this class
     * clears them.
     */
    static int touchActive = 0;
    static int touchPending = 0;
    public static long lastEventTime = 0;
    public static final int KEY_TYPE_PASSWORD_OR_OTHERS = 0;
    public static final int KEY_TYPE_PASTE = 1;
    public static final int KEY_TYPE_AUTO_COMPLETE = 2;
    public static final int KEY_TYPE_SPACE = 3;
    public static final int KEY_TYPE_BACKSPACE = 4;
    public static final int KEY_TYPE_SHIFT = 5;
    public static int lastActionType = -1;
    private static final String logTag = "";
    public static final String PREF_NAME = "";
    public static final String SDK_VERSION = "";

    SensorState() {
    }

    /**
     * Captures both clocks together: uptime is unaffected by wall-clock changes but pauses in deep
     * sleep, while the wall clock gives the absolute start.
     */
    public static void reset() {
        Logger.i(StringDecoder.decode(""), StringDecoder.decode(""));
        sessionUptimeMillis = SystemClock.uptimeMillis();
        sessionStartMillis = System.currentTimeMillis();
    }
}
