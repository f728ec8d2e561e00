/*
 * Drives automatic Bluetooth connection for the main screen. startAutoConnect shows a progress
 * dialog and a connecting notification, then builds one shared BluetoothStatus wired to
 * MessageHandler and starts auto-pairing. Results come back as messages to MessageHandler, which
 * moves the connection's state, refreshes the StatusFragment, and on failure shows a dialog
 * offering Try again (restartAutoConnect) or the system Bluetooth settings. Because the connection
 * is static it outlives activity instances, and onStart keeps it only while its state is still
 * STATE_ON_CREATE, otherwise rebuilding it.
 */
package com.brarovex.breeze.music.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brarovex.breeze.music.BluetoothStatus;
import com.brarovex.breeze.music.BluetoothStatus.BluetoothState;
import com.brarovex.breeze.music.R;
import com.brarovex.breeze.music.Presets;
import com.brarovex.breeze.music.settings.StatusFragment;
import com.brarovex.breeze.music.utils.Logger;
import com.brarovex.breeze.music.utils.UiHelper;
import com.google.android.gms.analytics.GoogleAnalytics;

public class MainActivity extends FragmentActivity {

	private static final String TAG = "MainActivity";

	public final StatusFragment mainFragment = StatusFragment.newInstance();
	private final MessageHandler handler = new MessageHandler();

	/**
	 * Static, so one connection survives activity recreation; null means no attempt exists. Only
	 * startAutoConnect sets it and stopAutoConnect clears it.
	 */
	private static BluetoothStatus connection = null;

	/**
	 * Each dialog field is non-null only while its dialog is up; the show methods treat null as
	 * "not showing" so repeated calls do not stack dialogs.
	 */
	private AlertDialog autoConnectProgressDialog;
	private AlertDialog autoConnectFailDialog;

