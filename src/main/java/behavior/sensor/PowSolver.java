/*
 * Solves proof-of-work challenges set by a server and serves the result as sensor data.
 * fetchParams downloads JSON parameters over HTTP. applyParams stores them, builds a challenge
 * prefix and fingerprint, and starts scheduleSolve. Each timed runSolver call then finds one
 * random value whose hash is divisible by its seed number, until ten are found. buildSolutionData
 * joins the fingerprint, values, timings and attempt counts into powData, which getSensorData
 * returns and which triggers a refetch near the usage threshold. Timer threads share the fields,
 * with state moving from IDLE to FETCHING and CANCELING making the solver discard its progress.
 */
package behavior.sensor;

import android.app.Application;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PowSolver {
    /**
     * Solutions gathered per round; solution n uses seed number seedOffset + n.
     */
    private static final int SOLUTIONS_REQUIRED = 10;
    private static final String POWDATA_DELIM = "";
    private static final String POWDATA_DELIM2 = "";
    private static final Locale LOCALE_US = Locale.US;
    /**
     * Eager singleton; the package-private constructor still allows subclasses in this package to
     * override the protected hooks.
     */
    private static final PowSolver instance = new PowSolver();
    public static int solverSeed = 2771;
    public static int solverCursor = 7470;
    /**
     * Stays -1 until parameters are applied; a value of 0 stops solving and makes getSensorData
     * return an empty string.
     */
    private int code = -1;
    /**
     * Kept in seconds; it is multiplied by 1000 wherever it is compared with uptimeMillis.
     */
    private long ttl;
    private long seedOffset;
    /**
     * Use count of one powData after which a refetch is scheduled, at 90% of this value.
     */
    private long threshold;
    /**
     * Millisecond budget for one runSolver call, checked only every 1000 failed tries.
     */
    private long timeout;
    private long lastFetchTime;
    private String serverSalt;
    private String serverLabel;
    private String baseUrl;
    private String androidId;
    /**
     * These three lists run in parallel, holding one entry per solution in solving order.
     */
    private ArrayList<String> solutionValues = new ArrayList<>();
    private ArrayList<Long> solveTimes = new ArrayList<>();
    private ArrayList<Integer> solveAttempts = new ArrayList<>();
    private String challengePrefix;
    private long solveNextDelay;
    /**
     * Uptime of the previous solution, or of the parameter fetch before the first one, so
     * solveTimes holds gaps between solutions.
     */
    private long lastSolveTime;
    private String fingerprint = "";
    private int solutionsCount;
    private int numSolveAttempts;
    private String powData = "";
    private int powNumUses = 0;
    private String status = "";
    /**
     * Written under the instance lock in setState and fetchParams, but read in runSolver and
     * applyParams without it.
     */
    private int state = STATUS_IDLE;
    private int numRetry = 0;

    PowSolver() {
    }

    /**
     * Each call tries random values for the current seed until one hashes to zero modulo that
     * seed. For example, with seedOffset 500 and solutionsCount 3 the seed is 503, so on average
     * about one try in 503 succeeds. After a success it either schedules the next call or, at the
     * tenth solution, builds powData.
     */
    private void runSolver(final int powstatus) {
        // Cancellation is checked here and after every try, and resetSolver then discards the
        // partial round.
        if (state == STATUS_CANCELING) {
            resetSolver();
            return;
        }
        Logger.i(StringDecoder.decode(""), StringDecoder.decode("") + solutionsCount);

        status = StringDecoder.decode("") + solutionsCount;
        try {
            long solveStartTime = SystemClock.uptimeMillis();
            long currentSeedNum = seedOffset + solutionsCount;
            Random rand = new Random();
            // The US locale fixes the decimal separator, so formatted values do not depend on the
            // device locale.
            DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(LOCALE_US);
            df.applyPattern(StringDecoder.decode(""));
            long solveDuration = 0;
            boolean isSolved = false;

            while (!isSolved) {
                String solVal = df.format(rand.nextDouble());
                String data = challengePrefix + currentSeedNum + solVal;
                byte[] result;

                // A missing algorithm reaches the first catch, which leaves state IDLE and
                // schedules nothing further.
                MessageDigest sha = MessageDigest.getInstance(StringDecoder.decode(""));
                sha.update(data.getBytes());
                result = sha.digest();
                // The seed number is the modulus; a seed of zero would throw ArithmeticException,
                // which the generic catch logs.
                long shaVal = hashModulo(result, currentSeedNum);
                if (shaVal == 0) {
                    long solveEndTime = SystemClock.uptimeMillis();
                    solveDuration = solveEndTime - solveStartTime;
                    long lastSolveDuration = solveEndTime - lastSolveTime;
                    Logger.i(StringDecoder.decode(""),
                            StringDecoder.decode("") + data + StringDecoder.decode("") + solutionsCount
                                    + StringDecoder.decode("") + (numSolveAttempts)
                                    + StringDecoder.decode("") + lastSolveDuration + StringDecoder.decode(""));
                    solutionValues.add(solVal);
                    solveAttempts.add(numSolveAttempts);
                    solveTimes.add(lastSolveDuration);

                    isSolved = true;
                } else {
                    // The count survives a timeout yield and is cleared only after a success, so
                    // attempts for one seed add up across calls.
                    numSolveAttempts++;

                    // The clock is read only every 1000 tries; once over budget, the call yields
                    // and the same seed is retried after timeout + 1000 ms.
                    if (numSolveAttempts % 1000 == 0) {
                        solveDuration = SystemClock.uptimeMillis() - solveStartTime;
                        if (solveDuration > timeout && state != STATUS_CANCELING) {
                            scheduleSolve(timeout + 1000, powstatus);
                            break;
                        }
                    }
                }
                if (state == STATUS_CANCELING) {
                    resetSolver();
                    return;
                }
            }

            // Reached only through the timeout break, because a rescheduled call has taken over.
            if (!isSolved) return;

            solutionsCount++;
            lastSolveTime = SystemClock.uptimeMillis();
            powMiniSolved(solutionsCount);
            numSolveAttempts = 0;
            if (solutionsCount < SOLUTIONS_REQUIRED) {
                // The next solve waits for the configured gap plus the time this solution took.
                scheduleSolve(solveNextDelay + solveDuration, powstatus);
            } else {
                buildSolutionData();
                // The lists are replaced only after buildSolutionData has read them, so the next
                // round starts empty.
                solutionValues = new ArrayList<>();
                solveTimes = new ArrayList<>();
                solveAttempts = new ArrayList<>();
                setState(STATUS_IDLE);
                // Refetches once parameters are older than ttl seconds, but only in the init flow.
                if (SystemClock.uptimeMillis() - lastFetchTime > ttl * 1000 &&
                        powstatus == POWSTATUS_INIT)
                    getParamsDelayed(100, powstatus);

                powFinished();
            }
        } catch (NoSuchAlgorithmException e) {
            Logger.e(StringDecoder.decode(""), StringDecoder.decode("") + e.toString());
            setState(STATUS_IDLE);
        } catch (Exception e) {
            Logger.e(StringDecoder.decode(""), StringDecoder.decode("") + e.toString());
            setState(STATUS_IDLE);
        }
    }

    public static PowSolver getInstance() {
        return instance;
    }

    void configurePoW(Application app, String url) {
        baseUrl = url;
        androidId = DeviceInfo.getAndroidId(app);
    }

    /**
     * With null params, a fetch runs after one second; otherwise the given parameters start
     * solving at once.
     */
    public void initialize(Application app, String url, JSONObject params) {
        configurePoW(app, url);
        if (params == null) {
            getParamsDelayed(1000, POWSTATUS_INIT);
        } else {
            applyParams(params, POWSTATUS_INIT);
        }

    }

    /**
     * The hooks below do nothing here; powFinished saves powData through PowStore, and powCancel
     * runs whenever cancellation is seen.
     */
    protected void powMiniSolved(int num) {
    }

    protected void powFinished() {
        PowStore.getInstance().savePoWResponse(powData);
    }

    protected void powRestart(int powstatus) {
    }

    protected void onError(String str) {
        Logger.e(StringDecoder.decode(""), StringDecoder.decode("") + str);
    }

    protected void powCancel() {
    }

    static final int STATUS_IDLE = 0, STATUS_FETCHING = 1, STATUS_CANCELING = 2;

    private static final int POWSTATUS_INIT = 0;

    private static final int MAX_RETRY = 10;

    /**
     * Returns powData if solved; otherwise it returns the fingerprint or the previously stored
     * result. Each served use counts toward the threshold.
     */
    public synchronized String getSensorData() {

        if (code == 0) return "";
        // 没有计算出PoW，返回指纹，指纹为空时返回已保存的PoW结果
        if (powData.length() == 0) {
            if (fingerprint.length() == 0)
                return PowStore.getInstance().getPoWResponse();
            else
                return fingerprint;
        }
        ++powNumUses;
        // With threshold 100, the 90th call and every later one schedule a fetch; fetchParams
        // ignores the extras unless state is IDLE.
        if (powNumUses >= 0.9 * threshold) {
            getParamsDelayed(100, POWSTATUS_INIT);
        }
        return powData;
    }

    long getTtl() {
        return ttl;
    }

    String getPowData() {
        return powData;
    }

    public String getStatus() {
        return status;
    }

    int getState() {
        return state;
    }

    void setState(int newState) {
        synchronized (this) {
            state = newState;
        }
    }

    String getBaseUrl() {
        return baseUrl;
    }


    /**
     * Reads the digest as a big-endian unsigned number and reduces it byte by byte, keeping accum
     * below the modulus. For example, bytes 01 02 mod 7 give 1, then 258 % 7 = 6. The shift cannot
     * overflow while the modulus stays below 2^55.
     */
    private long hashModulo(byte[] digest, long modulus) {
        long accum = 0;
        for (int i = 0; i < digest.length; i++) {
            accum <<= 8;
            accum |= (digest[i] & 0xff);
            accum %= modulus;
        }
        return accum;
    }

    private void fetchParams(int powstatus) {
        // state设定为STATUS_FETCHING，如果一开始就在fetching，不继续
        synchronized (this) {
            // Claiming FETCHING under the lock keeps concurrent timers from fetching or solving
            // twice.
            if (state != STATUS_IDLE) {
                if (state == STATUS_CANCELING) {
                    // 正在canceling，通知取消
                    powCancel();
                }
                return;
            }
            state = STATUS_FETCHING;
        }
        Logger.i(StringDecoder.decode(""), StringDecoder.decode(""));

        HttpURLConnection httpConn = null;
        JSONObject params = null;
        boolean reschedule = false;
        try {
            String urlString = buildURL();
            URL url = new URL(urlString);

            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setReadTimeout(10000);// （单位：毫秒）
            httpConn.setConnectTimeout(15000);// 超时时间
            httpConn.setRequestMethod(StringDecoder.decode(""));// 请求方式
            httpConn.setUseCaches(false);
            httpConn.setRequestProperty(StringDecoder.decode(""),
                    DeviceInfo.getUserAgent());


            // Only HTTP 200 bodies are parsed; other codes are logged and take the error path
            // below.
            int responseCode = httpConn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
                StringBuffer buffer = new StringBuffer();
                String inputStr;
                // Lines are joined without newlines, which JSON parsing tolerates.
                while ((inputStr = streamReader.readLine()) != null)
                    buffer.append(inputStr);
                streamReader.close();

                params = new JSONObject(buffer.toString());
                reschedule = true;
            } else {
                Logger.e(StringDecoder.decode(""), StringDecoder.decode("") + responseCode);

            }

        } catch (JSONException e) {
            Logger.e(StringDecoder.decode(""), StringDecoder.decode("") + e.toString());
        } catch (Exception e) {
            Logger.e(StringDecoder.decode(""), StringDecoder.decode("") + e.toString());
            e.printStackTrace();

        } finally {
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }

        // 获取参数错误
        if ((params != null) ? !applyParams(params, powstatus) : !reschedule) {
            onError(StringDecoder.decode(""));
            // A powstatus of 1 gives up without retrying.
            if (powstatus == 1) {
                setState(STATUS_IDLE);
                return;
            }
            // Up to MAX_RETRY retries run 5 s apart; setState(IDLE) below happens first, so the
            // retry finds the solver idle.
            if (numRetry < MAX_RETRY) {
                ++numRetry;
                getParamsDelayed(5000, powstatus);
            }
            setState(STATUS_IDLE);
        }
    }

    String buildURL() {
        return baseUrl + StringDecoder.decode("");
    }

    /**
     * Runs after ten solutions, so each list has ten entries. The result is the fingerprint
     * followed by the values, the gap times and the attempt counts, with deleteCharAt removing the
     * trailing separator after each list.
     */
    private void buildSolutionData() {
        StringBuilder sb = new StringBuilder();
        sb.append(fingerprint);
        sb.append(POWDATA_DELIM2);
        for (String s : solutionValues)
            sb.append(s).append(POWDATA_DELIM);
        sb.deleteCharAt(sb.length() - 1);
        sb.append(POWDATA_DELIM2);
        for (Long l : solveTimes)
            sb.append(l).append(POWDATA_DELIM);
        sb.deleteCharAt(sb.length() - 1);
        sb.append(POWDATA_DELIM2);
        for (Integer i : solveAttempts)
            sb.append(i).append(POWDATA_DELIM);
        sb.deleteCharAt(sb.length() - 1);
        // Locked so getSensorData never sees new powData with a stale use count.
        synchronized (this) {
            powData = sb.toString();
            powNumUses = 0;
        }
        Logger.i(StringDecoder.decode(""), StringDecoder.decode("") + powData);
        long fetchTime = SystemClock.uptimeMillis() - lastFetchTime;
        Logger.i(StringDecoder.decode(""), StringDecoder.decode("") + fetchTime + StringDecoder.decode(""));

        status = StringDecoder.decode("") + fetchTime + StringDecoder.decode("");
    }

    /**
     * A missing or mistyped key throws and returns false, leaving the fields read before it
     * updated.
     */
    private Boolean applyParams(JSONObject params, int powstatus) {
        try {
            code = params.getInt(StringDecoder.decode(""));
            serverSalt = params.getString(StringDecoder.decode(""));
            ttl = params.getLong(StringDecoder.decode(""));
            seedOffset = params.getLong(StringDecoder.decode(""));
            solveNextDelay = params.getLong(StringDecoder.decode(""));
            if (powstatus == POWSTATUS_INIT) {
                threshold = params.getLong("");
            }
            timeout = params.getLong(StringDecoder.decode(""));

            serverLabel = params.getString(StringDecoder.decode(""));
            Logger.d(StringDecoder.decode(""),
                    StringDecoder.decode("") + code + StringDecoder.decode("") + serverSalt
                            + StringDecoder.decode("") + ttl + StringDecoder.decode("") + seedOffset
                            + StringDecoder.decode("") + solveNextDelay
                            + StringDecoder.decode("") + threshold + StringDecoder.decode("") + timeout
                            + StringDecoder.decode("") + serverLabel);
            // A fresh timestamp gives each fetch its own challenge prefix. The fingerprint repeats
            // the Android ID, timestamp, salt, seedOffset and label at the front of powData.
            if (code != 0) {
                status = StringDecoder.decode("");

                numRetry = 0;

                lastFetchTime = SystemClock.uptimeMillis();

                challengePrefix = androidId + lastFetchTime + serverSalt;
                fingerprint = androidId + POWDATA_DELIM2 + lastFetchTime +
                        POWDATA_DELIM2 + serverSalt + POWDATA_DELIM2
                        + seedOffset + POWDATA_DELIM2 + serverLabel;
                lastSolveTime = SystemClock.uptimeMillis();
                solutionsCount = 0;
                // When cancelling, it reports success but schedules neither a solve nor the
                // periodic refetch.
                if (state == STATUS_CANCELING) {
                    // 正在canceling，通知取消
                    Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));

                    powCancel();
                    return true;
                }
                scheduleSolve(100, powstatus);
            } else {

                setState(STATUS_IDLE);
                status = StringDecoder.decode("");

            }
            // Periodic refetch every ttl seconds in the init flow, whatever the code.
            if (powstatus == POWSTATUS_INIT)
                getParamsDelayed(ttl * 1000, powstatus);
            return true;
        } catch (Exception e) {
            Logger.e(StringDecoder.decode(""), StringDecoder.decode("") + e);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each call makes a one-shot Timer whose task starts a new thread and then cancels the timer.
     * A non-positive delay, such as a zero gap plus a zero duration, is silently dropped.
     */
    private void scheduleSolve(long delay, final int powstatus) {
        if (delay <= 0) return;
        try {
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                public void run() {
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            runSolver(powstatus);
                        }
                    });
                    t.start();
                    timer.cancel();
                }
            };
            timer.schedule(task, delay);
        } catch (IllegalArgumentException e) {
            Logger.e(StringDecoder.decode(""), StringDecoder.decode("") + e);

        }
    }

    /**
     * Clears round progress but leaves powData and state unchanged.
     */
    private void resetSolver() {
        solutionsCount = 0;
        numSolveAttempts = 0;
        solutionValues = new ArrayList<>();
        solveTimes = new ArrayList<>();
        solveAttempts = new ArrayList<>();
        powCancel();
    }

    /**
     * Same one-shot timer-and-thread scheme as scheduleSolve; a ttl of 0 therefore disables the
     * periodic refetch.
     */
    void getParamsDelayed(long delay, final int powstatus) {
        if (delay <= 0) return;
        try {
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                public void run() {
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            fetchParams(powstatus);
                        }
                    });
                    t.start();
                    timer.cancel();
                }
            };
            timer.schedule(task, delay);
        } catch (IllegalArgumentException e) {
            Logger.e(StringDecoder.decode(""), StringDecoder.decode("") + e);

        }
    }

    private static String toHex(final byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format(StringDecoder.decode(""), b));
        return sb.toString();
    }

}
