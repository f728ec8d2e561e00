/*
 * Shows the speaker status screen: a battery readout, a list of sound modes, and links to the
 * about and user-guide screens. onCreateView builds the views and the mode list. onResume asks
 * MainActivity for the current Bluetooth state and passes it to updateBluetoothUI, which enables
 * or dims the mode list and refreshes the battery through updateBatteryUI. Tapping a mode sends
 * messages to MainActivity's handler, and setBreezeListItem later applies the result and closes
 * the progress dialog. The selected mode index is static, so every instance shares it and it
 * survives the fragment being recreated.
 */
package com.brarovex.breeze.music.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarovex.breeze.music.BluetoothSpeakerConnector;
import com.brarovex.breeze.music.BluetoothStatus;
import com.brarovex.breeze.music.BluetoothStatus.BluetoothState;
import com.brarovex.breeze.music.MediaTitle;
import com.brarovex.breeze.music.ModeAdapter;
import com.brarovex.breeze.music.ModeItem;
import com.brarovex.breeze.music.R;
import com.brarovex.breeze.music.activities.MainActivity;
import com.brarovex.breeze.music.googleAnalytics.AnalyticsApplication;
import com.brarovex.breeze.music.googleAnalytics.EventTracker;
import com.brarovex.breeze.music.utils.AppState;
import com.brarovex.breeze.music.utils.Logger;
import com.brarovex.breeze.music.utils.UiHelper;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class StatusFragment extends Fragment {

    private static final String FRAGMENT_TAG = "StatusFragment";

    /**
     * Index into AppState.soundModeLabels of the highlighted mode. Because it is static, a new
     * instance starts from the last value set, not from 0.
     */
    private static int selectedMode = 0;   // by default

    private View rootView = null;
    private Context context;

    private LinearLayout soundModeLayout;
    private ListView modeList;
    /**
     * Cleared and refilled from the label list each time setupModeList runs. It is final, so the
     * adapter built on it keeps a valid reference.
     */
    private final ArrayList<ModeItem> modeItems = new ArrayList<>();
    private ModeAdapter modeAdapter = null;

    private TextView batteryView;
    private TextView batteryTextView;
    private MediaTitle mediaTitle;

    private Tracker tracker;

    private AlertDialog dialog;
    /**
     * Non-null only between showDisconnectDialog and dismissDisconnectDialog. showDisconnectDialog
     * checks it so that a second dialog is not opened.
     */
    private AlertDialog disconnectDialog;

    /*==============================fragment life cycle==============================*/
    public static StatusFragment newInstance() {
        return new StatusFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.info(FRAGMENT_TAG, "onCreate: S");
        super.onCreate(savedInstanceState);
        // The host application must be an AnalyticsApplication, or this cast throws. The tracker
        // it returns is passed to every EventTracker call in this fragment.
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        tracker = application.getTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info(FRAGMENT_TAG, "onCreateView: S");
        rootView = inflater.inflate(R.layout.fragment_status, container, false);

        mediaTitle = (MediaTitle) rootView.findViewById(R.id.mediaTitle);
        if (mediaTitle != null) {
            ImageView backBar = (ImageView) mediaTitle.findViewById(R.id.controlBar);
            backBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(FRAGMENT_TAG, "click 'about app' item");
                    EventTracker.trackAboutUs(tracker);
                    SettingsAboutFragment aboutFragment = SettingsAboutFragment.newInstance(100);

                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, aboutFragment);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    // Adding the transaction to the back stack lets the back button return to this
                    // status screen instead of leaving the activity.
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });
            mediaTitle.setTitleText(getResources().getString(R.string.app_name));
            ImageView sideBar = (ImageView) mediaTitle.findViewById(R.id.sideBar);
            sideBar.setVisibility(View.INVISIBLE);
        }

        // context must be set before setupModeList runs, because that method passes it to the
        // ModeAdapter.
        context = rootView.getContext();

        //setup list view
        setupModeList();

        // The user-guide row uses the same replace-and-back-stack pattern as the title bar's about
        // button.
        RelativeLayout introduction = (RelativeLayout) rootView.findViewById(R.id.introduction);
        introduction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(FRAGMENT_TAG, "click 'user guide' item");
                EventTracker.trackUserGuide(tracker);
                SettingsUserGuideFragment guideFragment = SettingsUserGuideFragment.newInstance();

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, guideFragment);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        batteryView = (TextView) rootView.findViewById(R.id.battery);
        batteryTextView = (TextView) rootView.findViewById(R.id.battery_text);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.verbose(FRAGMENT_TAG, "onResume");

        // The host must be MainActivity. A null status leaves the views in the dimmed, disabled
        // state that setupModeList set up.
        BluetoothStatus status = ((MainActivity)getActivity()).getConnection();
        if (status != null) {
            BluetoothState state = status.getState();
            updateBluetoothUI(state);
        }

        EventTracker.trackScreen(tracker, "MainPage");
    }

    /*==============================================================================*/


    /*==============================widget operation==============================*/
    private void showDisconnectDialog(Context context) {
        ((MainActivity)getActivity()).dismissAllDialogs();
        // A dialog is built only when none is recorded, so repeated disconnect events don't stack
        // dialogs. dismissDisconnectDialog clears the field so the next disconnect can show one
        // again.
        if (disconnectDialog == null) {
            Logger.verbose(FRAGMENT_TAG, "showDisconnectDialog");
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.dialog_disconnect, null);

                disconnectDialog = builder.create();

                // The OK button closes through dismissDisconnectDialog rather than dismiss()
                // alone, so the field is also reset to null.
                TextView btnOk = (TextView) view.findViewById(R.id.btnOk);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDisconnectDialog();
                    }
                });
                disconnectDialog.setView(view);
                disconnectDialog.setCanceledOnTouchOutside(true);
                disconnectDialog.show();
            } catch (Exception e) {
                Logger.error(FRAGMENT_TAG, "showDisconnectDialog fail\n");
                e.printStackTrace();
            }
        }
    }

    private void setupModeList() {
        Logger.verbose(FRAGMENT_TAG, "setupModeList()");
        modeItems.clear();
        // One ModeItem is made per label resource, in order, so a list position equals the mode
        // index stored in selectedMode.
        for (int i = 0; i < AppState.soundModeLabels.length; i++) {
            ModeItem item = new ModeItem(getString(AppState.soundModeLabels[i]));
            modeItems.add(item);
        }
        modeAdapter = new ModeAdapter(context, modeItems);
        modeAdapter.setSelectedIndex(selectedMode);
        soundModeLayout = ((LinearLayout) rootView.findViewById(R.id.sound_mode));
        // The list starts dimmed and disabled. Only setBluetoothReConnect(false) raises the alpha
        // to 1 and enables it.
        soundModeLayout.setAlpha(0.3F);
        modeList = ((ListView) rootView.findViewById(R.id.sound_modes));
        modeList.setAdapter(modeAdapter);
        // The transparent selector removes the list's own touch highlight, so only the adapter's
        // selected index marks the current mode.
        modeList.setSelector(new ColorDrawable(Color.TRANSPARENT));
        modeList.setEnabled(false);
        modeList.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                    long id) {
                Logger.verbose(FRAGMENT_TAG, "onItemClick, position=" + position);
                // Tapping the mode that is already selected sends nothing and opens no progress
                // dialog.
                if (selectedMode == position) {
                    Logger.verbose(FRAGMENT_TAG, "onItemClick, click on same item!");
                } else {
                    ((MainActivity)getActivity()).showAutoConnectProgressDialog();
                    Handler handler = ((MainActivity)getActivity()).getHandler();
                    if (handler != null) {
                        // Two messages are sent in this order, with what codes 106 and then 107.
                        // Each carries the tapped position as an Integer.
                        handler.sendMessage(handler.obtainMessage(
                                106, Integer.valueOf(position)));
                        handler.sendMessage(handler.obtainMessage(
                                107, Integer.valueOf(position)));
                    }
                }
            }
        });
    }


    /**
     * Takes a level from 0 to 100. Any value outside that range, such as -1, shows the unknown
     * text and a disconnected notification. Values in range set an icon, a numeric readout, a
     * connected notification and possibly the low-battery dialog. Nothing happens until
     * onCreateView has found both text views.
     */
    public void updateBatteryUI(int level) {
        int bucket;

        if ((batteryView != null) && (batteryTextView != null)) {
            // Integer division picks a band 20 points wide. For example, 55 / 20 = 2 selects
            // battery_60_40. A level of 100 gives 5, which shares the top icon with 80–99.
            bucket = level / 20;
            Logger.verbose(FRAGMENT_TAG, "updateBatteryUI, value =" + level);
            int drawableId;
            if ((level < 0) || (level > 100)) {
                Logger.info(FRAGMENT_TAG,  "updateBatteryUI, disconnect!!!");
                batteryView.setVisibility(View.GONE);
                batteryTextView.setTextSize(17);
                batteryTextView.setText(getResources().getString(R.string.battery_capacity_unknown));

                //update battery status
                drawableId = R.drawable.battery_disconnect;

                //update notification
                UiHelper.showCustomNotification(getActivity(), getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.notify_disconnect),
                        R.drawable.trevolo_disconnect , drawableId, level, false, 0);
            } else {
                // A one-shot flag: the low-battery dialog shows once, then stays off until
                // something sets lowBatteryAlertPending true again.
                if ((level <= 30) && AppState.lowBatteryAlertPending) {
                    String warning = "";
                    // The threshold shown in the message depends on the level: 25 formats it with
                    // 30, and 8 formats it with 10.
                    if ((level > 10) && (level <= 30))
                        warning = String.format(getResources().getString(R.string.dialog_message_battery_low), 30);
                    else if (level <= 10)
                        warning = String.format(getResources().getString(R.string.dialog_message_battery_low), 10);
                    // The root view's context is cast to Activity here, so the view must have been
                    // inflated with an Activity context.
                    UiHelper.showBatteryLowDialog((Activity)context, warning);
                    AppState.lowBatteryAlertPending = false;
                }
                switch (bucket) {
                    case 0:
                        drawableId = R.drawable.battery_20_0;
                        break;
                    case 1:
                        drawableId = R.drawable.battery_40_20;
                        break;
                    case 2:
                        drawableId = R.drawable.battery_60_40;
                        break;
                    case 3:
                        drawableId = R.drawable.battery_80_60;
                        break;
                    case 4: // fall through
                    case 5:
                        drawableId = R.drawable.battery_100_80;
                        break;
                    default:
                        drawableId = R.drawable.battery_disconnect;
                        break;
                }
                // The icon is set as the bottom compound drawable of batteryView.
                batteryView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, drawableId);
                batteryTextView.setTextSize(83);
                batteryTextView.setText(Integer.toString(level));

                // The view is made visible again because an earlier out-of-range reading may have
                // hidden it.
                batteryView.setVisibility(View.VISIBLE);

                //update notification
                UiHelper.showCustomNotification(getActivity(), getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.notify_connected),
                        R.drawable.trevolo_connect , drawableId, level, true, 0);
            }
        }
    }

    /**
     * Records the confirmed mode, moves the adapter highlight if the list exists, and closes the
     * progress dialog opened by a list tap. If it is called before onCreateView, only the static
     * selectedMode changes, and the next setupModeList applies it.
     */
    public void setBreezeListItem(int mode, boolean isAutoConnect) {
        Logger.info(FRAGMENT_TAG, "setBreezeListItem");
        if (tracker != null || modeAdapter == null) {
            EventTracker.trackSoundMode(tracker, mode);
        }
        selectedMode = mode;
        if (modeAdapter != null) {
            modeAdapter.setSelectedIndex(selectedMode);
            modeAdapter.notifyDataSetChanged();
        }
        ((MainActivity)getActivity()).dismissAutoConnectProgressDialog();
    }

    /**
     * Only these three states change the screen. Any other state is logged and left alone.
     */
    public void updateBluetoothUI(BluetoothState state) {
        Logger.info(FRAGMENT_TAG, "updateBluetoothUI State = " + state);
        switch (state) {
            case STATE_SPP_CONNECT:
                setBluetoothReConnect(false);
                break;
            case STATE_SPP_NOT_CONNECT:
                setBluetoothReConnect(true);
                break;
            case STATE_A2DP_NOT_CONNECT:
                setBluetoothNotPaired();
                break;
            default:
                break;
        }
    }

    /**
     * Runs under the fragment instance's lock, as setBluetoothNotPaired does. Passing false marks
     * a connection: full alpha, an enabled list, and the speaker's own mode highlighted. Passing
     * true marks a lost connection: the list is dimmed and disabled, and the disconnect dialog is
     * shown.
     */
    public synchronized void setBluetoothReConnect(boolean isReconnect) {

        try {
            Logger.info(FRAGMENT_TAG, "setBluetoothReConnect,isReconnect = " + isReconnect);
            soundModeLayout.setAlpha(isReconnect ? 0.3f : 1.0f);
            if (!isReconnect) {
                // The speaker's eqMode counts from one, while list positions count from zero. For
                // example, eqMode 1 selects index 0.
                selectedMode = BluetoothSpeakerConnector.eqMode - 1;
                modeAdapter.setSelectedIndex(selectedMode);
                modeAdapter.notifyDataSetChanged();
                // A level of -1 skips the refresh here and keeps the previous readout. The
                // reconnect branch below refreshes with no check, so -1 there shows the unknown
                // state.
                if (BluetoothSpeakerConnector.batteryLevel != -1) {
                    updateBatteryUI(BluetoothSpeakerConnector.batteryLevel);
                }
            } else {
                showDisconnectDialog(context);
                updateBatteryUI(BluetoothSpeakerConnector.batteryLevel);
            }

            modeList.setEnabled(!isReconnect);
        } catch (Exception e) {
            Logger.error(FRAGMENT_TAG, "setBluetoothReConnect fail\n");
            e.printStackTrace();
        }

    }

    /**
     * Dims and disables the mode list but leaves the selection unchanged and shows no dialog. The
     * battery is refreshed with whatever level the connector holds.
     */
    public synchronized void setBluetoothNotPaired() {

        try {
            Logger.info(FRAGMENT_TAG, "setBluetoothNotPaired");
            soundModeLayout.setAlpha(0.3f);
            modeList.setEnabled(false);
            updateBatteryUI(BluetoothSpeakerConnector.batteryLevel);
        } catch (Exception e) {
            Logger.error(FRAGMENT_TAG, "setBluetoothNotPaired fail\n");
            e.printStackTrace();
        }

    }
    /*===========================================================================*/

    public void dismissDisconnectDialog() {
        // Setting the field to null lets showDisconnectDialog build a fresh dialog next time.
        if (disconnectDialog != null) {
            Logger.info(FRAGMENT_TAG, "dismissDisconnectDialog");
            disconnectDialog.dismiss();
            disconnectDialog = null;
        }
    }

    /**
     * Uses the same dismiss-then-clear pattern for the general dialog field, so calling it twice
     * is harmless.
     */
    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
