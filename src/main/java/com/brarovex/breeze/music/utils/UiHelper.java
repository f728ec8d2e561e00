/*
 * Provides static UI helpers for speaker status: alert dialogs, a custom status notification,
 * fragment swaps and checks on Gaia acknowledgements. The two dialog fields remember the last
 * dialog of each kind, so showAlert avoids stacking copies and dismissNotification can close them.
 * showCustomNotification stores the NotificationManager and posts under id 1234, which
 * dismissNotification cancels.
 */
package com.brarovex.breeze.music.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.brarovex.breeze.music.R;
import com.csr.gaia.library.Gaia;
import com.csr.gaia.library.GaiaPacket;

public final class UiHelper {
	public static AlertDialog lowBatteryDialog = null;
	public static AlertDialog disconnectDialog = null;
	
	/**
	 * Set only by showCustomNotification, so dismissNotification cancels nothing until a
	 * notification has been shown.
	 */
	private static NotificationManager notificationManager;
    	
	private static final String tag = UiHelper.class.getSimpleName();
	
	public static void dismissNotification(){
		Logger.info(tag, "dismissNotify...");
		if(notificationManager != null){
			notificationManager.cancel(1234);
		}
		
		if(UiHelper.disconnectDialog != null && UiHelper.disconnectDialog.isShowing()){
			UiHelper.disconnectDialog.dismiss();
		}
		
		if(UiHelper.lowBatteryDialog != null && UiHelper.lowBatteryDialog.isShowing()){
			UiHelper.lowBatteryDialog.dismiss();
		}
	}
	
	/**
	 * source must be a Fragment, or the cast throws ClassCastException. The transaction goes on
	 * the back stack so Back restores the previous screen. commitAllowingStateLoss lets it commit
	 * even after the activity has saved its state, at the cost of losing the change if the
	 * activity is restored.
	 */
	static public void replaceFragment(final Activity activity, final Object source) {
		Logger.info(tag, "replaceFragment: E");
		final FragmentManager fragmentManager = activity.getFragmentManager();		
		final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			
		fragmentTransaction.replace(R.id.fragment_container, (Fragment)source);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commitAllowingStateLoss();
	}
		
