/*
 * Shows the page reached when pairing did not connect within the wait. The left button goes back
 * through the activity. The right button retries by replacing this page with a new
 * SetupStep2Fragment, which starts a fresh 30-second wait, and it logs a retry event to analytics.
 */
package com.brarovex.breeze.music.setup;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarovex.breeze.music.R;
import com.brarovex.breeze.music.googleAnalytics.AnalyticsApplication;
import com.brarovex.breeze.music.googleAnalytics.EventTracker;
import com.brarovex.breeze.music.utils.Logger;
import com.brarovex.breeze.music.utils.UiHelper;
import com.google.android.gms.analytics.Tracker;

public class SetupStep3Fragment extends Fragment implements View.OnClickListener {

	private static final String TAG = SetupStep3Fragment.class.getSimpleName();

	/**
	 * These are bound in onCreateView; the layout reuses the same button ids as the first setup
	 * page.
	 */
	TextView leftButton, rightButton;

	public SetupStep3Fragment() {
	}

	public static SetupStep3Fragment newInstance() {
		Logger.info(TAG, "newInstance()");
		return new SetupStep3Fragment();
	}

	/**
	 * The tracker is looked up on each retry click by casting the Application to
	 * AnalyticsApplication, instead of being cached in a field.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.setup_btn_left:
				getActivity().onBackPressed();
				break;
			case R.id.setup_btn_right:
				UiHelper.replaceFragment(getActivity(), SetupStep2Fragment.newInstance());
				// Get tracker.
				Tracker tracker = ((AnalyticsApplication) getActivity().getApplication()).getTracker();
				// Google Analytics
				EventTracker.trackDuoModeRetry(tracker);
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
		View view = inflater.inflate(R.layout.fragment_step3, container, false);
		leftButton = (TextView)view.findViewById(R.id.setup_btn_left);
		rightButton = (TextView)view.findViewById(R.id.setup_btn_right);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		return view;
	}

}
