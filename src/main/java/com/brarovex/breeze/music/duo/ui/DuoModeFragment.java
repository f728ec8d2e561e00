/*
 * Drives a screen for a pair of linked speakers. It inflates one layout, binds its widgets in
 * init, and repaints them from the shared static AppState fields, while user choices go to the
 * hosting activity through the static SetupListener. The host pushes new data through the public
 * update methods (battery levels, balance, play mode, sound mode, speaker icons), and each reads
 * AppState rather than keeping its own copy. Play-mode and sound-mode clicks write AppState first
 * and then call the listener, so the stored state and the command sent stay in step. A reconnect
 * flow shows a dialog whose progress is advanced by an inner countdown timer, and the dialog
 * closes on timeout, Cancel, Back or detach.
 */
package com.brarovex.breeze.music.duo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brarovex.breeze.music.R;
import com.brarovex.breeze.music.setup.SetupListener;
import com.brarovex.breeze.music.utils.AppState;
import com.brarovex.breeze.music.utils.Logger;
import com.brarovex.breeze.music.utils.UiHelper;

/**
 * Implements OnClickListener itself, so one onClick dispatches by view id for the reconnect icon
 * and the play and sound mode buttons.
 */
public class DuoModeFragment extends Fragment implements View.OnClickListener
{
  private static final String TAG = DuoModeFragment.class.getSimpleName();

  private View rootView;

  private ImageView speakersIcon;
  /**
   * Public so the host can reach it; hidden while both speakers are linked and shown when only one
   * is.
   */
  public ImageView reconnectButton;

  private TextView batteryLeftText;
  private TextView batteryRightText;
  /**
   * Last drawable chosen per side by updateBatteryUI; the left value is reused for the disconnect
   * notification, so it keeps the level picked before the link dropped.
   */
  public int leftBatteryDrawable = R.drawable.battery_100;
  public int rightBatteryDrawable = R.drawable.battery_100;
  /**
   * Notification-sized counterparts of the battery drawables, chosen in the same switch.
   */
  public int leftNotifyDrawable = R.drawable.notify_battery_100;
  public int rightNotifyDrawable = R.drawable.notify_battery_100;
  /**
   * Set to the connected or disconnected icon on each left-side battery update and passed to the
   * notification.
   */
  public int connectIcon;
  /**
   * Non-null only while a reconnect dialog is open; dismissReconnectDialog clears it.
   */
  public AlertDialog reconnectDialog;
  private ImageView chargingLeft;
  private ImageView chargingRight;
  /**
   * Replaced each time showReconnectDialog runs; onDetach cancels the latest one.
   */
  public ReconnectCountDownTimer reconnectTimer;

  /**
   * Bound from the dialog layout, not the fragment's root, and advanced by the timer's onTick.
   */
  private ProgressBar reconnectProgress;

  private RadioButton partyModeButton;
  private RadioButton stereoModeButton;

  /**
   * Points at either the duo or the single sound-mode group, whichever init or disableView last
   * selected; the three sound buttons are looked up inside it.
   */
  private RadioGroup soundModesGroup;

  private RadioButton pureButton;
  private RadioButton warmButton;
  private RadioButton vividButton;

  private RadioGroup twsModeGroup;

  private LinearLayout partyLayout;
  private LinearLayout stereoLayout;
  private LinearLayout lrLayout;

  private LinearLayout soundModeLayout;

  private SeekBar balanceSeekBar;

  /**
   * Static, so it is shared by every instance and outlives any one fragment; set in onAttach,
   * cleared in onDetach, and every command to the speakers goes through it.
   */
  public static SetupListener listener;

  public static DuoModeFragment newInstance()
  {
    return new DuoModeFragment();
  }


