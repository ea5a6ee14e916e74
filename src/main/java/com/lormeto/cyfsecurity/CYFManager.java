/*
 * Gathers behaviour and device signals (motion, orientation, touch, text input, focus, activity
 * lifecycle and system and device details) and turns them into one sensor string through the
 * native SensorDataBuilder. The initialize and create methods each build their manager once and
 * then call onInitSuccess, which tells CYFMonitor.sdkListener about success only after every
 * required part is ready. getSensorData holds the instance lock while buildSensorData either
 * returns the result cached in PowStore, when too few motion and orientation events exist, or
 * gathers every signal, orders it and builds it. A full build then caches a second build for later
 * fast returns, resets the per-build managers and restarts the sensor listeners on the main
 * thread.
 */
package com.lormeto.cyfsecurity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import behavior.sensor.ActivityEventTracker;
import behavior.sensor.CryptoChallenge;
import behavior.sensor.DciManager;
import behavior.sensor.DeviceInfoManager;
import behavior.sensor.ExceptionLogger;
import behavior.sensor.FocusManager;
import behavior.sensor.InitListener;
import behavior.sensor.LogBuffer;
import behavior.sensor.Logger;
import behavior.sensor.MetricsEncoder;
import behavior.sensor.MotionManager;
import behavior.sensor.OrientationManager;
import behavior.sensor.PerformanceMeter;
import behavior.sensor.PowSolver;
import behavior.sensor.PowStore;
import behavior.sensor.SensorState;
import behavior.sensor.StringDecoder;
import behavior.sensor.SystemInfoManager;
import behavior.sensor.TextChangeManager;
import behavior.sensor.TouchManager;
import behavior.sensor.TouchWindowCallback;
import behavior.sensor.TraceEncoder;
import behavior.sensor.Triple;
import behavior.sensor.ViewUtils;

/**
 * Serves as its own InitListener: createMotionListener and createOrientationListener pass this
 * instance to the managers they build, so those managers can report back through onInitSuccess and
 * onInitFailure.
 */
public class CYFManager implements InitListener {

    /**
     * Fallback refresh interval in seconds for canRefreshDSC, used when the DCI manager reports no
     * positive interval of its own.
     */
    private static final int defaultRefreshInterval = 3600;
    /**
     * When the third element of the motion triple reaches this value, buildSensorData also resets
     * the motion and orientation managers after a full build.
     */
    private static final int motionResetThreshold = 128;
    /**
     * Same threshold for the orientation triple; either one reaching its limit triggers the shared
     * reset.
     */
    private static final int orientationResetThreshold = 128;
    /**
     * Mutable static state that is read and written only by the scrambling blocks in
     * encodeSensorMetrics and buildSensorData; its value decides whether those blocks run.
     */
    public static int scrambleStateA = 2555;
    /**
     * Tag and text for the first log call in buildSensorData, both passed through StringDecoder
     * before use.
     */
    private static final String buildLogTag = "";
    private static final String buildLogText = "";
    public static int scrambleStateB = 9459;
    /**
     * Hash codes of the windows that checkRep has already seen; it is static, so the record is
     * shared by every instance of the class.
     */
    private static final ArrayList seenWindowHashes = new ArrayList();
    /**
     * These four init flags are static, but the managers they guard are instance fields, so a
     * second CYFManager sees the flags already set and skips building its own managers.
     */
    private static boolean systemInfoInitialized = false;
    private static boolean backgroundEventInitialized = false;
    private static boolean additionalManagerInitialized = false;
    private static boolean dciManagerInitialized = false;
    private TextChangeManager textChangeManager = null;
    private FocusManager focusManager = null;
    private MotionManager motionManager = null;
    private OrientationManager orientationManager = null;
    private TouchManager touchManager = null;
    private ActivityEventTracker backgroundEventManager = null;
    private DeviceInfoManager deviceInfoManager = null;
    private DciManager dciManager = null;
    private SystemInfoManager systemInfoManager = null;
    /**
     * True while a delayed getSensorData call is pending from the fast path in buildSensorData; it
     * keeps at most one such timer alive.
     */
    private AtomicBoolean sensorDataScheduled = new AtomicBoolean(false);
    /**
     * Created lazily on the main looper by buildSensorData, which is the only caller of
     * restartListenersIfVisible, so the handler always exists before anything is posted to it.
     */
    private android.os.Handler mainHandler = null;
    /**
     * Appended last to the time sequence in buildSensorData; that method sets it to 12 when the
     * server-side signal hash differs from the one stored in PowStore.
     */
    private int dciStatus;
    /**
     * Ensures sdkListener hears about initialization at most once, whether the outcome is success
     * or failure.
     */
    private boolean sdkInitNotified;
    private String baseUrl = null;
    /**
     * Starts at -1 so the first maybeEncrypt raises it to 0 and encrypts at once; after that,
     * encryption runs on counts 5, 10, 15 and so on.
     */
    private int encryptCounter = -1;
    /**
     * Time of the last DCI configure call; while it is null, canRefreshDSC returns false.
     */
    private Date lastConfigureTime = null;
    /**
     * Per-instance guard so both setTextListener overloads create a single shared
     * TextChangeManager.
     */
    private boolean textListenerInitialized = false;

