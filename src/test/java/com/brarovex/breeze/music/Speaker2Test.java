/*
 * Runs the treVolo_2 screens through GaiaScreens. Every test opens Main2Activity on a chosen
 * fragment, acts through its views, then waits for the host speaker's fields or the shown fragment
 * to change. The pairing flag picks the starting screen: single mode when unpaired, duo mode when
 * paired.
 */
package com.brarovex.breeze.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.RadioButton;

import com.brarovex.breeze.music.activities.Main2Activity;
import com.brarovex.breeze.music.duo.ui.DuoModeFragment;
import com.brarovex.breeze.music.duo.ui.SettingFragment2;
import com.brarovex.breeze.music.duo.ui.SetupStep1Fragment;
import com.brarovex.breeze.music.duo.ui.SetupStep2Fragment;
import com.brarovex.breeze.music.duo.ui.SetupStep3Fragment;
import com.brarovex.breeze.music.duo.ui.SingleModeFragment;
import com.brarovex.breeze.music.utils.AppState;
import com.brarovex.breeze.music.utils.UiHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Single mode, duo setup, duo mode and reconnect on a treVolo_2 speaker (Main2Activity with the
 * duo.ui fragments).
 */
@RunWith(RobolectricTestRunner.class)
public class Speaker2Test extends GaiaScreens {
	private void open(boolean paired, Class<? extends Fragment> screen) {
		// Passes the same flag as paired and secondConnected, so a paired open also has the second
		// speaker connected.
		open("treVolo_2", paired, paired, Main2Activity.class, screen);
	}

	private RadioButton mode(int group, int button) {
		// Looks the button up inside its radio group rather than in the whole activity.
		return host.top().findViewById(group).findViewById(button);
	}

	@Test
	public void singleModeSendsSoundModeAndReadsItBack() {
		open(false, SingleModeFragment.class);
		assertEquals("80", text(R.id.battery_text));
		// The second button of the single-mode group must set the speaker's soundMode to 1 and
		// AppState to Warm, and must still be checked once the reply is read back.
		click(mode(R.id.sound_modes_single2, R.id.sound_mode_2));
		assertTrue(host.runUntil(() -> speaker.soundMode == 1, 2000));
		assertEquals(AppState.SoundMode.Warm, AppState.soundMode);
		assertTrue(mode(R.id.sound_modes_single2, R.id.sound_mode_2).isChecked());
	}

	@Test
	public void setupWithoutSecondSpeakerEndsOnStep3WhoseRetryAndBackWork() {
		open(false, SingleModeFragment.class);
		click(R.id.add_duo_mode);
		click(R.id.setup_btn_right);
		assertTrue(shown() instanceof SetupStep2Fragment);
		assertTrue(host.runUntil(() -> speaker.inquiring, 1000));
		// Jumping 31 s ends the inquiry with no second speaker found. That must lead to step 3 and
		// stop the inquiry on the speaker.
		host.fastForward(31000);
		assertTrue(shown() instanceof SetupStep3Fragment);
		assertTrue(host.runUntil(() -> !speaker.inquiring, 1000));
		// Right on step 3 retries and goes back to step 2. After another failed search, left must
		// return to single mode.
		click(R.id.setup_btn_right);
		assertTrue(shown() instanceof SetupStep2Fragment);
		host.fastForward(31000);
		click(R.id.setup_btn_left);
		assertTrue(shown() instanceof SingleModeFragment);
	}

	@Test
	public void pairedSetupPageGoesBackToDuo() {
		open(false, SingleModeFragment.class);
		click(R.id.add_duo_mode);
		assertTrue(shown() instanceof SetupStep1Fragment);
		// Set on step 1 so the inquiry started by the next click finds a waiting second speaker.
		speaker.secondWaiting = true;
		click(R.id.setup_btn_right);
		assertTrue(host.runUntil(() -> shown() instanceof SettingFragment2, 3000));
		// Back from the paired settings page must land on duo mode, not on a setup step.
		host.top().onBackPressed();
		host.run(300);
		assertTrue(shown() instanceof DuoModeFragment);
	}

	@Test
	public void duoModeSendsPlayModeAndSoundMode() {
		open(true, DuoModeFragment.class);
		click(R.id.mode_party);
		// Party mode must set both routing entries to 0, and the third sound button must give
		// soundMode 2.
		assertTrue(host.runUntil(() -> speaker.routing[0] == 0 && speaker.routing[1] == 0, 2000));
		click(mode(R.id.sound_modes_duo2, R.id.sound_mode_3));
		assertTrue(host.runUntil(() -> speaker.soundMode == 2, 2000));
	}

	@Test
	public void lostSpeakerDimsTheScreenAndComesBackWithReconnect() {
		open(false, SingleModeFragment.class);
		// Both the GAIA link and the A2DP connection are dropped. That must bring the disconnect
		// dialog, an unknown battery and the sound modes dimmed to alpha 0.3.
		host.speaker.setReachable(false);
		host.a2dp.setConnected(host.device, false);
		assertTrue(host.runUntil(() -> UiHelper.disconnectDialog != null && UiHelper.disconnectDialog.isShowing(), 2000));
		assertEquals("unknown", text(R.id.battery_text));
		assertEquals(0.3f, host.top().findViewById(R.id.sound_mode_single2).getAlpha(), 0f);
		// After 3.5 s the speaker comes back. Within 8 s the battery reading, full opacity and a
		// hidden progress bar must all return.
		host.run(3500);
		host.speaker.setReachable(true);
		host.a2dp.setConnected(host.device, true);
		assertTrue(host.runUntil(() -> "80".equals(text(R.id.battery_text)), 8000));
		assertEquals(1f, host.top().findViewById(R.id.sound_mode_single2).getAlpha(), 0f);
		assertEquals(View.GONE, host.top().findViewById(R.id.l_progress_bar).getVisibility());
	}

	@Test
	public void reconnectDialogClosesWithItsScreen() {
		// Opened paired but with the second speaker not connected, so the duo screen offers
		// reconnect.
		open("treVolo_2", true, false, Main2Activity.class, DuoModeFragment.class);
		destroyWhileReconnecting();
	}
}