  // Drives the reconnect dialog's progress bar over a 60 second window
  public class ReconnectCountDownTimer extends CountDownTimer
  {
    /**
     * The reconnect flow passes 60000 ms with 250 ms ticks, the span that onTick's elapsed math
     * assumes.
     */
    public ReconnectCountDownTimer(long millisInFuture, long countDownInterval)
    {
      super(millisInFuture, countDownInterval);
    }

    @Override
    public void onFinish()
    {
      // Runs on timeout and is also called directly from the Cancel paths, because
      // CountDownTimer.cancel does not invoke onFinish itself.
      Logger.info(TAG, "onFinish: E");
      dismissReconnectDialog();
    }

    @Override
    public void onTick(long millisUntilFinished)
    {
      // Shows elapsed rather than remaining time: with 45000 ms left the bar is set to 60000 -
      // 45000 = 15000, so it fills as the window runs out.
      Logger.info(TAG, "mReconnectCount Progress " + (60000L - millisUntilFinished));
      reconnectProgress.setProgress((int) (60000L - millisUntilFinished));
    }
  }

  /**
   * The null check and reset make repeat calls do nothing, which matters because onFinish, Cancel
   * and onDetach may all reach it.
   */
  private void dismissReconnectDialog()
  {
    Logger.info(TAG, "onReconnectFinish: E");
    if (reconnectDialog != null)
    {
      reconnectDialog.dismiss();
      reconnectDialog = null;
    }
  }

  /**
   * Moves the balance slider; when the slider listener is attached, its guard forwards the value
   * only if it differs from AppState.maxVolume.
   */
  public void setBalanceValue(int value)
  {
    Logger.info(TAG, "setBalanceValue: value = " + value);
    balanceSeekBar.setProgress(value);
  }

