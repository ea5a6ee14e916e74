/*
 * Builds a GET request URL from a caller-supplied endpoint and device details, then starts that
 * request asynchronously. getParams is the entry point: it checks connectivity, has buildUrl
 * assemble the address (getEndpointSuffix picks the tail of the query by action type), and passes
 * the URL and callback to HttpGetTask. When there is no connection, or building or starting the
 * request throws, dispatchResult reports the outcome to the CYFAPIManagerCallback on the main
 * thread instead.
 */
package behavior.sensor;

import android.app.Application;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

import org.json.JSONObject;

public class ApiParamsManager {

    /**
     * Eagerly created shared instance returned by getInstance; the class keeps no per-call state.
     */
    private static final ApiParamsManager sharedInstance = new ApiParamsManager();
    private static final String logTag = "";

    /**
     * Action types 0 to 4 each select their own string, and any other value, including negatives,
     * falls through to the last branch; the chosen string is decoded before it is returned.
     */
    private String getEndpointSuffix(int actionType) {
        String result;
        if (actionType == 0) {
            result = "";
        } else if (actionType == 1) {
            result = "";
        } else if (actionType == 2) {
            result = "";
        } else if (actionType == 3) {
            result = "";
        } else if (actionType == 4) {
            result = "";
        } else {
            result = "";
        }
        return StringDecoder.decode(result);
    }

    /**
     * Posts to the main looper so the callback runs on the UI thread whichever thread called
     * getParams; a null message means no connection and calls onNoInternet, and any other message
     * calls onFailure.
     */
    private void dispatchResult(final String message,final CYFAPIManagerCallback callback) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (message != null) {
                    callback.onFailure(message);
                    return;
                }
                callback.onNoInternet();
            }
        });
    }

    private String buildUrl(Application application,String endpoint,int actionType) {
        DeviceInfo deviceInfo = new DeviceInfo(application,null);
        Uri.Builder builder = Uri.parse(endpoint).buildUpon();
        builder.appendPath(StringDecoder.decode(""));
        builder.appendPath(StringDecoder.decode(""));
        // encodedQuery replaces any query already present on the endpoint, and the
        // appendQueryParameter calls below add their encoded pairs after it.
        builder.encodedQuery(StringDecoder.decode("") + getEndpointSuffix(actionType));
        builder.appendQueryParameter(StringDecoder.decode(""), deviceInfo.startTime());
        builder.appendQueryParameter(StringDecoder.decode(""),deviceInfo.systemVersion());
        builder.appendQueryParameter(StringDecoder.decode(""),deviceInfo.model());
        builder.appendQueryParameter(StringDecoder.decode(""),deviceInfo.hardWareType());
        builder.appendQueryParameter(StringDecoder.decode(""),deviceInfo.appIdentifier());
        builder.appendQueryParameter(StringDecoder.decode(""),deviceInfo.androidId());
        return builder.toString();
    }

    public static ApiParamsManager getInstance() {
        return sharedInstance;
    }

    public void getParams(Application application, String endpoint,int actionType,final CYFAPIManagerCallback callback) {
        try {
            // Offline calls skip URL building and report through dispatchResult with a null
            // message.
            if (NetworkUtil.isConnectedToInternet()) {
                String paramsStr = buildUrl(application,endpoint,actionType);
                URL url = new URL(paramsStr);
                new HttpGetTask(callback).performAsyncGetCall(url);
                return;
            }
            dispatchResult(null,callback);
        } catch (Exception ignored) {
            // Any exception from building the URL or starting the request, such as a malformed
            // endpoint, becomes an onFailure with a fixed message.
            dispatchResult(StringDecoder.decode(""),callback);
        }
    }

    public interface CYFAPIManagerCallback {
        void onFailure(String error);

        void onNoInternet();

        void onSuccess(JSONObject result);
    }
}
