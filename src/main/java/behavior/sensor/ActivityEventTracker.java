/*
 * Records pause and resume timestamps of activities as lifecycle callbacks arrive, and logs each
 * one with the activity's local class name. Both callbacks append a label/timestamp pair to a
 * shared list capped at ten entries. getEventString joins the list into one string and then clears
 * it, so each recorded event is returned once and recording starts again after a read.
 */
package behavior.sensor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;

public class ActivityEventTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Once the list holds this many pairs, later pause and resume events are still logged but not
     * recorded until getEventString clears the list.
     */
    private static final int MAX_EVENTS = 10;
    private static final String logTag = "";
    static String resumePrefix;
    static String pausePrefix;
    static String tag;

    private ArrayList events = new ArrayList<>();

    static {
        // Fills the log prefixes and tag when the class loads, before any callback can use them.
        initPrefixes(false);
    }

    public static void initPrefixes(boolean scrambled) {
        if (scrambled)
            initPrefixes(false);

        pausePrefix = StringDecoder.decode("");
        resumePrefix = StringDecoder.decode("");
        tag = StringDecoder.decode("");
    }

    public String getEventString() {
        try {
            String s = "";
            // Appends each pair's first and second value in insertion order; with no events the
            // result is an empty string.
            for (Iterator it = events.iterator(); it.hasNext();) {
                Pair p = (Pair)it.next();
                s = s + p.first + "" + p.second + "";
            }
            // Clearing after building means a second call with no new events in between returns an
            // empty string.
            events.clear();

            return s;
        } catch (Exception e) {
            // Any failure is passed to ExceptionLogger and the method returns an empty string; a
            // failure before the clear leaves the list as it was.
            ExceptionLogger.logException(e);
        }

        return "";
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The size check keeps at most MAX_EVENTS pairs; for example, the eleventh pause or resume
        // since the last read is dropped.
        if (events.size() < MAX_EVENTS) {
            events.add(new Pair("", System.currentTimeMillis()));
        }

        Logger.i(tag, pausePrefix + activity.getLocalClassName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (events.size() < MAX_EVENTS) {
            events.add(new Pair("", System.currentTimeMillis()));
        }

        Logger.i(tag, resumePrefix + activity.getLocalClassName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }
}
