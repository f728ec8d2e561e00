/*
 * Shows the user guide as a fixed layout, with no state or arguments.
 */
package com.brarovex.breeze.music.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brarovex.breeze.music.R;

/**
 * User-guide page.
 */
public class SettingsUserGuideFragment extends Fragment {

    public static SettingsUserGuideFragment newInstance() {
        return new SettingsUserGuideFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_settings_user_guide, container, false);
    }
}
