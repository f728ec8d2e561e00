/*
 * Drives the main screen for one speaker model: it shows the single, duo, setup, settings or
 * manual fragment, sends GAIA commands, and applies the replies and pushed events to the shared
 * AppState fields and the visible fragment. Link messages arrive through MessageHandler, which
 * passes packets to handlePacket and connect or disconnect events to checkConnection or
 * onDisconnect. checkConnection either redirects to another activity by device model, reports a
 * disconnect, starts a reconnect, or registers notifications and starts the battery threads. Two
 * background threads poll battery levels every minute and alternate the left/right status
 * notification every three seconds; onStop, onDisconnect and the TWS_CONNECTED event stop them.
 * Most state lives in AppState statics, so every handler reads and writes the same flags as the
 * fragments.
 */
package com.brarovex.breeze.music.activities;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.brarovex.breeze.music.R;
import com.brarovex.breeze.music.TWSMediaTitle;
import com.brarovex.breeze.music.setup.DuoModeFragment;
import com.brarovex.breeze.music.setup.SettingFragment;
import com.brarovex.breeze.music.setup.SetupListener;
import com.brarovex.breeze.music.setup.SetupStep1Fragment;
import com.brarovex.breeze.music.setup.SetupStep2Fragment;
import com.brarovex.breeze.music.setup.SetupStep3Fragment;
import com.brarovex.breeze.music.setup.SettingFragment2;
import com.brarovex.breeze.music.setup.SingleModeFragment;
import com.brarovex.breeze.music.setup.UserManualFragment;
import com.brarovex.breeze.music.googleAnalytics.AnalyticsApplication;
import com.brarovex.breeze.music.googleAnalytics.EventTracker;
import com.brarovex.breeze.music.utils.AppState;
import com.brarovex.breeze.music.utils.AppState.AlertType;
import com.brarovex.breeze.music.utils.AppState.DeviceModel;
import com.brarovex.breeze.music.utils.AppState.PlayMode;
import com.brarovex.breeze.music.utils.AppState.SoundMode;
import com.brarovex.breeze.music.utils.AppState.UsageMode;
import com.brarovex.breeze.music.utils.ConnectService;
import com.brarovex.breeze.music.utils.Logger;
import com.brarovex.breeze.music.utils.MessageHub;
import com.brarovex.breeze.music.utils.UiHelper;
import com.csr.gaia.library.Gaia;
import com.csr.gaia.library.GaiaLink;
import com.csr.gaia.library.GaiaPacket;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;

/**
 * Acts as the link's receive handler owner, the title bar click listener, a MessageHub callback
 * for MSG_START_RECONNECT, and the SetupListener that the fragments call to send commands.
 */
public class SMainActivity extends ModelActivity implements Handler.Callback, View.OnClickListener, SetupListener {

	private static final String TAG = "SMainActivity";

	// GAIA vendor id used for all commands
	private static final int GAIA_VENDOR_ID = 10;
	/**
	 * Command ids passed to sendCommand; a reply carries the same id and is dispatched in
	 * handlePacket, while COMMAND_EVENT_NOTIFICATION packets carry pushed events handled in
	 * handleNotification.
	 */
	private static final int COMMAND_SET_3D_ENHANCEMENT_CONTROL = 534;
	private static final int COMMAND_SET_AUDIO_ROUTING = 548;
	private static final int COMMAND_SET_TWS_BALANCE = 592;
	private static final int COMMAND_SOUND_TEST = 594;
	private static final int COMMAND_TWS_UNPAIR = 595;
	private static final int COMMAND_TWS_START_INQUIRE = 596;
	private static final int COMMAND_TWS_STOP_INQUIRE = 597;
	private static final int COMMAND_START_CONNECT = 598;
	private static final int COMMAND_STOP_CONNECT = 599;
	private static final int COMMAND_GET_AUDIO_ROUTING = 676;
	private static final int COMMAND_GET_BALANCE_VALUE = 720;
	private static final int COMMAND_GET_BATTERY_LEVEL = 721;
	private static final int COMMAND_EVENT_NOTIFICATION = 16387;

	/**
	 * Message id handled in handleMessage; it only triggers reconnect() when the link is down and
	 * no connect is in progress.
	 */
	private static final int MSG_START_RECONNECT = 2;

	/**
	 * Speaker index sent as the first payload value and read back from byte 1 of replies and event
	 * payloads.
	 */
	private static final int LEFT_SPEAKER = 0;
	private static final int RIGHT_SPEAKER = 1;

	/**
	 * Value maxVolume is reset to when a TWS_PAIRED event reports the pair as gone.
	 */
	private static final int DEFAULT_VOLUME = 12;

