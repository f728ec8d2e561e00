/*
 * Drives the single-speaker main screen: battery level or charging state, a 3D sound switch and an
 * entry into duo pairing. The host activity is stored in the static singleModeListener when the
 * fragment attaches. Clicks update AppState.threeDEnabled or request the Setup usage mode through
 * that listener. updateBatteryUI, setSwitch3dState, disableView and enableView are public so the
 * activity can push state in. initViews applies the current AppState whenever the view is created,
 * and onResume asks the activity to check the connection.
 */
package com.brarovex.breeze.music.setup;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarovex.breeze.music.R;
import com.brarovex.breeze.music.googleAnalytics.AnalyticsApplication;
import com.brarovex.breeze.music.googleAnalytics.EventTracker;
import com.brarovex.breeze.music.utils.AppState;
import com.brarovex.breeze.music.utils.Logger;
import com.brarovex.breeze.music.utils.UiHelper;
import com.google.android.gms.analytics.Tracker;

public class SingleModeFragment
        extends Fragment
        implements View.OnClickListener {

    private static final String TAG = SingleModeFragment.class.getSimpleName();

    public static SingleModeFragment newInstance() {
        return new SingleModeFragment();
    }

    // callback method
    public static SetupListener singleModeListener;


    private RelativeLayout addDuoLayout;
    private RelativeLayout sound3dSwitch;
    private TextView addDuoModeText;
    private TextView batteryView;
    private TextView batteryTextView;
    private ImageView chargingImage;
    private LinearLayout soundModeLayout;

    public SingleModeFragment() {
    }

    /**
     * Binds all views and attaches the click listeners, then fills the screen from AppState. This
     * way a recreated view shows the current 3D state and AppState.leftLevel instead of layout
     * defaults.
     */
    private void initViews(View view) {
        Logger.info(TAG, "init: E");
        soundModeLayout = (LinearLayout) view.findViewById(R.id.sound_mode_single);
        addDuoLayout = (RelativeLayout) view.findViewById(R.id.add_duo_single);
        batteryView = (TextView) view.findViewById(R.id.battery);
        batteryTextView = (TextView) view.findViewById(R.id.battery_text);
        chargingImage = (ImageView) view.findViewById(R.id.charging_img);
        sound3dSwitch = (RelativeLayout) view.findViewById(R.id.sound3d_switch);
        addDuoModeText = (TextView) view.findViewById(R.id.add_duo_mode);

        sound3dSwitch.setOnClickListener(this);
        addDuoModeText.setOnClickListener(this);


        // initial state from the current app state
        setSwitch3dState(AppState.threeDEnabled);
        updateBatteryUI(AppState.leftLevel);
        enableView();

    }

    /**
     * Returns early while the battery views are unbound, so the activity can call this before
     * onCreateView. A value from 0 to 100 picks a drawable and a notification icon by tens. A
     * value outside that range shows the unknown-capacity text and a disconnected notification.
     */
    public void updateBatteryUI(int value) {
        if (batteryView == null || batteryTextView == null) {
            return;
        }

        String name;
        int batteryDrawable;
        int batteryNotification;
        // Integer division maps the level to a band. For example, 25 gives 2 (battery_1), 35 gives
        // 3 (battery_2) and 100 gives 10 (batter_3).
        int index = value / 10;

        Logger.info(TAG, "updateBatteryUI, value = " + value);

        if (value <= 100 && value >= 0) {
            switch (index) {
                case 0:
                case 1:
                case 2:
                    batteryDrawable = R.drawable.battery_1;
                    batteryNotification = R.drawable.noti_battery_1;
                    // The pending flag is cleared after the alert is shown, so repeated low
                    // readings raise it only once until something sets the flag back to true.
                    if (AppState.lowBatteryAlertPending) {
                        String lowBatteryMessage = getResources().getString(R.string.low_battery);
                        UiHelper.showAlert(AppState.AlertType.LowBattery, getActivity(), lowBatteryMessage);
                        AppState.lowBatteryAlertPending = false;
                    }
                    break;
                case 3:
                    batteryDrawable = R.drawable.battery_2;
                    batteryNotification = R.drawable.noti_battery_2;
                    break;
                case 4:
                case 5:
                    batteryDrawable = R.drawable.battery_2;
                    batteryNotification = R.drawable.noti_battery_2;
                    break;
                case 6:
                case 7:
                    batteryDrawable = R.drawable.battery_2;
                    batteryNotification = R.drawable.noti_battery_2;
                    break;
                case 8:
                case 9:
                case 10:
                    batteryDrawable = R.drawable.batter_3;
                    batteryNotification = R.drawable.noti_battery_3;
                    break;
                default:
                    batteryDrawable = R.drawable.battery_100;
                    batteryNotification = R.drawable.notify_battery_100;
                    break;
            }

            batteryView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, batteryDrawable);
            // The single-argument setTextSize is in scaled pixels; the charging branch below
            // replaces it with 16 sp.
            batteryTextView.setTextSize(83);
            batteryView.setVisibility(View.VISIBLE);

            // When AppState.charging is set, the number is replaced by the charging text and the
            // animated image. The cast requires charging_img to hold an AnimationDrawable.
            if (AppState.charging) {
                batteryTextView.setText(getString(R.string.charging));
                batteryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                batteryView.setVisibility(View.GONE);
                chargingImage.setVisibility(View.VISIBLE);
                ((AnimationDrawable) chargingImage.getDrawable()).start();
            } else {
                // In the not-charging case the raw level is shown as a number, for example "35".
                batteryTextView.setText(Integer.toString(value));
                chargingImage.setVisibility(View.GONE);
                batteryView.setVisibility(View.VISIBLE);
            }

            // update connect notification
            name = getResources().getString(R.string.app_name) + " S " + getResources().getString(R.string.notify_connected);
            // The battery notification icon chosen by the band above is passed along with the
            // level.
            UiHelper.showCustomNotification(getActivity(), name, R.drawable.trevolo_connect, batteryNotification, value, true, 3);
        } else {
            // Reached for any value below 0 or above 100, for example -1 or 101.
            Logger.info(TAG, "updateBatteryUI, disconnect!!!");
            batteryView.setVisibility(View.GONE);
            chargingImage.setVisibility(View.GONE);
            batteryTextView.setTextSize(17);
            batteryTextView.setText(getResources().getString(R.string.battery_capacity_unknown));

            // update disconnect notification
            name = getResources().getString(R.string.app_name) + " S " + getResources().getString(R.string.notify_disconnect);
            UiHelper.showCustomNotification(getActivity(), name, R.drawable.trevolo_disconnect, R.drawable.battery_100, value, false, 0);
        }
    }

    /**
     * Changes only the switch background. AppState and the listener are updated by the caller, as
     * in onClick.
     */
    public void setSwitch3dState(boolean on) {
        if (on) {
            sound3dSwitch.setBackgroundResource(R.drawable.switch3d_on);
        } else {
            sound3dSwitch.setBackgroundResource(R.drawable.switch3d_off);
        }

    }

    /**
     * Dims both sections to 30 percent opacity and stops the switch and the add-duo text from
     * taking clicks. It expects initViews to have already bound these views.
     */
    public void disableView() {
        Logger.info(TAG, "disableView: E");
        soundModeLayout.setAlpha(0.3f);
        addDuoLayout.setAlpha(0.3f);
        sound3dSwitch.setClickable(false);
        addDuoModeText.setClickable(false);
    }

    /**
     * The null check lets the activity call this before the view exists. In that case initViews
     * calls it again once the views are bound.
     */
    public void enableView() {
        Logger.info(TAG, "enableView: E");
        if (addDuoLayout != null && soundModeLayout != null) {
            soundModeLayout.setAlpha(1.0f);
            addDuoLayout.setAlpha(1.0f);
            sound3dSwitch.setClickable(true);
            addDuoModeText.setClickable(true);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        Logger.info(TAG, "onAttach: E");
        super.onAttach(activity);

        // Make sure that container activity implement the callback interface
        try {
            singleModeListener = (SetupListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SetupListener");
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.sound3d_switch:
                // AppState is flipped first, so the switch image and the listener both receive the
                // new value.
                AppState.threeDEnabled = !AppState.threeDEnabled;
                setSwitch3dState(AppState.threeDEnabled);
                singleModeListener.setSound3d(AppState.threeDEnabled);
                break;
            case R.id.add_duo_mode:
                // Asks the activity to enter the Setup usage mode, which starts the duo pairing
                // flow from this screen.
                singleModeListener.setConnectionState(AppState.UsageMode.Setup);
                // Get tracker.
                Tracker tracker = ((AnalyticsApplication) getActivity().getApplication()).getTracker();
                // Google Analytics
                EventTracker.trackDuoModePairing(tracker);
                break;
            default:
                Logger.info(TAG, "not implement!!!");
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info(TAG, "onCreateView: E");
        View view = inflater.inflate(R.layout.fragment_single_mode, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onDetach() {
        Logger.info(TAG, "onDetach: E");
        // Stops the animation that the charging branch of updateBatteryUI may have started. The
        // instanceof check avoids a failing cast when the image holds some other drawable.
        if (chargingImage != null && chargingImage.getDrawable() instanceof AnimationDrawable) {
            ((AnimationDrawable) chargingImage.getDrawable()).stop();
        }

        super.onDetach();
        // Clearing the static reference keeps it from holding on to a detached activity.
        singleModeListener = null;
    }

    @Override
    public void onResume() {
        Logger.info(TAG, "onResume: E");
        // Ask the activity to check the connection each time this screen returns to the
        // foreground.
        singleModeListener.checkConnection();

        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
