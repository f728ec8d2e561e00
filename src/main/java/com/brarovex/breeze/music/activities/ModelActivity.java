/*
 * Base activity that shares the GaiaLink singleton with its subclasses. onResume fetches the
 * instance and routes its incoming messages to the subclass's getReceiveHandler, and onPause
 * detaches it so a paused activity receives nothing. checkAppStatus either connects or registers
 * event notifications, and acts only when ConnectService reports a device, the model is not
 * treVolo, and the link has already been fetched. A static connecting flag makes connectDevice run
 * at most once across all instances until other code clears it.
 */
package com.brarovex.breeze.music.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.brarovex.breeze.music.utils.AppState;
import com.brarovex.breeze.music.utils.ConnectService;
import com.brarovex.breeze.music.utils.Logger;
import com.csr.gaia.library.Gaia;
import com.csr.gaia.library.GaiaLink;

public abstract class ModelActivity extends AppCompatActivity {

	private static final String TAG = "ModelActivity";

	protected abstract Handler getReceiveHandler();

	/**
	 * Static, so every subclass instance sees the same flag; while it is true, connectDevice does
	 * nothing.
	 */
	public static boolean connecting = false;
	/**
	 * Null until the first onResume; cancelNotifications and onPause use it without a null check,
	 * so they rely on onResume having run.
	 */
	GaiaLink gaiaLink;

	private void init() {
		Logger.info(TAG, "init: E");
	}

	public void connectDevice() {
		Logger.info(TAG, "connectDevice 1 : " + connecting + "  id : " + toString());
		if (!connecting) {
			Logger.info(TAG, "connectDevice: E");
			connecting = true;
			gaiaLink.connect(ConnectService.device, GaiaLink.Transport.BT_GAIA);
		}
	}

	public void checkAppStatus() {
		Logger.info(
				TAG,
				String.format("defineAppStatus (sA2dpConnected,mAppStatus) = (%s,%s)", ConnectService.deviceFound,
						AppState.deviceModel.name()));
		if (ConnectService.deviceFound && AppState.deviceModel != AppState.DeviceModel.treVolo) {
			if (gaiaLink != null) {
				Logger.info(TAG, "mGaiaLink isConnected = " + gaiaLink.isConnected());
				if (gaiaLink.isConnected()) {
					// When already connected, only notifications are registered; otherwise a
					// connect is started and registration waits for a later call.
					registerNotifications();
				} else {
					connectDevice();
				}
			}
		}
	}

	public void registerNotifications() {
		Logger.error(TAG, "registerNotifications");
		gaiaLink.registerNotification(Gaia.EventId.TWS_PAIRED);
		gaiaLink.registerNotification(Gaia.EventId.TWS_CONNECTED);
		gaiaLink.registerNotification(Gaia.EventId.CHARGE_STATUS);
		gaiaLink.registerNotification(Gaia.EventId.SOUND_MODE_EVENT);
	}

	/**
	 * Cancels more events than registerNotifications registers; SOUND_ENHANCE is cancelled unless
	 * AppState.connected and AppState.duoMode are both true.
	 */
	public void cancelNotifications() {
		if (gaiaLink.isConnected()) {
			Logger.error(TAG, "cancelNotifications");
			gaiaLink.cancelNotification(Gaia.EventId.TWS_PAIRED);
			gaiaLink.cancelNotification(Gaia.EventId.TWS_CONNECTED);
			gaiaLink.cancelNotification(Gaia.EventId.TWS_BALANCE);
			gaiaLink.cancelNotification(Gaia.EventId.CHARGE_STATUS);
			gaiaLink.cancelNotification(Gaia.EventId.SOUND_MODE_EVENT);

			if (AppState.connected) {
				gaiaLink.cancelNotification(Gaia.EventId.SLAVE_READY);
				gaiaLink.cancelNotification(Gaia.EventId.TWS_ROUTING);
				gaiaLink.cancelNotification(Gaia.EventId.TWS_CHARGE_STATUS);
				if (!AppState.duoMode) {
					gaiaLink.cancelNotification(Gaia.EventId.SOUND_ENHANCE);
				}
			} else {
				gaiaLink.cancelNotification(Gaia.EventId.SOUND_ENHANCE);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.error(TAG, "onCreate: E");
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.error(TAG, "onDestroy: E");

	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.info(TAG, "onPause: E");
		// Android pauses the old activity before resuming the next, so the next onResume installs
		// its own handler after this one is cleared.
		gaiaLink.setReceiveHandler(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.info(TAG, "onResume: E");
		gaiaLink = GaiaLink.getInstance();
		gaiaLink.setReceiveHandler(getReceiveHandler());
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger.info(TAG, "onStart: E");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.info(TAG, "onStop: E");
	}
}
