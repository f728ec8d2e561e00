/*
 * Covers the first model from MainActivity, whose speaker link is the SPP connector. It checks
 * connecting on its own or through discovery and pairing, the battery line and its warning, the
 * sound-mode list, the about and guide pages, and the fail and disconnect dialogs. A connection
 * counts as made once MainActivity is on top and a toast has been shown. The fail dialog is told
 * apart by its try-again button, and the disconnect dialog by its OK button.
 */
package com.brarovex.breeze.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.IBluetoothA2dp;
import android.content.AttributionSource;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;
import android.widget.TextView;

import com.brarovex.breeze.music.activities.MainActivity;
import com.brarovex.breeze.music.googleAnalytics.AnalyticsApplication;
import com.brarovex.breeze.music.host.A2dpServiceStandIn;
import com.brarovex.breeze.music.host.AppHost;
import com.brarovex.breeze.music.host.SppSpeaker;
import com.brarovex.breeze.music.settings.SettingsAboutFragment;
import com.brarovex.breeze.music.settings.SettingsUserGuideFragment;

import java.util.Collections;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The first model's auto-connect, battery, sound modes, about and user guide. */
@RunWith(RobolectricTestRunner.class)
public class TreVoloTest {
	private AppHost host;

	@After
	public void tearDown() {
		host.shutdown();
	}

	private MainActivity connect() {
		host = new AppHost("treVolo").launch();
		// The first toast after launch marks the end of the auto-connect.
		assertTrue(host.runUntil(() -> host.top() instanceof MainActivity && ShadowToast.getLatestToast() != null, 8000));
		return (MainActivity) host.top();
	}

	private boolean failDialogShown() {
		// Only the fail dialog has a btnTryAgain view, which separates it from the disconnect and
		// battery dialogs.
		return host.top() instanceof MainActivity && !host.dialogs().isEmpty()
				&& host.dialogs().get(0).findViewById(R.id.btnTryAgain) != null;
	}

