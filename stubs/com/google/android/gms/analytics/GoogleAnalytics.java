// Stand-in for the analytics service (none here): records nothing.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public final class GoogleAnalytics {
	private final Context context;

	private GoogleAnalytics(Context context) {
		this.context = context.getApplicationContext();
	}

	public static GoogleAnalytics getInstance(Context context) {
		return new GoogleAnalytics(context);
	}

	/** Reads the tracking id from the configuration xml resource. */
	public Tracker newTracker(int configResId) {
		return new Tracker(context.getResources().getXml(configResId));
	}

	public void reportActivityStart(Activity activity) {}

	public void reportActivityStop(Activity activity) {}
}
