/*
 * Stand-in for Google Analytics' Tracker: only the members the app calls. It sends nothing
 * anywhere; it logs what it gets under the tag "Tracker".
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private static final String TAG = "Tracker";

    Tracker(int configResId) {
        Log.i(TAG, "new tracker from resource " + configResId);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        Log.i(TAG, "advertising id collection: " + enabled);
    }

    public void enableAutoActivityTracking(boolean enabled) {
        Log.i(TAG, "auto activity tracking: " + enabled);
    }

    public void send(Map<String, String> hit) {
        Log.i(TAG, "send " + hit);
    }
}