    /**
     * Packs eventSum into the high 32 bits and touchCount into the low 32 bits of one long and
     * passes that, with the third argument, to MetricsEncoder. Its only caller passes the session
     * duration in milliseconds cast to int, not seconds. Example: eventSum 3 and touchCount -1
     * give 0x3FFFFFFFF.
     */
    private static long encodeSensorMetrics(int eventSum, int touchCount, int elapsedSecs) {

        // The cast to long comes before the shift because Java masks an int shift count to five
        // bits, so an int shifted by 32 would not change at all.
        long high = ((long) eventSum) << 32;
        long low = touchCount;
        // state scrambling; skipped while scrambleStateA keeps its initial value
        if ((scrambleStateA ^ 0x9fb) != 0) {
            int nextA;
            do {
                int currentA = scrambleStateA;
                nextA = currentA + 13;
                if (nextA == 50) {
                    scrambleStateA = (currentA >> 105) % 74 % 86;
                    break;
                }
                if (nextA == 58) {
                    while (true) {
                        scrambleStateA = scrambleStateA % 82 * 22 + currentA;
                        if (scrambleStateB <= 9458) {
                            while (true) {
                                int currentB = scrambleStateB;
                                int nextB = currentB + 52;
                                int updatedB;
                                if (nextB != 31) {
                                    if (nextB == 49) {
                                        while (true) {
                                            scrambleStateB = (scrambleStateB + currentB) * 56;
                                        }
                                    }
                                    if (nextB == 180) {
                                        while (true) {
                                            scrambleStateB ^= 0x52d;
                                        }
                                    }
                                    if (nextB != 361) {
                                        continue;
                                    }
                                    updatedB = (currentB * 104 ^ 0x1544) >> 2;
                                } else {
                                    updatedB = currentB % 24 % 12;
                                }
                                scrambleStateB = updatedB;
                                break;
                            }
                        }
                    }
                }
            } while (nextA != 119);
            scrambleStateA = scrambleStateA % 5 >> 33;
            if ((scrambleStateB ^ 0x24f3) != 0) {
                int currentB;
                while (true) {
                    currentB = scrambleStateB;
                    int nextB = currentB + 13;
                    if (nextB == 99) {
                        break;
                    }
                    if (nextB != 234) {
                        continue;
                    }
                    scrambleStateB = (currentB + currentB) % 83;
                }
                while (true) {
                    scrambleStateB = (scrambleStateB ^ 0x10f2) + currentB;
                }
            }
        }

        // The & binds tighter than |, so the mask applies only to low. It drops the sign extension
        // of a negative touchCount, which would otherwise fill the high half with ones.
        return MetricsEncoder.encode(low & 0xffffffffL | high, elapsedSecs);
    }

    /**
     * Returns true if this window's hashCode has been recorded before; otherwise it records the
     * hash and returns false, so only the first call for each window gets false. Windows whose
     * hash codes collide count as repeats. Because the method is static synchronized, it locks on
     * the class, which guards the shared static list.
     */
    synchronized static boolean checkRep(Window window) {

        int hash = window.hashCode();
        for (int i = 0; i < seenWindowHashes.size(); i++) {
            if (hash == (Integer) seenWindowHashes.get(i)) {
                return true;
            }
        }
        seenWindowHashes.add(hash);
        return false;
    }

    /**
     * Runs encryptString on the first call and on every fifth call after it, counted through
     * encryptCounter.
     */
    private void maybeEncrypt() {
        if (++encryptCounter % 5 != 0) return;
        encryptString();
    }

