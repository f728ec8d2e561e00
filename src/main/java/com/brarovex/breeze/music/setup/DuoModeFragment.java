/*
 * Shows the state of a pair of speakers: left and right battery, charging, duo or single layout,
 * play mode, balance and the 3D switch. It forwards the user's choices to the hosting activity
 * through a static SetupListener. Views are looked up in initViews once onCreateView has inflated
 * the layout, and most other methods use those fields and expect it to have run, though
 * updateBatteryUI and enableView return early without them. Shared state lives in static AppState
 * fields: the click handlers change them before calling the listener, and initViews and
 * updatePlayMode read them back. A reconnect request opens a dialog driven by a 60 s
 * ReconnectTimer, and the dialog is dismissed when the timer ends, on cancel or on detach.
 */
package com.brarovex.breeze.music.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.brarovex.breeze.music.R;
import com.brarovex.breeze.music.utils.AppState;
import com.brarovex.breeze.music.utils.AppState.AlertType;
import com.brarovex.breeze.music.utils.AppState.Channel;
import com.brarovex.breeze.music.utils.AppState.PlayMode;
import com.brarovex.breeze.music.utils.Logger;
import com.brarovex.breeze.music.utils.UiHelper;

public class DuoModeFragment extends Fragment implements
		OnClickListener{
	private static final String TAG = DuoModeFragment.class.getSimpleName();
	
	private View rootView;
	
	private ImageView speakersImage;
	private ImageView leftChargingImage;
	private ImageView rightChargingImage;
	
	/**
	 * Shown only while AppState.duoMode is false (see updateSpeakersIcon) and hidden by
	 * disableView; clicking it opens the reconnect dialog.
	 */
	public ImageView reconnectButton;
	private ProgressBar reconnectProgress;
	private TextView leftBatteryText;
	private TextView rightBatteryText;
	
	private LinearLayout partyLayout;
	private LinearLayout stereoLayout;
	private LinearLayout lrLayout;
	private LinearLayout soundModeGroupLayout;
	private RadioGroup modeGroup;
	private RadioButton partyButton;
	private RadioButton stereoButton;
	
	private SeekBar balanceSeekBar;
	private RelativeLayout sound3dSwitch;
	
	/**
	 * Both are set by showReconnectDialog; reconnectDialog goes back to null once
	 * onReconnectFinished dismisses it, while reconnectTimer keeps the last instance.
	 */
	public ReconnectTimer reconnectTimer;
	public AlertDialog reconnectDialog;
	
	/**
	 * Set by updateBatteryUI from the left speaker's state only, and passed to the notification as
	 * its status icon.
	 */
	public int statusIconRes;
	/**
	 * The last chosen in-app and notification icons per side; they keep their previous value
	 * whenever a level takes no switch case, such as on disconnect.
	 */
	public int leftBatteryIconRes =  R.drawable.battery_100;
	public int rightBatteryIconRes =  R.drawable.battery_100;
	public int leftNotifyIconRes =  R.drawable.notify_battery_100;
	public int rightNotifyIconRes =  R.drawable.notify_battery_100;

	/**
	 * Static, so it is shared by every instance: onAttach sets it from the activity and onDetach
	 * clears it, and the calls through it in onResume, onClick and the dialog callbacks need it
	 * set.
	 */
	public static SetupListener listener;
	
	public static DuoModeFragment newInstance() {
		return new DuoModeFragment();
	}

	/**
	 * Counts down the reconnect window; onFinish runs at the natural end, and the cancel paths in
	 * showReconnectDialog also call it directly to close the dialog.
	 */
	public class ReconnectTimer extends CountDownTimer {
		public ReconnectTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			Logger.info(TAG, "onFinish: E");
			onReconnectFinished();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			Logger.info(TAG, "mReconnectCount Progress "
							+ (60000L - millisUntilFinished));

			// Progress is elapsed milliseconds, derived from the same 60000 ms window the timer is
			// built with; for example, 15000 ms remaining gives 60000 - 15000 = 45000.
			reconnectProgress.setProgress((int) (60000L - millisUntilFinished));
		}
	}

	/**
	 * Does nothing when reconnectDialog is null, so onDetach can call it whether or not a
	 * reconnect was started.
	 */
	private void onReconnectFinished() {
		Logger.info(TAG, "onReconnectFinish: E");
		if (reconnectDialog != null) {
			reconnectDialog.dismiss();
			reconnectDialog = null;
		}
	}

	public void setBalanceValue(int value) {
		Logger.info(TAG, "setBalanceValue: value = " + value);
		// With VolumeChangeListener installed, a change here fires onProgressChanged, which sends
		// setBalance only when the value differs from AppState.maxVolume.
		balanceSeekBar.setProgress(value);
	}

	/**
	 * Levels are percentages, and anything below 0 or above 100 counts as a disconnected speaker.
	 * A valid level is bucketed by tens: 57 / 10 = 5 selects battery_2, 100 / 10 = 10 selects
	 * batter_3, and 25 / 10 = 2 selects battery_1 and may raise the low-battery alert. Only the
	 * left side sets statusIconRes and posts the notification.
	 */
	public void updateBatteryUI(int leftLevel, int rightLevel) {
		// Returns before initViews has found the text views, so an early call has no effect.
		if (leftBatteryText == null || rightBatteryText == null) {
			return;
		}
		// A negative level such as -1 gives 0 here, but the range check below sends it to the
		// disconnect branch before the switch uses it.
		int posLeftBatteryCapacity = leftLevel / 10;
		int posRightBatteryCapacity = rightLevel / 10;
		Logger.info(TAG, String.format("updateBatteryUI, value = (%d,%d)", leftLevel, rightLevel	));
		if (leftLevel < 0 || leftLevel > 100) {
			statusIconRes = R.drawable.trevolo_disconnect;
			Logger.warning(TAG, "updateBatteryUI Left Disconnect!!!");
			leftBatteryText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			// With no listener attached the method stops here, so the left text keeps its old
			// value and the right side is not updated either.
			if (listener == null)
				return;
			leftBatteryText.setText(getResources().getString(R.string.battery_capacity_unknown));
			leftChargingImage.setVisibility(View.GONE);
			// The disconnected notification uses leftBatteryIconRes as last set by a connected
			// update, since this path chooses no new icon.
			UiHelper.showCustomNotification(getActivity(), 
					getResources().getString(R.string.app_name) + " S " + getResources().getString(R.string.notify_disconnect),
					statusIconRes, 
					leftBatteryIconRes,
					leftLevel,
					false,
					0);
		}
		else{
			statusIconRes = R.drawable.trevolo_connect;
			// Set left battery capacity UI
			switch(posLeftBatteryCapacity) {
			case 0:
			case 1:
			case 2:
				leftBatteryIconRes =  R.drawable.battery_1;
				// One-shot: the flag is cleared after the alert, so later levels from 0 to 29 do
				// not repeat it until the flag is set true again.
				if (AppState.leftLowBatteryAlertPending) {
					String msg = getResources().getString(R.string.low_battery);
					UiHelper.showAlert(AlertType.LowBattery, getActivity(), msg);
					AppState.leftLowBatteryAlertPending = false;
				}
				leftNotifyIconRes =  R.drawable.noti_battery_1;
				break;
			case 3:
	        case 4:
	        case 5:
	        	leftBatteryIconRes =  R.drawable.battery_2;	
	        	leftNotifyIconRes =  R.drawable.noti_battery_2;
	        	break;	        	
			case 6:
	        case 7:
	        	leftBatteryIconRes =  R.drawable.battery_2;	
	        	leftNotifyIconRes =  R.drawable.noti_battery_2;
	        	break;	        	
	        case 8:
	        case 9:
	        case 10:
	        	leftBatteryIconRes =  R.drawable.batter_3;
	        	leftNotifyIconRes =  R.drawable.noti_battery_3;
				break;
	        default:
	        	break;
			}

			leftBatteryText.setVisibility(View.VISIBLE);
			// When AppState.charging is set, the charging text and animation replace the
			// percentage. The image's drawable must be an AnimationDrawable or the cast throws.
			if (AppState.charging) {
				leftBatteryText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				leftBatteryText.setText(getString(R.string.charging));
				leftChargingImage.setVisibility(View.VISIBLE);
				((AnimationDrawable)leftChargingImage.getDrawable()).start();
			}
			else {
				leftBatteryText.setCompoundDrawablesWithIntrinsicBounds(0, 0, leftBatteryIconRes, 0);
				leftChargingImage.setVisibility(View.GONE);
				leftBatteryText.setText(String.format("%d%s", leftLevel, "%"));
			}
			// Posted on every connected update, whether or not the speaker is charging.
			UiHelper.showCustomNotification(
							getActivity(), 
							getResources().getString(R.string.app_name) + " S " + getResources().getString(R.string.notify_connected),
							statusIconRes, 
							leftNotifyIconRes,
							AppState.leftLevel, 
							true, 
							1);
		}
		
		// Unlike the left side, a disconnected right speaker changes neither statusIconRes nor the
		// notification.
		if (rightLevel < 0 || rightLevel > 100) {
			Logger.warning(TAG, "updateBatteryUI Right Disconnect!!!");
			rightBatteryText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			rightBatteryText.setText(getResources().getString(R.string.battery_capacity_unknown));
			rightChargingImage.setVisibility(View.GONE);
		}
		else {
			// Set right battery capacity UI
			switch(posRightBatteryCapacity) {
			case 0:
			case 1:
			case 2:
				rightBatteryIconRes =  R.drawable.battery_1;	
				// One-shot alert, the same as on the left, but gated by
				// AppState.rightLowBatteryAlertPending.
				if (AppState.rightLowBatteryAlertPending) {
					String msg = getResources().getString(R.string.low_battery);
					UiHelper.showAlert(AlertType.LowBattery, getActivity(), msg);
					AppState.rightLowBatteryAlertPending = false;
				}
				rightNotifyIconRes =  R.drawable.noti_battery_1;
				break;
			case 3:
	        case 4:
	        case 5:
	        	rightBatteryIconRes =  R.drawable.battery_2;
	        	rightNotifyIconRes =  R.drawable.noti_battery_2;
				break;  
			case 6:
	        case 7:
	        	rightBatteryIconRes =  R.drawable.battery_2;
	        	rightNotifyIconRes =  R.drawable.noti_battery_2;
				break;    
			case 8:
	        case 9:
	        case 10:
	        	rightBatteryIconRes =  R.drawable.batter_3;
	        	rightNotifyIconRes =  R.drawable.noti_battery_3;
				break; 
			default:
	        	break;
			}

			rightBatteryText.setVisibility(View.VISIBLE);
			// AppState.twsCharging selects the charging display for the right speaker.
			if (AppState.twsCharging) {
				rightBatteryText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				rightBatteryText.setText(getString(R.string.charging));
				rightChargingImage.setVisibility(View.VISIBLE);
				((AnimationDrawable)rightChargingImage.getDrawable()).start();
			}
			else {
				rightBatteryText.setCompoundDrawablesWithIntrinsicBounds(0, 0, rightBatteryIconRes, 0);
				rightChargingImage.setVisibility(View.GONE);
				rightBatteryText.setText(String.format("%d%s", rightLevel, "%"));
			}
		}
	}

	/**
	 * Only changes the background; callers update AppState.threeDEnabled and the listener
	 * themselves.
	 */
	public void setSound3dSwitch(boolean enabled) {
		if (enabled)
			sound3dSwitch.setBackgroundResource(R.drawable.switch3d_on);
		else
			sound3dSwitch.setBackgroundResource(R.drawable.switch3d_off);
	}

	/**
	 * Shows a 60 s reconnect dialog with a progress bar and asks the listener to start the duo
	 * reconnect. Any exception, for example when getActivity() is null, is logged and swallowed.
	 */
	public void showReconnectDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			reconnectDialog = builder.create();	
			View contentView = inflater.inflate(R.layout.dialog_reconnect, null);
			TextView cancelButton = (TextView) contentView.findViewById(R.id.btnCancel);
			// Must be assigned before the timer starts, because onTick writes to it from the first
			// tick.
			reconnectProgress = (ProgressBar) contentView.findViewById(R.id.progressBar);

			// 60 s reconnect window, progress updated every 250 ms
			reconnectTimer = new ReconnectTimer(60000L, 250L);
			reconnectTimer.start();
			// CountDownTimer.cancel does not invoke onFinish, so it is called directly to dismiss
			// the dialog; dismiss does not fire the OnCancelListener below, so cancelReconnect is
			// sent once.
			cancelButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v){
						listener.cancelReconnect();
						reconnectTimer.cancel();
						reconnectTimer.onFinish();
					}
			});

			reconnectDialog.setView(contentView);
			// Outside taps are ignored, but the back key still cancels the dialog and reaches the
			// OnCancelListener.
			reconnectDialog.setCanceledOnTouchOutside(false);
			reconnectDialog.setOnCancelListener(new OnCancelListener() {
					public void onCancel(DialogInterface dialog){
						Logger.info(TAG, "mReconnectCount Cancel...");
						listener.cancelReconnect();
						reconnectTimer.cancel();
						reconnectTimer.onFinish();
					}
			});
			reconnectDialog.show();
			// Sent only after the dialog is on screen, so an exception earlier in the block means
			// the reconnect is never requested.
			listener.startDuoReconnect();
		} catch (Exception e) {
			Logger.error(TAG, "showReconnectDialog fail...");
			e.printStackTrace();
		}
	}

	public void initViews() {
		Logger.info(TAG, "init: sSlaveConnected : " + AppState.duoMode);
		// Without an inflated rootView there is nothing to look up, so initViews must follow the
		// inflate in onCreateView.
		if (rootView == null)
			return;
		speakersImage = (ImageView) rootView.findViewById(R.id.duo_speakers);
		reconnectButton = (ImageView) rootView.findViewById(R.id.duo_reconnect);
		reconnectButton.setOnClickListener(this);
		
		// Battery views
		leftBatteryText = (TextView) rootView.findViewById(R.id.battery_left);
		rightBatteryText = (TextView) rootView.findViewById(R.id.battery_right);
		
		// View for party
		partyLayout = (LinearLayout) rootView.findViewById(R.id.party);
		
		// View for stereo
		stereoLayout = (LinearLayout) rootView.findViewById(R.id.stereo);
		
		// View for left right
		lrLayout = (LinearLayout) rootView.findViewById(R.id.l_r);
		
		soundModeGroupLayout = (LinearLayout) rootView.findViewById(R.id.sound_mode_group);	
		
		modeGroup = (RadioGroup) rootView.findViewById(R.id.tws_mode);
		partyButton = (RadioButton) modeGroup.findViewById(R.id.mode_party);
		stereoButton = (RadioButton) modeGroup.findViewById(R.id.mode_stereo);
		partyButton.setOnClickListener(this);
		stereoButton.setOnClickListener(this);
		
		balanceSeekBar = (SeekBar) rootView.findViewById(R.id.seek);
		sound3dSwitch = (RelativeLayout) rootView.findViewById(R.id.sound3d_switch);
		sound3dSwitch.setOnClickListener(this);
		
		leftChargingImage = (ImageView) rootView.findViewById(R.id.charging_left);
		rightChargingImage = (ImageView) rootView.findViewById(R.id.charging_right);
		// Runs only after speakersImage and reconnectButton are found, since it writes to both.
		updateSpeakersIcon();
		if (AppState.duoMode) {
			lrLayout.setVisibility(View.GONE);
			soundModeGroupLayout.findViewById(R.id.sound_mode_duo).setVisibility(View.VISIBLE);
			soundModeGroupLayout.findViewById(R.id.sound_mode_single).setVisibility(View.GONE);
			stereoLayout.setVisibility(View.VISIBLE);
			partyLayout.setVisibility(View.GONE);
			// The listener is installed before the bar is seeded, and seeding it with
			// AppState.maxVolume itself keeps onProgressChanged from sending setBalance.
			balanceSeekBar.setOnSeekBarChangeListener(new VolumeChangeListener());
			setBalanceValue(AppState.maxVolume);
			updatePlayMode();
		}
		else {
			lrLayout.setVisibility(View.VISIBLE);
			soundModeGroupLayout.findViewById(R.id.sound_mode_duo).setVisibility(View.GONE);
			soundModeGroupLayout.findViewById(R.id.sound_mode_single).setVisibility(View.VISIBLE);
			partyLayout.setVisibility(View.GONE);
			stereoLayout.setVisibility(View.GONE);
			// On this path the balance seek bar gets no change listener, so moving it updates
			// nothing.
			setSound3dSwitch(AppState.threeDEnabled);
		}
		// Undoes any earlier disableView dimming and unclickable switch before the battery values
		// are drawn.
		enableView();
		updateBatteryUI(AppState.leftLevel, AppState.rightLevel);
	}
	
	@Override
	public void onAttach(Activity activity) {
		Logger.info(TAG, "onAttach: E");
		super.onAttach(activity);

		try {
			// Stored in the static field, so it replaces the listener held for any other instance.
			listener = (SetupListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement SetupListener");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.duo_reconnect:
				Logger.error(TAG, "onClick duo Reconnect");
				showReconnectDialog();
				break;
			case R.id.sound3d_switch:
				// The global flag flips first, so the background and the listener both receive the
				// new value.
				AppState.threeDEnabled = !AppState.threeDEnabled;
				setSound3dSwitch(AppState.threeDEnabled);
				listener.setSound3d(AppState.threeDEnabled);
				break;
			case R.id.mode_party:
				Logger.error(TAG, "onClick sound mode to Party!");
				// Channels, play mode and the listener call change only on a real switch, which
				// sets both speakers to the STEREO channel; the visible layout is set either way,
				// so repeated taps just show it again.
				if(AppState.playMode != PlayMode.Party) {
					AppState.leftChannel = Channel.STEREO.ordinal();
					AppState.rightChannel = Channel.STEREO.ordinal();
					AppState.playMode = PlayMode.Party;
					listener.setPlayMode(PlayMode.Party);
					partyButton.setTextColor(getResources()
							.getColor(R.color.yellow_highlight));
					stereoButton.setTextColor(Color.WHITE);
				}
				partyLayout.setVisibility(View.VISIBLE);
				stereoLayout.setVisibility(View.GONE);
				break;
			case R.id.mode_stereo:
				Logger.error(TAG, "onClick sound mode to Stereo!");
				if(AppState.playMode != PlayMode.Stereo) {
					// Stereo splits the pair, the left speaker taking the LEFT channel and the
					// right the RIGHT one.
					AppState.leftChannel = Channel.LEFT.ordinal();
					AppState.rightChannel = Channel.RIGHT.ordinal();
					AppState.playMode = PlayMode.Stereo;
					listener.setPlayMode(PlayMode.Stereo);
					partyButton.setTextColor(Color.WHITE);
					stereoButton.setTextColor(getResources().getColor(R.color.yellow_highlight));
				}
				partyLayout.setVisibility(View.GONE);
				stereoLayout.setVisibility(View.VISIBLE);
				break;
			default:
				Logger.info(TAG, "not implement!!!");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.info(TAG, "onCreateView: E");
		rootView = inflater.inflate(R.layout.fragment_duo_mode, container,
				false);
		initViews();
		return rootView;
	}
	
	/**
	 * Stops both charging animations and any reconnect countdown with its dialog, then clears the
	 * shared static listener.
	 */
	@Override
	public void onDetach() {
		Logger.info(TAG, "onDetach: E");
		if (leftChargingImage != null) {
			Drawable leftDrawable = leftChargingImage.getDrawable();
			if (leftDrawable instanceof AnimationDrawable) {
				((AnimationDrawable) leftDrawable).stop();
			}
		}

		if (rightChargingImage != null) {
			Drawable rightDrawable = rightChargingImage.getDrawable();
			if (rightDrawable instanceof AnimationDrawable) {
				((AnimationDrawable) rightDrawable).stop();
			}
		}
		// cancel stops further ticks but does not call onFinish, so onReconnectFinished is called
		// explicitly next.
		if (reconnectTimer != null) {
			reconnectTimer.cancel();
		}
		onReconnectFinished();
		super.onDetach();
		listener = null;
	}

	@Override
	public void onResume() {
		Logger.info(TAG, "onResume: E");
		// Asks the activity to recheck the connection on every resume; this needs the listener
		// that onAttach set.
		listener.checkConnection();
		super.onResume();
	}

	/**
	 * Keeps AppState.maxVolume in step with the seek bar and forwards each new value as the
	 * balance; fromUser is not checked, so programmatic setProgress calls pass through too.
	 */
	private final class VolumeChangeListener implements OnSeekBarChangeListener {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        	Logger.info(TAG, "onProgressChanged: progress = " + progress);
        	if (progress != AppState.maxVolume) {
	            AppState.maxVolume = progress;
	            listener.setBalance(AppState.maxVolume);
        	}
        }
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
    
	/**
	 * In duo mode it shows the paired image and hides the reconnect button; otherwise it shows the
	 * disconnected image and the button.
	 */
	public void updateSpeakersIcon() {
		if (AppState.duoMode) {
			speakersImage.setBackgroundResource(R.drawable.trevolo_s);
			reconnectButton.setVisibility(View.INVISIBLE);
		} 
		else {
			speakersImage.setBackgroundResource(R.drawable.trevolo_s_disconnect);
			reconnectButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Switches to the single-speaker layout, dims the sound-mode group to 30 % opacity, stops the
	 * 3D switch taking clicks and shows the both-disconnected image with the reconnect button
	 * hidden. It needs initViews to have run.
	 */
	public void disableView() {
		Logger.info(TAG, "disableView: E");
		lrLayout.setVisibility(View.VISIBLE);
		soundModeGroupLayout.findViewById(R.id.sound_mode_duo).setVisibility(View.GONE);
		soundModeGroupLayout.findViewById(R.id.sound_mode_single).setVisibility(View.VISIBLE);		
		partyLayout.setVisibility(View.GONE);
		stereoLayout.setVisibility(View.GONE);
		partyLayout.setVisibility(View.GONE);
		stereoLayout.setVisibility(View.GONE);
		
		sound3dSwitch.setClickable(false);
		soundModeGroupLayout.setAlpha(0.3f);
		speakersImage.setBackgroundResource(R.drawable.trevolo_s_both_disconnect);
		reconnectButton.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Restores only clickability and opacity; layouts and images stay as disableView or initViews
	 * left them. It is skipped when the views are not yet found.
	 */
	public void enableView() {
		Logger.info(TAG, "enableView: E");
		if ((sound3dSwitch != null) && (soundModeGroupLayout != null)) {
			sound3dSwitch.setClickable(true);
			soundModeGroupLayout.setAlpha(1f);
		}
	}
	
	/**
	 * Does nothing unless AppState.connected, and draws any play mode other than Party as stereo.
	 * modeGroup.check selects the radio button without going through onClick, so no listener call
	 * is made.
	 */
	public void updatePlayMode() {
		if (AppState.connected) {
			if (AppState.playMode == PlayMode.Party) {
				Logger.info(TAG, "updatePlayMode to mode_party");
				modeGroup.check(R.id.mode_party);
				partyButton.setTextColor(getResources()
						.getColor(R.color.yellow_highlight));
				stereoButton.setTextColor(Color.WHITE);
				partyLayout.setVisibility(View.VISIBLE);
				stereoLayout.setVisibility(View.GONE);
			}
			else {
				Logger.info(TAG, "updatePlayMode to mode_stereo");
				modeGroup.check(R.id.mode_stereo);
				partyButton.setTextColor(Color.WHITE);
				stereoButton.setTextColor(getResources()
						.getColor(R.color.yellow_highlight));
				partyLayout.setVisibility(View.GONE);
				stereoLayout.setVisibility(View.VISIBLE);
			}
		}
	}
}
