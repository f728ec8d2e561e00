/*
 * Settings screen that lets the user play a test tone on the left or right speaker and unpair the
 * device, reporting each action to an analytics tracker. onAttach takes the activity as its
 * SetupListener, onCreateView inflates the layout, bindViews wires the three buttons and fetches
 * the tracker, and onClick sends the matching listener call. Unpairing goes through a confirmation
 * dialog, which onPause dismisses.
 */
package com.brarovex.breeze.music.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarovex.breeze.music.R;
import com.brarovex.breeze.music.googleAnalytics.AnalyticsApplication;
import com.brarovex.breeze.music.googleAnalytics.EventTracker;
import com.brarovex.breeze.music.utils.AppState;
import com.brarovex.breeze.music.utils.Logger;
import com.google.android.gms.analytics.Tracker;

public class SettingFragment extends Fragment implements OnClickListener{
	private static final String TAG = SettingFragment.class.getSimpleName();
	private ImageView leftTestButton;
	private ImageView rightTestButton;
	private TextView bottomButton;

	/**
	 * Per instance here, unlike the static one in DuoModeFragment; it is set in onAttach and
	 * cleared in onDetach.
	 */
	private SetupListener listener;
	private AlertDialog unpairDialog;
	private Tracker tracker;
	
	public static SettingFragment newInstance() {
		Logger.info(TAG, "newInstance()");
		return new SettingFragment();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (SetupListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement SetupListener");
        }
    }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.setting_test_left:
				Logger.info(TAG, String.format("sMasterChannel:%d, sSlaveChannel:%d", AppState.leftChannel, AppState.rightChannel));
				// The left test button passes channel 0 and the right one channel 1, and the
				// tracker event follows the listener call.
				listener.playTestTone(0);
				EventTracker.trackSettingsTestLeft(tracker);
				break;
			case R.id.setting_test_right:
				Logger.info(TAG, String.format("sMasterChannel:%d, sSlaveChannel:%d", AppState.leftChannel, AppState.rightChannel));
				listener.playTestTone(1);
				EventTracker.trackSettingsTestRight(tracker);
				break;
			case R.id.setting_bottom_btn:
				String msg = getActivity().getResources().getString(R.string.setting_unpair);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(msg);
				// Only the positive button unpairs; the negative button's empty handler lets the
				// dialog close without any action.
				builder.setPositiveButton(R.string.prompt_close, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									listener.unpairDevice();
									EventTracker.trackSettingsUnpair(tracker);
							}
						});

				builder.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
							}
						});
				// Kept in a field so onPause can dismiss it; each click builds a new dialog and
				// replaces the reference.
				unpairDialog = builder.create();
				unpairDialog.show();
				break;
			default:
				Logger.info(TAG, "not implement!!!");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.info(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.info(TAG, "onCreateView()");
		View rootView = inflater.inflate(R.layout.fragment_setting, container, false);
		bindViews(rootView);
		return rootView;
	}
	
	@Override
	public void onDetach() {
		Logger.info(TAG, "onDetach: E");
		super.onDetach();
		listener = null;
	}
	
	private void bindViews(View view) {
		leftTestButton = (ImageView) view.findViewById(R.id.setting_test_left);
		rightTestButton = (ImageView) view.findViewById(R.id.setting_test_right);
		bottomButton = (TextView) view.findViewById(R.id.setting_bottom_btn);
		leftTestButton.setOnClickListener(this);
		rightTestButton.setOnClickListener(this);
		bottomButton.setOnClickListener(this);
		bottomButton.setText(R.string.setting_btn);
		// Test tones can be requested only if AppState.duoMode was true when the view was created,
		// because this class never re-enables the buttons later.
		leftTestButton.setEnabled(AppState.duoMode);
		rightTestButton.setEnabled(AppState.duoMode);
		// The application object must be an AnalyticsApplication, or this cast throws.
		tracker = ((AnalyticsApplication) getActivity().getApplication()).getTracker();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Keeps the confirmation from outliving the paused screen.
		if (unpairDialog != null) {
			unpairDialog.dismiss();
		}
	}
}
