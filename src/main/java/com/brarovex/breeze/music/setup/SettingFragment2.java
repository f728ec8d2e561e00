/*
 * Runs the speaker test screen. Two test images ask the host activity, through SetupListener, to
 * play test tone 0 or 1, and a bottom button hands AppState.usageMode back to the activity as the
 * connection state. The activity is captured in onAttach and cleared in onDetach, so click
 * handling depends on the fragment being attached. Each click also records an analytics event
 * through the tracker that initViews fetches when onCreateView inflates the layout.
 */
package com.brarovex.breeze.music.setup;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarovex.breeze.music.R;
import com.brarovex.breeze.music.googleAnalytics.AnalyticsApplication;
import com.brarovex.breeze.music.googleAnalytics.EventTracker;
import com.brarovex.breeze.music.utils.AppState;
import com.brarovex.breeze.music.utils.Logger;
import com.google.android.gms.analytics.Tracker;

/**
 * Holds the three clickable views, the host activity's callbacks and the analytics tracker for one
 * instance of the screen.
 */
public class SettingFragment2 extends Fragment implements View.OnClickListener {

	private static final String TAG = SettingFragment2.class.getSimpleName();

	private TextView bottomButton;
	private ImageView leftTestImage, rightTestImage;
	private SetupListener setupListener;

	// Google Analytics
	private Tracker analyticsTracker;

	public SettingFragment2() {
	}

	public static SettingFragment2 newInstance() {
		Logger.info(TAG, "newInstance()");
		return new SettingFragment2();
	}

	/**
	 * Binds the two test images and the bottom button, makes the button row visible and routes all
	 * three clicks to onClick. The tracker lookup casts the Application to AnalyticsApplication,
	 * so any other Application class throws ClassCastException here.
	 */
	private void initViews(View view) {
		leftTestImage = (ImageView)view.findViewById(R.id.setting_test_left);
		rightTestImage = (ImageView)view.findViewById(R.id.setting_test_right);
		bottomButton = (TextView)view.findViewById(R.id.setting_bottom_btn);

		// show the connection button
		View buttonLayout = view.findViewById(R.id.setting_btn_layout);
		buttonLayout.setVisibility(View.VISIBLE);

		leftTestImage.setOnClickListener(this);
		rightTestImage.setOnClickListener(this);
		bottomButton.setOnClickListener(this);
		bottomButton.setText(R.string.setup_btn);

		// Get tracker.
		analyticsTracker = ((AnalyticsApplication)getActivity().getApplication()).getTracker();

	}

	/**
	 * Rethrowing the ClassCastException with the activity's name makes a host that lacks
	 * SetupListener fail as soon as it attaches, not on the first click.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Make sure that container activity implement the callback interface
		try {
			setupListener = (SetupListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement SetupListener");
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.setting_test_left:
				Logger.info(TAG, String.format("sMasterChannel:%d, sSlaveChannel:%d", AppState.leftChannel, AppState.rightChannel));
				// The left image plays tone 0 when AppState.leftChannel holds the ordinal of
				// STEREO or LEFT, and tone 1 for any other value. For example, a leftChannel set
				// to RIGHT's ordinal plays tone 1.
				if (AppState.leftChannel == AppState.Channel.STEREO.ordinal()) {
					setupListener.playTestTone(0);
				} else if (AppState.leftChannel == AppState.Channel.LEFT.ordinal()) {
					setupListener.playTestTone(0);
				} else {
					setupListener.playTestTone(1);
				}
				//GA
				EventTracker.trackSpeakerTestLeft(analyticsTracker);
				break;
			case R.id.setting_test_right:
				Logger.info(TAG, String.format("sMasterChannel:%d, sSlaveChannel:%d", AppState.leftChannel, AppState.rightChannel));
				// This mirrors the left case: tone 1 for STEREO or RIGHT in AppState.rightChannel,
				// otherwise tone 0.
				if (AppState.rightChannel == AppState.Channel.STEREO.ordinal()) {
					setupListener.playTestTone(1);
				} else if (AppState.rightChannel == AppState.Channel.RIGHT.ordinal()) {
					setupListener.playTestTone(1);
				} else {
					setupListener.playTestTone(0);
				}
				//GA
				EventTracker.trackSpeakerTestRight(analyticsTracker);
				break;
			case R.id.setting_bottom_btn:
				// Passes the current AppState.usageMode through unchanged; this fragment does not
				// set that value itself.
				setupListener.setConnectionState(AppState.usageMode);
				//GA
				EventTracker.trackDuoModePaired(analyticsTracker);
				break;

			default:
				Logger.info(TAG, "not implement!!!");
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.info(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.info(TAG, "onCreateView()");
		View view = inflater.inflate(R.layout.fragment_setting, container, false);
		initViews(view);
		return view;
	}

	@Override
	public void onDetach() {
		Logger.info(TAG, "onDetach: E");
		super.onDetach();
		// Dropping the reference keeps the detached fragment from holding on to the activity.
		setupListener = null;
	}

}
