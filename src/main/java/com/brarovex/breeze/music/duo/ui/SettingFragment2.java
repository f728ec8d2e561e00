/*
 * Setup screen fragment with two speaker test buttons and a confirm button; each click is passed
 * to the host activity, which must implement SetupListener. The test buttons choose a tone index
 * from the channel routing stored in AppState, and each click is also logged to the analytics
 * tracker. onAttach binds the listener and onDetach clears it; onCreateView inflates the layout
 * and wires the views.
 */
package com.brarovex.breeze.music.duo.ui;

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
import com.brarovex.breeze.music.setup.SetupListener;
import com.brarovex.breeze.music.utils.AppState;
import com.brarovex.breeze.music.utils.Logger;
import com.google.android.gms.analytics.Tracker;

public class SettingFragment2 extends Fragment implements View.OnClickListener {

    private static final String TAG = SettingFragment2.class.getSimpleName();

    public static SettingFragment2 newInstance() {
        Logger.info(TAG, "newInstance()");
        return new SettingFragment2();
    }

    private ImageView leftTestView;
    private ImageView rightTestView;
    private TextView bottomButton;

    private Tracker analyticsTracker;

    /**
     * The setting_btn_layout container is made visible here. The tracker comes from the
     * Application, which must be an AnalyticsApplication or the cast fails.
     */
    private void bindViews(View view) {
        leftTestView = (ImageView) view.findViewById(R.id.setting_test_left);
        rightTestView = (ImageView) view.findViewById(R.id.setting_test_right);
        bottomButton = (TextView) view.findViewById(R.id.setting_bottom_btn);

        view.findViewById(R.id.setting_btn_layout).setVisibility(View.VISIBLE);

        leftTestView.setOnClickListener(this);
        rightTestView.setOnClickListener(this);
        bottomButton.setOnClickListener(this);

        bottomButton.setText(R.string.setup_btn);

        analyticsTracker = ((AnalyticsApplication) getActivity().getApplication()).getTracker();
    }

    /**
     * The host activity, set in onAttach and cleared in onDetach.
     */
    private SetupListener listener;

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement SetupListener fails here with a ClassCastException
            // that names the activity.
            listener = (SetupListener)activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement SetupListener");
        }
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            // Play test tone
            case R.id.setting_test_left: {
                Logger.info(TAG, String.format("sMasterChannel:%d, sSlaveChannel:%d", AppState.leftChannel, AppState.rightChannel));
                // The left button plays tone 0 when the left speaker routes STEREO or LEFT, and
                // tone 1 for any other route. For example, a left speaker routed to RIGHT plays
                // tone 1.
                if (AppState.leftChannel == AppState.Channel.STEREO.ordinal()) {
                    listener.playTestTone(0);
                } else if (AppState.leftChannel == AppState.Channel.LEFT.ordinal()) {
                    listener.playTestTone(0);
                } else {
                    listener.playTestTone(1);
                }
                EventTracker.trackSpeakerTestLeft(analyticsTracker);
            }
            break;
            case R.id.setting_test_right: {
                Logger.info(TAG, String.format("sMasterChannel:%d, sSlaveChannel:%d", AppState.leftChannel, AppState.rightChannel));
                // Mirrors the left button: tone 1 when the right speaker routes STEREO or RIGHT,
                // and tone 0 otherwise.
                if (AppState.rightChannel == AppState.Channel.STEREO.ordinal()) {
                    listener.playTestTone(1);
                } else if (AppState.rightChannel == AppState.Channel.RIGHT.ordinal()) {
                    listener.playTestTone(1);
                } else {
                    listener.playTestTone(0);
                }
                EventTracker.trackSpeakerTestRight(analyticsTracker);
            }
            break;
            case R.id.setting_bottom_btn: {
                // Passes on the usage mode last stored in AppState, which the launcher sets from
                // the TWS_PAIRED event.
                listener.setConnectionState(AppState.usageMode);
                EventTracker.trackDuoModePaired(analyticsTracker);
            }
            break;
            default:
                Logger.info(TAG, "not implement!!!");
                break;
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        Logger.info(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.fragment_2setting, container, false);
        bindViews(view);
        return view;
    }

    @Override public void onDetach() {
        Logger.info(TAG, "onDetach: E");
        super.onDetach();
        listener = null;
    }
}
