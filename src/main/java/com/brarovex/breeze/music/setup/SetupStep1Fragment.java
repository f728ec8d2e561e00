/*
 * Shows the first setup page with two buttons. The left button goes back through the activity's
 * back handling, and the right button replaces this page with a new SetupStep2Fragment through
 * UiHelper.
 */
package com.brarovex.breeze.music.setup;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarovex.breeze.music.R;
import com.brarovex.breeze.music.utils.Logger;
import com.brarovex.breeze.music.utils.UiHelper;

public class SetupStep1Fragment extends Fragment implements View.OnClickListener {

	private static final String TAG = SetupStep1Fragment.class.getSimpleName();

	/**
	 * These references are bound in onCreateView and are used only to attach the click listener.
	 */
	TextView leftButton, rightButton;

	public SetupStep1Fragment() {
	}

	public static SetupStep1Fragment newInstance() {
		return new SetupStep1Fragment();
	}



	/**
	 * Both ids come from the fragment_step1 layout. Any other id that reaches this method is only
	 * logged.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.setup_btn_left:
				getActivity().onBackPressed();
				break;
			case R.id.setup_btn_right:
				UiHelper.replaceFragment(getActivity(), SetupStep2Fragment.newInstance());
				break;
			default:
				Logger.info(TAG, "not implement!!!");
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.info(TAG, "onCreateView()");
		View view = inflater.inflate(R.layout.fragment_step1, container, false);
		leftButton = (TextView)view.findViewById(R.id.setup_btn_left);
		rightButton = (TextView)view.findViewById(R.id.setup_btn_right);

		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		return view;
	}

}
