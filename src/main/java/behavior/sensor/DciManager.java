package behavior.sensor;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The DCI configuration the host's server gave it. {@code dsn} is a JSON object:
 * "refreshInterval" (seconds, int), "order" (array of signal keys) and "jsSignals" (string);
 * {@code ksd} is the server-side signal, kept as it is.
 * A {@code dsn} that does not read as such leaves nothing available.
 */
public class DciManager {
    private static final String KEY_REFRESH_INTERVAL = "refreshInterval";
    private static final String KEY_ORDER = "order";
    private static final String KEY_JS_SIGNALS = "jsSignals";

    private int refreshInterval;
    private String[] order;
    private String jsSignals;
    private String serverSideSignal;
    private boolean available;

    public DciManager(Application app, String dsn, String ksd) {
        configure(app, dsn, ksd);
    }

    public synchronized void configure(Application app, String dsn, String ksd) {
        refreshInterval = 0;
        order = null;
        jsSignals = null;
        available = false;
        serverSideSignal = ksd;
        try {
            JSONObject config = new JSONObject(dsn);
            int interval = config.getInt(KEY_REFRESH_INTERVAL);
            JSONArray keys = config.getJSONArray(KEY_ORDER);
            String[] keyOrder = new String[keys.length()];
            for (int i = 0; i < keys.length(); i++) {
                keyOrder[i] = keys.getString(i);
            }
            String signals = config.getString(KEY_JS_SIGNALS);
            refreshInterval = interval;
            order = keyOrder;
            jsSignals = signals;
            available = true;
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
    }

    public synchronized int getRefreshInterval() {
        return refreshInterval;
    }

    public synchronized String[] getOrder() {
        return order;
    }

    public synchronized String getJsSignals() {
        return jsSignals;
    }

    public synchronized String getServerSideSignal() {
        return serverSideSignal;
    }

    public synchronized boolean isDCISignalAvailable() {
        return available;
    }
}
