/*
 * Records screen views with Google Analytics: each screen calls sendAnalytics with a path, and all
 * calls share one Tracker built on first use.
 */
package com.obvevo.frenchlovedatingsite;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {
    private Tracker mTracker;

    /**
     * Synchronized so that two threads asking at once cannot each build a Tracker; later calls get
     * the same instance.
     */
    synchronized private Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(SimpleConstants.ANALYTICS_PROPERTY_ID);
        }
        return mTracker;
    }

    public void sendAnalytics(String path) {
        Tracker tracker = getDefaultTracker();
        tracker.setScreenName(path);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
