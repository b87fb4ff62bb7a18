/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), which no reachable registry
 * serves: only the members the app calls. It sends nothing anywhere; trackers log what they get.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * @param configResId the tracker settings (R.xml.tracker)
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
