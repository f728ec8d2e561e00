package com.brarovex.breeze.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;

import com.brarovex.breeze.music.activities.LauncherActivity;
import com.brarovex.breeze.music.host.AppHost;
import com.brarovex.breeze.music.utils.AppState;
import com.brarovex.breeze.music.utils.ConnectService;
import com.brarovex.breeze.music.utils.MessageHub;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: ConnectService finds the connected speaker, polls for the GAIA link, follows Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class ConnectServiceTest {
	private AppHost host;
	private final List<Integer> messages = new CopyOnWriteArrayList<>();
	private final Handler.Callback recorder = msg -> {
		messages.add(msg.what);
		return false;
	};

	@After
	public void tearDown() {
		MessageHub.getInstance().removeCallback(recorder);
		host.shutdown();
	}

	@Test
	public void findsSpeakerThenAsksForReconnectWhileNoGaiaLink() {
		host = new AppHost("treVolo_S");
		MessageHub.getInstance().addCallback(recorder);
		host.speaker.setReachable(false);
		host.service = org.robolectric.Robolectric.buildService(ConnectService.class).create();
		host.run(200);
		assertTrue(ConnectService.deviceFound);
		assertEquals(AppState.DeviceModel.treVolo_S, AppState.deviceModel);
		assertEquals(host.device, ConnectService.device);
		assertEquals(Integer.valueOf(1), messages.get(0));
		assertTrue(host.runUntil(() -> messages.contains(2), 3500));
	}

	@Test
	public void noReconnectWhileAnotherAppIsOnTop() {
		host = new AppHost("treVolo_2");
		MessageHub.getInstance().addCallback(recorder);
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
		stateChanged(BluetoothAdapter.STATE_OFF);
		host.run(200);
		assertEquals(AppState.DeviceModel.unknown, AppState.deviceModel);
		assertFalse(ConnectService.deviceFound);
		stateChanged(BluetoothAdapter.STATE_ON);
		host.run(200);
		assertEquals(AppState.DeviceModel.treVolo, AppState.deviceModel);
	}

	private void stateChanged(int state) {
		host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
	}
}
