/*
 * Returns a first-seen timestamp from SharedPreferences: the first call stores the current time
 * Base64-encoded, and later calls read back that same value. Keys can also be removed on request.
 */
package behavior.sensor;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUtil {
    private static final String logTag;
    private static final String storageKey = "";
    private static final String timestampKey = "";

    static {
        logTag = "";
    }

    public static void deletePreferenceValue(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(StringDecoder.decode(""), 0);
        // Edits only when the key exists; apply writes asynchronously.
        if (prefs.contains(key)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            editor.apply();
        }
    }

    public static String getCurrentTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    public static String installationTimestampDate(Application application) {
        String timestamp = StringDecoder.decode("");
        try {
            Context context = application.getBaseContext();
            if (context == null) {
                Logger.w(logTag, StringDecoder.decode(""));
                return "";
            }

            SharedPreferences prefs = context.getSharedPreferences(StringDecoder.decode(""), 0);
            // A missing value reads as the empty default, so the time is stored only once; commit
            // writes synchronously so the read below sees it.
            if (prefs.getString(StringDecoder.decode(""), "").isEmpty()) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(StringDecoder.decode(""), Base64Util.encodeBase64(getCurrentTimestamp()));
                editor.commit();
            }
            timestamp = prefs.getString(StringDecoder.decode(""), StringDecoder.decode(""));
            timestamp = Base64Util.decodeBase64(timestamp);

            deletePreferenceValue(application, StringDecoder.decode(""));
        } catch (Exception ex) {
            // On failure the method returns whatever timestamp held at that point: the initial
            // decoded default, or the still-encoded string if Base64 decoding threw.
            Logger.w(logTag, ex.getMessage());
        }
        return timestamp;
    }
}
