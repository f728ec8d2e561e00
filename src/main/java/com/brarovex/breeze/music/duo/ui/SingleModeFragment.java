/*
 * Builds the main screen for a single speaker, showing its battery state, three sound mode
 * buttons, and a button that starts Duo pairing. The view is built in initViews from AppState: the
 * battery uses AppState.leftLevel, and the mode list uses AppState.soundModeLabels. Clicks on the
 * mode buttons write AppState.soundMode, recolour the buttons and forward the choice to the host
 * through the static listener. The public updateBatteryUI, disableView, enableView and
 * updateSoundMode methods let the host refresh the screen from AppState. All except disableView
 * return early if the views do not exist yet. Each battery update also posts a custom notification
 * through UiHelper, so the notification mirrors what the screen shows.
 */
package com.brarovex.breeze.music.duo.ui;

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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarovex.breeze.music.ModeAdapter;
import com.brarovex.breeze.music.ModeItem;
import com.brarovex.breeze.music.R;
import com.brarovex.breeze.music.setup.SetupListener;
import com.brarovex.breeze.music.googleAnalytics.AnalyticsApplication;
import com.brarovex.breeze.music.googleAnalytics.EventTracker;
import com.brarovex.breeze.music.utils.AppState;
import com.brarovex.breeze.music.utils.Logger;
import com.brarovex.breeze.music.utils.UiHelper;

import java.util.ArrayList;

public class SingleModeFragment extends Fragment implements View.OnClickListener {
    private static final String logTag = SingleModeFragment.class
            .getSimpleName();

    /**
     * Private and static, so it is shared by all instances. It is handed to the adapter as its
     * initial selection.
     */
    private static int selectedIndex = 0;

    /**
     * Rebuilt from AppState.soundModeLabels on each setupModeList call.
     */
    private final ArrayList<ModeItem> soundModeItems = new ArrayList<>();
    /**
     * Public and static, so it is shared across instances. It holds the most recently attached
     * host and is null after onDetach.
     */
    public static SetupListener listener;
    private ModeAdapter soundModeAdapter = null;

    private LinearLayout soundModeContainer;
    private RadioGroup soundModeGroup;
    private RadioButton pureButton;
    private RadioButton warmButton;
    private RadioButton vividButton;
    private RelativeLayout addDuoContainer;
    private TextView addDuoButton;

    private TextView batteryIcon;
    private TextView batteryText;
    private ImageView chargingImage;

    public static SingleModeFragment newInstance() {
        return new SingleModeFragment();
    }

    /**
     * Looks up the views, draws the battery from the left channel's level, builds the mode list,
     * and then enables the controls.
     */
    private void initViews(View rootView) {
        Logger.info(logTag, "init: E");

        soundModeContainer = (LinearLayout) rootView
                .findViewById(R.id.sound_mode_single2);
        addDuoContainer = (RelativeLayout) rootView
                .findViewById(R.id.add_duo_single);
        batteryIcon = (TextView) rootView.findViewById(R.id.battery);
        batteryText = (TextView) rootView.findViewById(R.id.battery_text);
        chargingImage = (ImageView) rootView.findViewById(R.id.charging_img);
        addDuoButton = (TextView) rootView.findViewById(R.id.add_duo_mode);
        addDuoButton.setOnClickListener(this);

        // updateBatteryUI's null guard passes here, because batteryIcon and batteryText were just
        // assigned.
        updateBatteryUI(AppState.leftLevel);
        setupModeList(rootView);
        // Must run after setupModeList, because enableView touches the radio buttons looked up
        // there.
        enableView();
    }



    private void setupModeList(View v) {

        Logger.verbose(logTag, "setupModeList()");

        // Clearing first stops a second view creation from appending duplicate items.
        soundModeItems.clear();
        for (int i = 0; i < AppState.soundModeLabels.length; i++) {
            // Each label is a string resource id, resolved here to display text.
            ModeItem item = new ModeItem(getString(AppState.soundModeLabels[i]));
            soundModeItems.add(item);
        }

        soundModeAdapter = new ModeAdapter(getActivity(), soundModeItems);
        soundModeAdapter.setSelectedIndex(selectedIndex);

        soundModeGroup = (RadioGroup) v.findViewById(R.id.sound_modes_single2);
        // The buttons are looked up inside the group, so their ids must belong to children of
        // sound_modes_single2.
        pureButton = (RadioButton) soundModeGroup.findViewById(R.id.sound_mode_1);
        warmButton = (RadioButton) soundModeGroup.findViewById(R.id.sound_mode_2);
        vividButton = (RadioButton) soundModeGroup.findViewById(R.id.sound_mode_3);

        pureButton.setOnClickListener(this);
        warmButton.setOnClickListener(this);
        vividButton.setOnClickListener(this);
    }

