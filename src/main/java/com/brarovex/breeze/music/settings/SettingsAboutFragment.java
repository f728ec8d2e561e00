/*
 * Inflates the about page and fills its version line with the app's own versionName, read from the
 * package manager.
 */
package com.brarovex.breeze.music.settings;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarovex.breeze.music.R;

/**
 * About page: the app's name and version.
 */
public class SettingsAboutFragment extends Fragment {

    private static final String ARG_SECTION_NUMBER = "section_number";

    public static SettingsAboutFragment newInstance(int sectionNumber) {
        SettingsAboutFragment fragment = new SettingsAboutFragment();
        Bundle args = new Bundle();
        // The section number goes into the fragment's arguments, which the system keeps when it
        // recreates the fragment.
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_about, container, false);
        // Starts empty so that, if the package lookup throws, the version line is still set, with
        // an empty version.
        String version = "";
        try {
            // Looks up this app's own package with no extra info flags.
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) rootView.findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
        return rootView;
    }
}
