/*
 * Builds the screen that follows a pairing wait that ended without a connection. The left button
 * goes back through the activity's back handling. The right button retries by replacing this
 * screen with a new SetupStep2Fragment and records a retry event on the shared analytics tracker.
 */
package com.brarovex.breeze.music.duo.ui;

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

public class SetupStep3Fragment extends Fragment implements View.OnClickListener {
    private static final String logTag = SetupStep3Fragment.class.getSimpleName();

    /**
     * Package-private fields, assigned in onCreateView.
     */
    TextView leftButton;
    TextView rightButton;

    public static SetupStep3Fragment newInstance() {
        Logger.info(logTag, "newInstance()");
        return new SetupStep3Fragment();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.setup_btn_left:
                getActivity().onBackPressed();
                break;
            case R.id.setup_btn_right:

                // The fragment is replaced first. The tracking below still uses getActivity(), so
                // it relies on the fragment still being attached right after the replace call.
                UiHelper.replaceFragment(getActivity(), SetupStep2Fragment.newInstance());

                // Obtain the shared Tracker instance & tracking action.
                AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
                // The cast requires the Application class to be AnalyticsApplication.
                EventTracker.trackDuoModeRetry(application.getTracker());
                break;

            default:
                Logger.info(logTag, "not implement!!!");
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.info(logTag, "onCreate()");
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.info(logTag, "onCreateView()");

        // The left and right button ids must exist in this layout for the lookups below.
        View rootView = inflater.inflate(R.layout.fragment_2step3, container, false);

        leftButton = (TextView) rootView.findViewById(R.id.setup_btn_left);
        rightButton = (TextView) rootView.findViewById(R.id.setup_btn_right);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        return rootView;
    }

}
