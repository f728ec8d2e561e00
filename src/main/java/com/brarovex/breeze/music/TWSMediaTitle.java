/*
 * A title bar for the TWS screens that inflates title_tws_content. setMode both stores the mode in
 * the shared AppState.usageMode and redraws the left and right icons and the title for it. For
 * Single and Duo the title depends on AppState.deviceModel, so that field must be set before
 * setMode for the suffix to be right.
 */
package com.brarovex.breeze.music;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarovex.breeze.music.utils.AppState;
import com.brarovex.breeze.music.utils.AppState.DeviceModel;
import com.brarovex.breeze.music.utils.AppState.UsageMode;
import com.brarovex.breeze.music.utils.Logger;

public class TWSMediaTitle extends LinearLayout {
	public TWSMediaTitle(final Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.title_tws_content, this);
	}

	public void setMode(UsageMode mode) {
		Logger.info("TWSMediaTitle", "SetMode: mode="+mode);
		ImageView leftIcon = (ImageView) this.findViewById(R.id.title_bar_left);
		ImageView rightIcon = (ImageView) this.findViewById(R.id.title_bar_right);
		// The shared mode is stored before the switch, so it changes even for a mode that falls to
		// the default branch.
		AppState.usageMode = mode;
		switch (mode) {
		case Single:
			leftIcon.setBackgroundResource(R.drawable.actionbar_question);
			leftIcon.setVisibility(View.VISIBLE);
			rightIcon.setVisibility(View.INVISIBLE);
			// If app_name is "X", treVolo_2 gives "X 2" and any other model gives "X S".
			if (AppState.deviceModel == DeviceModel.treVolo_2) {
				setTitleText(this.getResources().getString(R.string.app_name)+" 2");
			} else {
				setTitleText(this.getResources().getString(R.string.app_name)+" S");
			}
			break;
		// Duo differs from Single only in showing the right icon.
		case Duo:
			leftIcon.setBackgroundResource(R.drawable.actionbar_question);
			leftIcon.setVisibility(View.VISIBLE);
			rightIcon.setVisibility(View.VISIBLE);
			if (AppState.deviceModel == DeviceModel.treVolo_2) {
				setTitleText(this.getResources().getString(R.string.app_name)+" 2");
			} else {
				setTitleText(this.getResources().getString(R.string.app_name)+" S");
			}
			break;
		case Setup:
			// Setup hides both icons and leaves their backgrounds as they were.
			leftIcon.setVisibility(View.INVISIBLE);
			rightIcon.setVisibility(View.INVISIBLE);
			setTitleText(this.getResources().getString(R.string.duo_setup_title));
			break;
		// Setting and UserManual turn the left icon into a visible back button.
		case Setting:
			leftIcon.setBackgroundResource(R.drawable.actionbar_tws_back);
			leftIcon.setVisibility(View.VISIBLE);
			rightIcon.setVisibility(View.INVISIBLE);
			setTitleText(this.getResources().getString(R.string.duo_setting_title));
			break;
		case UserManual:
			leftIcon.setBackgroundResource(R.drawable.actionbar_tws_back);
			leftIcon.setVisibility(View.VISIBLE);
			rightIcon.setVisibility(View.INVISIBLE);
			setTitleText(this.getResources().getString(R.string.user_manual_title));
			break;		
		default:
			Logger.warning("TWSMediaTitle", "not implement!");
			break;
		}
		
	}

	public void setTitleText(String title) {
		// Looks up the text view on each call; if it is missing, that is logged and the title is
		// left unchanged.
		TextView titleText = (TextView) this.findViewById(R.id.tws_textTitle);
		if (titleText == null){
			Logger.warning("TWSMediaTitle", "titleText is null");
		}
		else {
			titleText.setText(title);
		}
	}
}
