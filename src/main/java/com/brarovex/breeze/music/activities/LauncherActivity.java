/*
 * Splash screen that waits for a Gaia link to the speaker, copies Gaia replies and events into the
 * shared static AppState, and then opens a main screen for the detected model or shows a
 * connect-failure dialog. On resume it either finishes at once when the link is already up, or it
 * starts a two-second AutoConnectTimer and calls the inherited checkAppStatus. When the timer
 * finishes it sets mReady and calls onLaunchFinish, which decides from AppState.deviceModel,
 * AppState.duoPairing and mReady. LauncherHandler sends link messages on: packets go to
 * handleCommandResponse, a connection goes to onGaiaConnected and errors go to handleError.
 * MessageHub delivers app-level messages to handleMessage, and several event handlers send the
 * next query, so one reply can start a chain of requests.
 */
package com.brarovex.breeze.music.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brarovex.breeze.music.R;
import com.brarovex.breeze.music.utils.AppState;
import com.brarovex.breeze.music.utils.ConnectService;
import com.brarovex.breeze.music.utils.Logger;
import com.brarovex.breeze.music.utils.MessageHub;
import com.brarovex.breeze.music.utils.UiHelper;
import com.csr.gaia.library.Gaia;
import com.csr.gaia.library.GaiaError;
import com.csr.gaia.library.GaiaLink;
import com.csr.gaia.library.GaiaPacket;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

public class LauncherActivity extends ModelActivity implements Handler.Callback {

	private static final String TAG = "LauncherActivity";

	/**
	 * Counts ALREADY_CONNECTED errors that were answered by dropping the link; handleError resets
	 * it once it reaches 2.
	 */
	private int mConnectAttempts = 0;
	/**
	 * Set when the launch delay is over, either by AutoConnectTimer.onFinish or by onResume on a
	 * link that is already up; two of the models in onLaunchFinish need it.
	 */
	private boolean mReady = false;

	/**
	 * Non-null only while the fail dialog is showing, so showConnectFailDialog never stacks a
	 * second dialog.
	 */
	private AlertDialog mConnectFailDialog;

	private CountDownTimer mTimer;

