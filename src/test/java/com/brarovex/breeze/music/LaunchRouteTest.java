/*
 * Launches the app for a given model and checks where the launcher sends it. A reachable speaker
 * leads to the model's screen; otherwise the launcher stays on top with a fail dialog.
 */
package com.brarovex.breeze.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.brarovex.breeze.music.activities.LauncherActivity;
import com.brarovex.breeze.music.activities.SMainActivity;
import com.brarovex.breeze.music.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher routes by the speaker it finds, or offers the connect-fail dialog. */
@RunWith(RobolectricTestRunner.class)
public class LaunchRouteTest {
	private AppHost host;

	@After
	public void tearDown() {
		host.shutdown();
	}

	@Test
	public void speakerWithGaiaLinkOpensItsModelScreen() {
		host = new AppHost("treVolo_S").launch();
		assertTrue(host.runUntil(() -> host.top() instanceof SMainActivity, 8000));
	}

	@Test
	public void gaiaLinkFailureShowsFailDialog() {
		host = new AppHost("treVolo_2");
		// The treVolo_2 speaker is present but unreachable, so after 2.5 s the launcher must still
		// be on top with exactly one dialog.
		host.speaker.setReachable(false);
		host.launch();
		host.run(2500);
		assertTrue(host.top() instanceof LauncherActivity);
		assertEquals(1, host.dialogs().size());
	}

	@Test
	public void noSpeakerShowsFailDialogWhoseButtonsRetryAndOpenSettings() {
		// The "none" model covers the case with no speaker found.
		host = new AppHost("none").launch();
		host.run(2500);
		assertTrue(host.top() instanceof LauncherActivity);
		assertEquals(1, host.dialogs().size());
		((TextView) host.dialogs().get(0).findViewById(R.id.btnTryAgain)).performClick();
		host.run(100);
		// Try again closes the dialog at once, and the retry fails again, bringing a new dialog
		// within 2.5 s.
		assertTrue(host.dialogs().isEmpty());
		host.run(2500);
		assertEquals(1, host.dialogs().size());
		((TextView) host.dialogs().get(0).findViewById(R.id.btnManual)).performClick();
		host.run(100);
		// The manual button must start the system Bluetooth settings, recorded as the first
		// external intent, and close the dialog.
		Intent settings = host.external.get(0);
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.getAction());
		assertTrue(host.dialogs().isEmpty());
	}
}
