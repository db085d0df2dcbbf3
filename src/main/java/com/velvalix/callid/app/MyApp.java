package com.velvalix.callid.app;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.paperdb.Paper;

/**
 * Initialises Paper, which Contact reads from activities and receivers alike, and holds the one
 * analytics tracker.
 */
public class MyApp extends Application {
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        Paper.init(this);
    }

    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
        }
        return mTracker;
    }
}
