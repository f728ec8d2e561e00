/*
 * Builds the first pairing screen, which offers a choice between going back and starting the
 * pairing wait. The left button delegates to the activity's back handling. The right button swaps
 * in a new SetupStep2Fragment through UiHelper.replaceFragment.
 */
package com.brarovex.breeze.music.duo.ui;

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
    private static final String logTag = SetupStep1Fragment.class.getSimpleName();

    /**
     * Package-private fields, assigned in onCreateView.
     */
    TextView leftButton;
    TextView rightButton;

    public static SetupStep1Fragment newInstance() {
        return new SetupStep1Fragment();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.setup_btn_left:
                // Leaves the setup flow the same way the system back key would.
                getActivity().onBackPressed();
                break;
            case R.id.setup_btn_right:

                // A new instance is created on each click, so each wait starts with its own timer.
                UiHelper.replaceFragment(getActivity(), SetupStep2Fragment.newInstance());
                break;

            default:
                Logger.info(logTag, "not implement!!!");
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Logger.info(logTag, "onCreateView()");

        // The two buttons are looked up in this layout, so their ids must exist in it.
        View rootView = inflater.inflate(R.layout.fragment_2step1, container, false);

        leftButton = (TextView) rootView.findViewById(R.id.setup_btn_left);
        rightButton = (TextView) rootView.findViewById(R.id.setup_btn_right);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        return rootView;
    }

}