	// notification modes of the left/right speaker battery notifications, shown as their label
	private static final int LEFT_NOTIFY_MODE = 1;
	private static final int RIGHT_NOTIFY_MODE = 2;

	/**
	 * Created once in initViews and reused; setConnectionState swaps them into the fragment
	 * container.
	 */
	private SingleModeFragment singleFragment;
	private DuoModeFragment duoFragment;
	private SettingFragment settingFragment;
	private UserManualFragment userManualFragment;
	private SetupStep1Fragment setupFragment;

	/**
	 * Looked up in initViews; may stay null if the layout has no title bar, which is why
	 * setConnectionState checks it.
	 */
	private TWSMediaTitle titleBar;
	private View progressBar;

	// update battery notify
	private BatteryQueryThread queryThread;
	private BatteryNotifyThread notifyThread;

	// Title: right setting icon
	private ImageView rightIcon;
	// Title: left user manual icon
	private ImageView leftIcon;

	/* GA: Tracking */
	private Tracker tracker;

	private void showToast(int resId, int duration) {
		Toast.makeText(this, resId, duration).show();
	}

	/**
	 * Every command goes out with the same vendor id; the varargs payload lets callers send zero,
	 * one or two values, such as speaker index and channel.
	 */
	private void sendCommand(int commandId, int... payload) {
		gaiaLink.sendCommand(GAIA_VENDOR_ID, commandId, payload);
	}

	/**
	 * Dispatches a reply by command id; the three query replies update state only when the ack
	 * succeeded, while the set and unpair replies are mostly logged. Unknown command ids fall
	 * through and are ignored.
	 */
	private void handlePacket(Message msg) {
		GaiaPacket packet = (GaiaPacket) msg.obj;
		Gaia.Status status = packet.getStatus();

		switch (packet.getCommand()) {
		case COMMAND_GET_BATTERY_LEVEL:
			if (UiHelper.isAckSuccess(packet)) {
				onBatteryLevel(packet);
			}
			break;
		case COMMAND_GET_AUDIO_ROUTING:
			if (UiHelper.isAckSuccess(packet)) {
				onAudioRouting(packet);
			}
			break;
		case COMMAND_GET_BALANCE_VALUE:
			if (UiHelper.isAckSuccess(packet)) {
				onBalanceValue(packet);
			}
			break;
		case COMMAND_TWS_UNPAIR:
			Logger.info(TAG, "Received \"COMMAND_TWS_UNPAIR\" status:" + status);
			if (UiHelper.isAckSuccess(packet)) {
				AppState.connected = false;
				AppState.usageMode = UsageMode.Single;
				AppState.duoMode = false;
				setConnectionState(AppState.usageMode);
			}
			break;
		case COMMAND_SET_TWS_BALANCE:
			Logger.info(TAG, "Received \"COMMAND_SET_TWS_BALANCE\" packet - status: " + status);
			break;
		case COMMAND_SET_3D_ENHANCEMENT_CONTROL:
			Logger.info(TAG, "Received \"COMMAND_SET_3D_ENHANCEMENT_CONTROL\" packet - status: " + status);
			break;
		case COMMAND_EVENT_NOTIFICATION:
			handleNotification(packet);
			break;
		}
	}

	/**
	 * Stores the level by speaker index; in duo, askForBatteryLevel asks left then right, so the
	 * duo view is redrawn once the right reply has updated rightLevel alongside the stored left
	 * one.
	 */
	private void onBatteryLevel(GaiaPacket packet) {
		int speaker = packet.getByte(0x01); // SpeakerIndex
		int battery = packet.getByte(0x02);
		Logger.info(TAG, String.format("receiveGetBatteryLevel(speaker:%d, battery:%d)", speaker, battery));
		switch (speaker) {
		case LEFT_SPEAKER:
			AppState.leftLevel = battery;
			break;
		case RIGHT_SPEAKER:
			AppState.rightLevel = battery;
			duoFragment.updateBatteryUI(AppState.leftLevel, AppState.rightLevel);
			break;
		}
		// single
		if (!AppState.connected) {
			// Runs for either speaker index whenever not paired; in that case only the left index
			// is ever queried.
			singleFragment.updateBatteryUI(AppState.leftLevel);
		}
		// Each successful battery reply hides the progress bar, which also clears the connecting
		// flag.
		setProgressVisible(false);
	}

