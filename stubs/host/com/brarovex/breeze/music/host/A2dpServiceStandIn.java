// Stand-in for the phone's A2DP service (a device service: a plain stand-in). It is registered with
// Robolectric as the one service behind the IBluetoothA2dp intent, reports the devices it holds as
// connected, and connect() connects a bonded device.
package com.brarovex.breeze.music.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.IBluetoothA2dp;
import android.content.AttributionSource;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Calls not overridden here fall to IBluetoothA2dp.Default's empty answers (false, 0 or null),
 * unlike the phone's A2DP service. connect() also connects at once, with no connecting state in
 * between.
 */
public class A2dpServiceStandIn extends IBluetoothA2dp.Default {
	private static final ComponentName COMPONENT =
			new ComponentName("com.android.bluetooth", "com.android.bluetooth.a2dp.A2dpService");

	private final Set<BluetoothDevice> connected = new CopyOnWriteArraySet<>();

	public A2dpServiceStandIn(Application app) {
		Binder binder = new Binder();
		binder.attachInterface(this, IBluetoothA2dp.class.getName());
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(COMPONENT);
		shadowOf(app.getPackageManager()).addIntentFilterForService(COMPONENT, new IntentFilter(IBluetoothA2dp.class.getName()));
		Intent intent = new Intent(IBluetoothA2dp.class.getName()).setComponent(COMPONENT);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, COMPONENT, binder);
	}

	public void setConnected(BluetoothDevice device, boolean on) {
		if (on) {
			connected.add(device);
		} else {
			connected.remove(device);
		}
	}

	@Override
	public int getConnectionState(BluetoothDevice device, AttributionSource source) {
		return connected.contains(device) ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
	}

	@Override
	public boolean connect(BluetoothDevice device, AttributionSource source) {
		if (!BluetoothAdapter.getDefaultAdapter().getBondedDevices().contains(device)) {
			return false;
		}
		connected.add(device);
		return true;
	}
}
