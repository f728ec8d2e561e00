/*
 * Runs the treVolo_S screens through GaiaScreens. Each test opens SMainActivity on single or duo
 * mode with chosen pairing flags. It then acts through views, dialogs and the seek bar, and waits
 * for the host speaker's fields or the shown fragment to follow. Dialogs are checked in the host's
 * dialog list or in UiHelper's static fields.
 */
package com.brarovex.breeze.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brarovex.breeze.music.activities.SMainActivity;
import com.brarovex.breeze.music.host.AppHost;
import com.brarovex.breeze.music.host.GaiaSpeaker;
import com.brarovex.breeze.music.setup.DuoModeFragment;
import com.brarovex.breeze.music.setup.SettingFragment;
import com.brarovex.breeze.music.setup.SettingFragment2;
import com.brarovex.breeze.music.setup.SetupStep1Fragment;
import com.brarovex.breeze.music.setup.SetupStep2Fragment;
import com.brarovex.breeze.music.setup.SingleModeFragment;
import com.brarovex.breeze.music.setup.UserManualFragment;
import com.brarovex.breeze.music.utils.UiHelper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Single mode, duo setup, duo mode, settings and user manual on a treVolo_S speaker (SMainActivity
 * with the setup.* fragments).
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakerSTest extends GaiaScreens {
	private void open(boolean paired, boolean secondConnected, Class<? extends Fragment> screen) {
		open("treVolo_S", paired, secondConnected, SMainActivity.class, screen);
	}

	@Test
	public void singleModeShowsBatteryAlertsChargingAndSends3d() {
		open(false, false, SingleModeFragment.class);
		assertEquals("80", text(R.id.battery_text));
		click(R.id.sound3d_switch);
		assertTrue(host.runUntil(() -> speaker.threeD, 2000));
		View switch3d = host.top().findViewById(R.id.sound3d_switch);
		// The switch's background must now come from the switch3d_on drawable.
		assertEquals(R.drawable.switch3d_on, shadowOf(switch3d.getBackground()).getCreatedFromResId());
		// Charging must replace the battery number with "Charging", start the charging animation
		// and post a notification.
		speaker.setCharging(true);
		assertTrue(host.runUntil(() -> "Charging".equals(text(R.id.battery_text)), 2000));
		ImageView charging = host.top().findViewById(R.id.charging_img);
		assertTrue(((AnimationDrawable) charging.getDrawable()).isRunning());
		assertTrue(shadowOf(host.app.getSystemService(android.app.NotificationManager.class)).size() > 0);
	}

	@Test
	public void lowBatteryRaisesTheAlert() {
		host = new AppHost("treVolo_S");
		((GaiaSpeaker) host.speaker).setBattery(0, 20);
		host.launch();
		assertTrue(host.runUntil(() -> host.top() instanceof SMainActivity && UiHelper.lowBatteryDialog != null, 8000));
		assertTrue(UiHelper.lowBatteryDialog.isShowing());
	}

	@Test
	public void duoSetupPairsDuringInquiryAndReturnsToDuo() {
		open(false, false, SingleModeFragment.class);
		click(R.id.add_duo_mode);
		assertTrue(shown() instanceof SetupStep1Fragment);
		assertEquals("Duo setup", text(R.id.tws_textTitle));
		// Set on step 1 so the inquiry on step 2 finds a waiting second speaker. It must then move
		// on to SettingFragment2 within 3 s and end the inquiry.
		speaker.secondWaiting = true;
		click(R.id.setup_btn_right);
		assertTrue(shown() instanceof SetupStep2Fragment);
		assertTrue(host.runUntil(() -> shown() instanceof SettingFragment2, 3000));
		assertTrue(host.runUntil(() -> !speaker.inquiring, 1000));
		click(R.id.setting_bottom_btn);
		assertTrue(shown() instanceof DuoModeFragment);
	}

	@Test
	public void duoModeReconnectsSecondSpeakerSendsRoutingAndBalanceAndFollowsUnpair() {
		open(true, false, DuoModeFragment.class);
		// Paired with the second speaker not connected, so reconnect is offered.
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.duo_reconnect).getVisibility());
		click(R.id.sound3d_switch);
		assertTrue(host.runUntil(() -> speaker.threeD, 2000));
		host.top().findViewById(R.id.duo_reconnect).performClick();
		// The reconnect shows one dialog, which must close by itself once the second speaker is
		// connected. The reconnect button is then hidden and both batteries read 80%.
		assertEquals(1, host.dialogs().size());
		assertTrue(host.runUntil(() -> host.dialogs().isEmpty(), 2000));
		assertTrue(speaker.secondConnected);
		assertEquals(View.INVISIBLE, host.top().findViewById(R.id.duo_reconnect).getVisibility());
		assertTrue(host.runUntil(() -> "80%".equals(text(R.id.battery_right)), 2000));
		assertEquals("80%", text(R.id.battery_left));
		click(R.id.mode_party);
		assertTrue(host.runUntil(() -> speaker.routing[0] == 0 && speaker.routing[1] == 0, 2000));
		((SeekBar) host.top().findViewById(R.id.seek)).setProgress(5);
		assertTrue(host.runUntil(() -> speaker.balance == 5, 2000));
		// An unpair from the speaker side must drop back to single mode with a toast.
		speaker.setPaired(false);
		assertTrue(host.runUntil(() -> shown() instanceof SingleModeFragment, 2000));
		assertEquals("Duo mode unpaired", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsPlayTestTonesAndUnpairAfterConfirmation() {
		open(true, true, DuoModeFragment.class);
		click(R.id.title_bar_right);
		assertTrue(shown() instanceof SettingFragment);
		click(R.id.setting_test_left);
		click(R.id.setting_test_right);
		// Left then right tones must reach the speaker in that order, as 0 then 1.
		assertTrue(host.runUntil(() -> speaker.tones.size() == 2, 2000));
		assertEquals(Arrays.asList(0, 1), speaker.tones);
		click(R.id.setting_bottom_btn);
		// Unpair asks for confirmation first. Only the positive button unpairs and returns to
		// single mode.
		AlertDialog confirm = (AlertDialog) host.dialogs().get(0);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(() -> shown() instanceof SingleModeFragment, 2000));
		assertFalse(speaker.paired);
	}

	@Test
	public void userManualShowsLabelledListsAndVersions() {
		open(false, false, SingleModeFragment.class);
		click(R.id.title_bar_left);
		assertTrue(shown() instanceof UserManualFragment);
		ListView left = host.top().findViewById(R.id.listview_left);
		// The left list must have three rows with the second labelled "B", and the page must show
		// the app and firmware versions.
		assertEquals(3, left.getAdapter().getCount());
		TextView label = left.getAdapter().getView(1, null, left).findViewById(R.id.title);
		assertEquals("B", label.getText().toString());
		assertEquals("App version 1.0", text(R.id.app_version));
		assertEquals("Speaker S firmware 1.0.3", text(R.id.fw_version));
	}

	@Test
	public void reconnectDialogClosesWithItsScreen() {
		open(true, false, DuoModeFragment.class);
		destroyWhileReconnecting();
	}
}
