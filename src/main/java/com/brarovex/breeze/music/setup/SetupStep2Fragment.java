/*
 * Runs the pairing wait. Once the view exists, it starts a 30-second countdown that ticks each
 * second and tells the activity that setup has started. Each tick checks AppState.connected and
 * ends the wait early once it is true. When the wait ends, showPairStep moves to SettingFragment2
 * if connected, or to SetupStep3Fragment if not. onPause cancels the timer and reports setup
 * finished to the activity.
 */
package com.brarovex.breeze.music.setup;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brarovex.breeze.music.R;
import com.brarovex.breeze.music.utils.AppState;
import com.brarovex.breeze.music.utils.Logger;
import com.brarovex.breeze.music.utils.UiHelper;

public class SetupStep2Fragment extends Fragment {

	private static final String TAG = SetupStep2Fragment.class.getSimpleName();

	private SetupListener setupListener;
	/**
	 * The field is static, so it is shared by every instance and holds the last timer started.
	 * onTick and onPause cancel whatever timer it holds at that moment.
	 */
	public static SetupCountDownTimer countDownTimer;

	public SetupStep2Fragment() {
	}

	public static SetupStep2Fragment newInstance() {
		Logger.info(TAG, "newInstance()");
		return new SetupStep2Fragment();
	}

	/**
	 * Reads AppState.connected when the countdown ends, so a connection made during the wait sends
	 * the user to the speaker test screen instead of the retry page.
	 */
	private void showPairStep() {
		Logger.info(TAG, "Pair to Duo Mode = " + AppState.connected);
		if (AppState.connected) {
			UiHelper.replaceFragment(getActivity(), SettingFragment2.newInstance());
		} else {
			UiHelper.replaceFragment(getActivity(), SetupStep3Fragment.newInstance());
		}
	}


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
	public void onCreate(Bundle savedInstanceState) {
		Logger.info(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.info(TAG, "onCreateView()");
		return inflater.inflate(R.layout.fragment_step2, container, false);
	}

	@Override
	public void onDetach() {
		Logger.info(TAG, "onDetach: E");
		super.onDetach();
		setupListener = null;
	}

	@Override
	public void onPause() {
		Logger.info(TAG, "onPause: E");
		super.onPause();
		// This also runs when showPairStep replaces this fragment, so each onSetupStarted from
		// onViewCreated is matched by an onSetupFinished.
		setupListener.onSetupFinished();
		countDownTimer.cancel();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Logger.info(TAG, "onViewCreated()");
		// 30000 ms counted in 1000 ms steps gives about 30 ticks before onFinish.
		countDownTimer = new SetupCountDownTimer(30000, 1000);
		countDownTimer.start();
		setupListener.onSetupStarted();
	}

	public class SetupCountDownTimer extends CountDownTimer {

		public SetupCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			showPairStep();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division logs whole seconds left; for example, 29999 ms logs 29.
			Logger.info(TAG, "mSetupCount onTick " + millisUntilFinished / 1000);
			if (AppState.connected) {
				// cancel stops the timer from calling onFinish by itself, so onFinish is called
				// directly to move on at once instead of waiting out the 30 seconds.
				countDownTimer.cancel();
				countDownTimer.onFinish();
			}
		}
	}

}