  /**
   * Maps each side's percentage to an icon, a text and a charging animation. Only the left side
   * drives the system notification, and the right side is shown only in duo mode; a value outside
   * 0 to 100 means that side is disconnected.
   */
  public void updateBatteryUI(int left, int right)
  {
    // Returns before init has bound the views.
    if (batteryLeftText == null || batteryRightText == null)
    {
      return;
    }

    // Buckets by tens with integer division: 47 gives 4 and 100 gives 10; a negative value never
    // reaches the switch because the range check comes first.
    int leftRange = left / 10;
    int rightRange = right / 10;
    Logger.info(TAG, String.format("updateBatteryUI, value = (%d,%d)", left, right));

    if (left >= 0 && left <= 100)
    {
      connectIcon = R.drawable.trevolo_connect;

      // Levels up to and including 30% count as low battery
      switch (leftRange)
      {
        case 0:
        case 1:
        case 2:
          leftBatteryDrawable = R.drawable.battery_1;
          // The flag lets the low-battery alert fire once; clearing it after showing keeps later
          // low readings silent while it stays false.
          if (AppState.leftLowBatteryAlertPending)
          {
            String message = getResources().getString(R.string.low_battery);
            UiHelper.showAlert(AppState.AlertType.LowBattery, getActivity(), message);
            AppState.leftLowBatteryAlertPending = false;
          }
          leftNotifyDrawable = R.drawable.noti_battery_1;
          break;
        case 3:
          // Bucket 3 holds 30 to 39, and only exactly 30 joins the low group, so 30 gives
          // battery_1 and 35 gives battery_2.
          if (left == 30)
          {
            leftBatteryDrawable = R.drawable.battery_1;
            if (AppState.leftLowBatteryAlertPending)
            {
              String message = getResources().getString(R.string.low_battery);
              UiHelper.showAlert(AppState.AlertType.LowBattery, getActivity(), message);
              AppState.leftLowBatteryAlertPending = false;
            }
            leftNotifyDrawable = R.drawable.noti_battery_1;
          }
          else
          {
            leftBatteryDrawable = R.drawable.battery_2;
            leftNotifyDrawable = R.drawable.noti_battery_2;
          }
          break;
        // Buckets 4 through 7 (40 to 79) share the middle icon.
        case 4:
        case 5:
          leftBatteryDrawable = R.drawable.battery_2;
          leftNotifyDrawable = R.drawable.noti_battery_2;
          break;
        case 6:
        case 7:
          leftBatteryDrawable = R.drawable.battery_2;
          leftNotifyDrawable = R.drawable.noti_battery_2;
          break;
        // 80 to 100 use batter_3; 100 alone lands in bucket 10.
        case 8:
        case 9:
        case 10:
          leftBatteryDrawable = R.drawable.batter_3;
          leftNotifyDrawable = R.drawable.noti_battery_3;
          break;
      }

      batteryLeftText.setVisibility(View.VISIBLE);
      // While charging, the percentage and icon are replaced by a label and the animated charging
      // image, whose drawable must be an AnimationDrawable for the cast to succeed.
      if (AppState.charging)
      {
        batteryLeftText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        batteryLeftText.setText(getString(R.string.charging));
        chargingLeft.setVisibility(View.VISIBLE);
        ((AnimationDrawable) chargingLeft.getDrawable()).start();
      }
      else
      {
        batteryLeftText.setCompoundDrawablesWithIntrinsicBounds(0, 0, leftBatteryDrawable, 0);
        chargingLeft.setVisibility(View.GONE);
        batteryLeftText.setText(String.format("%d%s", left, "%"));
      }


      // The left level is the one reported in the system notification; the right side never posts
      // one here.
      UiHelper.showCustomNotification(getActivity(),
          getResources().getString(R.string.app_name) + " 2 " + getResources().getString(R.string.notify_connected),
          connectIcon,
          leftNotifyDrawable,
          AppState.leftLevel,
          true,
          1);

    }
    else
    {
      // Disconnected left side: the battery icon is dropped, and when a listener exists an
      // unknown-capacity text and a disconnect notification follow.
      connectIcon = R.drawable.trevolo_disconnect;


      Logger.warning(TAG, "updateBatteryUI Left Disconnect!!!");

      batteryLeftText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
      // Without a listener the method ends here, so the right side is not updated either.
      if (listener == null)
      {
        return;
      }
      batteryLeftText.setText(getResources().getString(R.string.battery_capacity_unknown));
      chargingLeft.setVisibility(View.GONE);
      // The notification reuses the last left drawable picked while connected.
      UiHelper.showCustomNotification(getActivity(),
          getResources().getString(R.string.app_name) + " 2 " + getResources().getString(R.string.notify_disconnect),
          connectIcon,
          leftBatteryDrawable,
          left,
          false,
          0);
    }

    // The right side is shown only when duo mode is on; otherwise it is reported unknown even with
    // a valid level.
    if (right >= 0 && right <= 100 && AppState.duoMode)
    {
      switch (rightRange)
      {
        case 0:
        case 1:
        case 2:
          rightBatteryDrawable = R.drawable.battery_1;
          if (AppState.rightLowBatteryAlertPending)
          {
            String message = getResources().getString(R.string.low_battery);
            UiHelper.showAlert(AppState.AlertType.LowBattery, getActivity(), message);
            AppState.rightLowBatteryAlertPending = false;
          }
          rightNotifyDrawable = R.drawable.noti_battery_1;
          break;
        case 3:
          if (right == 30)
          {
            rightBatteryDrawable = R.drawable.battery_1;
            if (AppState.rightLowBatteryAlertPending)
            {
              String message = getResources().getString(R.string.low_battery);
              UiHelper.showAlert(AppState.AlertType.LowBattery, getActivity(), message);
              AppState.rightLowBatteryAlertPending = false;
            }
            rightNotifyDrawable = R.drawable.noti_battery_1;
          }
          else
          {
            rightBatteryDrawable = R.drawable.battery_2;
            rightNotifyDrawable = R.drawable.noti_battery_2;
          }
          break;
        case 4:
        case 5:
          rightBatteryDrawable = R.drawable.battery_2;
          rightNotifyDrawable = R.drawable.noti_battery_2;
          break;
        case 6:
        case 7:
          rightBatteryDrawable = R.drawable.battery_2;
          rightNotifyDrawable = R.drawable.noti_battery_2;
          break;
        case 8:
        case 9:
        case 10:
          rightBatteryDrawable = R.drawable.batter_3;
          rightNotifyDrawable = R.drawable.noti_battery_3;
          break;
      }

      batteryRightText.setVisibility(View.VISIBLE);
      // The right side uses its own charging flag, separate from the left's AppState.charging.
      if (AppState.twsCharging)
      {
        batteryRightText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        batteryRightText.setText(getString(R.string.charging));
        chargingRight.setVisibility(View.VISIBLE);
        ((AnimationDrawable) chargingRight.getDrawable()).start();
      }
      else
      {
        batteryRightText.setCompoundDrawablesWithIntrinsicBounds(0, 0, rightBatteryDrawable, 0);
        chargingRight.setVisibility(View.GONE);
        batteryRightText.setText(String.format("%d%s", right, "%"));
      }

    }
    else
    {
      Logger.warning(TAG, "updateBatteryUI Right Disconnect!!!");

      batteryRightText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
      batteryRightText.setText(getResources().getString(R.string.battery_capacity_unknown));
      chargingRight.setVisibility(View.GONE);
    }
  }

