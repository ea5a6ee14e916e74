/*
 * Static entry point for the SDK. It builds one CYFManager, gives it and the PowSolver and
 * CryptoChallenge singletons the server URL, and registers lifecycle callbacks so listening
 * follows the resumed activity. getSensorData returns an empty string until initialize has run.
 */
package com.lormeto.cyfsecurity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import behavior.sensor.CryptoChallenge;
import behavior.sensor.NetworkUtil;
import behavior.sensor.PowSolver;

/**
 * What an app calls: sets the SDK going and hands out the sensor data.
 */
public class CYFMonitor {

    public static SDKListener sdkListener = null;
    private static CYFManager manager = null;
    /**
     * True from a resume until the next pause. Only the lifecycle callbacks write it.
     */
    private static boolean activityVisible = false;

    public interface SDKListener {
        void onSDKInitSuccess();

        void onSDKInitFailure(String error);
    }

    /**
     * Each call replaces the static manager and registers one more set of lifecycle callbacks.
     * Callbacks from an earlier call keep driving the manager they were built with.
     */
    public static synchronized void initialize(Application application, String baseUrl) {
        manager = new CYFManager();
        manager.setBaseUrl(baseUrl);
        NetworkUtil.setContext(application.getApplicationContext());
        manager.initializeSystemInfoManager(application);
        manager.initializeAdditionalManager(application);
        manager.initializeBackgroundEventManager(application);
        manager.createMotionListener(application);
        manager.createOrientationListener(application);
        PowSolver.getInstance().initialize(application, baseUrl, null);
        CryptoChallenge.getInstance().initialize(application, baseUrl, null);
        application.registerActivityLifecycleCallbacks(new ActivityCallbacks(manager));
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static String getSensorData() {
        return manager == null ? "" : manager.getSensorData();
    }

    public static CYFManager getCYFManager() {
        return manager;
    }

    /**
     * Keeps the manager current at registration rather than reading the static field, so it always
     * acts on that instance.
     */
    private static class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
        private final CYFManager owner;

        ActivityCallbacks(CYFManager owner) {
            this.owner = owner;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            activityVisible = true;
            Window window = activity.getWindow();
            // The touch, text and focus listeners are attached only when checkRep returns false
            // for this window. Motion and orientation listening start on every resume.
            if (!CYFManager.checkRep(window)) {
                owner.setTouchListener(window);
                owner.setTextListener((ViewGroup) window.getDecorView(), activity);
                owner.setFocusListener(activity);
            }
            owner.startMotionListener();
            owner.startOrientationListener();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // A pause stops only motion and orientation listening. Listeners already on the window
            // stay there.
            activityVisible = false;
            owner.stopMotionListener();
            owner.stopOrientationListener();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
