// Stand-in for the analytics service (none here): records nothing.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public final class GoogleAnalytics {
	private static GoogleAnalytics instance;
	private final Context context;

	private GoogleAnalytics(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics(context);
		return instance;
	}

	/** Reads the tracking id from the configuration xml resource. */
	public Tracker newTracker(int configResId) {
		return new Tracker(context.getResources().getXml(configResId));
	}

	public void reportActivityStart(Activity activity) {}

	public void reportActivityStop(Activity activity) {}
}
