// Stand-in for Google Play services' GoogleAnalytics, written for this app. Nothing is sent
// anywhere: hits are only counted and written to the local log until dispatchLocalHits().
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    private static final String TAG = "GoogleAnalytics";
    private static GoogleAnalytics instance;

    private int pendingHits = 0;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    public void reportActivityStart(Activity activity) {
        record("screen start " + activity.getClass().getSimpleName());
    }

    public void reportActivityStop(Activity activity) {
        record("screen stop " + activity.getClass().getSimpleName());
    }

    public void sendEvent(String category, String action, String label, Long value) {
        record("event category=" + category + " action=" + action + " label=" + label + " value=" + value);
    }

    /**
     * Hits are counted and logged, then the count is reset and nothing is sent. The real
     * GoogleAnalytics dispatches its queued hits here.
     */
    public synchronized void dispatchLocalHits() {
        Log.d(TAG, "dispatch: " + pendingHits + " local hit(s) dropped, nothing sent");
        pendingHits = 0;
    }

    private synchronized void record(String hit) {
        pendingHits++;
        Log.d(TAG, hit);
    }
}