    /**
     * Colours the button for the current AppState.soundMode yellow and the other two white. Any
     * other value leaves the colours unchanged.
     */
    private void highlightSelectedMode() {
        switch (AppState.soundMode) {
            case Pure:
                pureButton.setTextColor(getResources().getColor(R.color.yellow_highlight));
                warmButton.setTextColor(getResources().getColor(android.R.color.white));
                vividButton.setTextColor(getResources().getColor(android.R.color.white));
                break;
            case Warm:
                warmButton.setTextColor(getResources().getColor(R.color.yellow_highlight));
                pureButton.setTextColor(getResources().getColor(android.R.color.white));
                vividButton.setTextColor(getResources().getColor(android.R.color.white));
                break;
            case Vivid:
                vividButton.setTextColor(getResources().getColor(R.color.yellow_highlight));
                pureButton.setTextColor(getResources().getColor(android.R.color.white));
                warmButton.setTextColor(getResources().getColor(android.R.color.white));
                break;
            default:
                break;
        }
    }

    /**
     * Expects a percentage from 0 to 100; any other value is treated as a disconnect. It returns
     * quietly until the battery views exist.
     */
    public void updateBatteryUI(int value) {

        if (batteryIcon == null || batteryText == null) {
            return;
        }

        // Integer division gives tens buckets. For example, 57 gives 5 and 100 gives 10.
        int level = value / 10;
        int headDraw = R.drawable.battery_100;
        int notificationDraw = R.drawable.notify_battery_100;

        Logger.info(logTag, "updateBatteryUI, value = " + value);

        // The disconnected branch shows the unknown-capacity text, hides both icons and posts the
        // disconnected notification. It then returns before any level drawable is applied.
        if (value < 0 || value > 100) {
            Logger.info(logTag, "updateBatteryUI, disconnect!!!");

            batteryIcon.setVisibility(View.GONE);
            batteryText.setTextSize(17);
            batteryText.setText(getResources().getString(R.string.battery_capacity_unknown));
            chargingImage.setVisibility(View.GONE);

            UiHelper.showCustomNotification(getActivity(), getResources().getString(R.string.app_name) + " 2 "
                            + getResources().getString(R.string.notify_disconnect),
                    R.drawable.trevolo_disconnect, R.drawable.battery_100, value, false, 0);

            return;

        }

        // Mapping: 0 to 30 gives battery_1 plus the one-shot alert; 31 to 79 gives battery_2; 80
        // to 100 gives batter_3. For example, 35 gives level 3, which is not 30, so it takes
        // battery_2 and skips the alert. A value of 30 takes battery_1 and the alert.
        switch (level) {

            case 0:
            case 1:
            case 2:
            case 3:
                // 30 still counts as low battery, 31-39 does not
                if (level == 3 && value != 30) {
                    headDraw = R.drawable.battery_2;
                    notificationDraw = R.drawable.noti_battery_2;
                    // Leaves the switch here, so values 31 to 39 never reach the alert code below.
                    break;
                } else {
                    headDraw = R.drawable.battery_1;
                    notificationDraw = R.drawable.noti_battery_1;
                }

                // lowBatteryAlertPending acts as a one-shot flag here. The dialog shows once, then
                // stays suppressed until something sets the flag back to true.
                if (AppState.lowBatteryAlertPending) {

                    String batteryLowText = getResources().getString(R.string.low_battery);

                    UiHelper.showAlert(AppState.AlertType.LowBattery, getActivity(), batteryLowText);
                    AppState.lowBatteryAlertPending = false;
                }
                break;
            case 4:
            case 5:
                notificationDraw = R.drawable.noti_battery_2;
                headDraw = R.drawable.battery_2;
                break;
            case 6:
            case 7:
                notificationDraw = R.drawable.noti_battery_2;
                headDraw = R.drawable.battery_2;
                break;
            case 8:
            case 9:
            case 10:
                notificationDraw = R.drawable.noti_battery_3;
                headDraw = R.drawable.batter_3;
                break;
        }

        // Places the level drawable in the bottom slot of the text view.
        batteryIcon.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, headDraw);
        // The single-argument setTextSize uses sp. The charging branch below replaces it with 16
        // sp.
        batteryText.setTextSize(83);
        batteryIcon.setVisibility(View.VISIBLE);

        // While AppState.charging is set, the charging text and animation replace the
        // percentage.
        if (AppState.charging) {
            batteryText.setText(getString(R.string.charging));
            batteryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            batteryIcon.setVisibility(View.GONE);
            chargingImage.setVisibility(View.VISIBLE);
            // Assumes the charging image's drawable is an AnimationDrawable; any other drawable
            // makes this cast throw.
            AnimationDrawable drawable = (AnimationDrawable) chargingImage.getDrawable();
            drawable.start();

        } else {
            // The screen shows the raw value. For example, 57 displays as "57".
            batteryText.setText(Integer.toString(value));
            chargingImage.setVisibility(View.GONE);
            batteryIcon.setVisibility(View.VISIBLE);
        }

