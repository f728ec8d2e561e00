/*
 * Builds the settings screen for a paired speaker setup, and hands every action to the host
 * activity through SetupListener. The left and right test buttons each play a test tone, passing 0
 * for left and 1 for right, and record an analytics event. The bottom button opens a confirmation
 * dialog whose positive button unpairs the device. The listener is the host activity: it is set in
 * onAttach and cleared in onDetach. The dialog is kept in a field so that onPause can dismiss it.
 */
package com.brarovex.breeze.music.duo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarovex.breeze.music.R;
import com.brarovex.breeze.music.setup.SetupListener;
import com.brarovex.breeze.music.googleAnalytics.AnalyticsApplication;
import com.brarovex.breeze.music.googleAnalytics.EventTracker;
import com.brarovex.breeze.music.utils.AppState;
import com.brarovex.breeze.music.utils.Logger;
import com.google.android.gms.analytics.Tracker;

public class SettingFragment extends Fragment implements View.OnClickListener {
    private static final String logTag = SettingFragment.class.getSimpleName();

    /**
     * The host activity, cast in onAttach. It is null after onDetach.
     */
    private SetupListener listener;
    /**
     * Holds only the most recent unpair dialog. It stays null until the bottom button is first
     * clicked.
     */
    private AlertDialog dialog;

    /**
     * The application-wide analytics tracker. Every event tracked from this screen goes through
     * it.
     */
    private Tracker tracker;

    private ImageView testLeftImage;
    private ImageView testRightImage;
    private TextView bottomButton;

    public static SettingFragment newInstance() {
        Logger.info(logTag, "newInstance()");
        return new SettingFragment();
    }

    /**
     * Must run on the freshly inflated root view, because every lookup uses that view's ids.
     */
    private void initViews(View view) {
        testLeftImage = (ImageView) view.findViewById(R.id.setting_test_left);
        testRightImage = (ImageView) view.findViewById(R.id.setting_test_right);
        bottomButton = (TextView) view.findViewById(R.id.setting_bottom_btn);

        testLeftImage.setOnClickListener(this);
        testRightImage.setOnClickListener(this);
        bottomButton.setOnClickListener(this);

        bottomButton.setText(R.string.setting_btn);
        // The test buttons follow AppState.duoMode as it is when the view is built. A later change
        // to that flag does not update them until the view is recreated.
        testLeftImage.setEnabled(AppState.duoMode);
        testRightImage.setEnabled(AppState.duoMode);

        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        // The cast requires the app's Application class to be AnalyticsApplication; otherwise it
        // throws ClassCastException.
        tracker = application.getTracker();
    }

    /**
     * The host activity must implement SetupListener, or attaching fails at once.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (SetupListener) activity;
        } catch (ClassCastException e) {
            // Rethrows the exception with a message that names the activity that is missing the
            // interface.
            throw new ClassCastException(activity.toString() + " must implement SetupListener");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_test_left:
                // Logs the current channel assignment before the tone plays.
                Logger.info(logTag, String.format("sMasterChannel:%d, sSlaveChannel:%d",
                        AppState.leftChannel, AppState.rightChannel));

                // Index 0 selects the left test tone. The right button below passes 1.
                listener.playTestTone(0);
                EventTracker.trackSettingsTestLeft(tracker);
                break;
            case R.id.setting_test_right:
                Logger.info(logTag, String.format("sMasterChannel:%d, sSlaveChannel:%d",
                        AppState.leftChannel, AppState.rightChannel));

                listener.playTestTone(1);
                EventTracker.trackSettingsTestRight(tracker);
                break;
            case R.id.setting_bottom_btn:

                // The message is read through the activity, so this needs the fragment to be
                // attached.
                String unpairText = getActivity().getResources().getString(R.string.setting_unpair);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(unpairText);
                // The positive button, labelled with prompt_close, is the one that actually
                // unpairs and tracks the event.
                builder.setPositiveButton(R.string.prompt_close,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                listener.unpairDevice();
                                EventTracker.trackSettingsUnpair(tracker);
                            }
                        });

                // The negative button needs no action, because an AlertDialog button click
                // dismisses the dialog by itself.
                builder.setNegativeButton(R.string.cancel_btn,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing
                            }
                        });

                // Stored in the field so onPause can close it if the fragment pauses while it is
                // showing.
                dialog = builder.create();

                dialog.show();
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

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View rootView = inflater.inflate(R.layout.fragment_2setting, container, false);
        initViews(rootView);

        return rootView;
    }


    @Override
    public void onDetach() {
        Logger.info(logTag, "onDetach: E");
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null check covers a pause that happens before any dialog has been created.
        if (dialog != null) {
            dialog.dismiss();
        }
    }


}