	/**
	 * Channel values are stored as AppState.Channel ordinals; the play mode is only recomputed on
	 * the right speaker's reply, using whatever leftChannel holds at that point.
	 */
	private void onAudioRouting(GaiaPacket packet) {
		int speaker = packet.getByte(0x01); // SpeakerIndex
		int channel = packet.getByte(0x02);
		switch (speaker) {
		case LEFT_SPEAKER:
			AppState.leftChannel = channel;
			break;
		case RIGHT_SPEAKER:
			AppState.rightChannel = channel;
			// Both STEREO gives Party; any other pair, for example LEFT and RIGHT, gives Stereo.
			if (AppState.leftChannel == AppState.Channel.STEREO.ordinal() && AppState.rightChannel == AppState.Channel.STEREO.ordinal()) {// Party
				AppState.playMode = AppState.PlayMode.Party;
			} else {
				AppState.playMode = AppState.PlayMode.Stereo;
			}
			Logger.info(TAG, String.format("receiveAudioRouting SoundMode = %s", AppState.playMode.name()));
			duoFragment.updatePlayMode();
			break;
		}
	}

	/**
	 * The balance reply's value overwrites maxVolume directly; the speaker index is only logged.
	 */
	private void onBalanceValue(GaiaPacket packet) {
		int speaker = packet.getByte(0x01);
		AppState.maxVolume = packet.getByte(0x02);
		Logger.info(TAG, "receiveBalanceValue speaker = " + speaker + ",balance = " + AppState.maxVolume);
		duoFragment.setBalanceValue(AppState.maxVolume);
	}

	/**
	 * The flag is always stored; the switch shown depends on state: paired but speakers not
	 * connected updates the duo fragment, not paired updates the single fragment, and paired with
	 * speakers connected updates no view.
	 */
	private void on3dEnhancement(boolean enabled) {
		AppState.threeDEnabled = enabled;
		Logger.info(TAG, "receive3dEnhancement s3D = " + AppState.threeDEnabled);
		if (!AppState.duoMode && AppState.connected) {
			duoFragment.setSound3dSwitch(AppState.threeDEnabled);
			duoFragment.updateSpeakersIcon();
		} else if(!AppState.connected){
			singleFragment.setSwitch3dState(AppState.threeDEnabled);
		}

	}

	/**
	 * The current fragment is read first because pairing and connection events must not swap
	 * screens while SetupStep2Fragment is shown.
	 */
	private void handleNotification(GaiaPacket packet) {
		Logger.info(TAG, String.format("handleNotification(packet.getEvent(): %s)", packet.getEvent().name()));
		Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);

		Gaia.EventId notification = packet.getEvent();