	/**
	 * The dialog built here is not stored in lowBatteryDialog, so showAlert and
	 * dismissNotification do not see it. Any failure while building or showing it is logged and
	 * swallowed.
	 */
	public static void showBatteryLowDialog(Activity activity, String message) {
		try {
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final AlertDialog dialog = builder.create();

			View layout = inflater.inflate(R.layout.dialog_battery_low, null);

			((TextView) layout.findViewById(R.id.message)).setText(message);
			((TextView) layout.findViewById(R.id.ok))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (dialog != null) {
								dialog.dismiss();
							}
						}
					});

			dialog.setView(layout);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		} catch (Exception e) {
			Logger.error(tag, "showBatteryLowDialog fail...");
			e.printStackTrace();
		}
	}
	
	@SuppressLint("NewApi")
	public static void showCustomNotification(Activity activity, String text, int iconId, int levelIconId, int value, boolean ongoing, int mode) {
		notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		
		if (notificationManager != null) {
			Logger.info(tag, "showCustomNotify ongoing = "+ongoing);
			
			// If the ongoing flag differs from the one last posted, the old notification is
			// cancelled before the new one goes up. AppState.ongoingNotification keeps that last
			// flag.
			if(ongoing != AppState.ongoingNotification){
				Logger.info(tag, "update notification "+ongoing);
				
                notificationManager.cancel(1234);				
			}
			
			AppState.ongoingNotification = ongoing;
						
			RemoteViews customView = new RemoteViews(activity.getPackageName(), R.layout.custom_notification);
			customView.setTextViewText(R.id.notify_text, text);
			
			if(Build.VERSION.SDK_INT >= 21){
				customView.setTextColor(R.id.notify_text, Color.BLACK);
			}
			else{
				customView.setTextColor(R.id.notify_text, Color.WHITE);
			}
			
			customView.setImageViewResource(R.id.notify_left, iconId);
			
			// Modes 0 and 3 clear the label, while 1 and 2 show the mode digit. Any other mode
			// leaves the label as the layout sets it.
			switch (mode) {
				case 0:
					customView.setTextViewText(R.id.notify_label, "");
					break;
				case 3:
					customView.setTextViewText(R.id.notify_label, "");
					break;
				case 1:
					customView.setTextViewText(R.id.notify_label, String.valueOf(mode));
					break;
				case 2:
					customView.setTextViewText(R.id.notify_label, String.valueOf(mode));
					break;
			}
			
			// A value outside 0 to 100, such as the -1 that AppState starts levels at, hides the
			// percentage view and clears the label, overriding the mode label set above.
			if (value < 0 || value > 100) {
				customView.setViewVisibility(R.id.notify_right, View.GONE);
				customView.setTextViewText(R.id.notify_label, "");
			} else {
				
				// Mode 0 turns red below 20, and other modes below 30. For value 25, mode 0 gives
				// 25 / 20 = 1, so the colour is 0xFF00FF48; mode 1 gives 25 / 10 = 2, so the
				// colour is red.
				if(mode == 0) {
					switch (value / 20) {
					case 0:
						customView.setTextColor(R.id.notify_right, Color.RED);
						break;
					default:
						customView.setTextColor(R.id.notify_right, 0xFF00FF48);
						break;
					}
				}
				else {
					switch (value / 10) {
					case 0:
						customView.setTextColor(R.id.notify_right, Color.RED);
						break;
					case 1:
						customView.setTextColor(R.id.notify_right, Color.RED);
						break;
					case 2:
						customView.setTextColor(R.id.notify_right, Color.RED);
						break;
					default:
						customView.setTextColor(R.id.notify_right, 0xFF00FF48);
						break;
					}
				}
				
				// Puts levelIconId in the top slot of the compound drawables, above the percentage
				// text.
				customView.setTextViewCompoundDrawables(R.id.notify_right, 0, levelIconId, 0, 0);
				customView.setTextViewText(R.id.notify_right, value + "%");
				customView.setViewVisibility(R.id.notify_right, View.VISIBLE);
			}
			
			// Tapping the notification reopens the activity with the intent that launched it.
			// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 1234, so
			// the latest intent is used.
			PendingIntent pendingIntent = PendingIntent.getActivity(activity, 1234, activity.getIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
						
            Notification notification = new Notification.Builder(activity)
                    .setContent(customView)
                    .setOngoing(ongoing)
                    .setSmallIcon(iconId)
                    .setContentIntent(pendingIntent)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .build();


                notificationManager.notify(1234, notification);
		}
	}
	
	/**
	 * When a dialog of the requested type is already showing, the method returns without creating
	 * another. A disconnect alert first closes a showing low battery alert, but a low battery
	 * alert leaves a disconnect alert open, so the disconnect alert takes precedence.
	 */
	public static void showAlert(AppState.AlertType type, Activity activity, String message) {		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		builder.setMessage(message);
		
		switch (type) {
		case Disconnect: {
			
			if(disconnectDialog != null && disconnectDialog.isShowing()){
				return;
			}
			else{
				if(lowBatteryDialog != null && lowBatteryDialog.isShowing()){
					lowBatteryDialog.dismiss();  
				}
				
				builder.setPositiveButton(R.string.prompt_close,
						new DialogInterface.OnClickListener()  {
							@Override
							public void onClick(DialogInterface dialog, int which){
							}
						});
								
				disconnectDialog = builder.create();
				disconnectDialog.show();
			}						
			break;
		}
		case LowBattery: {
			if(lowBatteryDialog != null && lowBatteryDialog.isShowing()){
        		return;
        	}
        	else{
        		builder.setPositiveButton(R.string.prompt_close,
    					new DialogInterface.OnClickListener()  {
    						@Override
    						public void onClick(DialogInterface dialog, int which){
    						}
    					});
        				
        		lowBatteryDialog = builder.create();
        		lowBatteryDialog.show();
        	}    		
    		break;
    	}
    	default: {
			break;
		}
    	}
    }
	
	
	/**
	 * Returns true only for an acknowledgement packet whose status is SUCCESS. A packet that is
	 * not an acknowledgement, or one with any other status, gives false and is logged; a failed
	 * status is logged with the command in hex from Gaia.hexw.
	 */
	public static boolean isAckSuccess(GaiaPacket ack) {
		boolean success = false;
		
		if (!ack.isAcknowledgement()) {
			Logger.error(tag, "the command : " + ack.getCommand() + " is not an acknowledgement");
		} else {
			switch (ack.getStatus()) {
			case SUCCESS:
				success = true;
				break;
			default:
				Logger.error(tag, "Status " + ack.getStatus().toString() + " with the command 0x" + Gaia.hexw(ack.getCommand()));
				break;
			}
		}
		return success;
	}

}