  /**
   * Builds and shows a modal reconnect dialog with a 60 second progress countdown, then asks the
   * listener to start reconnecting; any exception while building it is only logged.
   */
  public void showReconnectDialog()
  {
    try
    {
      AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
      LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // The dialog is created before its view is set, so reconnectDialog is assigned early and the
      // timer's dismissal can reach it.
      reconnectDialog = dialog.create();

      View view = inflater.inflate(R.layout.dialog_reconnect, null);
      TextView btnCancel = (TextView) view.findViewById(R.id.btnCancel);
      reconnectProgress = (ProgressBar) view.findViewById(R.id.progressBar);

      // Started before the dialog shows; a 250 ms tick moves the bar four times per second.
      reconnectTimer = new ReconnectCountDownTimer(60000L, 250L);
      reconnectTimer.start();

      btnCancel.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          listener.cancelReconnect();
          reconnectTimer.cancel();
          // cancel alone would leave the dialog open, so onFinish is called to dismiss it.
          reconnectTimer.onFinish();
        }
      });

      reconnectDialog.setView(view);
      // Touches outside do not close it, which leaves Cancel, Back and timeout as the exits.
      reconnectDialog.setCanceledOnTouchOutside(false);
      // Back presses land here and follow the same path as Cancel: stop the speaker, stop the
      // timer, close the dialog.
      reconnectDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          Logger.info(TAG, "mReconnectCount Cancel...");

          listener.cancelReconnect();
          reconnectTimer.cancel();
          reconnectTimer.onFinish();
        }
      });
      reconnectDialog.show();
      // The speaker is asked to reconnect its peer only after the dialog is showing.
      listener.startDuoReconnect();
    }
    catch (Exception e)
    {
      Logger.error(TAG, "showReconnectDialog fail...");
      e.printStackTrace();
    }
  }

  /**
   * Binds the widgets from rootView and lays them out for duo or single mode from AppState; does
   * nothing when no view has been inflated yet.
   */
  public void init()
  {
    Logger.info(TAG, "init: sSlaveConnected : " + AppState.duoMode);
    if (rootView != null)
    {
      speakersIcon = (ImageView) rootView.findViewById(R.id.duo_speakers);
      reconnectButton = (ImageView) rootView.findViewById(R.id.duo_reconnect);
      reconnectButton.setOnClickListener(this);
      batteryLeftText = (TextView) rootView.findViewById(R.id.battery_left);
      batteryRightText = (TextView) rootView.findViewById(R.id.battery_right);
      partyLayout = (LinearLayout) rootView.findViewById(R.id.party);
      stereoLayout = (LinearLayout) rootView.findViewById(R.id.stereo);
      lrLayout = (LinearLayout) rootView.findViewById(R.id.l_r);
      soundModeLayout = (LinearLayout) rootView.findViewById(R.id.sound_mode_group);

      twsModeGroup = (RadioGroup) rootView.findViewById(R.id.tws_mode);
      partyModeButton = (RadioButton) twsModeGroup.findViewById(R.id.mode_party);
      stereoModeButton = (RadioButton) twsModeGroup.findViewById(R.id.mode_stereo);
      partyModeButton.setOnClickListener(this);
      stereoModeButton.setOnClickListener(this);

      balanceSeekBar = (SeekBar) rootView.findViewById(R.id.seek);
      chargingLeft = (ImageView) rootView.findViewById(R.id.charging_left);
      chargingRight = (ImageView) rootView.findViewById(R.id.charging_right);


      // Runs once speakersIcon and reconnectButton are bound, since its null guard would otherwise
      // skip it.
      updateSpeakersView();

      // Duo mode shows the duo sound-mode group and stereo panel and wires the balance slider;
      // single mode shows the single group and the left/right panel instead.
      if (AppState.duoMode)
      {
        Logger.info(TAG, "init - slave connected!");
        lrLayout.setVisibility(View.GONE);
        rootView.findViewById(R.id.sound_mode_duo2).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.sound_mode_single2).setVisibility(View.GONE);
        soundModesGroup = (RadioGroup) rootView.findViewById(R.id.sound_modes_duo2);
        pureButton = (RadioButton) soundModesGroup.findViewById(R.id.sound_mode_1);
        warmButton = (RadioButton) soundModesGroup.findViewById(R.id.sound_mode_2);
        vividButton = (RadioButton) soundModesGroup.findViewById(R.id.sound_mode_3);

        pureButton.setOnClickListener(this);
        warmButton.setOnClickListener(this);
        vividButton.setOnClickListener(this);

        stereoLayout.setVisibility(View.VISIBLE);
        partyLayout.setVisibility(View.GONE);

        // The listener is attached before the slider is set, and since the value equals
        // AppState.maxVolume, its guard sends nothing back to the speaker.
        balanceSeekBar.setOnSeekBarChangeListener(new SeekBarListener());
        setBalanceValue(AppState.maxVolume);

        // Play mode applies only with two speakers, so single mode skips it.
        updatePlayMode();
        updateSoundMode();
      }
      else
      {
        Logger.info(TAG, "init - slave not connected!");
        lrLayout.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.sound_mode_duo2).setVisibility(View.GONE);
        rootView.findViewById(R.id.sound_mode_single2).setVisibility(View.VISIBLE);
        soundModesGroup = (RadioGroup) rootView.findViewById(R.id.sound_modes_single2);
        pureButton = (RadioButton) soundModesGroup.findViewById(R.id.sound_mode_1);
        warmButton = (RadioButton) soundModesGroup.findViewById(R.id.sound_mode_2);
        vividButton = (RadioButton) soundModesGroup.findViewById(R.id.sound_mode_3);

        pureButton.setOnClickListener(this);
        warmButton.setOnClickListener(this);
        vividButton.setOnClickListener(this);

        partyLayout.setVisibility(View.GONE);
        stereoLayout.setVisibility(View.GONE);

        updateSoundMode();

      }
      // Undoes any dimming left by disableView and refreshes the speaker icons before the battery
      // text is filled in.
      enableView();
      updateBatteryUI(AppState.leftLevel, AppState.rightLevel);
    }
  }

  /**
   * Shows the normal two-speaker icon with reconnect hidden in duo mode, or the right-disabled
   * icon with reconnect visible otherwise; skips before init.
   */
  public void updateSpeakersView()
  {
    if (speakersIcon == null ||
        reconnectButton == null)
    {
      return;
    }

    if (AppState.duoMode)
    {
      speakersIcon.setBackgroundResource(R.drawable.trevolo_normal);
      reconnectButton.setVisibility(View.INVISIBLE);
    }
    else
    {
      speakersIcon.setBackgroundResource(R.drawable.trevolo_right_disable);
      reconnectButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Greys out the whole screen. It switches to the single sound-mode group, unchecks and locks its
   * buttons, hides both play panels and charging images, and dims the sound-mode area; it has no
   * null checks, so init must have run first.
   */
  public void disableView()
  {
    Logger.info(TAG, "disableView: both");
    lrLayout.setVisibility(View.VISIBLE);

    soundModeLayout.findViewById(R.id.sound_mode_duo2).setVisibility(View.GONE);
    soundModeLayout.findViewById(R.id.sound_mode_single2).setVisibility(View.VISIBLE);
    soundModesGroup = (RadioGroup) soundModeLayout.findViewById(R.id.sound_modes_single2);
    pureButton = (RadioButton) soundModesGroup.findViewById(R.id.sound_mode_1);
    warmButton = (RadioButton) soundModesGroup.findViewById(R.id.sound_mode_2);
    vividButton = (RadioButton) soundModesGroup.findViewById(R.id.sound_mode_3);

    pureButton.setOnClickListener(this);
    warmButton.setOnClickListener(this);
    vividButton.setOnClickListener(this);

    // Unchecking all three leaves no sound mode selected until updateSoundMode posts a new check.
    pureButton.setChecked(false);
    warmButton.setChecked(false);
    vividButton.setChecked(false);

    pureButton.setClickable(false);
    warmButton.setClickable(false);
    vividButton.setClickable(false);

    partyLayout.setVisibility(View.GONE);
    stereoLayout.setVisibility(View.GONE);

    partyLayout.setVisibility(View.GONE);
    stereoLayout.setVisibility(View.GONE);

    chargingLeft.setVisibility(View.GONE);
    chargingRight.setVisibility(View.GONE);


    // enableView restores this to full opacity.
    soundModeLayout.setAlpha(0.3f);

    speakersIcon.setBackgroundResource(R.drawable.trevolo_both_disable);
    reconnectButton.setVisibility(View.INVISIBLE);

    pureButton.setTextColor(getResources().getColor(android.R.color.white));
    warmButton.setTextColor(getResources().getColor(android.R.color.white));
    vividButton.setTextColor(getResources().getColor(android.R.color.white));
  }

  /**
   * Reverses the dimming and locking from disableView but does not re-check a sound button, which
   * is left to updateSoundMode; the null check covers calls before init.
   */
  public void enableView()
  {
    Logger.info(TAG, "enableView: E");
    if (soundModeLayout != null)
    {
      soundModeLayout.setAlpha(1.0f);
      pureButton.setClickable(true);
      warmButton.setClickable(true);
      vividButton.setClickable(true);
    }
    updateSpeakersView();
  }


  /**
   * Reflects AppState.playMode on the party/stereo toggle, its highlight and the panels; when not
   * connected nothing changes. Needs twsModeGroup bound by init.
   */
  public void updatePlayMode()
  {
    if (AppState.connected)
    {
      if (AppState.playMode == AppState.PlayMode.Party)
      {
        Logger.info(TAG, "updatePlayMode to mode_party");
        twsModeGroup.check(R.id.mode_party);
        partyModeButton.setTextColor(getResources().getColor(R.color.yellow_highlight));
        stereoModeButton.setTextColor(Color.WHITE);
        partyLayout.setVisibility(View.VISIBLE);
        stereoLayout.setVisibility(View.GONE);
      }
      else
      {
        Logger.info(TAG, "updatePlayMode to mode_stereo");
        twsModeGroup.check(R.id.mode_stereo);
        partyModeButton.setTextColor(Color.WHITE);
        stereoModeButton.setTextColor(getResources().getColor(R.color.yellow_highlight));
        partyLayout.setVisibility(View.GONE);
        stereoLayout.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Checks the button for AppState.soundMode and highlights it; returns when the buttons are not
   * bound yet.
   */
  public void updateSoundMode()
  {

    Logger.info(TAG, "updateSoundMode : " + AppState.soundMode.ordinal());
    if (pureButton == null ||
        warmButton == null ||
        vividButton == null)
    {
      return;
    }

    switch (AppState.soundMode)
    {
      case Pure:
      {
        // The check is posted to the button's queue and so lands after the current pass, while the
        // colors below change at once.
        pureButton.post(new Runnable()
        {
          @Override
          public void run()
          {
            pureButton.setChecked(true);
          }
        });
        break;
      }
      case Warm:
      {

        warmButton.post(new Runnable()
        {
          @Override
          public void run()
          {
            warmButton.setChecked(true);
          }
        });
        break;
      }
      case Vivid:
      {
        vividButton.post(new Runnable()
        {
          @Override
          public void run()
          {
            vividButton.setChecked(true);
          }
        });
        break;
      }
    }
    updateSoundModeColors();
  }

  /**
   * Yellow for the active mode and white for the other two; assumes the buttons are bound.
   */
  private void updateSoundModeColors()
  {
    switch (AppState.soundMode)
    {
      case Pure:
      {
        pureButton.setTextColor(getResources().getColor(R.color.yellow_highlight));
        warmButton.setTextColor(getResources().getColor(android.R.color.white));
        vividButton.setTextColor(getResources().getColor(android.R.color.white));
        break;
      }
      case Warm:
      {
        warmButton.setTextColor(getResources().getColor(R.color.yellow_highlight));
        pureButton.setTextColor(getResources().getColor(android.R.color.white));
        vividButton.setTextColor(getResources().getColor(android.R.color.white));
        break;
      }
      case Vivid:
      {
        vividButton.setTextColor(getResources().getColor(R.color.yellow_highlight));
        pureButton.setTextColor(getResources().getColor(android.R.color.white));
        warmButton.setTextColor(getResources().getColor(android.R.color.white));
        break;
      }
    }
  }

  /**
   * Forwards balance changes to the speaker and ignores fromUser, so programmatic moves are sent
   * too when they change the value.
   */
  private final class SeekBarListener implements SeekBar.OnSeekBarChangeListener
  {

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
      Logger.info(TAG, "onProgressChanged: progress = " + progress);
      // Stores before sending and skips unchanged values: going from 50 to 50 sends nothing, from
      // 50 to 60 stores and sends 60.
      if (progress != AppState.maxVolume)
      {
        AppState.maxVolume = progress;
        listener.setBalance(AppState.maxVolume);
      }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }
  }

  /**
   * The hosting activity must implement SetupListener; anything else fails here with a clearer
   * message.
   */
  @Override
  public void onAttach(Activity activity)
  {
    Logger.info(TAG, "onAttach: E");
    super.onAttach(activity);
    try
    {
      listener = (SetupListener) activity;
    }
    catch (ClassCastException e)
    {
      throw new ClassCastException(activity.toString() + " must implement SetupListener");
    }
  }

  /**
   * Dispatches by view id; the play and sound branches update AppState before calling the listener
   * so the stored state and the command agree.
   */
  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
      case R.id.duo_reconnect:
      {
        Logger.error(TAG, "onClick duo Reconnect");
        showReconnectDialog();
      }
      break;

      // Party gives both speakers full stereo; the command is sent only on a change, but the
      // panels are refreshed on every tap.
      case R.id.mode_party:
      {
        Logger.error(TAG, "onClick sound mode to Party!");
        if (AppState.playMode != AppState.PlayMode.Party)
        {
          AppState.leftChannel = AppState.Channel.STEREO.ordinal();
          AppState.rightChannel = AppState.Channel.STEREO.ordinal();
          AppState.playMode = AppState.PlayMode.Party;
          listener.setPlayMode(AppState.PlayMode.Party);
          partyModeButton.setTextColor(getResources().getColor(R.color.yellow_highlight));
          stereoModeButton.setTextColor(Color.WHITE);
        }
        partyLayout.setVisibility(View.VISIBLE);
        stereoLayout.setVisibility(View.GONE);
      }
      break;

      case R.id.mode_stereo:
      {
        Logger.error(TAG, "onClick sound mode to Stereo!");

        if (AppState.playMode != AppState.PlayMode.Stereo)
        {
          // Stereo splits the channels, LEFT for the left speaker and RIGHT for the right one.
          AppState.leftChannel = AppState.Channel.LEFT.ordinal();
          AppState.rightChannel = AppState.Channel.RIGHT.ordinal();
          AppState.playMode = AppState.PlayMode.Stereo;
          listener.setPlayMode(AppState.PlayMode.Stereo);
          partyModeButton.setTextColor(Color.WHITE);
          stereoModeButton.setTextColor(getResources().getColor(R.color.yellow_highlight));
        }
        partyLayout.setVisibility(View.GONE);
        stereoLayout.setVisibility(View.VISIBLE);

      }
      break;


      // Sound-mode taps always resend, even when the mode is already selected; the radio group
      // itself moves the check.
      case R.id.sound_mode_1:
      {
        AppState.soundMode = AppState.SoundMode.Pure;
        updateSoundModeColors();
        listener.setSoundMode(AppState.SoundMode.Pure);
      }
      break;

      case R.id.sound_mode_2:
      {
        AppState.soundMode = AppState.SoundMode.Warm;
        updateSoundModeColors();
        listener.setSoundMode(AppState.SoundMode.Warm);
      }
      break;
      case R.id.sound_mode_3:
      {
        AppState.soundMode = AppState.SoundMode.Vivid;
        updateSoundModeColors();
        listener.setSoundMode(AppState.SoundMode.Vivid);
      }
      break;

      // Flips the stored 3D flag and sends the new value.
      case R.id.sound3d_switch:
      {
        AppState.threeDEnabled = !AppState.threeDEnabled;
        listener.setSound3d(AppState.threeDEnabled);
      }
      break;

      // Any other id is only logged.
      default:
      {
        Logger.info(TAG, "not implement!!!");
      }
      break;

    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    Logger.info(TAG, "onCreateView: E");
    // init needs rootView, so it runs right after inflation.
    rootView = inflater.inflate(R.layout.fragment_duo_mode2, container, false);
    init();
    return rootView;
  }

  @Override
  public void onDetach()
  {
    Logger.info(TAG, "onDetach: E");
    // The type check avoids a cast failure when an image holds a non-animated drawable.
    if (chargingLeft != null && chargingLeft.getDrawable() instanceof AnimationDrawable)
    {
      ((AnimationDrawable) chargingLeft.getDrawable()).stop();
    }
    if (chargingRight != null && chargingRight.getDrawable() instanceof AnimationDrawable)
    {
      ((AnimationDrawable) chargingRight.getDrawable()).stop();
    }
    // A reconnect countdown still running ends with the fragment, and its dialog closes before the
    // listener is cleared, so neither its Cancel nor Back can reach a null listener.
    if (reconnectTimer != null)
    {
      reconnectTimer.cancel();
    }
    dismissReconnectDialog();
    super.onDetach();
    // Cleared last, after the dialog is gone; being static, this clears it for every instance.
    listener = null;
  }

  @Override
  public void onResume()
  {
    Logger.info(TAG, "onResume: E");
    // Each resume asks the host to re-check the link, relying on onAttach having set listener.
    listener.checkConnection();
    super.onResume();
  }
}
