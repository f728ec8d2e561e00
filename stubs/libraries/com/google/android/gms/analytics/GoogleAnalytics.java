// Stand-in for Google Play services analytics (not served by any registry): it sends nothing
// anywhere; each Tracker keeps the hits it was given so that a run can read what the app reported.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/** configResId is the tracker configuration (an XML resource) the app names. */
	public Tracker newTracker(int configResId) {
		return new Tracker(configResId);
	}

	/**
	 * This does nothing here, unlike the library, which uses it to track activities for trackers
	 * set to track them automatically.
	 */
	public void reportActivityStart(Activity activity) {
	}

	public void reportActivityStop(Activity activity) {
	}
}
