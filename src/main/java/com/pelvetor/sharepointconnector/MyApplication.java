/*
 * Application subclass that stores a static reference to itself in onCreate and lazily builds one
 * Google Analytics tracker from the R.xml.tracker configuration, cached in a map keyed by
 * TrackerName.
 */
package com.pelvetor.sharepointconnector;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Class for using Google Analytics SDK
 */
public class MyApplication extends Application {

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
    private static MyApplication singleton;

    // Returns the application instance
    public MyApplication getInstance() {
        // Null until onCreate has run.
        return singleton;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        singleton = this;
    }

    /**
     * Synchronized so two threads making the first call cannot each build and store a tracker;
     * later calls return the cached one.
     */
    synchronized public Tracker getTracker() {
        if (!mTrackers.containsKey(TrackerName.APP_TRACKER)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(getApplicationContext());
            Tracker analyticsTracker = analytics.newTracker(R.xml.tracker);

            mTrackers.put(TrackerName.APP_TRACKER, analyticsTracker);
            analyticsTracker.enableAdvertisingIdCollection(true);
            analyticsTracker.enableAutoActivityTracking(true);
        }
        return mTrackers.get(TrackerName.APP_TRACKER);
    }

    public enum TrackerName {
        APP_TRACKER
    }

}