		switch (notification) {
		// got this when pair/unpair
		case TWS_PAIRED:
			boolean paired;
			// Byte 1 of the payload holds the state; only the value 0x01 means true, any other
			// value means false.
			if (packet.getPayload()[0x0001] == 0x01) {
				paired = true;
			} else {
				paired = false;
			}
			Logger.info(TAG, String.format("receive TWS_PAIRED is %s", paired));
			AppState.connected=paired;
			AppState.usageMode = paired?UsageMode.Duo:UsageMode.Single;
			// not in setup branch
			if (!(fragment instanceof SetupStep2Fragment)) {
				// The toast shows only when AppState.paired differs from the new state, so a
				// repeated event with the same value does not toast again.
				if (AppState.connected) {
					setConnectionState(UsageMode.Duo);
					if (AppState.paired != AppState.connected) {
						showToast(R.string.duo_paired, Toast.LENGTH_LONG);
						AppState.paired = AppState.connected;
					}
				} else {
					// Losing the pair also resets maxVolume to DEFAULT_VOLUME before returning to
					// the single screen.
					AppState.maxVolume = DEFAULT_VOLUME;
					setConnectionState(UsageMode.Single);
					if (AppState.paired != AppState.connected) {
						showToast(R.string.duo_unpaired, Toast.LENGTH_LONG);
						AppState.paired = AppState.connected;
					}
				}
			}
			break;
		// got this when speakers connected/disconnected
		case TWS_CONNECTED:
			boolean connected;
			if (packet.getPayload()[0x0001] == 0x01) {
				connected = true;
			} else {
				connected = false;
			}
			Logger.info(TAG, String.format("receive TWS_CONNECTED is %s", connected));
			// duoMode tracks whether the second speaker is connected, separate from the pairing
			// flag AppState.connected.
			AppState.duoMode = connected;
			// not in setup branch
			if (!(fragment instanceof SetupStep2Fragment)) {
				// Speakers connecting start the notification thread; disconnecting stops it.
				// Nothing changes during setup step 2.
				if (AppState.duoMode) {
					duoFragment.initViews();
					startBatteryNotify();
				} else {
					stopBatteryNotify();
				}
			}
			break;
		case TWS_BALANCE:
			// Ignored unless the speakers are connected.
			if (AppState.duoMode) {
				byte speaker = packet.getPayload()[0x0001];
				byte balance = packet.getPayload()[0x0002];
				Logger.info(TAG, String.format("receive TWS_BALANCE(speaker:%d,balance:%d)", speaker, balance));
				
				// A right-speaker value is used as is; any other index is mirrored from 24, for
				// example balance 10 from the left gives maxVolume 14, and 10 from the right gives
				// 10.
				if (speaker == RIGHT_SPEAKER) {
					AppState.maxVolume = balance;
				} else {
					AppState.maxVolume = Math.abs(24 - balance);
				}
				duoFragment.setBalanceValue(AppState.maxVolume);
			}
			break;
		case SOUND_ENHANCE:
			boolean on;
			if (packet.getPayload()[0x0001] == 0x01) {
				on = true;
			} else {
				on = false;
			}
			Logger.info(TAG, String.format("receive SOUND_ENHANCE is %s", on));
			on3dEnhancement(on);
			break;
		case SLAVE_READY:
			boolean slaveReady;
			if (packet.getPayload()[0x0001] == 0x01) {
				slaveReady = true;
			} else {
				slaveReady = false;
			}
			Logger.info(TAG, String.format("receive SLAVE_READY is %s", slaveReady));
			// A ready second speaker triggers a fresh battery query for both speakers.
			if (slaveReady) {
				askForBatteryLevel();
				// Cancelling the timer and calling onFinish directly ends the reconnect wait at
				// once instead of waiting for the countdown.
				if (duoFragment.reconnectDialog != null && duoFragment.reconnectDialog.isShowing()) {
					duoFragment.reconnectTimer.cancel();
					duoFragment.reconnectTimer.onFinish();
				}
			}
			break;
		case TWS_ROUTING:
			byte mode = packet.getPayload()[0x0001];
			Logger.info(TAG, String.format("receive TWS_ROUTING routing:%d", mode));
			if (AppState.duoMode) {
				// Routing 0 maps to Party, 1 or 2 map to Stereo; any other value keeps the stored
				// channels and play mode, yet the view is still refreshed.
				switch (mode) {
				case 0:
					AppState.leftChannel = AppState.Channel.STEREO.ordinal();
					AppState.rightChannel = AppState.Channel.STEREO.ordinal();
					AppState.playMode = AppState.PlayMode.Party;
					break;
				case 1:
				case 2:
					AppState.leftChannel = AppState.Channel.LEFT.ordinal();
					AppState.rightChannel = AppState.Channel.RIGHT.ordinal();
					AppState.playMode = AppState.PlayMode.Stereo;
					break;
				}
				duoFragment.updatePlayMode();
			}
			break;
		case CHARGE_STATUS:
			// Both charge events only store a flag and redraw the battery view with the last known
			// levels.
			AppState.charging = (packet.getPayload()[0x0001] == 0x01);
			if (AppState.connected) {
				duoFragment.updateBatteryUI(AppState.leftLevel, AppState.rightLevel);
			} else {
				singleFragment.updateBatteryUI(AppState.leftLevel);
			}
			break;
		case TWS_CHARGE_STATUS:
			AppState.twsCharging = (packet.getPayload()[0x0001] == 0x01);
			if (AppState.connected) {
				duoFragment.updateBatteryUI(AppState.leftLevel, AppState.rightLevel);
			} else {
				singleFragment.updateBatteryUI(AppState.leftLevel);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The null check keeps at most one query thread; calling start again while one runs does
	 * nothing.
	 */
	private void startBatteryQuery() {
		if (queryThread == null) {
			Logger.error(TAG, "startQueryBatteryValue...E");
			queryThread = new BatteryQueryThread();
			queryThread.start();
		}
	}

	private void stopBatteryQuery() {
		if (queryThread != null) {
			Logger.error(TAG, "stopQueryBatteryValue...E");
			// Interrupting wakes the thread from its sleep so its catch block ends the loop;
			// dropping the reference lets the next start create a fresh thread.
			queryThread.interrupt();
			queryThread = null;
		}
	}

	private void startBatteryNotify() {
		if (notifyThread == null) {
			Logger.error(TAG, "startBatteryNotify...E");
			notifyThread = new BatteryNotifyThread();
			notifyThread.start();
		}
	}

	private void stopBatteryNotify() {
		if (notifyThread != null) {
			Logger.error(TAG, "stopBatteryNotify...E");
			notifyThread.interrupt();
			notifyThread = null;
		}
	}

	/**
	 * Dismisses a visible disconnect dialog before showing the progress bar and starting a new
	 * connect.
	 */
	private synchronized void reconnect() {
		Logger.error(TAG, "startReconnect...");
		if (UiHelper.disconnectDialog != null && UiHelper.disconnectDialog.isShowing())
			UiHelper.disconnectDialog.dismiss();
		setProgressVisible(true);
		connectDevice();
	}

	/**
	 * Only swaps the fragment and the title mode; AppState.usageMode is not changed here, so
	 * callers set it themselves when the state changes.
	 */
	@Override
	public void setConnectionState(UsageMode mode) {
		switch (mode) {
		case Setup:
			UiHelper.replaceFragment(this, setupFragment);
			break;
		case Single:
			UiHelper.replaceFragment(this, singleFragment);
			break;
		case Duo:
			UiHelper.replaceFragment(this, duoFragment);
			break;
		case Setting:
			UiHelper.replaceFragment(this, settingFragment);
			break;
		case UserManual:
			UiHelper.replaceFragment(this, userManualFragment);
			break;
		}
		if (titleBar != null)
			titleBar.setMode(mode);
	}

	/**
	 * Also used as the end of a connect attempt: any hide, such as a battery reply, clears
	 * connecting.
	 */
	public void setProgressVisible(boolean show) {
		int visible = show ? View.VISIBLE : View.GONE;
		progressBar.setVisibility(visible);
		if (!show) {
			// Hiding the progress bar also clears connecting, which is the flag that allows
			// reconnect() in checkConnection and handleMessage.
			connecting = false;
		}
	}

	/**
	 * A new handler wrapping this activity weakly; see MessageHandler.
	 */
	@Override
	protected Handler getReceiveHandler() {
		return new MessageHandler(this);
	}

	@Override
	public void playTestTone(int speaker) {
		Logger.info(TAG, "sendSoundTest... speaker:" + speaker);
		// The speaker index is the only payload value.
		sendCommand(COMMAND_SOUND_TEST, speaker);
	}

	@Override
	public void setSound3d(boolean enable) {
		Logger.info(TAG, "send3dEnhancement: enable = " + enable);
		// Skipped when the link is down, so nothing is sent and no tracking event is recorded.
		if (gaiaLink.isConnected()) {
			gaiaLink.set3dEnhancementControl(enable);
			// GA: tracking
			EventTracker.trackThreeD(tracker);
		}

	}

	/**
	 * Setup start and finish send inquiry start and stop commands with no payload; they should be
	 * paired so the speaker does not stay inquiring.
	 */
	@Override
	public void onSetupStarted() {
		Logger.info(TAG, "sendStartInquire");
		sendCommand(COMMAND_TWS_START_INQUIRE);
	}

	@Override
	public void onSetupFinished() {
		Logger.info(TAG, "sendStopInquire");
		sendCommand(COMMAND_TWS_STOP_INQUIRE);
	}

	@Override
	public void startDuoReconnect() {
		Logger.info(TAG, "sendStartConnect");
		sendCommand(COMMAND_START_CONNECT);
	}

	@Override
	public void cancelReconnect() {
		Logger.info(TAG, "sendStopConnect");
		sendCommand(COMMAND_STOP_CONNECT);
	}

	/**
	 * A model other than this one hands over to that model's activity and finishes this one, so
	 * nothing below runs for it.
	 */
	@Override
	public void checkConnection() {
		if (AppState.deviceModel != DeviceModel.treVolo_S) {
			if (AppState.deviceModel == DeviceModel.treVolo_2){
				startActivity(new Intent(this, Main2Activity.class));
				finish();
				return;
			}
			if (AppState.deviceModel == DeviceModel.treVolo){
				startActivity(new Intent(this, MainActivity.class));
				finish();
				return;
			}
		}
		Logger.info(TAG, String.format("getInfo: sA2dpConnected = %s,mGaiaLink.isConnected = %s,mIsConnecting = %s ", ConnectService.deviceFound,
				gaiaLink.isConnected(), connecting));

		// Three outcomes: no device means a disconnect, a device with no link and no pending
		// connect means a reconnect, and otherwise the link is up and the screen is set up.
		if (!ConnectService.deviceFound) {
			Logger.error(TAG, "Device is not Connected...");
			onDisconnect();
		} else if (!gaiaLink.isConnected() && !connecting) {
			reconnect();
		} else {
			Logger.info(TAG, "getInfo: Consts.sIsDuo = " + AppState.connected);
			startBatteryQuery();
			registerNotifications();

			// Paired speakers register the balance, routing, ready and charge events; 3D events
			// are registered only when the second speaker is not connected, matching the view that
			// on3dEnhancement updates.
			if (AppState.connected) {
				duoFragment.enableView();
				// register
				gaiaLink.registerNotification(Gaia.EventId.SLAVE_READY);
				gaiaLink.registerNotification(Gaia.EventId.TWS_ROUTING);

				gaiaLink.registerNotification(Gaia.EventId.TWS_BALANCE);
				gaiaLink.registerNotification(Gaia.EventId.TWS_CHARGE_STATUS);
				if (AppState.duoMode) {
					startBatteryNotify();
					askForAudioRouting();
				} else {
					gaiaLink.registerNotification(Gaia.EventId.SOUND_ENHANCE);
				}
			} else {
				singleFragment.enableView();
				gaiaLink.registerNotification(Gaia.EventId.SOUND_ENHANCE);
			}
			// The title icons only respond once a link is up; onDisconnect removes the right
			// icon's listener again.
			leftIcon.setOnClickListener(this);
			rightIcon.setOnClickListener(this);
		}
	}

	/**
	 * Paired mode asks left then right, matching the order in which onBatteryLevel redraws the duo
	 * view.
	 */
	private void askForBatteryLevel() {
		Logger.info(TAG, "askForBatteryLevel : E");
		if (AppState.connected) {
			sendCommand(COMMAND_GET_BATTERY_LEVEL, LEFT_SPEAKER);
			sendCommand(COMMAND_GET_BATTERY_LEVEL, RIGHT_SPEAKER);
		} else {
			sendCommand(COMMAND_GET_BATTERY_LEVEL, LEFT_SPEAKER);
		}
	}

	/**
	 * Left is asked before right because onAudioRouting decides the play mode when the right reply
	 * arrives.
	 */
	private void askForAudioRouting() {
		Logger.info(TAG, "askForAudioRouting : E");
		if (AppState.duoMode) {
			sendCommand(COMMAND_GET_AUDIO_ROUTING, LEFT_SPEAKER);
			sendCommand(COMMAND_GET_AUDIO_ROUTING, RIGHT_SPEAKER);
		} else {
			sendCommand(COMMAND_GET_AUDIO_ROUTING, LEFT_SPEAKER);
		}
	}

	@Override
	public void setSoundMode(SoundMode mode) {
		// not implemented
	}

	/**
	 * Each mode sends one routing command per speaker: Party sets both to STEREO, Stereo sets left
	 * to LEFT and right to RIGHT; other modes only log.
	 */
	@Override
	public void setPlayMode(PlayMode mode) {
		Logger.info(TAG, "sendSoundMode: mode = " + mode);
		if (gaiaLink.isConnected()) {
			switch (mode) {
			case Party:
				sendCommand(COMMAND_SET_AUDIO_ROUTING, LEFT_SPEAKER, AppState.Channel.STEREO.ordinal());
				sendCommand(COMMAND_SET_AUDIO_ROUTING, RIGHT_SPEAKER, AppState.Channel.STEREO.ordinal());
				// tracking
				EventTracker.trackDuoModeParty(tracker);
				break;
			case Stereo:
				sendCommand(COMMAND_SET_AUDIO_ROUTING, LEFT_SPEAKER, AppState.Channel.LEFT.ordinal());
				sendCommand(COMMAND_SET_AUDIO_ROUTING, RIGHT_SPEAKER, AppState.Channel.RIGHT.ordinal());
				// tracking
				EventTracker.trackDuoModeStereo(tracker);
				break;
			default:
				Logger.info(TAG, "not implement!!!");
			}
		}
	}

	/**
	 * The value is always sent tagged with the right speaker index.
	 */
	@Override
	public void setBalance(int right) {
		Logger.info(TAG, "sendBalanceValue: value = " + right);
		if (gaiaLink.isConnected()) {
			sendCommand(COMMAND_SET_TWS_BALANCE, RIGHT_SPEAKER, right);
		}
	}

	/**
	 * A successful ack is handled in handlePacket, which resets the state to single mode.
	 */
	@Override
	public void unpairDevice() {
		Logger.info(TAG, "sendUnpairSpeaker: E");
		sendCommand(COMMAND_TWS_UNPAIR);
	}

	/**
	 * Does nothing while the app is in the background.
	 */
	private void onDisconnect() {
		Logger.error(TAG, "onDisconnect");
		if (ConnectService.getInstance().isAppForeground()) {
			// On settings or setup screens the user is returned to the main screen for the current
			// pairing instead of seeing an alert.
			Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
			// if tab is setup,dont't stop batterynotify from it
			if (fragment instanceof SettingFragment || fragment instanceof SetupStep1Fragment || fragment instanceof SetupStep2Fragment || fragment instanceof SetupStep3Fragment
					|| fragment instanceof SettingFragment2) {
				if (AppState.connected) {
					setConnectionState(UsageMode.Duo);
				} else {
					setConnectionState(UsageMode.Single);
				}
			} else {
				// close a pending reconnect dialog
				if (duoFragment.reconnectDialog != null && duoFragment.reconnectDialog.isShowing()) {
					duoFragment.reconnectTimer.cancel();
					duoFragment.reconnectTimer.onFinish();
					if (gaiaLink.isConnected()) {
						cancelReconnect();
					}
				}

				// The disconnect text is formatted with "S" and shown as an alert.
				String content = String.format(getResources().getString(R.string.disconnect), "S");
				UiHelper.showAlert(AlertType.Disconnect, this, content);
				// Levels of -1 mark the battery as unknown in the views.
				AppState.leftLevel = -1;
				AppState.rightLevel = -1;
				switch (AppState.usageMode) {
				case Single:
					singleFragment.updateBatteryUI(AppState.leftLevel);
					singleFragment.disableView();
					break;
				case Duo:
					duoFragment.updateBatteryUI(AppState.leftLevel, AppState.rightLevel);
					duoFragment.disableView();
					break;
				}
				// Clears duoMode and stops both threads so no polling or notifications continue
				// while disconnected.
				AppState.duoMode = false;
				stopBatteryQuery();
				stopBatteryNotify();
				rightIcon.setOnClickListener(null);
			}
		}
	}

	/**
	 * Returning false reports the message as not handled.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_START_RECONNECT:
			Logger.error(TAG, "MSG_START_RECONNECT");
			if (!gaiaLink.isConnected() && !connecting) {
				reconnect();
			}
			break;
		default:
			break;
		}

		return false;
	}

	/**
	 * Settings, manual and setup steps 1 and 3 go back to the main screen; step 2 goes back to
	 * step 1; other screens use the default back handling.
	 */
	@Override
	public void onBackPressed() {
		Logger.verbose(TAG, "onBackPressed !!!");
		Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
		if (fragment instanceof SettingFragment || fragment instanceof UserManualFragment || fragment instanceof SetupStep1Fragment || fragment instanceof SetupStep3Fragment
				|| fragment instanceof SettingFragment2) {
			if (AppState.connected) {
				setConnectionState(UsageMode.Duo);
			} else {
				setConnectionState(UsageMode.Single);
			}
		} else if (fragment instanceof SetupStep2Fragment) {
			setConnectionState(UsageMode.Setup);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_bar_left:
			// Depends on AppState.usageMode: on the main screens the left icon opens the manual,
			// on Setting or UserManual it acts as back, and in Setup it does nothing.
			switch (AppState.usageMode) {
			case Single:
			case Duo:
				setConnectionState(UsageMode.UserManual);
				// tracking
				EventTracker.trackHelp(tracker);
				break;
			case Setting:
			case UserManual:
				onBackPressed();
				break;
			}
			break;
		case R.id.title_bar_right:
			setConnectionState(UsageMode.Setting);
			// tracking
			EventTracker.trackSettings(tracker);
			break;
		default:
			Logger.info(TAG, "not implement!!!");
			break;
		}
	}

	/**
	 * Polls battery levels while the link is up; the first query goes out at once, then one every
	 * 60000 ms, which is one minute.
	 */
	private class BatteryQueryThread extends Thread {
		private boolean running = true;

		@Override
		public void run() {
			while (running) {
				try {
					if (gaiaLink.isConnected()) {
						askForBatteryLevel();
					}
					// An interrupt arriving while not sleeping stays pending, so this sleep throws
					// at once and the loop still ends.
					Thread.sleep(60000);
				} catch (InterruptedException e) {
					running = false;
					Logger.error(TAG, "batteryQueryThread was interrupted");
				}
			}
		}
	}

	/**
	 * Every 3000 ms, while paired and the second speaker is connected, reposts the status
	 * notification, alternating between the left and right speaker's level.
	 */
	private class BatteryNotifyThread extends Thread {

		private boolean running = true;
		/**
		 * Starts with the left speaker; it only flips after a notification is shown, so the
		 * alternation pauses while not in duo.
		 */
		private boolean showingFirst = true;

		@Override
		public void run() {
			while (running) {
				try {
					Thread.sleep(3000);
					// alternate between the left and the right speaker notification
					if (AppState.connected && AppState.duoMode) {
						if (showingFirst) {
							UiHelper.showCustomNotification(duoFragment.getActivity(), getResources().getString(R.string.app_name) + " S "
									+ getResources().getString(R.string.notify_connected), duoFragment.statusIconRes, duoFragment.leftNotifyIconRes, AppState.leftLevel, true,
									LEFT_NOTIFY_MODE);
						} else {
							UiHelper.showCustomNotification(duoFragment.getActivity(), getResources().getString(R.string.app_name) + " S "
									+ getResources().getString(R.string.notify_connected), duoFragment.statusIconRes, duoFragment.rightNotifyIconRes, AppState.rightLevel, true,
									RIGHT_NOTIFY_MODE);
						}
						showingFirst = !showingFirst;
					}
				} catch (InterruptedException e) {
					running = false;
					Logger.error(TAG, "batteryNotifyThread was interrupted");
				}
			}
		}
	}

	/**
	 * Static with a weak reference so queued link messages do not keep a destroyed activity alive;
	 * once it is gone, packets and connect events are dropped.
	 */
	private static class MessageHandler extends Handler {
		final WeakReference<SMainActivity> activityRef;

		public MessageHandler(SMainActivity activity) {
			activityRef = new WeakReference<SMainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SMainActivity activity = activityRef.get();
			// Converts the raw message id into the link's message type before dispatching.
			switch (GaiaLink.Message.valueOf(msg.what)) {
			case PACKET:
				if (activity != null) {
					activity.handlePacket(msg);
				}
				break;
			case CONNECTED:
				Logger.info(TAG, "CONNECTED");
				if (activity != null) {
					activity.checkConnection();
				}
				break;
			case DISCONNECTED:
				Logger.error(TAG, "DISCONNECTED");
				// deviceFound is cleared even when the activity is gone, so the next
				// checkConnection goes straight to onDisconnect.
				ConnectService.deviceFound = false;
				// gaiaBusy is set here on every disconnect.
				ConnectService.gaiaBusy = true;
				if (activity != null) {
					activity.onDisconnect();
				}
				break;
			}
		}
	}

	/************ LIFECYCLE CALLBACKS ****************/
	/**
	 * 
	 * Initialise the Activity.
	 * 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Builds the fragments and looks up the views before the first onResumeFragments uses
		// them.
		Logger.info(TAG, "onCreate: E");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tws_main);

		// Registered here and removed in onDestroy, so MSG_START_RECONNECT is only delivered while
		// the activity exists.
		MessageHub.getInstance().addCallback(this);
		initViews();
		tracker = ((AnalyticsApplication) getApplication()).getTracker();
	}

	/**
	 * 
	 * Clean up the Activity.
	 * 
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		Logger.info(TAG, "onDestroy: E");

		// Pairs with the addCallback call in onCreate.
		MessageHub.getInstance().removeCallback(this);
	}

	/**
	 * 
	 * Pause the Activity.
	 * 
	 */
	@Override
	protected void onPause() {
		super.onPause();

		Logger.info(TAG, "onPause: E");
		// Notifications are cancelled on pause and registered again in onResumeFragments.
		cancelNotifications();
	}

	/**
	 * 
	 * Resume the Activity.
	 * 
	 */
	@Override
	protected void onResumeFragments() {
		Logger.info(TAG, "onResumeFragments: sMode = " + AppState.usageMode.name());
		super.onResumeFragments();

		Logger.info(TAG, "sIsDuo : " + AppState.connected + ", sSlaveConnected : " + AppState.duoMode);

		// Re-registers notifications and shows the screen matching the stored usage mode each time
		// the activity resumes.
		registerNotifications();
		setConnectionState(AppState.usageMode);
	}

	/**
	 * 
	 * Stop the Activity.
	 * 
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Logger.info(TAG, "onStop");
		UiHelper.dismissNotification();
		// Both threads stop when the activity is hidden; checkConnection or TWS_CONNECTED starts
		// them again.
		stopBatteryQuery();
		stopBatteryNotify();
	}

	/**
	 * Fragment instances made here persist for the activity's lifetime; the icons stay null if no
	 * title bar is found.
	 */
	private void initViews() {
		singleFragment = SingleModeFragment.newInstance();
		duoFragment = DuoModeFragment.newInstance();
		settingFragment = SettingFragment.newInstance();
		userManualFragment = UserManualFragment.newInstance();
		setupFragment = SetupStep1Fragment.newInstance();

		titleBar = (TWSMediaTitle) findViewById(R.id.tws_mediaTitle);

		if (titleBar != null) {
			leftIcon = (ImageView) titleBar.findViewById(R.id.title_bar_left);
			rightIcon = (ImageView) titleBar.findViewById(R.id.title_bar_right);
		}
		progressBar = findViewById(R.id.l_progress_bar);
	}

}
