/*
 * Launches the app for a treVolo_S speaker, waits for its main screen, taps the 3D switch and
 * checks the last hit the application's tracker recorded.
 */
package com.brarovex.breeze.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brarovex.breeze.music.activities.SMainActivity;
import com.brarovex.breeze.music.googleAnalytics.AnalyticsApplication;
import com.brarovex.breeze.music.host.AppHost;
import com.google.android.gms.analytics.Tracker;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A screen's tracked action reaches the application's tracker. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	private AppHost host;

	@After
	public void tearDown() {
		host.shutdown();
	}

	@Test
	public void switching3dIsTrackedWithItsLabel() {
		host = new AppHost("treVolo_S").launch();
		assertTrue(host.runUntil(() -> host.top() instanceof SMainActivity, 8000));
		// Lets the screen finish its start-up work before the click.
		host.run(500);
		host.top().findViewById(R.id.sound3d_switch).performClick();
		Tracker tracker = ((AnalyticsApplication) host.app).getTracker();
		// The tracker must have been built from the s_tracker configuration.
		assertEquals(R.xml.s_tracker, tracker.getConfigResId());
		List<Map<String, String>> hits = tracker.getHits();
		// The click's event must be the most recent hit. &ec, &ea, &el and &av are the Analytics
		// event category, action, label and app version.
		Map<String, String> last = hits.get(hits.size() - 1);
		assertEquals("android", last.get("&ec"));
		assertEquals("Click", last.get("&ea"));
		assertEquals("3D_On", last.get("&el"));
		assertEquals("1.0", last.get("&av"));
	}
}
