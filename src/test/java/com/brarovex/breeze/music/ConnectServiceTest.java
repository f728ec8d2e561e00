/*
 * Starts ConnectService against the host's Bluetooth setup and checks what it finds and what it
 * posts. A recorder on the shared MessageHub notes each message's what in arrival order, so a test
 * can check the first message and wait for a later one. Reachability, the foreground task and the
 * bonded devices are set before the service is created, because it acts on them as soon as it
 * starts.
 */
package com.brarovex.breeze.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;

import com.brarovex.breeze.music.activities.LauncherActivity;
import com.brarovex.breeze.music.host.AppHost;
import com.brarovex.breeze.music.utils.AppState;
import com.brarovex.breeze.music.utils.ConnectService;
import com.brarovex.breeze.music.utils.MessageHub;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ConnectService finds the connected speaker, polls for the GAIA link, follows Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class ConnectServiceTest {
	private AppHost host;
	private final List<Integer> messages = new CopyOnWriteArrayList<>();
	/**
	 * Returning false leaves the message unhandled, so the hub's other callbacks still receive it.
	 */
	private final Handler.Callback recorder = msg -> {
		messages.add(msg.what);
		return false;
	};

	@After
	public void tearDown() {
		// MessageHub is a singleton, so the recorder must be removed or it would keep collecting
		// in later tests.
		MessageHub.getInstance().removeCallback(recorder);
		host.shutdown();
	}

	@Test
	public void findsSpeakerThenAsksForReconnectWhileNoGaiaLink() {
		host = new AppHost("treVolo_S");
		MessageHub.getInstance().addCallback(recorder);
		// With the speaker unreachable the GAIA link cannot form, which keeps the service polling.
		host.speaker.setReachable(false);
		host.service = org.robolectric.Robolectric.buildService(ConnectService.class).create();
		host.run(200);
		assertTrue(ConnectService.deviceFound);
		assertEquals(AppState.DeviceModel.treVolo_S, AppState.deviceModel);
		assertEquals(host.device, ConnectService.device);
		// The first message the recorder saw must have what 1, and a message 2 must follow within
		// 3.5 s while the link is still down.
		assertEquals(Integer.valueOf(1), messages.get(0));
		assertTrue(host.runUntil(() -> messages.contains(2), 3500));
	}

	@Test
	public void noReconnectWhileAnotherAppIsOnTop() {
		host = new AppHost("treVolo_2");
		MessageHub.getInstance().addCallback(recorder);
		// With another app's activity on top, 3.5 s must pass without any message 2.
		host.setForeground(false, LauncherActivity.class);
		host.service = org.robolectric.Robolectric.buildService(ConnectService.class).create();
		host.run(3500);
		assertEquals(AppState.DeviceModel.treVolo_2, AppState.deviceModel);
		assertFalse(messages.contains(2));
	}

	@Test
	public void bluetoothOffForgetsModelAndOnBindsAgain() {
		host = new AppHost("treVolo");
		host.service = org.robolectric.Robolectric.buildService(ConnectService.class).create();
		host.run(200);
		assertEquals(AppState.DeviceModel.treVolo, AppState.deviceModel);
		// STATE_OFF must reset the model to unknown and clear deviceFound. STATE_ON must then find
		// the same speaker again.
		stateChanged(BluetoothAdapter.STATE_OFF);
		host.run(200);
		assertEquals(AppState.DeviceModel.unknown, AppState.deviceModel);
		assertFalse(ConnectService.deviceFound);
		stateChanged(BluetoothAdapter.STATE_ON);
		host.run(200);
		assertEquals(AppState.DeviceModel.treVolo, AppState.deviceModel);
	}

	@Test
	public void bluetoothOffThenServiceDestroyedUnbindsOnlyOnce() {
		host = new AppHost("treVolo");
		host.service = org.robolectric.Robolectric.buildService(ConnectService.class).create();
		host.run(200);
		stateChanged(BluetoothAdapter.STATE_OFF);
		host.run(200);
		// as Android does for a connection that is no longer bound
		shadowOf(host.app).setUnbindServiceShouldThrowIllegalArgument(true);
		host.service.destroy();
		host.service = null;
	}

	@Test
	public void pollerGoesOnWhileNoTaskIsListed() {
		host = new AppHost("treVolo_S");
		MessageHub.getInstance().addCallback(recorder);
		host.speaker.setReachable(false);
		// An empty task list must not stop the poller. No message 2 comes in the first 200 ms, but
		// once the app is in front one must arrive.
		shadowOf(host.app.getSystemService(ActivityManager.class)).setTasks(Collections.emptyList());
		host.service = org.robolectric.Robolectric.buildService(ConnectService.class).create();
		host.run(200);
		assertFalse(messages.contains(2));
		host.setForeground(true, LauncherActivity.class);
		assertTrue(host.runUntil(() -> messages.contains(2), 3500));
	}

	@Test
	public void bondedDeviceWithoutANameIsPassedOver() {
		host = new AppHost("treVolo_2");
		BluetoothDevice unnamed = host.adapter.getRemoteDevice("00:11:22:33:44:66");
		// LinkedHashSet keeps the unnamed device first, so the service must skip it rather than
		// stop at it.
		shadowOf(host.adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(unnamed, host.device)));
		host.service = org.robolectric.Robolectric.buildService(ConnectService.class).create();
		host.run(200);
		assertEquals(host.device, ConnectService.device);
		assertEquals(AppState.DeviceModel.treVolo_2, AppState.deviceModel);
	}

	private void stateChanged(int state) {
		// Sends the same broadcast the adapter sends when its state changes.
		host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
	}
}