    /**
     * Clears the touch, text and focus managers that exist, then the static LogBuffer and
     * SensorState, so the next build counts only new events. An exception is logged and skips
     * every reset that comes after it.
     */
    private void resetManagers() {
        try {
            if (touchManager != null) {
                touchManager.reset();
            }
            if (textChangeManager != null) {
                textChangeManager.reset();
            }
            if (focusManager != null) {
                focusManager.reset();
            }
            LogBuffer.reset();
            SensorState.reset();
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
    }

    /**
     * Has no null checks; a missing manager throws, and the catch logs that exception like any
     * other.
     */
    private void resetSecondaryManagers() {
        try {
            orientationManager.reset();
            motionManager.reset();
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
    }

    /**
     * The visibility check runs when the main thread executes the posted task, not when it is
     * posted. Each listener is stopped before it is started again, and maybeEncrypt runs between
     * the two steps.
     */
    private void restartListenersIfVisible() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (CYFMonitor.isActivityVisible()) {
                    stopMotionListener();
                    stopOrientationListener();
                    maybeEncrypt();
                    startMotionListener();
                    startOrientationListener();
                }
            }
        });
    }

    /**
     * Returns true only when the whole seconds since lastConfigureTime exceed the interval. For
     * example, with 3600, a gap of 3601 s gives true, while 3600.9 s truncates to 3600 and gives
     * false.
     */
    public synchronized Boolean canRefreshDSC() {
        if (lastConfigureTime == null) {
            return false;
        }
        Date currentTime = new Date();
        int refreshInterval = defaultRefreshInterval;
        if (dciManager != null && dciManager.getRefreshInterval() > 0) {
            refreshInterval = dciManager.getRefreshInterval();
        }
        return (currentTime.getTime() - lastConfigureTime.getTime()) / 1000 > refreshInterval;

    }

    /**
     * Sets lastConfigureTime before calling configure, so the refresh window starts again even if
     * configure throws. Does nothing when there is no DCI manager yet.
     */
    synchronized private void reconfigureDci(final Application app, final String dsn, final String ksd) {
        try {
            if (app == null || dciManager == null) {
                return;
            }
            lastConfigureTime = new Date();
            dciManager.configure(app, dsn, ksd);
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
    }

    /**
     * Each init step calls this method. It notifies success only when both sensor managers exist,
     * both report their minimum events, and the background, system-info and additional flags are
     * all set. The DCI flag is not part of this check. Because && short-circuits, orientation's
     * updateHasMinEventCaptured is not called when motion's returns false.
     */
    @Override
    public void onInitSuccess() {
        if (CYFMonitor.sdkListener == null) return;
        if (sdkInitNotified) return;

        if (motionManager != null && orientationManager != null) {
            boolean isMotionListenerSuccess = motionManager.updateHasMinEventCaptured();
            boolean isOrientationListenerSuccess = isMotionListenerSuccess && orientationManager.updateHasMinEventCaptured();
            if (isMotionListenerSuccess && isOrientationListenerSuccess) {
                if (backgroundEventInitialized && systemInfoInitialized && additionalManagerInitialized) {
                    CYFMonitor.sdkListener.onSDKInitSuccess();
                    sdkInitNotified = true;
                }
            }
        }
    }

    /**
     * Sets sdkInitNotified before notifying, so any later onInitSuccess returns early and the
     * listener sees only this failure.
     */
    @Override
    public void onInitFailure(String errorReason) {
        if (CYFMonitor.sdkListener == null) return;
        if (!sdkInitNotified) {
            sdkInitNotified = true;
            CYFMonitor.sdkListener.onSDKInitFailure(StringDecoder.decode(""));
        }
    }

    /**
     * Builds the manager once; later calls keep the existing one.
     */
    public synchronized void createOrientationListener(Application application) {
        if (orientationManager != null) return;
        orientationManager = new OrientationManager(application, this);
    }

    /**
     * Builds the manager once, with this instance as its InitListener.
     */
    public synchronized void createMotionListener(Application application) {
        if (motionManager != null) return;
        motionManager = new MotionManager(application, this);
    }

    /**
     * Registers lifecycle callbacks on the application only once, because the guard flag is static
     * and shared.
     */
    public synchronized void initializeBackgroundEventManager(Application application) {
        if (!backgroundEventInitialized) {
            backgroundEventManager = new ActivityEventTracker();
            application.registerActivityLifecycleCallbacks(backgroundEventManager);
            backgroundEventInitialized = true;
            onInitSuccess();
        }
    }

    public void enableBackgroundTouchEvent() {
        TouchWindowCallback.enableBackgroundTouchEvent();
    }

    /**
     * Starts a new thread and returns at once. Only a failure to create or start the thread is
     * caught here; an exception inside encryptKeyN ends that thread.
     */
    public void encryptString() {
        try {
            Thread encryptionThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    SensorDataBuilder.getInstance().encryptKeyN();
                }
            });
            encryptionThread.start();
        } catch (Exception e) {

        }
    }

    /**
     * Works like encryptString, but the new thread calls decryptN.
     */
    public void decryptString() {
        try {
            Thread decryptionThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    SensorDataBuilder.getInstance().decryptN();
                }
            });
            decryptionThread.start();
        } catch (Exception e) {

        }
    }

    /**
     * Synchronized so it shares the instance lock with getDciStatus and with getSensorData, which
     * holds that lock while the status is read into the payload.
     */
    public synchronized void setDciStatus(int dciStatus) {
        this.dciStatus = dciStatus;
    }

    /**
     * The getters below return the instance fields as they are, so each may return null before its
     * manager is built.
     */
    TextChangeManager getTextChangeManager() {
        return textChangeManager;
    }

    MotionManager getMotionManager() {
        return motionManager;
    }

    OrientationManager getOrientationManager() {
        return orientationManager;
    }

    TouchManager getTouchManager() {
        return touchManager;
    }

    DciManager getDciManager() {
        return dciManager;
    }

    /**
     * Requires non-null motion and orientation managers, which getSensorData checks before calling
     * this method. The method returns either the fast cached result or a full native build. Any
     * exception it throws propagates to getSensorData.
     */
    String buildSensorData() {
        Logger.i(StringDecoder.decode(buildLogTag), StringDecoder.decode(buildLogText) + Thread.currentThread());
        // Start time shared by both timing values computed later in this method.
        long t1 = SystemClock.uptimeMillis();
        // Measures performance only while the cached value is still the decoded default, so it
        // runs at most once per LogBuffer reset.
        if (LogBuffer.performanceData.equals(StringDecoder.decode(""))) {
            LogBuffer.performanceData = PerformanceMeter.measurePerformance();
        }

        if (mainHandler == null) {
            Looper looper = Looper.getMainLooper();
            mainHandler = new android.os.Handler(looper);

        }
        String systemSensorData = StringDecoder.decode("");
        String systemDeviceInfo = StringDecoder.decode("");
        String systemNewDeviceInfo = "";
        String commonDeviceInfo = StringDecoder.decode("");
        String androidSpecificDeviceInfo = StringDecoder.decode("");

        boolean isMonitoringActive = CYFMonitor.sdkListener != null;
        String monitoringActiveStr = isMonitoringActive ? "" : "";

        // Fast path, taken when both managers hold fewer than 16 events and PowStore holds a valid
        // result. It returns that cached result plus the current proof-of-work data, challenge
        // token and stored server signal, and skips collection, resets and native building.
        if (motionManager.getTotalEventsCount() < 16 && orientationManager.getTotalEventsCount() < 16

                && PowStore.getInstance().isValid()) {
            String precomputed = PowStore.getInstance().get();
            // compareAndSet lets only the first caller schedule the timer. Five seconds later,
            // getSensorData runs a build whose result is discarded; its effect comes from what
            // that build stores in PowStore and resets. The flag is then cleared, and cancel ends
            // the timer thread.
            if (sensorDataScheduled.compareAndSet(false, true)) {
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        getSensorData();
                        sensorDataScheduled.compareAndSet(true, false);
                        timer.cancel();
                    }
                }, 5000);
            }
            String serverSignal = PowStore.getInstance().getServerSignal();
            String encryptedSensor = PowSolver.getInstance().getSensorData();
            String challengeToken = CryptoChallenge.getInstance().getToken();
            String data = precomputed + "" + encryptedSensor + "" + challengeToken + "" + serverSignal;
            // Listeners are restarted on the fast path too, so the posted stop and start always
            // happen after a build returns.
            restartListenersIfVisible();
            return data;
        }

        if (systemInfoManager != null) {
            systemSensorData = systemInfoManager.getSensorData();
            systemDeviceInfo = systemInfoManager.getDeviceInfo();
            systemNewDeviceInfo = systemInfoManager.getNewDeviceInfo();
        }
        try {
            // Any exception from either device-info call is dropped, so that value stays at its
            // decoded default. Each getter is called twice: once for the null test and once for
            // the value.
            if (deviceInfoManager != null) {
                commonDeviceInfo = (deviceInfoManager.getCommonDeviceInfo() != null) ? deviceInfoManager.getCommonDeviceInfo() : "";
            }
        } catch (Exception e) {

        }
        try {
            if (deviceInfoManager != null) {
                androidSpecificDeviceInfo = (deviceInfoManager.getAndroidSpecificDeviceInfo(true) != null) ? deviceInfoManager.getAndroidSpecificDeviceInfo(true) : "";
            }
        } catch (Exception e) {

        }
        // Includes a fresh random int, so this value differs on every build even when the device
        // data stays the same.
        String hashedDeviceInfo = systemSensorData + "" + TraceEncoder.stringToInt(systemSensorData) + "" + new Random().nextInt() + "" + SensorState.sessionStartMillis / 2;

        // Each triple holds a pair of strings (on-change data, unreliable data) as first, an event
        // count as second and a size as third. The counts are summed below, and the sizes are
        // checked against 16 and 128.
        Triple orientation = orientationManager.getSensorData();
        Triple motion = motionManager.getSensorData();
        String backgroundOrientationEvent = orientationManager.getBackgroundEvent();
        String backgroundMotionEvent = motionManager.getBackgroundEvent();
        // If there is no touch manager, a zero count and an empty string stand in, so the sums
        // below still work. The text pair below uses the same rule.
        Pair touchSensorPair = new Pair("", 0L);
        if (touchManager != null) {
            touchSensorPair = touchManager.getSensorData();
        }
        Pair textChangeSensorData = new Pair("", 0L);
        if (textChangeManager != null) {
            textChangeSensorData = textChangeManager.getSensorData();
        }
        String textSensorData = (String) textChangeSensorData.first;
        String touchSensorData = (String) touchSensorPair.first;
        String fieldMetaData = StringDecoder.decode("");
        if (focusManager != null) {
            fieldMetaData = focusManager.getEditFieldMetaData();
        }
        String backgroundTimeLine = "";
        if (backgroundEventManager != null) {
            backgroundTimeLine = backgroundEventManager.getEventString();
        }
        String orientationStatus = StringDecoder.decode("");
        String motionStatus = StringDecoder.decode("");
        String autelaData = StringDecoder.decode("");
        String faceDetectionData = StringDecoder.decode("");
        String fingerPrintData = StringDecoder.decode("");
        boolean biometricEnrolled = false;
        boolean fingerprintEnrolled = false;
        try {
            // An unreliable reading takes priority over missing data, and an exception while
            // checking sets its own status value.
            if (orientationManager.isDataUnreliable()) orientationStatus = StringDecoder.decode("");
            else if (!orientationManager.isDataAvailable()) orientationStatus = StringDecoder.decode("");
        } catch (Exception e) {
            orientationStatus = StringDecoder.decode("");
        }
        try {
            if (motionManager.isDataUnreliable()) motionStatus = StringDecoder.decode("");
            else if (!motionManager.isDataAvailable()) motionStatus = StringDecoder.decode("");
        } catch (Exception e) {
            motionStatus = StringDecoder.decode("");
        }
        if (systemInfoManager != null) {
            biometricEnrolled = systemInfoManager.isBiometricEnabled();
            fingerprintEnrolled = systemInfoManager.isFingerprintAvailableAndEnrolled();
        }
        // Biometric and fingerprint parts are appended only when the system-info manager reports
        // them enrolled; if there is no such manager, both stay false.
        String DCIAvailable = orientationStatus + "" + motionStatus + "" + autelaData;
        if (biometricEnrolled) {
            DCIAvailable = DCIAvailable + "" + faceDetectionData;
        }
        if (fingerprintEnrolled) {
            DCIAvailable = DCIAvailable + "" + fingerPrintData;
        }
        long t2 = SystemClock.uptimeMillis();
        // Elapsed uptime in milliseconds multiplied by 1000, so 3 ms becomes 3000.
        long timeTakenToGenerateSensorData = (t2 - t1) * 1000L;
        int isOffMainThread = Looper.myLooper() != Looper.getMainLooper() ? 1 : 0;
        int isBackgroundProc = TouchWindowCallback.isBackgroundProcess() ? 1 : 0;
        // Each (long) cast unboxes a Long held in a Pair or Triple; any other boxed type throws
        // ClassCastException, which getSensorData catches.
        long totalEvents = (long) textChangeSensorData.second + (long) touchSensorPair.second + (long) orientation.second + (long) motion.second;
        long sessionDuration = (System.currentTimeMillis() - SensorState.sessionStartMillis);
        long totalEditTextEvents = 0;
        if (textChangeManager != null) {
            totalEditTextEvents = textChangeManager.getTotalEventsCount();
        }
        long totalTouchEvents = 0;
        if (touchManager != null) {
            totalTouchEvents = touchManager.getTotalTouchEventsCount();
        }
        // Sums the sensor sizes with the total text and touch event counts, then narrows the
        // result to int for encodeSensorMetrics.
        int totalSensorSize = (int) ((long) orientation.third + (long) motion.third);
        totalSensorSize += (int) (totalEditTextEvents + totalTouchEvents);
        // Casting the millisecond duration to int wraps once it passes 2^31 ms, about 24.8 days.
        long sensorCounts = encodeSensorMetrics((int) totalEvents, totalSensorSize, (int) sessionDuration);
        // Field order is part of the format. getDciStatus is read here, so a status of 12 set
        // further down shows up only in the next build.
        String timeSequence = textChangeSensorData.second + "" + touchSensorPair.second + "" +
                orientation.second + "" + motion.second + "" +
                totalEvents + "" + sessionDuration + "" + totalEditTextEvents + "" +
                totalTouchEvents + "" + orientation.third + "" + motion.third + "" +
                SensorState.lastEventTime * 1000L + "" + timeTakenToGenerateSensorData + "" +
                SensorState.lastActionType + "" + sensorCounts + "" + SensorState.sessionStartMillis + "" + getDciStatus();

        // standby goes into the first map and sdata into the second; both start with the same time
        // sequence.
        String standby = timeSequence + StringDecoder.decode("");
        String sdata = timeSequence + StringDecoder.decode("");

        String threadFlags = isOffMainThread + "" + isBackgroundProc;

        // Unpacks the on-change and unreliable strings from each triple's inner pair.
        String orientationOnChange = (String) ((Pair) orientation.first).first;
        String orientationDataUnreliable = (String) ((Pair) orientation.first).second;
        String motionOnChange = (String) ((Pair) motion.first).first;
        String motionDataUnreliable = (String) ((Pair) motion.first).second;
        // The list the native builder reads: first a fixed leading pair, then the JS signals if
        // the DCI manager has any, then the ordered signal pairs.
        ArrayList dciSignals = new ArrayList();
        dciSignals.add(new Pair("", StringDecoder.decode("")));
        if (dciManager != null && dciManager.getJsSignals() != null) {
            dciSignals.add(new Pair(StringDecoder.decode(""), dciManager.getJsSignals()));
        }

        String serverSideSignal = "";
        if (getDciManager() != null && getDciManager().getServerSideSignal() != null) {
            serverSideSignal = getDciManager().getServerSideSignal();
            String serverSideSignalHash = TraceEncoder.hashStringSHA256(serverSideSignal);
            // A server-side signal whose hash differs from the last one PowStore saved sets the
            // status to 12. PowStore.put, called later in this method, stores the new signal with
            // the cached build.
            if (!serverSideSignalHash.equals(PowStore.getInstance().getLastSSHash())) {
                setDciStatus(12);
            }
        }
        // signal maps, emitted in the DCI-provided order if there is one, else in insertion order
        LinkedHashMap<String, Pair> signals = new LinkedHashMap<String, Pair>();
        signals.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), ""));
        signals.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), ""));
        signals.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), ""));
        signals.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), hashedDeviceInfo));
        signals.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), DCIAvailable));
        signals.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), fieldMetaData));
        signals.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), backgroundTimeLine));
        signals.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), systemNewDeviceInfo));
        signals.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), textSensorData));
        signals.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), LogBuffer.performanceData));
        signals.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), standby));
        signals.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), touchSensorData));
        signals.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), LogBuffer.buffer));
        signals.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), orientationDataUnreliable));
        signals.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), backgroundOrientationEvent));
        signals.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), orientationOnChange));
        signals.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), motionDataUnreliable));
        signals.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), backgroundMotionEvent));
        signals.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), motionOnChange));
        signals.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), threadFlags));
        signals.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), systemDeviceInfo));
        signals.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), commonDeviceInfo));
        signals.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), androidSpecificDeviceInfo));
        signals.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), baseUrl != null ? baseUrl : ""));
        signals.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), monitoringActiveStr));

        // Same entries as the first map, except that sdata replaces standby and the base URL entry
        // is built separately below.
        LinkedHashMap<String, Pair> signalsSecond = new LinkedHashMap<String, Pair>();
        signalsSecond.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), ""));
        signalsSecond.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), ""));
        signalsSecond.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), ""));
        signalsSecond.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), hashedDeviceInfo));
        signalsSecond.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), DCIAvailable));
        signalsSecond.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), fieldMetaData));
        signalsSecond.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), backgroundTimeLine));
        signalsSecond.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), systemNewDeviceInfo));
        signalsSecond.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), textSensorData));
        signalsSecond.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), LogBuffer.performanceData));
        signalsSecond.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), sdata));
        signalsSecond.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), touchSensorData));
        signalsSecond.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), LogBuffer.buffer));
        signalsSecond.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), orientationDataUnreliable));
        signalsSecond.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), backgroundOrientationEvent));
        signalsSecond.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), orientationOnChange));
        signalsSecond.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), motionDataUnreliable));
        signalsSecond.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), backgroundMotionEvent));
        signalsSecond.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), motionOnChange));
        signalsSecond.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), threadFlags));
        signalsSecond.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), systemDeviceInfo));
        signalsSecond.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), commonDeviceInfo));
        signalsSecond.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), androidSpecificDeviceInfo));
        String baseUrlKey = StringDecoder.decode("");
        String baseUrlName = StringDecoder.decode("");
        String secondBaseUrl = baseUrl;
        // A null base URL is sent as an empty string, as in the first map.
        if (secondBaseUrl != null) {
            // state scrambling; skipped unless scrambleStateA was lowered from its initial value
            if (scrambleStateA <= 2554) {
                int snapshotA;
                do {
                    snapshotA = scrambleStateA;
                } while (snapshotA + 455 != 5);
                while (true) {
                    scrambleStateA = (scrambleStateA + snapshotA) * 111;
                }
            }
        } else {
            secondBaseUrl = "";
        }
        signalsSecond.put(baseUrlKey, new Pair<String, String>(baseUrlName, secondBaseUrl));
        signalsSecond.put(StringDecoder.decode(""), new Pair<String, String>(StringDecoder.decode(""), monitoringActiveStr));

        // When the DCI manager gives an order, only keys listed in it are sent, in that order.
        // Keys missing from the map are skipped, and a key listed twice adds its pair twice.
        String[] order = null;
        if (dciManager != null && dciManager.getOrder() != null) {
            order = dciManager.getOrder();
        }

        if (order != null) {
            for (String o : order) {
                if (signals.containsKey(o) && signals.get(o) != null) {
                    dciSignals.add(signals.get(o));
                }
            }
        } else {
            // With no order, the map's insertion order is used.
            for (Pair signal : signals.values()) {
                dciSignals.add(signal);
            }
        }

        long t3 = SystemClock.uptimeMillis();
        // Time from t1 in plain milliseconds, logged unscaled, unlike the value placed in the time
        // sequence.
        long timeTakenToAddToSensorData = t3 - t1;
        Logger.i(StringDecoder.decode(""), StringDecoder.decode("") + timeTakenToAddToSensorData + StringDecoder.decode(""));
        // If the native library failed to load, this returns before the resets and the listener
        // restart, so captured events carry over to the next call.
        if (SensorDataBuilder.isLoadLibraryFailure) return StringDecoder.decode("");
        String nativeSensorData = SensorDataBuilder.getInstance().buildN(dciSignals);
        // A sensor size of 16 or more counts as reliable. Either sensor being reliable causes a
        // second build from signalsSecond, which PowStore caches for later fast-path returns.
        boolean motionSensorDataReliable = (long) motion.third >= 16;
        boolean orientationSensorDataReliable = (long) orientation.third >= 16;
        if (orientationSensorDataReliable || motionSensorDataReliable) {
            ArrayList reliableDciSignals = new ArrayList();
            reliableDciSignals.add(new Pair("", StringDecoder.decode("")));
            if (dciManager != null && dciManager.getJsSignals() != null) {
                reliableDciSignals.add(new Pair(StringDecoder.decode(""), dciManager.getJsSignals()));
            }

            if (order != null) {
                for (String s : order) {
                    if (signalsSecond.containsKey(s) && signalsSecond.get(s) != null) {
                        reliableDciSignals.add(signalsSecond.get(s));
                    }
                }
            } else {
                for (Pair signal : signalsSecond.values()) {
                    reliableDciSignals.add(signal);
                }
            }
            String reliableSensorData = null;
            // If the library has failed since the first check, put receives null together with the
            // server signal.
            if (!SensorDataBuilder.isLoadLibraryFailure) {
                reliableSensorData = SensorDataBuilder.getInstance().buildN(reliableDciSignals);
            }
            PowStore.getInstance().put(reliableSensorData, serverSideSignal);
        }
        String encryptedSensor = PowSolver.getInstance().getSensorData();
        String challengeToken = CryptoChallenge.getInstance().getToken();
        // Appends the proof-of-work data, challenge token and server signal, as the fast path
        // does.
        nativeSensorData = nativeSensorData + "" + encryptedSensor + "" + challengeToken + "" + serverSideSignal;
        // The per-build managers are always reset here; the sensor managers are reset only once
        // either size reaches its threshold.
        resetManagers();
        if ((long) orientation.third >= orientationResetThreshold || (long) motion.third >= motionResetThreshold) {
            resetSecondaryManagers();
        }

        restartListenersIfVisible();
        return nativeSensorData;
    }

    /**
     * Synchronized, so builds started by the app and by the delayed timer run one at a time on
     * this instance. Returns the decoded default if either sensor manager is missing or the build
     * throws.
     */
    synchronized String getSensorData() {
        Logger.i(StringDecoder.decode(""), StringDecoder.decode(""));
        String data = StringDecoder.decode("");
        if (motionManager == null || orientationManager == null) {
            Logger.e(StringDecoder.decode(""), StringDecoder.decode(""));
            return data;
        }
        try {
            data = buildSensorData();
        } catch (Exception e) {
            Logger.e(StringDecoder.decode(""), StringDecoder.decode(""), e);
            ExceptionLogger.logException(e);
        }
        Logger.i(StringDecoder.decode(""), StringDecoder.decode("") + data);
        return data;
    }

    /**
     * Works only after setTextListener has created the text manager. It creates the focus manager
     * once, registers its listener on the activity's root view and passes the same listener to the
     * text manager.
     */
    public void setFocusListener(Activity activity) {
        try {
            if (textChangeManager != null) {
                if (focusManager == null) focusManager = new FocusManager();
                activity.getWindow().getDecorView().getRootView().getViewTreeObserver().addOnGlobalFocusChangeListener(focusManager.getFocusListener());
                textChangeManager.setFocusListenerObserver(focusManager.getFocusListener());
            }
        } catch (Exception e) {
            Logger.e(StringDecoder.decode(""), StringDecoder.decode(""), e);
            ExceptionLogger.logException(e);
        }
    }

    /**
     * Creates the touch manager on first use; each call attaches it to the given window.
     */
    public void setTouchListener(Window window) {
        try {
            if (touchManager == null) touchManager = new TouchManager();
            touchManager.listen(window);
        } catch (Exception e) {
            Logger.e(StringDecoder.decode(""), StringDecoder.decode(""), e);
            ExceptionLogger.logException(e);
        }
    }

    /**
     * Any exception is reported through onInitFailure, which also covers a motion manager that was
     * never created. This failure ends initialization with a failure notice if no notice has been
     * sent yet.
     */
    public synchronized void startMotionListener() {
        try {
            motionManager.start();
        } catch (Exception e) {
            onInitFailure(e.getMessage());
            Logger.e(StringDecoder.decode(""), StringDecoder.decode(""), e);
            ExceptionLogger.logException(e);
        }
    }

    /**
     * Errors are only logged here; stopping never reports an init failure.
     */
    public synchronized void stopMotionListener() {
        try {
            motionManager.stop();
        } catch (Exception e) {
            Logger.e(StringDecoder.decode(""), StringDecoder.decode(""), e);
            ExceptionLogger.logException(e);
        }
    }

    /**
     * Reports failures through onInitFailure, like startMotionListener.
     */
    public void startOrientationListener() {
        try {
            orientationManager.start();
        } catch (Exception e) {
            onInitFailure(e.getMessage());
            Logger.e(StringDecoder.decode(""), StringDecoder.decode(""), e);
            ExceptionLogger.logException(e);
        }
    }

    public synchronized void stopOrientationListener() {
        try {
            orientationManager.stop();
        } catch (Exception e) {
            Logger.e(StringDecoder.decode(""), StringDecoder.decode(""), e);
            ExceptionLogger.logException(e);
        }
    }

    /**
     * Walks every descendant that ViewUtils returns and attaches the shared text manager to each
     * EditText. The manager is created when the first EditText is found.
     */
    public void setTextListener(ViewGroup viewGroup, Context context) {
        try {
            ArrayList<View> allChild = ViewUtils.getAllChild(viewGroup);
            for (int i = 0; i < allChild.size(); i++) {
                View view = allChild.get(i);
                if (view instanceof EditText) {
                    if (!textListenerInitialized) {
                        textChangeManager = new TextChangeManager(context);
                        textListenerInitialized = true;
                    }
                    textChangeManager.listen((EditText) view);
                }
            }
        } catch (Exception e) {
            Logger.e(StringDecoder.decode(""), StringDecoder.decode(""), e);
            ExceptionLogger.logException(e);
        }
    }

    /**
     * Unlike the ViewGroup overload, this one has no try block, so exceptions from creating or
     * listening reach the caller.
     */
    public void setTextListener(EditText editText, Context context) {
        if (!textListenerInitialized) {
            textChangeManager = new TextChangeManager(context);
            textListenerInitialized = true;
        }
        textChangeManager.listen(editText);
    }

    /**
     * The flag is set only after setAll succeeds, so after a failure a later call tries again, and
     * the failure is reported through onInitFailure.
     */
    public synchronized void initializeSystemInfoManager(Application app) {
        if (systemInfoInitialized) return;
        if (app == null) return;
        try {
            systemInfoManager = new SystemInfoManager();
            systemInfoManager.setAll(app);
            systemInfoInitialized = true;
            onInitSuccess();
        } catch (Exception e) {
            ExceptionLogger.logException(e);
            onInitFailure(e.getMessage());
        }
    }

    /**
     * Like initializeSystemInfoManager, a failure leaves the flag clear and is reported through
     * onInitFailure.
     */
    public synchronized void initializeAdditionalManager(Application app) {
        try {
            if (additionalManagerInitialized) return;
            if (app == null) return;
            deviceInfoManager = new DeviceInfoManager(app);
            additionalManagerInitialized = true;
            onInitSuccess();
        } catch (Exception e) {
            ExceptionLogger.logException(e);
            onInitFailure(e.getMessage());
        }
    }

    /**
     * The first call creates the manager and starts the refresh window; later calls reconfigure
     * it. Because the flag is static, a new instance goes to reconfigureDci, which returns without
     * effect while that instance's own manager is null.
     */
    public synchronized void initializeDCIManager(Application app, String dsn, String ksd) {
        if (app == null) return;
        if (dciManagerInitialized) {
            reconfigureDci(app, dsn, ksd);
            return;
        }
        if (dciManager != null) return;
        lastConfigureTime = new Date();
        dciManager = new DciManager(app, dsn, ksd);
        dciManagerInitialized = true;
        onInitSuccess();
    }

    /**
     * Returns false until a DCI manager exists.
     */
    public synchronized Boolean isDCIAvailable() {
        if (dciManager != null) {
            return dciManager.isDCISignalAvailable();
        }
        return false;
    }

    public synchronized int getDciStatus() {
        return dciStatus;
    }

    /**
     * Read by buildSensorData into both signal maps; a null value is sent as an empty string.
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