	private String text(int id) {
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	@Test
	public void autoConnectEnablesSoundModesAndShowsBattery() {
		MainActivity main = connect();
		assertEquals("Speaker connected", ShadowToast.getTextOfLatestToast());
		assertTrue(host.runUntil(() -> "80".equals(text(R.id.battery_text)), 2000));
		assertTrue(main.findViewById(R.id.sound_modes).isEnabled());
		assertEquals(1f, main.findViewById(R.id.sound_mode).getAlpha(), 0f);
		assertTrue(host.dialogs().isEmpty());
	}

	@Test
	public void tapOnAnotherModeSendsItsPresetAndMarksTheRow() {
		connect();
		ListView modes = host.top().findViewById(R.id.sound_modes);
		// Row position 2 is the third mode. The speaker's preset and eqMode must both become 3,
		// the row must take the expected text color, and the last event hit must carry the label
		// "vivid".
		modes.performItemClick(modes.getChildAt(2), 2, 2);
		host.runUntil(() -> ((SppSpeaker) host.speaker).getPreset() == 3 && BluetoothSpeakerConnector.eqMode == 3, 2000);
		assertEquals(3, ((SppSpeaker) host.speaker).getPreset());
		assertEquals(3, BluetoothSpeakerConnector.eqMode);
		TextView row = modes.getAdapter().getView(2, null, modes).findViewById(R.id.itemName);
		assertEquals(0xFFA387FF, row.getCurrentTextColor());
		assertEquals("vivid", ((AnalyticsApplication) host.app).getTracker().getHits().stream()
				.filter(hit -> "event".equals(hit.get("&t"))).reduce((a, b) -> b).get().get("&el"));
	}

	@Test
	public void lowBatteryWarnsOnceAndNoReadingShowsUnknown() {
		connect();
		((SppSpeaker) host.speaker).setBattery(25);
		// A reading of 25 must show one dialog with the below-30% warning. After it is dismissed,
		// a reading of 9 must bring no second dialog.
		assertTrue(host.runUntil(() -> "25".equals(text(R.id.battery_text)), 2000));
		assertEquals(1, host.dialogs().size());
		assertEquals("Battery is below 30%. Please charge the speaker.",
				((TextView) host.dialogs().get(0).findViewById(R.id.message)).getText().toString());
		host.dialogs().get(0).dismiss();
		((SppSpeaker) host.speaker).setBattery(9);
		assertTrue(host.runUntil(() -> "9".equals(text(R.id.battery_text)), 2000));
		assertTrue(host.dialogs().isEmpty());
		((MainActivity) host.top()).mainFragment.updateBatteryUI(-1);
		assertEquals("unknown", text(R.id.battery_text));
	}

	@Test
	public void aboutAndUserGuideOpen() {
		MainActivity main = connect();
		// The control bar opens the about page showing "Version 1.0". After back, the introduction
		// entry must open the user guide in the same container.
		main.findViewById(R.id.controlBar).performClick();
		host.run(100);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsAboutFragment);
		assertEquals("Version 1.0", text(R.id.about_version));
		main.onBackPressed();
		host.run(100);
		main.findViewById(R.id.introduction).performClick();
		host.run(100);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsUserGuideFragment);
	}

	@Test
	public void refusedLinkShowsFailDialogAndLostLinkTheDisconnectDialog() {
		host = new AppHost("treVolo");
		host.speaker.setReachable(false);
		host.launch();
		// While the speaker is unreachable, connecting ends in the fail dialog. Try again, with
		// the speaker back, must end in a connection toast.
		assertTrue(host.runUntil(this::failDialogShown, 8000));
		host.speaker.setReachable(true);
		((TextView) host.dialogs().get(0).findViewById(R.id.btnTryAgain)).performClick();
		assertTrue(host.runUntil(() -> ShadowToast.getLatestToast() != null, 8000));
		// Losing the link after connecting must show the disconnect dialog, recognised by btnOk,
		// and dim the sound modes.
		host.speaker.setReachable(false);
		assertTrue(host.runUntil(() -> !host.dialogs().isEmpty()
				&& host.dialogs().get(0).findViewById(R.id.btnOk) != null, 3000));
		assertEquals(0.3f, host.top().findViewById(R.id.sound_mode).getAlpha(), 0f);
	}

	@Test
	public void unbondedSpeakerIsDiscoveredPairedAndConnected() {
		host = new AppHost("treVolo");
		BluetoothDevice speaker = host.device;
		// No bonded devices, no A2DP connection and no bond, but createBond succeeds. The app must
		// discover, pair and connect the speaker by itself.
		shadowOf(host.adapter).setBondedDevices(new HashSet<>());
		host.a2dp.setConnected(speaker, false);
		shadowOf(speaker).setBondState(BluetoothDevice.BOND_NONE);
		shadowOf(speaker).setCreatedBond(true);
		host.launch(MainActivity.class);
		assertTrue(host.runUntil(() -> host.adapter.isDiscovering(), 8000));
		// The found broadcast must stop discovery. The device is then listed as bonded, and 7 s
		// are skipped for the app to connect it over A2DP.
		host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker));
		assertTrue(host.runUntil(() -> !host.adapter.isDiscovering(), 2000));
		shadowOf(host.adapter).setBondedDevices(new HashSet<>(Collections.singleton(speaker)));
		host.fastForward(7000);
		assertTrue(host.runUntil(() -> ShadowToast.getLatestToast() != null, 3000));
		assertEquals(android.bluetooth.BluetoothProfile.STATE_CONNECTED, host.a2dp.getConnectionState(speaker, null));
	}

	@Test
	public void withoutOneA2dpServiceToBindAutoConnectEndsInTheFailDialog() throws Exception {
		host = new AppHost("treVolo");
		ComponentName second = new ComponentName("com.example.a2dp", "com.example.a2dp.A2dpService");
		// A second service answering the IBluetoothA2dp intent leaves no single A2DP service to
		// bind. Auto-connect must then end in the fail dialog within 3 s.
		shadowOf(host.app.getPackageManager()).addServiceIfNotPresent(second);
		shadowOf(host.app.getPackageManager()).addIntentFilterForService(second, new IntentFilter(IBluetoothA2dp.class.getName()));
		host.launch(MainActivity.class);
		assertTrue(host.runUntil(this::failDialogShown, 3000));
	}

	@Test
	public void bondedSpeakerWhoseA2dpConnectIsRefusedShowsTheFailDialog() {
		host = new AppHost("treVolo");
		// Created before launch with a connect that refuses every device, so the bonded speaker's
		// A2DP connect fails and the fail dialog must follow.
		new A2dpServiceStandIn(host.app) {
			@Override
			public boolean connect(BluetoothDevice device, AttributionSource source) {
				return false;
			}
		};
		host.launch(MainActivity.class);
		assertTrue(host.runUntil(this::failDialogShown, 8000));
	}
}