        // Posted on every in-range update, using the notification drawable chosen by the switch
        // above.
        UiHelper.showCustomNotification(getActivity(),
                getResources().getString(R.string.app_name) + " 2 "
                        + getResources().getString(R.string.notify_connected),
                R.drawable.trevolo_connect, notificationDraw, value, true, 3);

    }


    /**
     * Dims the mode list and the add-duo area to 30% opacity, blocks their clicks and hides the
     * charging image. It has no null checks, so it needs the views from initViews.
     */
    public void disableView() {
        Logger.info(logTag, "disableView: E");

        soundModeContainer.setAlpha(0.3f);
        pureButton.setClickable(false);
        warmButton.setClickable(false);
        vividButton.setClickable(false);
        addDuoContainer.setAlpha(0.3f);
        addDuoButton.setClickable(false);
        chargingImage.setVisibility(View.GONE);
    }

    /**
     * Restores full opacity and clickability. It does not bring back the charging image; the next
     * updateBatteryUI call decides that.
     */
    public void enableView() {
        Logger.info(logTag, "enableView: E");

        // Checking these two views is enough, because initViews assigns the radio buttons in the
        // same pass, before enableView runs.
        if (addDuoContainer==null || soundModeContainer==null){
            return;
        }
        soundModeContainer.setAlpha(1f);
        soundModeGroup.setClickable(true);
        pureButton.setClickable(true);
        warmButton.setClickable(true);
        vividButton.setClickable(true);
        addDuoContainer.setAlpha(1.0f);
        addDuoButton.setClickable(true);
    }


    /**
     * Syncs the checked radio button with AppState.soundMode. setChecked is posted to run later on
     * the UI thread, while highlightSelectedMode recolours the buttons immediately.
     */
    public void updateSoundMode() {

        Logger.info(logTag, "updateSoundMode : " + AppState.soundMode.ordinal());

        if (pureButton==null || warmButton==null || vividButton==null){
            return;
        }


        switch (AppState.soundMode) {
            case Pure:

                pureButton.post(new Runnable() {
                    @Override
                    public void run() {
                        pureButton.setChecked(true);
                    }
                });

                break;
            case Warm:

                warmButton.post(new Runnable() {
                    @Override
                    public void run() {
                        warmButton.setChecked(true);
                    }
                });

                break;
            case Vivid:

                vividButton.post(new Runnable() {
                    @Override
                    public void run() {
                        vividButton.setChecked(true);
                    }
                });

                break;
            default:
                break;
        }

        highlightSelectedMode();
    }



    @Override
    public void onAttach(Activity activity) {
        Logger.info(logTag, "onAttach: E");
        super.onAttach(activity);
        try {
            listener = (SetupListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement SetupListener");
        }
    }

    /**
     * For a mode button, AppState is written before highlightSelectedMode runs, because that
     * method reads it. For the add-duo button, the listener is asked to switch to Setup usage
     * mode.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.sound_mode_1:

                AppState.soundMode = AppState.SoundMode.Pure;
                highlightSelectedMode();
                listener.setSoundMode(AppState.SoundMode.Pure);
                break;
            case R.id.sound_mode_2:
                AppState.soundMode = AppState.SoundMode.Warm;
                highlightSelectedMode();
                listener.setSoundMode(AppState.SoundMode.Warm);

                break;
            case R.id.sound_mode_3:

                AppState.soundMode = AppState.SoundMode.Vivid;
                highlightSelectedMode();
                listener.setSoundMode(AppState.SoundMode.Vivid);
                break;
            case R.id.add_duo_mode:

                listener.setConnectionState(AppState.UsageMode.Setup);

                // Obtain the shared Tracker instance & tracking action.
                AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
                EventTracker.trackDuoModePairing(application.getTracker());
                break;

            default:
                Logger.info(logTag, "not implement!!!");
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.info(logTag, "onCreateView: E");
        View rootView = inflater.inflate(R.layout.fragment_single_mode2,
                container, false);

        initViews(rootView);

        return rootView;
    }


    @Override
    public void onDetach() {
        Logger.info(logTag, "onDetach: E");
        // Stops the charging animation before the fragment leaves its activity. The instanceof
        // check skips this when no view was built.
        if (chargingImage != null && chargingImage.getDrawable() instanceof AnimationDrawable) {
            ((AnimationDrawable) chargingImage.getDrawable()).stop();
        }
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {

        Logger.info(logTag, "onResume: E");
        // Asks the host to check the connection before super.onResume. The listener is set,
        // because onAttach always comes before onResume.
        listener.checkConnection();
        super.onResume();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
