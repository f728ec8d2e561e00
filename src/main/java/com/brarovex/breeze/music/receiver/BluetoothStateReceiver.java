/*
 * Relays the Bluetooth adapter's state broadcasts to one listener: onBluetoothEnabled for STATE_ON
 * and onBluetoothDisabled for STATE_OFF.
 */
package com.brarovex.breeze.music.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns the adapter's ACTION_STATE_CHANGED broadcasts into on and off calls on its listener; the
 * turning-on and turning-off states in between are ignored.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {

	public interface BluetoothStateListener {
		void onBluetoothEnabled();

		void onBluetoothDisabled();
	}

	private final BluetoothStateListener listener;

	public BluetoothStateReceiver(BluetoothStateListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// An intent without the state extra yields ERROR and, like the turning-on and turning-off
		// states, calls nothing.
		switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
			case BluetoothAdapter.STATE_ON:
				listener.onBluetoothEnabled();
				break;
			case BluetoothAdapter.STATE_OFF:
				listener.onBluetoothDisabled();
				break;
			default:
				break;
		}
	}
}
