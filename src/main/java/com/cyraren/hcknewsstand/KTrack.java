/*
 * Reports a screen view to Google Analytics: the constructor gets the application's app tracker,
 * sets the screen name and sends an app-view hit.
 */
package com.cyraren.hcknewsstand;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class KTrack {
	Activity activity;
	Context context;
	public KTrack(Context context, Activity activity, String activityName) {
		Tracker mTracker = ((KApplication)activity.getApplication()).getTracker(KApplication.TrackerName.APP_TRACKER);
		mTracker.setScreenName(activityName);
		mTracker.send(new HitBuilders.AppViewBuilder().build());
	}
}
