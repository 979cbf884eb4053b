/*
 * Creates Google Analytics trackers on first request, one per TrackerName and all on
 * ANALYTICS_PROPERTY_ID, and reuses them afterwards.
 */
package com.cyraren.hcknewsstand;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application: keeps one Google Analytics tracker per TrackerName for KTrack.
 */
public class KApplication extends Application {

	public static String ANALYTICS_PROPERTY_ID = "YOUR_ANALYTICS_PROPERTY_ID";

	public enum TrackerName {
		APP_TRACKER
	}

	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Synchronized so that two callers cannot both create a tracker for the same name.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(ANALYTICS_PROPERTY_ID));
		}
		return mTrackers.get(trackerId);
	}
}
