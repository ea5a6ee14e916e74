/*
 * Fetches a URL with a GET on a new thread, reads the whole body and parses it as a JSON object.
 * It reports either the object or an error string through the callback on the main thread. Non-200
 * statuses, I/O errors and JSON parse errors all end in onFailure; this class never calls
 * onNoInternet.
 */
package behavior.sensor;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class HttpGetTask {
    private final ApiParamsManager.CYFAPIManagerCallback callback;

    public HttpGetTask(ApiParamsManager.CYFAPIManagerCallback callback) {
        this.callback = callback;
    }

    public void performAsyncGetCall(final URL url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                get(url);
            }
        }).start();
    }

    private void get(URL url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            // Reads time out after 10 s and connects after 15 s; either one surfaces as an
            // exception and so as a failure.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            // Any status other than 200 fails with the code and message, for example "404 Not
            // Found".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                deliver(null, connection.getResponseCode() + " " + connection.getResponseMessage());
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder body = new StringBuilder();
            String line;
            // readLine drops line breaks, so the body is joined into one string before parsing.
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            reader.close();
            deliver(new JSONObject(body.toString()), null);
        } catch (Exception e) {
            // The failure text is the exception's toString, for example a JSONException for a body
            // that is not a JSON object.
            deliver(null, e.toString());
        } finally {
            // The connection is disconnected on every path, including early return and exceptions.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void deliver(final JSONObject result, final String error) {
        // Posting to the main looper means the callback always runs on the main thread, never on
        // the worker.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    callback.onSuccess(result);
                } else {
                    callback.onFailure(error);
                }
            }
        });
    }
}
