/*
 * Drives a proof-of-work challenge through one shared instance. computeChallengeAction stores the
 * caller's callback and challenge data, then hands off to the inherited getParamsDelayed. buildURL
 * appends the URL-encoded challenge data and any pending server data to the base URL. When the
 * inherited solver reports completion, powFinished posts the solution on a new thread. A
 * successful reply stores a token with an expiry derived from getTtl, and a reply carrying extra
 * data restarts the cycle. Progress, failure, cancel and finish go through the stored callback,
 * and the inherited state value decides which steps proceed.
 */
package behavior.sensor;

import android.app.Application;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class CryptoChallenge extends PowSolver {
    private static final String logTag = "";
    private static final int maxRetries = 10;
    /**
     * State value used while a solution is being posted; computeChallengeAction and
     * stopCryptoChallenge check for it alongside the inherited states.
     */
    private static final int stateVerifying = 3;

    private String challengeData;
    private String lastError;
    /**
     * Starts at construction time, so getToken returns empty until a successful verification moves
     * the expiry forward.
     */
    private long tokenExpiry = System.currentTimeMillis();
    /**
     * Extra data from an unsuccessful verification reply; buildURL sends it once and then resets
     * it.
     */
    private String pendingData = "";
    private String token;
    private CCADialogCallback callback;

    public static int attemptLimit;
    public static int pollLimit;
    static {
        attemptLimit = 9067;
        pollLimit = 9160;
    }

    /**
     * Eager singleton, so every caller shares the callback, challenge data and token fields.
     */
    private static final CryptoChallenge INSTANCE = new CryptoChallenge();

    interface CCADialogCallback {
        void onCCASuccess();
        void onCCAFailure(String error);
        void onCCAProgress(float progress);
        void onCCACancel();
        void onFinish();
    }

    private CryptoChallenge() {}

    public static CryptoChallenge getInstance() {
        return INSTANCE;
    }

    /**
     * Each field is added only when non-null and non-empty. pendingData is cleared on every call,
     * even when encoding throws, so server data is sent at most once.
     */
    @Override
    String buildURL() {
        StringBuilder urlBuilder = new StringBuilder(getBaseUrl() + StringDecoder.decode(""));
        try {
            if (challengeData != null && !challengeData.equals("")) {
                urlBuilder.append(StringDecoder.decode("")).append(URLEncoder.encode(challengeData, StringDecoder.decode("")));
            }
            if (pendingData != null && !pendingData.equals("")) {
                urlBuilder.append(StringDecoder.decode("")).append(URLEncoder.encode(pendingData, StringDecoder.decode("")));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        pendingData = "";

        return urlBuilder.toString();
    }

    /**
     * Starts the challenge for the given data unless one is already computing or verifying.
     */
    void computeChallengeAction(CCADialogCallback uiCallback, String data) {
        // The callback is replaced even when the call returns early, so a challenge that is
        // already running reports to the newest caller.
        callback = uiCallback;
        if (getState() == STATUS_FETCHING) {
            return;
        }
        if (getState() == stateVerifying) {
            return;
        }

        // Set only after the busy checks, so a running challenge keeps the data it started with.
        challengeData = data;

        getParamsDelayed(100, 1);
    }

    public synchronized String getToken() {
        // Returns empty when no token was stored or the current time is past expiry; for example,
        // a getTtl of 300 keeps a token valid until 300000 ms after it was stored.
        if (token == null || System.currentTimeMillis() > tokenExpiry) {
            return "";
        } else {
            return token;
        }
    }
    @Override
    public void initialize(Application app, String url, JSONObject options) {
        // Only the application and URL are passed on; options is not used.
        configurePoW(app, url);
    }

    @Override
    protected void onError(String str) {
        Logger.e(logTag, StringDecoder.decode("") + str);
        // onFinish runs before onCCAFailure, the same order powCancel uses for its cancel
        // callback.
        callback.onFinish();
        callback.onCCAFailure(str);
    }

    @Override
    protected void powCancel() {
        super.powCancel();
        callback.onFinish();
        callback.onCCACancel();
        // State goes back to idle after the callbacks, so a new challenge can start.
        setState(STATUS_IDLE);
    }

    @Override
    protected void powFinished() {
        // Posting runs on a separate thread because submitSolution does blocking network I/O.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                submitSolution(getPowData());
            }
        });
        t.start();
    }

    @Override
    protected void powMiniSolved(int num) {
        // The count is divided by ten to give progress; for example, 4 gives 0.4.
        callback.onCCAProgress(num / 10.0F);
    }

    @Override
    protected void powRestart(int currentDifficulty) {
        callback.onCCAProgress(currentDifficulty / 10.0F);
    }

    private boolean submitSolution(String nonce) {
        // Marks verification so that stopCryptoChallenge and the later checks can tell whether the
        // result still applies.
        setState(stateVerifying);
        String baseURL = getBaseUrl() + StringDecoder.decode("");
        boolean success = false;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(baseURL);
            connection = (HttpURLConnection) url.openConnection();
            // Ten-second read and fifteen-second connect timeouts bound how long the posting
            // thread blocks.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod(StringDecoder.decode(""));
            connection.setUseCaches(false);
            connection.setRequestProperty(StringDecoder.decode(""), StringDecoder.decode(""));
            connection.setRequestProperty(StringDecoder.decode(""), DeviceInfo.getUserAgent());

            JSONObject postDataObject = new JSONObject();
            postDataObject.put(StringDecoder.decode(""), nonce);
            postDataObject.put(StringDecoder.decode(""), challengeData);

            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            out.write(postDataObject.toString().getBytes(StringDecoder.decode("")));
            out.flush();
            out.close();

            // A non-200 status keeps success false and records the response message as the error.
            int statusCode = connection.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                lastError = connection.getResponseMessage();
            } else {
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuffer response = new StringBuffer();
                String line;

                while ((line = in.readLine()) != null) {
                    response.append(line);
                }

                in.close();
                JSONObject responseObject = new JSONObject(response.toString());
                success = responseObject.getBoolean(StringDecoder.decode(""));
                // If the state changed while waiting, for example through stopCryptoChallenge, the
                // result is discarded: only onFinish is called and no token is stored.
                if (getState() != stateVerifying) {

                    Logger.w(logTag, StringDecoder.decode(""));
                    callback.onFinish();
                    return false;
                }

                if (success) {
                    // Token and expiry are written under the same lock that getToken holds, so a
                    // reader sees them together.
                    synchronized (this) {
                        token = responseObject.getString(StringDecoder.decode(""));
                        tokenExpiry = System.currentTimeMillis() + getTtl() * 1000L;
                    }
                } else if (responseObject.has(StringDecoder.decode(""))) {
                    pendingData = responseObject.getString(StringDecoder.decode(""));
                    callback.onCCAProgress(0);
                    setState(STATUS_IDLE);
                    getParamsDelayed(100, 1);
                    return false;
                } else {
                    lastError = response.toString();
                }

                // The token value itself is masked in the debug log.
                Logger.d(logTag, StringDecoder.decode("") + success + StringDecoder.decode("") + (token == null ? null : "***")
                        + StringDecoder.decode("") + lastError + StringDecoder.decode("") + pendingData);
            }
        } catch (MalformedURLException e) {
            // Each exception keeps success false and sets a fixed error text, which is later
            // passed to onCCAFailure if the state is still verifying.
            Logger.e(logTag, e.toString());
            lastError = StringDecoder.decode("");
            e.printStackTrace();

        } catch (ProtocolException e) {
            Logger.e(logTag, e.toString());
            lastError = StringDecoder.decode("");
            e.printStackTrace();

        } catch (IOException e) {
            Logger.e(logTag, e.toString());
            lastError = StringDecoder.decode("");
            e.printStackTrace();

        } catch (JSONException e) {
            Logger.e(logTag, e.toString());
            lastError = StringDecoder.decode("") ;
            e.printStackTrace();
        } finally {
            // Disconnect runs on every path, including the early returns.
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Success or failure is reported only while still verifying; after a stop, only onFinish
        // runs.
        if (getState() == stateVerifying) {
            if (success)
                callback.onCCASuccess();
            else
                callback.onCCAFailure(lastError);
            setState(STATUS_IDLE);
        }

        callback.onFinish();
        return success;
    }

    void stopCryptoChallenge() {
        // From fetching the state moves to canceling, and from verifying it drops to idle so that
        // submitSolution discards its result; any other state is left unchanged.
        int newState = STATUS_IDLE;
        if (getState() == STATUS_FETCHING) {
            newState = STATUS_CANCELING;
        } else if (getState() == stateVerifying) {
            // stopping the verification only resets the state
        } else {
            return;
        }

        setState(newState);
    }

}