	/**
	 * Empty body, so Back does nothing while the launcher is waiting to connect.
	 */
	@Override public void onBackPressed() {
		// Consume
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		Logger.info(TAG, "onCreate: E");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launcher);
		// Registers for MessageHub messages such as the one handled in handleMessage; onDestroy
		// removes it again.
		MessageHub.getInstance().addCallback(this);
		init();
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		Logger.info(TAG, "onDestroy: E");
		MessageHub.getInstance().removeCallback(this);
		dismissConnectFailDialog();
	}

	@Override protected void onPause() {
		super.onPause();
		Logger.info(TAG, "onPause: E");
		// Cancelling here keeps onFinish from running onLaunchFinish while the activity is not in
		// front.
		if (mTimer != null) {
			mTimer.cancel();
		}
		// The pending state is cleared only when no usable connection exists; with a live link and
		// a found device, the notification and dialog are kept.
		if (gaiaLink == null || !gaiaLink.isConnected() || !ConnectService.deviceFound) {
			AppState.autoConnect = false;
			UiHelper.dismissNotification();
			dismissConnectFailDialog();
		}
	}

	@Override protected void onResume() {
		super.onResume();
		Logger.error(TAG, String.format("onResume: mGaiaLink.isConnected=%s, sA2dpConnected State=%s", gaiaLink.isConnected(), ConnectService.deviceFound));
		// With a link already up, the timer is skipped and onLaunchFinish runs at once with both
		// of its flags set.
		if (gaiaLink.isConnected()) {
			AppState.duoPairing = true;
			mReady = true;
			onLaunchFinish();
		} else {
			// Cleared here so a TWS_PAIRED event has to arrive during the wait before two of the
			// models in onLaunchFinish can open their screen.
			AppState.duoPairing = false;
			UiHelper.showCustomNotification(this, getResources().getString(R.string.app_name) + " "
							+ getResources().getString(R.string.notify_connecting),
					R.drawable.trevolo_connect, 0, -1, true, 0);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				try {
					Thread.sleep(2500);
					startAutoConnect();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				startAutoConnect();
			}
		}
    }

	@Override protected Handler getReceiveHandler() {
		// Each call makes a new LauncherHandler that holds this activity through a WeakReference.
		return new LauncherHandler(LauncherActivity.this);
	}

	/**
	 * Only what == 1 is acted on, which runs the inherited checkAppStatus; returning false lets
	 * the Handler go on with its own handling.
	 */
	@Override public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case 1: // MSG_A2DP_READY
                Logger.error(TAG, "MSG_A2DP_READY");
				checkAppStatus();
				break;
		}
		return false;
	}

	// handle the response (e.g. ack)
	private void handleCommandResponse(Message m) {
		// Handles command replies by command id. Each handler runs only when UiHelper.isAckSuccess
		// accepts the packet, so a failed ack is just logged. Event notifications skip the ack
		// check and go straight to handleEvent.
		final GaiaPacket p = (GaiaPacket)m.obj;
		final Gaia.Status status = p.getStatus();
		final int cmdId = p.getCommand();

		switch (cmdId) {
			case 676: { // COMMAND_GET_TWS_AUDIO_ROUTING
				final boolean isGetSuccess = UiHelper.isAckSuccess(p);
                Logger.debug(TAG, "Received \"COMMAND_GET_TWS_AUDIO_ROUTING\" packet - status: " + status);
				if (isGetSuccess) {
					handleAudioRouting(p);
				}
			}
			break;
			case 721: { // COMMAND_GET_TWS_BATTERY
				boolean isGetSuccess = UiHelper.isAckSuccess(p);
                Logger.debug(TAG, "Received \"COMMAND_GET_TWS_BATTERY\" packet - status: " + status);
				if (isGetSuccess) {
					handleBatteryLevel(p);
				}
			}
			break;
			case 720: { // COMMAND_GET_TWS_BALANCE
				boolean isGetSuccess = UiHelper.isAckSuccess(p);
                Logger.debug(TAG, "Received \"COMMAND_GET_TWS_BALANCE\" packet - status: " + status);
				if (isGetSuccess) {
					handleBalance(p);
				}
			}
			break;
			case 849: { // COMMAND_GET_FW_VERSION
				boolean isGetSuccess = UiHelper.isAckSuccess(p);
				Logger.info(TAG, "Received \"COMMAND_GET_FW_VERSION\" packet - status: " + status);
				if (isGetSuccess) {
					handleFwVersion(p);
				}
			}
			break;
			case Gaia.COMMAND_GET_3D_ENHANCEMENT_CONTROL: {
				boolean isGetSuccess = UiHelper.isAckSuccess(p);
                Logger.debug(TAG, "Received \"COMMAND_GET_3D_ENHANCEMENT\" packet with - status: " + status);
				if (isGetSuccess) {
					handle3dEnhancement(p.getBoolean());
				}
			}
			break;
			case Gaia.COMMAND_EVENT_NOTIFICATION: {
				handleEvent(p);
			}
			break;
		}
	}

	private void handleError(GaiaError error){
		// Error types not listed here are ignored; the handler has already set
		// AppState.deviceModel to unknown before this runs.
		switch (error.getType()){
			case UNSUPPORTED_TRANSPORT: {
				showToast(R.string.toast_unsupported_transport, Toast.LENGTH_LONG);
				break;
			}
			case ILLEGAL_ARGUMENT:{
				// With no device chosen, the user is told to pick another device; otherwise to try
				// another combination.
				if(ConnectService.device == null) {
					showToast(R.string.toast_try_another_device, Toast.LENGTH_LONG);
				} else {
					showToast(R.string.toast_try_another_combination, Toast.LENGTH_LONG);
				}
				break;
			}
			case DEVICE_UNKNOWN_ADDRESS: {
				showToast(R.string.toast_try_another_device, Toast.LENGTH_LONG);
				break;
			}
			case CONNECTION_FAILED: {
                Logger.error(TAG, "CONNECTION_FAILED...");
				break;
			}
			case ALREADY_CONNECTED: {
                Logger.error(TAG, "ALREADY_CONNECTED...");
				// Up to two retries: with attempts at 0 and 1, the count is raised and the link is
				// dropped. The third ALREADY_CONNECTED in a row, with the count at 2, resets it to
				// 0 and shows the failure toast.
				if (mConnectAttempts < 2) {
					mConnectAttempts++;
					disconnectGaia();
				} else {
					mConnectAttempts = 0;
					showToast(R.string.toast_connection_failed, Toast.LENGTH_LONG);
				}
				break;
			}
		}
	}

	// handle the packet representing an event
	private void handleEvent(GaiaPacket packet){
		// Each handled event reads a flag or value from payload index 1, so it first checks for at
		// least two bytes and skips a shorter payload.
		final Gaia.EventId event = packet.getEvent();

        switch (event){
            case TWS_PAIRED:{
                if (!hasPayloadBytes(packet, 2)) {
                    break;
                }
                // The pairing event is what lets onLaunchFinish open the duo screens.
                AppState.duoPairing = true;
                boolean duoMode = (packet.getPayload()[1] == 1);
                Logger.error(TAG, String.format("receive TWS_PAIRED is %s", duoMode));
                AppState.connected = duoMode;
                AppState.paired = duoMode;
                // A flag of 1 means Duo and any other value means Single. askForBatteryLevel reads
                // AppState.connected, so it must stay after the assignment above.
                AppState.usageMode = duoMode ? AppState.UsageMode.Duo : AppState.UsageMode.Single;
                askForBatteryLevel();
                if (!AppState.connected) {
                    askFor3dEnhancement();
                }
                break;
            }

            case TWS_CONNECTED: {
                if (!hasPayloadBytes(packet, 2)) {
                    break;
                }
                boolean isConnected = (packet.getPayload()[1] == 1);
                Logger.error(TAG, String.format("receive TWS_CONNECTED is %s", isConnected));
                AppState.duoMode = isConnected;
                // Routing and balance are asked for only when both duoMode and connected are set;
                // otherwise the 3D setting is queried instead.
                if (AppState.duoMode && AppState.connected) {
                    askForAudioRouting();
                    askForBalance();
                } else {
                    askFor3dEnhancement();
                }
                break;
            }

            case CHARGE_STATUS: {
                if (!hasPayloadBytes(packet, 2)) {
                    break;
                }
                AppState.charging = (packet.getPayload()[1] == 1);
                break;
            }
            case TWS_CHARGE_STATUS: {
                if (!hasPayloadBytes(packet, 2)) {
                    break;
                }
                AppState.twsCharging = (packet.getPayload()[1] == 1);
                break;
            }
            case SOUND_MODE_EVENT: {
                if (!hasPayloadBytes(packet, 2)) {
                    break;
                }
                byte soundMode = packet.getPayload()[1];
                // The byte is used as an ordinal. A value at or above the constant count, or a
                // negative one (bytes above 127 come out negative in Java), is logged and the old
                // mode is kept.
                AppState.SoundMode[] modes = AppState.SoundMode.values();
                if (soundMode >= 0 && soundMode < modes.length) {
                    AppState.soundMode = modes[soundMode];
                } else {
                    Logger.error(TAG, "Received unknown sound mode: " + soundMode);
                }
                break;
            }
            default: {
                Logger.debug(TAG, "Received event: "+event);
                break;
            }
		}
	}

	private static boolean hasPayloadBytes(GaiaPacket packet, int count) {
		final byte[] payload = packet.getPayload();
		// A null payload counts as too short.
		return payload != null && payload.length >= count;
	}

	private void launchActivity(Class<?> cls) {
        Intent intent = new Intent(this, cls);
		startActivity(intent);
	}

	private void handle3dEnhancement(boolean enabled) {
        AppState.threeDEnabled = enabled;
		Logger.info(TAG, "receive3dEnhancement s3D = " + AppState.threeDEnabled);
	}

	private void handleFwVersion(GaiaPacket p) {
		try {
			// Convert byte array response to String.
			final byte[] payload = p.getPayload();
			// At least two bytes are needed because the text starts at index 1.
			if (payload == null || payload.length < 2) {
				Logger.error(TAG, "receiveFwVersion: empty payload");
				return;
			}
			// Decodes at most 20 bytes starting at index 1: a 10-byte payload gives 9 bytes of
			// text, and a 30-byte payload gives 20. If decoding throws, deviceName keeps its
			// previous value.
			AppState.deviceName = new String(payload, 1, Math.min(20, payload.length - 1), "UTF-8");
			Logger.info(TAG, "receiveFwVersion total = " + AppState.deviceName);
            // Two fixed substrings are removed, so only the rest of the text is stored in
            // deviceName.
            AppState.deviceName = AppState.deviceName.replace("treVolo S ", "");
            AppState.deviceName = AppState.deviceName.replace("AU3000", "");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		Logger.info(TAG, "receiveFwVersion Version = " + AppState.deviceName);
	}
	
	private void startAutoConnect() {
		Logger.info(TAG, "startAutoConnect...TIME_TO_LAUNCH:2000");

		// Runs for 2000 ms and ticks every 1000 ms; only onFinish does anything, so the net effect
		// is a two-second delay before onLaunchFinish.
		mTimer = new AutoConnectTimer(2000L, 1000L);
		mTimer.start();

		connecting = false;
		checkAppStatus();
	}

	private void handleBatteryLevel(GaiaPacket packet) {
		// Needs three payload bytes: the side is at index 1 and the level at index 2.
		if (!hasPayloadBytes(packet, 3)) {
			return;
		}
		final int side = packet.getByte(1);// 0--left;1--right;
		final int level = packet.getByte(2);

        Logger.info(TAG, String.format("receiveGetBatteryLevel(speaker:%d, battery:%d)", side, level));

		// A side other than 0 or 1 is ignored.
		switch (side) {
			case 0: {
				AppState.leftLevel = level;
				break;
			}
			case 1: {
				AppState.rightLevel = level;
				break;
			}
			default: {
				break;
			}
		}
	}

    private void disconnectGaia() {
        gaiaLink.disconnect();
    }

	private void handleAudioRouting(GaiaPacket packet) {
		// Reads the side from byte 1 and the routing value from byte 2, after checking that three
		// bytes are present.
		if (!hasPayloadBytes(packet, 3)) {
			return;
		}
		final int side = packet.getByte(1);// 0--left;1--right;
		final int value = packet.getByte(2);

        switch (side) {
            case 0: {
                AppState.leftChannel = value;
                break;
            }
            case 1: {
                AppState.rightChannel = value;
                // playMode is recomputed only when the right-side reply arrives, so the left value
                // must already be stored. askForAudioRouting asks for side 0 before side 1 for
                // this reason. Both STEREO gives Party; any other pair gives Stereo.
                if (AppState.leftChannel == AppState.Channel.STEREO.ordinal() && AppState.rightChannel == AppState.Channel.STEREO.ordinal()) {
                    AppState.playMode = AppState.PlayMode.Party;
                } else {
                    AppState.playMode = AppState.PlayMode.Stereo;
                }
                Logger.info(TAG, String.format("receiveAudioRouting SoundMode = %s", AppState.playMode.name()));
                break;
            }
        }
	}

	private void showConnectFailDialog() {
		Logger.info(TAG, "showConnectFailDialog");
		// Set before the dialog opens; both buttons clear it first, so only a dismissal that
		// bypasses them reaches unpairDevice and closes the launcher.
		AppState.autoConnect = true;
		// If a dialog is already showing, the call only sets the flag above.
		if (mConnectFailDialog == null) {

			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_auto_connect_fail, null);

			mConnectFailDialog = new AlertDialog.Builder(this).create();
			mConnectFailDialog.setView(layout);
			mConnectFailDialog.setCanceledOnTouchOutside(false);
			mConnectFailDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override public void onDismiss(DialogInterface dialog) {
					Logger.verbose(TAG, "mConnectFailDialog on dismiss");
					mConnectFailDialog = null;
					if (AppState.autoConnect) {
						unpairDevice();
					}
				}
			});

			TextView btnTryAgain = (TextView) layout.findViewById(R.id.btnTryAgain);
			btnTryAgain.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					AppState.autoConnect = false;
					dismissConnectFailDialog();
					startAutoConnect();
				}
			});

			TextView btnManual = (TextView) layout.findViewById(R.id.btnManual);
			btnManual.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					AppState.autoConnect = false;
					Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
					startActivity(intent);
					dismissConnectFailDialog();
				}
			});

			mConnectFailDialog.show();
		}
	}

	private void handleBalance(GaiaPacket packet) {
		if (!hasPayloadBytes(packet, 3)) {
			return;
		}
		int side = packet.getByte(1); //0--left, 1--right
		// Byte 2 is stored as maxVolume; the side byte is only logged.
		AppState.maxVolume = packet.getByte(2);
        Logger.info(TAG, "receiveBalanceValue speaker = "+side + ",balance = "+AppState.maxVolume);
	}

	private void dismissConnectFailDialog() {
		Logger.info(TAG, "dismissConnectFailDialog");
		if (mConnectFailDialog != null) {
			mConnectFailDialog.dismiss();
			mConnectFailDialog = null;
		}
	}

	private void init() {
		Logger.info(TAG, "init: E");
	}

	// ------------------------------commands------------------------------//

	private void showToast(int resId, int flag) {
		Toast.makeText(this, resId, flag).show();
	}

    private void sendGaiaCommand(int command, int... data) {
        // All raw commands are sent under the library's vendor id, with the varargs as the command
        // payload.
        gaiaLink.sendCommand(Gaia.VENDOR_CSR, command, data);
    }

	/**
	 * Only finishes this activity.
	 */
	public void unpairDevice() {
		Logger.verbose(TAG, "close!!!");
		finish();
	}

	private void askForFwVersion() {
		Logger.info(TAG, "askForFwVersion : E");
        sendGaiaCommand(849);
	}

	private void askForBatteryLevel() {
		Logger.info(TAG, "askForBatteryLevel : E");
		// When the pair is connected, both sides 0 and 1 are queried; otherwise only side 0.
		if (AppState.connected){
            sendGaiaCommand(721, 0);
            sendGaiaCommand(721, 1);
		} else {
            sendGaiaCommand(721, 0);
		}
	}

	private void askForAudioRouting() {
		Logger.info(TAG, "askForAudioRouting : E");
        sendGaiaCommand(676, 0);
        sendGaiaCommand(676, 1);
	}

	private void askFor3dEnhancement() {
		Logger.info(TAG, "askFor3dEnhancement : E");
        gaiaLink.get3dEnhancementControl();
	}

	private void askForBalance() {
		Logger.info(TAG, "askForBalanceValue : E");
        // Only side 1 is queried; handleBalance stores the value whatever the side.
        sendGaiaCommand(720, 1);
	}

	private void onGaiaConnected() {
		// Notifications are registered first so that events which follow reach handleEvent; then
		// the firmware reply fills AppState.deviceName.
		registerNotifications();
        askForFwVersion();
	}

	/**
	 * This can run from onResume on an existing link or from the timer. unknown shows the fail
	 * dialog. treVolo always opens MainActivity. treVolo_S and treVolo_2 need both duoPairing and
	 * mReady.
	 */
	private void onLaunchFinish() {
        Logger.error(TAG, String.format("onLaunchFinish mAppStatus = %s", AppState.deviceModel.name()));
		switch (AppState.deviceModel) {
			case unknown: {
				showConnectFailDialog();
				break;
			}
			case treVolo_S: {
                Logger.error(TAG, String.format("isConutFinish = %s, Consts.mReady = %s", mReady, AppState.duoPairing));
                if (AppState.duoPairing && mReady) {
					openSMainActivity();
				} else {
					showConnectFailDialog();
				}
				break;
			}
			case treVolo: {
				// This model opens MainActivity without checking the flags, and finish removes the
				// launcher from the back stack.
				launchActivity(MainActivity.class);
                finish();
				break;
			}
			case treVolo_2: {
                Logger.error(TAG, String.format("2isConutFinish = %s, Consts.mReady = %s", mReady, AppState.duoPairing));
                if (AppState.duoPairing && mReady) {
                    openMain2Activity();
                } else {
                    showConnectFailDialog();
                }
                break;
			}
		}
	}

	private void openSMainActivity() {
		// Finishing after the launch keeps the launcher out of the back stack; openMain2Activity
		// does the same.
		launchActivity(SMainActivity.class);
        finish();
	}

    private void openMain2Activity() {
        launchActivity(Main2Activity.class);
        finish();
    }

	public class AutoConnectTimer extends CountDownTimer {

		public AutoConnectTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * Ticks are ignored because only the end of the countdown matters.
		 */
		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			Logger.error(TAG, "mLaunchCount onFinish...");
			// mReady must be set before onLaunchFinish, which checks it.
			mReady = true;
			onLaunchFinish();
		}
	}

	private static class LauncherHandler extends Handler {

        /**
         * Weak, so a queued message does not keep a destroyed activity alive; messages for a
         * collected activity are dropped.
         */
        final WeakReference<LauncherActivity> activityRef;

		public LauncherHandler(LauncherActivity activity) {
			activityRef = new WeakReference<LauncherActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
            final LauncherActivity activity = activityRef.get();
			// msg.what is mapped to the link's message type; the switch below covers packet,
			// connect, disconnect, error and stream, and logs any other type.
			final GaiaLink.Message messageType = GaiaLink.Message.valueOf(msg.what);
			switch (messageType) {
                case PACKET: {
                    if (activity != null) {
                        activity.handleCommandResponse(msg);
                    }
                    break;
                }
                case CONNECTED: {
                    Logger.info(TAG, "Handle a message from Gaia: " + "CONNECTED");
                    if (activity != null) {
                        activity.onGaiaConnected();
                    }
                    break;
                }
                case DISCONNECTED: {
                    Logger.error(TAG, "Handle a message from Gaia: " + "DISCONNECTED");
                    break;
                }
                case ERROR: {
                    // Any link error resets the model, so a later onLaunchFinish shows the fail
                    // dialog. This reset happens even when the activity is gone.
                    AppState.deviceModel = AppState.DeviceModel.unknown;
                    Logger.error(TAG, "Handle a message from Gaia: " + "ERROR");
                    if (activity != null) {
                        activity.handleError((GaiaError) msg.obj);
                    }
                    break;
                }
                case STREAM:{
                    Logger.info(TAG, "Handle a message from Gaia: " + "STREAM");
                    break;
                }
                default: {
                    Logger.info(TAG, "Handle a message from Gaia: OTHER MESSAGE: " + msg);
                }
			}
		}
	}
}