	/**
	 * A connection is built only when none exists; otherwise this just reshows the progress dialog
	 * and notification, which is why restartAutoConnect stops first to force a fresh one.
	 */
	private void startAutoConnect() {
		Logger.info(TAG, "startAutoConnect");

		dismissAllDialogs();
		showAutoConnectProgressDialog();

		// force show the notification
		UiHelper.showCustomNotification(this, getResources().getString(R.string.app_name) + " " + getResources()
						.getString(R.string.notify_connecting),
				R.drawable.trevolo_connect, 0, -1, true, 0);

		try {
			if (null == connection) {
				connection = new BluetoothStatus(this, handler);
				connection.setHandler(getHandler());
				connection.startAutoPair();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A connection that failed to start is dropped, and the user gets Try again and Manual.
			stopAutoConnect();
			showAutoConnectFailDialog();
		}
	}

	private void stopAutoConnect() {
		Logger.info(TAG, "stopAutoConnect");

		try {
			if(null != connection) {
				connection.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Cleared even if stop() throws, so startAutoConnect builds a new one.
		connection = null;
	}

	private void showAutoConnectFailDialog() {
		dismissAllDialogs();

		// dismissAllDialogs above has just nulled this field, so in practice a new dialog is built
		// on every call.
		if (autoConnectFailDialog == null) {
			View layout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.dialog_auto_connect_fail, null);
			autoConnectFailDialog = new AlertDialog.Builder(this).create();
			autoConnectFailDialog.setView(layout);
			autoConnectFailDialog.setCanceledOnTouchOutside(true);
			// Touch-outside cancelling dismisses the dialog without dismissAutoConnectFailDialog,
			// so the field is also cleared here.
			autoConnectFailDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					Logger.verbose(TAG, "mBreezeAutoConnectFailDialog on dismiss");
					autoConnectFailDialog = null;
				}
			});

			TextView tvTryAgain = (TextView) layout.findViewById(R.id.btnTryAgain);
			tvTryAgain.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					restartAutoConnect();
				}
			});

			TextView tvManual = (TextView) layout.findViewById(R.id.btnManual);
			tvManual.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Leaves this screen through the back press before opening the system
					// Bluetooth settings.
					onBackPressed();
					Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
					startActivity(intent);
				}
			});

			autoConnectFailDialog.show();
		}
	}

	private void dismissAutoConnectFailDialog() {
		if (null != autoConnectFailDialog) {
			autoConnectFailDialog.dismiss();
			autoConnectFailDialog = null;
		}
	}

	public Handler getHandler() {
		return handler;
	}

	public void restartAutoConnect() {
		stopAutoConnect();
		startAutoConnect();
	}

	public BluetoothStatus getConnection() {
		return connection;
	}

	public void showAutoConnectProgressDialog() {
		Logger.info(TAG, "showAutoConnectProgressDialog " + autoConnectProgressDialog);
		// The dialog cannot be cancelled by the user, so it stays until a 108 or 110 message or
		// dismissAllDialogs closes it.
		if (autoConnectProgressDialog == null) {
			dismissAllDialogs();

			View layout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.dialog_auto_connect_progress, null);
			autoConnectProgressDialog = new AlertDialog.Builder(this).create();
			autoConnectProgressDialog.setView(layout);
			autoConnectProgressDialog.setCancelable(false);
			autoConnectProgressDialog.setCanceledOnTouchOutside(false);

			autoConnectProgressDialog.show();
		}
	}

	public void dismissAutoConnectProgressDialog() {
		Logger.info(TAG, "dismissAutoConnectProgressDialog " + autoConnectProgressDialog);
		if (autoConnectProgressDialog != null) {
			autoConnectProgressDialog.dismiss();
			autoConnectProgressDialog = null;
		}
	}

	/**
	 * Also closes the StatusFragment's own dialogs, so callers get a screen with none of them
	 * open.
	 */
	public void dismissAllDialogs() {
		Logger.info(TAG, "dismissAllDialog");
		dismissAutoConnectProgressDialog();
		dismissAutoConnectFailDialog();
		mainFragment.dismissDisconnectDialog();
		mainFragment.dismissDialog();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.info(TAG, "onActivityResult,requestCode ; resultCode" + requestCode + " ; " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.verbose(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		// On recreation the fragment manager restores the fragment added earlier, so adding again
		// would put a second one in the container.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.container, mainFragment).commit();
		}

		startAutoConnect();

		// Marking STATE_ON_CREATE here tells the onStart that follows to keep this fresh
		// connection instead of restarting it at once.
		if(null != connection){
			connection.setState(BluetoothState.STATE_ON_CREATE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.verbose(TAG, "onDestroy");
		stopAutoConnect();
		BluetoothStatus.destroyed = true;
	}

	@Override
	protected void onPause() {
		mainFragment.updateBatteryUI(-1);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.verbose(TAG, "onResume");
		// The static connection may still hold the handler of an earlier activity instance, so
		// this one's handler is attached again.
		if(null != connection){
			connection.setHandler(getHandler());
		}
	}

	@Override
	protected void onStart() {
		Logger.info(TAG, "onStart");
		// Null starts a new attempt; any state other than STATE_ON_CREATE, as when coming back
		// after onStop, tears down and restarts.
		try {
			if (null == connection) {
				startAutoConnect();
			} else if (BluetoothState.STATE_ON_CREATE != connection.getState()) {
				restartAutoConnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.verbose(TAG, "onStop");
		// The connection itself keeps running; onStart decides on return whether to restart it.
		dismissAllDialogs();
		UiHelper.dismissNotification();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	/**
	 * Built with the no-argument constructor while the activity is created on the main thread, so
	 * messages are handled there and may touch views.
	 */
	private class MessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			Logger.info(TAG, "handleMessage = " + msg);
			switch (msg.what) {
			case 105: {
				// battery level
				Integer battery = (Integer) msg.obj;
				mainFragment.updateBatteryUI(battery);
				break;
			}
			case 106:
				// equalizer preset index
				if (msg.obj != null) {
					Integer index = (Integer) msg.obj;
					if (null != connection) {
						// index must lie within Presets.EQ_COMMANDS, or this throws inside the handler.
						connection.showTitle(Presets.EQ_COMMANDS[index]);
					}
				}
				break;
			case 107:
				if (msg.obj != null) {
					Integer mode = (Integer) msg.obj;
					mainFragment.setBreezeListItem(mode,true);
				}
				break;
			case 108:
				// The progress dialog closes for any arg1; arg1 other than 2, 0 or 3 leaves the
				// state as it was but still refreshes the UI.
				dismissAutoConnectProgressDialog();
				if(null != connection){
					switch (msg.arg1){
						case 2:
							connection.setState(BluetoothState.STATE_SPP_CONNECT);
							Toast toast = Toast.makeText(MainActivity.this, getResources().getString(R.string.bluetooth_connected), Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.BOTTOM, 0, 0);
							toast.show();
							break;
						case 0:
							connection.setState(BluetoothState.STATE_SPP_NOT_CONNECT);
							try {
								// The stopped connection stays in the field, so its
								// STATE_SPP_NOT_CONNECT state makes the next onStart restart it.
								connection.stop();
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						case 3:
							// Unlike message 110, the connection is kept while the fail dialog is
							// shown.
							showAutoConnectFailDialog();
							connection.setState(BluetoothState.STATE_A2DP_NOT_CONNECT);
							break;
					}
					mainFragment.updateBluetoothUI(connection.getState());
				}
				break;
			case 110:
				if(null != connection){
					connection.setState(BluetoothState.STATE_A2DP_NOT_CONNECT);
					mainFragment.updateBluetoothUI(connection.getState());
				}
				dismissAutoConnectProgressDialog();
				// The state is published before the connection is dropped, so Try again starts
				// from a new BluetoothStatus.
				stopAutoConnect();
				showAutoConnectFailDialog();
				break;
			case 111:
				if (null != connection) {
					connection.handlePairFail();
				}
				break;
			case 112:
				if (null != connection) {
						try {
							connection.handleOtherConnection();
						} catch (Exception e) {
							e.printStackTrace();
							showAutoConnectFailDialog();
						}
				}
		    break;
			}
		}
	}
}
