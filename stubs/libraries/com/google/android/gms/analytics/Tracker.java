// Stand-in for Google Play services analytics: keeps every hit instead of sending it.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	private final int configResId;
	private final Map<String, String> fields = new HashMap<String, String>();
	private final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	Tracker(int configResId) {
		this.configResId = configResId;
	}

	public int getConfigResId() {
		return configResId;
	}

	public void setAppVersion(String version) {
		fields.put("&av", version);
	}

	public void setScreenName(String screenName) {
		fields.put("&cd", screenName);
	}

	/** A hit carries the tracker's own fields (screen name, app version) and its own. */
	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(fields);
		hit.putAll(params);
		hits.add(hit);
	}

	public List<Map<String, String>> getHits() {
		// The library's Tracker has no such method; here it returns a copy of the hits kept so
		// far.
		synchronized (hits) {
			return new ArrayList<Map<String, String>>(hits);
		}
	}
}
