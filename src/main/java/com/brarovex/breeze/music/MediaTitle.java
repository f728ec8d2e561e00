/*
 * A title bar view that inflates title_content into itself when constructed and later updates its
 * children by id. Each setter looks up its child on every call.
 */
package com.brarovex.breeze.music;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarovex.breeze.music.utils.Logger;

public class MediaTitle extends LinearLayout {

	public MediaTitle(final Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.title_content, this);
	}

	public void setModeImage(int mode) {
		Logger.info("MediaTitle", "ChangeImgButton: mode=" + mode);

		// The mode is only logged; every call sets the same back drawable.
		ImageView bar = (ImageView)this.findViewById(R.id.sideBar);
		if ( bar != null) {
			bar.setBackgroundResource(R.drawable.actionbar_back);
		}
	}

	public void setTitleText(String title) {
		TextView titleText = (TextView) this.findViewById(R.id.textTitle);
		// A missing text view is logged, and the title is left unchanged.
		if (titleText == null){
			Logger.warning("MediaTitle", "titleText is null");
		}
		else {
			titleText.setText(title);
		}
	}
}
