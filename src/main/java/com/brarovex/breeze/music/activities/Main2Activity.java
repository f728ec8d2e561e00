/*
 * Runs the two-speaker screen of the app. It sends vendor commands over the Gaia link inherited
 * from ModelActivity, decodes replies and event notifications into static AppState fields, and
 * pushes those values into the fragment shown in fragment_container. Link messages arrive through
 * ActivityHandler: PACKET goes to handlePacket and handleNotification, CONNECTED to
 * checkConnection, and DISCONNECTED to onDisconnect. checkConnection registers notifications and
 * starts a 60-second battery polling thread. A second thread alternates left and right battery
 * notifications while paired and in duo mode. Packet handlers call singleFragment and duoFragment
 * directly, so initViews in onCreate must run before any packet is handled.
 */
package com.brarovex.breeze.music.activities;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.brarovex.breeze.music.R;
import com.brarovex.breeze.music.TWSMediaTitle;
import com.brarovex.breeze.music.setup.SetupListener;
import com.brarovex.breeze.music.duo.ui.DuoModeFragment;
import com.brarovex.breeze.music.duo.ui.SettingFragment;
import com.brarovex.breeze.music.duo.ui.SettingFragment2;
import com.brarovex.breeze.music.duo.ui.SetupStep1Fragment;
import com.brarovex.breeze.music.duo.ui.SetupStep2Fragment;
import com.brarovex.breeze.music.duo.ui.SetupStep3Fragment;
import com.brarovex.breeze.music.duo.ui.SingleModeFragment;
import com.brarovex.breeze.music.duo.ui.UserManualFragment;
import com.brarovex.breeze.music.googleAnalytics.AnalyticsApplication;
import com.brarovex.breeze.music.googleAnalytics.EventTracker;
import com.brarovex.breeze.music.utils.AppState;
import com.brarovex.breeze.music.utils.ConnectService;
import com.brarovex.breeze.music.utils.Logger;
import com.brarovex.breeze.music.utils.MessageHub;
import com.brarovex.breeze.music.utils.UiHelper;
import com.csr.gaia.library.Gaia;
import com.csr.gaia.library.GaiaLink;
import com.csr.gaia.library.GaiaPacket;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;

public class Main2Activity extends ModelActivity implements Handler.Callback, View.OnClickListener, SetupListener {

    private static final String TAG = "Main2Activity";
    
    /**
     * Created once in initViews and reused by setConnectionState. Handlers call singleFragment and
     * duoFragment directly, so these must be set before the link delivers packets.
     */
    private SingleModeFragment singleFragment;
    private DuoModeFragment duoFragment;
    private SettingFragment settingFragment;

    private UserManualFragment userManualFragment;
    private SetupStep1Fragment setupFragment;

    /**
     * The title bar lookup can yield null. initViews and setConnectionState both check it before
     * use.
     */
    private TWSMediaTitle titleBar;
    private View progressBar;

    /**
     * Each thread field is null while its thread is stopped. The start methods create a thread
     * only when the field is null, and the stop methods interrupt it and clear the field, so these
     * methods never start a second copy.
     */
    private BatteryQueryThread queryThread;
    private BatteryNotifyThread notifyThread;

    private ImageView rightButton;
    private ImageView leftButton;

    /**
     * Taken from the application in onCreate and passed to every EventTracker call.
     */
    private Tracker analyticsTracker;

	private void showToast(int resId,int duration){
		Toast.makeText(this, resId, duration).show();
	}

    /**
     * Forwards a command id and its int arguments to the link with the vendor constant. For
     * example, sendCommand(721, 1) asks for the battery level of speaker 1.
     */
    private void sendCommand(int commandId, int... payload) {
        gaiaLink.sendCommand(Gaia.VENDOR_CSR, commandId, payload);
    }

    /**
     * Dispatches on the command id. Replies to set commands are only logged. Replies to get
     * commands change state only when UiHelper reports a successful ack. Event notifications go to
     * handleNotification.
     */
    private void handlePacket(Message msg) {
    	GaiaPacket gaiaPacket = (GaiaPacket) msg.obj;
        Gaia.Status packetStatus = gaiaPacket.getStatus();
        switch (gaiaPacket.getCommand()) {
            case 728: // COMMAND_GET_SOUND_MODE
                Logger.info(TAG, "Received \"COMMAND_GET_SOUND_MODE\" packet - status: " + packetStatus);
                if (UiHelper.isAckSuccess(gaiaPacket)) {
                    // Byte 1 is an index into SoundMode.values(). The UI is redrawn only when the
                    // reported mode differs from the stored one, so a repeated identical reply
                    // causes no redraw. Which fragment is redrawn follows AppState.connected.
                    if (AppState.soundMode != AppState.SoundMode.values()[gaiaPacket.getByte(1)]) {
                        AppState.soundMode = AppState.SoundMode.values()[gaiaPacket.getByte(1)];
                        if (AppState.connected) {
                            duoFragment.updateSoundMode();
                        } else {
                            singleFragment.updateSoundMode();
                        }
                    }
                }
                break;
            case 600: // COMMAND_SET_SOUND_MODE
            	Logger.info(TAG, "Received \"COMMAND_SET_SOUND_MODE\" packet - status: " + packetStatus);
                break;
            case Gaia.COMMAND_SET_3D_ENHANCEMENT_CONTROL:
            	Logger.info(TAG, "Received \"COMMAND_SET_3D_ENHANCEMENT_CONTROL\" packet - status: " + packetStatus);
                break;
            case 595: // COMMAND_TWS_UNPAIR
            	Logger.info(TAG, "Received \"COMMAND_TWS_UNPAIR\" status:" + packetStatus);
                if (UiHelper.isAckSuccess(gaiaPacket)) {
                    // A successful unpair ack clears paired and duo state together and shows the
                    // single-speaker fragment. usageMode is set first because setConnectionState
                    // does not store it.
                    AppState.connected = false;
                    AppState.usageMode = AppState.UsageMode.Single;
                    AppState.duoMode = false;
                    setConnectionState(AppState.usageMode);
                }
                break;
            case 592: // COMMAND_SET_TWS_BALANCE
                Logger.info(TAG, "Received \"COMMAND_SET_TWS_BALANCE\" packet - status: " + packetStatus);
                break;
            case 720: // get balance
                if (UiHelper.isAckSuccess(gaiaPacket)) {
                    receiveBalance(gaiaPacket);
                }
                break;
            case 721: // get battery value
                if (UiHelper.isAckSuccess(gaiaPacket))
                    receiveBatteryLevel(gaiaPacket);
                break;
            case 676: // get audio routing
                if (UiHelper.isAckSuccess(gaiaPacket)) {
                    receiveAudioRouting(gaiaPacket);
                }
                break;
            case Gaia.COMMAND_EVENT_NOTIFICATION:
                handleNotification(gaiaPacket);
                break;
            default:
                break;
        }
    }

    /**
     * Byte 1 is the speaker index and byte 2 is the level. The duo view is redrawn only on the
     * speaker 1 reply. askForBatteryLevel sends 0 before 1, so both stored levels are current at
     * that point. Any other speaker index updates nothing but still hides the progress bar, which
     * also clears connecting.
     */
    private void receiveBatteryLevel(GaiaPacket gaiaPacket) {
        int speaker = gaiaPacket.getByte(1);
        int batteryValue = gaiaPacket.getByte(2);
        Logger.info(TAG,String.format("receiveGetBatteryLevel(speaker:%d, battery:%d)",speaker,batteryValue));
        switch (speaker) {
            case 0:
                AppState.leftLevel = batteryValue;
                break;
            case 1:
                AppState.rightLevel = batteryValue;
                duoFragment.updateBatteryUI(AppState.leftLevel,AppState.rightLevel);
                break;
        }

        if (!AppState.connected) { // case of only ONE lefty, speaker is "0"
            singleFragment.updateBatteryUI(AppState.leftLevel);
        }
        
        setProgressVisible(false);
    }

    /**
     * The play mode is derived only when the speaker 1 reply arrives, using the left channel
     * stored from the earlier speaker 0 reply. Both values equal to STEREO's ordinal give Party.
     * Every other combination, such as LEFT with RIGHT or STEREO with RIGHT, gives Stereo.
     */
    private void receiveAudioRouting(GaiaPacket gaiaPacket) {
        int speaker = gaiaPacket.getByte(1);
        int audioRouting = gaiaPacket.getByte(2);
        switch (speaker) {
            case 0:
                AppState.leftChannel = audioRouting;
                break;
            case 1:
                AppState.rightChannel = audioRouting;
                if (AppState.leftChannel == AppState.Channel.STEREO.ordinal() && AppState.rightChannel == AppState.Channel.STEREO.ordinal())
                    AppState.playMode = AppState.PlayMode.Party;
                else
                    AppState.playMode = AppState.PlayMode.Stereo;

                Logger.info(TAG, String.format("receiveAudioRouting SoundMode = %s", AppState.playMode.name()));
                duoFragment.updatePlayMode();
                
                break;
            default:
                break;
        }
    }

    /**
     * Byte 2 is stored as maxVolume and sent to the duo balance control. The speaker byte is only
     * logged.
     */
    private void receiveBalance(GaiaPacket gaiaPacket) {
        int speaker = gaiaPacket.getByte(1);
        AppState.maxVolume = gaiaPacket.getByte(2);
        Logger.info(TAG, "receiveBalanceValue speaker = " + speaker + ",balance = " + AppState.maxVolume);
        duoFragment.setBalanceValue(AppState.maxVolume);
    }

    /**
     * Called for SOUND_ENHANCE events. It stores the 3D flag reported by the device rather than
     * the value requested in setSound3d.
     */
    private void receive3dEnhancement(boolean enabled) {
        AppState.threeDEnabled = enabled;
        Logger.info(TAG, "receive3dEnhancement s3D = " + AppState.threeDEnabled);
        // The flag is always stored, but the duo view is redrawn only while paired and not in duo
        // mode. SOUND_ENHANCE is registered only in that same state in checkConnection.
        if (!AppState.duoMode && AppState.connected) {
            duoFragment.updateSpeakersView();
        }
    }
    
    /**
     * The shown fragment is read before the switch. That lets TWS_PAIRED and TWS_CONNECTED update
     * state but skip fragment changes while SetupStep2Fragment is on screen. For each event,
     * payload byte 1 carries the value, and boolean events compare it with 1.
     */
    private void handleNotification(GaiaPacket packet) {
    	boolean notifyValue;
    	Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
    	Logger.info(TAG, String.format("handleNotification(packet.getEvent(): %s)",packet.getEvent().name()));
        switch (packet.getEvent()) {
			case SLAVE_READY:
                // When the second speaker reports ready, both battery levels are requested. If the
                // duo reconnect dialog is showing, its timer is cancelled and onFinish is called
                // directly to end the wait at once.
                notifyValue = packet.getPayload()[1] == 1;
                Logger.info(TAG, String.format("receive SLAVE_READY is %s",notifyValue));
                if (notifyValue) {
                    askForBatteryLevel();
                    if((duoFragment.reconnectDialog!=null)&&(duoFragment.reconnectDialog.isShowing())){
                        duoFragment.reconnectTimer.cancel();
                        duoFragment.reconnectTimer.onFinish();
                    }
                }
                break;
            case TWS_CHARGE_STATUS:
                // Only the charging flag changes here. Levels are redrawn with their stored values
                // so the fragment can show the new charge state.
                notifyValue = packet.getPayload()[1] == 1;
                AppState.twsCharging = notifyValue;
            	if (!AppState.connected) {
            		singleFragment.updateBatteryUI(AppState.leftLevel);
            	} else {
            		duoFragment.updateBatteryUI(AppState.leftLevel,AppState.rightLevel);
            	}
            	break;
			case CHARGE_STATUS:
				notifyValue = packet.getPayload()[1] == 1;
				AppState.charging = notifyValue;
                if (!AppState.connected) {
                    singleFragment.updateBatteryUI(AppState.leftLevel);
				} else {
					duoFragment.updateBatteryUI(AppState.leftLevel,AppState.rightLevel);
				}
				break;
			case TWS_ROUTING:
					// Routing is applied only in duo mode. Routing 0 sets both channels to STEREO
					// and Party. Routing 1 or 2 sets LEFT/RIGHT and Stereo. Any other value leaves
					// the channels as they were but still redraws the play mode.
					byte routing = packet.getPayload()[1];
					Logger.info(TAG, String.format("receive TWS_ROUTING routing:%d",routing));
					if(AppState.duoMode){
						switch (routing) {
						case 0://STEREO
							AppState.leftChannel =  AppState.Channel.STEREO.ordinal();
							AppState.rightChannel =   AppState.Channel.STEREO.ordinal();
                            AppState.playMode = AppState.PlayMode.Party;
							break;
						case 1:
						case 2:
							AppState.leftChannel =  AppState.Channel.LEFT.ordinal();
	                        AppState.rightChannel =   AppState.Channel.RIGHT.ordinal();
                            AppState.playMode = AppState.PlayMode.Stereo;
							break;
						default:
							break;
						}
	                    duoFragment.updatePlayMode();
					}
				break;
            case TWS_PAIRED:
                // AppState.paired keeps the last announced state, so the toast appears only on a
                // change. A repeated event with the same value switches the fragment again without
                // a toast. On unpair, maxVolume is reset to 12 before the single-speaker fragment
                // is shown.
                notifyValue = packet.getPayload()[1] == 1;
                Logger.info(TAG, String.format("receive TWS_PAIRED is %s",notifyValue));
                AppState.connected = notifyValue;
				AppState.usageMode = notifyValue? AppState.UsageMode.Duo : AppState.UsageMode.Single;
                if(!(fragment instanceof SetupStep2Fragment)){
	                if(AppState.connected){
	                	setConnectionState(AppState.UsageMode.Duo);
	            		if(AppState.paired != AppState.connected){
	            			showToast(R.string.duo_paired, Toast.LENGTH_LONG);
	            			AppState.paired = AppState.connected;
	            		}
	                } else{
	                	AppState.maxVolume = 12;
						setConnectionState(AppState.UsageMode.Single);
	            		
	            		if(AppState.paired != AppState.connected){
	            			showToast(R.string.duo_unpaired, Toast.LENGTH_LONG);
	            			AppState.paired = AppState.connected;
	            		}
	                }
                }
                break;
            case TWS_CONNECTED:
                notifyValue = packet.getPayload()[1] == 1;
                Logger.info(TAG, String.format("receive TWS_CONNECTED is %s",notifyValue));
				// duoMode is always stored. Outside setup step 2, true reinitialises the duo view
				// and starts the notification thread. False reinitialises the duo view only while
				// still paired, and stops the thread.
				AppState.duoMode = notifyValue;
                if(!(fragment instanceof SetupStep2Fragment)){
					if (AppState.duoMode ) {
						duoFragment.init();
					    startBatteryNotify();
					}
                     else{
                        if (AppState.connected)
                            duoFragment.init();
                        stopBatteryNotify();
					}
                }
				break;
            case SOUND_ENHANCE:
                notifyValue = packet.getPayload()[1] == 1;
                Logger.info(TAG,  String.format("receive SOUND_ENHANCE is %s",notifyValue));
                receive3dEnhancement(notifyValue);
                
                break;
			case SOUND_MODE_EVENT:
				// Unlike the COMMAND_GET_SOUND_MODE reply path, this event stores the mode and
				// redraws without comparing it to the stored mode.
				byte mode = packet.getPayload()[1];
                Logger.info(TAG,  String.format("receive SOUND_MODE_EVENT is %d",mode));
                AppState.soundMode = AppState.SoundMode.values()[mode];
                if (AppState.connected) {
                    duoFragment.updateSoundMode();
                } else {
                    singleFragment.updateSoundMode();
                }
                break;        
			case TWS_BALANCE:
				// Only handled in duo mode. The right speaker's value is used as is. A left value
				// is mirrored around 24: speaker 0 with balance 20 gives |24 - 20| = 4, and
				// balance 30 gives 6.
				if(AppState.duoMode){
					byte speaker = packet.getPayload()[1];
					byte balance = packet.getPayload()[2];
					Logger.info(TAG,String.format("receive TWS_BALANCE(speaker:%d,balance:%d)",speaker,balance));
					if(speaker == 1){//Right
						AppState.maxVolume = balance;
					}else{//left
						AppState.maxVolume = Math.abs(24 - balance);
					}
					duoFragment.setBalanceValue(AppState.maxVolume);
				}
				break;
			default:
				break;
        }
    }
    
 // send out queries for battery value
    private class BatteryQueryThread extends Thread {

        /**
         * Cleared only by the thread itself. stopQueryBatteryValue ends the loop by interrupting
         * the thread. An interrupt during askForBatteryLevel leaves the interrupt status set, so
         * the next sleep throws at once.
         */
        private boolean running = true;

        /**
         * Queries immediately on start, then every 60 seconds, skipping any round in which the
         * link is down.
         */
        @Override
        public void run() {
            while (running) {
                try {
                	if(gaiaLink.isConnected()){
                		askForBatteryLevel();
                	}
                    Thread.sleep(60000); // 60 seconds
                } catch (InterruptedException e) {
                    running = false;
                    Logger.error(TAG,"batteryQueryThread was interrupted");
                }
            }
        }
    }

    /**
     * Posts a notification every 3 seconds, only while paired and in duo mode, alternating between
     * the left level with id 1 and the right level with id 2. showDuoInfo flips only when a
     * notification is posted. The first post comes after the first sleep: left at 3 s, right at 6
     * s, left at 9 s.
     */
    private class BatteryNotifyThread extends Thread {
        private boolean running = true;
        private boolean showDuoInfo = true;

        @Override
        public void run() {
            while (running) {
                try {
                	
                    Thread.sleep(3000);
                    if ((AppState.connected) && (AppState.duoMode)) {
                    	
                        // change notification content for left & right alternative
                        if (showDuoInfo) {
                            UiHelper.showCustomNotification(duoFragment.getActivity(), 
                            		getResources().getString(R.string.app_name) + " 2 " + getResources().getString(R.string.notify_connected), 
                            		duoFragment.connectIcon, 
                            		duoFragment.leftNotifyDrawable, 
                            		AppState.leftLevel, 
                            		true,
                            		1);
                        } else {
                        	UiHelper.showCustomNotification(duoFragment.getActivity(), 
                        			getResources().getString(R.string.app_name) + " 2 " + getResources().getString(R.string.notify_connected), 
                        			duoFragment.connectIcon, 
                        			duoFragment.rightNotifyDrawable, 
                        			AppState.rightLevel, 
                        			true,
                        			2);
                        }

                        showDuoInfo = !showDuoInfo;	// toggle left & right for every interval
                    }
                } catch (InterruptedException e) {
                    running = false;
                    Logger.error(TAG,"batteryNotifyThread was interrupted");
                }
            }
        }
    }

    /**
     * Does nothing if a polling thread already exists, so repeated checkConnection calls do not
     * stack threads.
     */
    private void startQueryBatteryValue() {
        if (queryThread == null) {
            Logger.error(TAG, "startQueryBatteryValue...E");
            queryThread = new BatteryQueryThread();
            queryThread.start();
        }
    }

    /**
     * Interrupts the thread and drops the reference, so the next start creates a new thread.
     */
    private void stopQueryBatteryValue() {
        if (queryThread != null) {
            Logger.error(TAG, "stopQueryBatteryValue...E");
            queryThread.interrupt();
            queryThread = null;
        }
    }

    /**
     * Called from checkConnection and from the TWS_CONNECTED handler, and guarded the same way as
     * startQueryBatteryValue.
     */
    private void startBatteryNotify() {
        if (notifyThread == null) {
            Logger.error(TAG,"startBatteryNotify...E");
            notifyThread = new BatteryNotifyThread();
            notifyThread.start();
        }
    }

    private void stopBatteryNotify() {
        if (notifyThread != null) {
            Logger.error(TAG,"stopBatteryNotify...E");
            notifyThread.interrupt();
            notifyThread = null;
        }
    }

    /**
     * Closes any shared disconnect alert, shows the progress bar and calls connectDevice. Callers
     * start this only when connecting is false. setProgressVisible(false) is what clears
     * connecting afterwards.
     */
    private synchronized void startReconnect() {
        Logger.error(TAG,"startReconnect...");
        if(UiHelper.disconnectDialog!=null){
			if(UiHelper.disconnectDialog.isShowing())
				UiHelper.disconnectDialog.dismiss();
		}
        setProgressVisible(true);
        connectDevice();
    }

    /**
     * The title buttons are looked up inside the title bar and only when it exists. The progress
     * bar must be found here before setProgressVisible is called.
     */
    private void initViews() {
    	
        singleFragment = SingleModeFragment.newInstance();
        duoFragment = DuoModeFragment.newInstance();
        settingFragment = SettingFragment.newInstance();

        userManualFragment = UserManualFragment.newInstance();
        setupFragment = SetupStep1Fragment.newInstance();
        
        titleBar = (TWSMediaTitle) findViewById(R.id.tws_mediaTitle);

        if (titleBar != null) {
        	leftButton = (ImageView) titleBar.findViewById(R.id.title_bar_left);
        	rightButton = (ImageView) titleBar.findViewById(R.id.title_bar_right);
        	leftButton.setOnClickListener(this);
            rightButton.setOnClickListener(this);
        }
        
        progressBar = findViewById(R.id.l_progress_bar);
    }

    /**
     * When not paired, only speaker 0 is asked. When paired, speaker 0 is asked before speaker 1
     * because receiveBatteryLevel redraws the duo view on the speaker 1 reply.
     */
    private void askForBatteryLevel() {
        Logger.info(TAG,"askForBatteryLevel : E");
        if (!AppState.connected) {   // for single left mode 
            sendCommand(721,0);
        } else {
            sendCommand(721, 0);
            sendCommand(721, 1);
        }
    }

    /**
     * Keyed on duoMode rather than on pairing. Asking speaker 0 first matters because
     * receiveAudioRouting combines the stored left channel with the speaker 1 reply.
     */
    private void askForAudioRouting() {
        Logger.info(TAG,"askForAudioRouting : E");
        if (!AppState.duoMode) {
        	sendCommand(676, 0);
        } else {
        	sendCommand(676, 0);
        	sendCommand(676, 1);
        }
    }

    /**
     * Carries no payload. The reply is handled as command 728 in handlePacket.
     */
    private void askForSoundMode() {
    	sendCommand(728);
    }

    /**
     * Acts only while ConnectService reports the app in the foreground. On the settings and setup
     * screens, it only returns to the main fragment for the current pairing state. Otherwise it
     * ends any reconnect wait, shows the disconnect alert, resets both battery levels to -1,
     * disables the active view, clears duoMode and stops both threads.
     */
    private void onDisconnect() {
    	Logger.error(TAG,"onDisconnect");
        if (ConnectService.getInstance().isAppForeground()) {
        	Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        	if(!(fragment instanceof SettingFragment)
        			&&!(fragment instanceof SetupStep1Fragment)
        			&&!(fragment instanceof SetupStep2Fragment)
        			&&!(fragment instanceof SetupStep3Fragment)
        			&&!(fragment instanceof SettingFragment2)){
		            if((duoFragment.reconnectDialog!=null)&&(duoFragment.reconnectDialog.isShowing())){
		                duoFragment.reconnectTimer.cancel();
		                duoFragment.reconnectTimer.onFinish();
		                // If the link is still up after the reconnect wait is forced to end, the
		                // device is told to stop connecting.
		                if(gaiaLink.isConnected()){
		                	cancelReconnect();
		                }
		            }
		            String name = String.format(getResources().getString(R.string.disconnect), "2");
		            UiHelper.showAlert(AppState.AlertType.Disconnect,this,name);

                    AppState.leftLevel = -1;
                    AppState.rightLevel = -1;
                    // Only Single and Duo have a view to disable. Other usage modes skip this
                    // step.
                    switch (AppState.usageMode) {
                        case Single:
                            singleFragment.updateBatteryUI(AppState.leftLevel);
                            singleFragment.disableView();
                            break;
                        case Duo:
                            duoFragment.updateBatteryUI(AppState.leftLevel,AppState.rightLevel);
                            duoFragment.disableView();
                            break;
                    }

                    AppState.duoMode = false;
                    stopQueryBatteryValue();
                    stopBatteryNotify();
                    // Removing the right title button's listener blocks opening Settings while
                    // disconnected. checkConnection sets it again once connected.
                    rightButton.setOnClickListener(null);
        	}else{
        		if (AppState.connected) {
                    setConnectionState(AppState.UsageMode.Duo);
                } else {
                    setConnectionState(AppState.UsageMode.Single);
                }
        	}
        }
    }

	@Override
	public void unpairDevice() {
		Logger.info(TAG, "sendUnpairSpeaker: E");
		// Only sends the request. State is reset in handlePacket when the 595 reply acks
		// successfully.
		sendCommand(595);
	}

	@Override
	public void setBalance(int balance) {
		Logger.info(TAG, "sendBalanceValue: value = " + balance);
		if(gaiaLink.isConnected()){
			sendCommand(592, 1,balance);
		}
	}

    /**
     * Swaps the fragment and sets the title bar mode. It does not write AppState.usageMode, so
     * callers that change modes store that value themselves.
     */
    @Override
    public void setConnectionState(AppState.UsageMode usageMode) {
    	switch (usageMode) {
    	case Single:
			UiHelper.replaceFragment(this, singleFragment);
			break;
        case Duo:
			UiHelper.replaceFragment(this, duoFragment);
            break;
        case Setting:
			UiHelper.replaceFragment(this, settingFragment);
            break;
        case UserManual:
			UiHelper.replaceFragment(this, userManualFragment);
            break;
        case Setup:
			UiHelper.replaceFragment(this, setupFragment);
            break;
		}
    	if (titleBar != null) {
				titleBar.setMode(usageMode);
        }
    }
    
    /**
     * Sends command 548 once per speaker with the channel ordinal, speaker 0 before speaker 1.
     * AppState.playMode is not changed here. It is set when TWS_ROUTING events or audio routing
     * replies arrive. Modes other than Party and Stereo send nothing.
     */
    @Override
    public void setPlayMode(AppState.PlayMode playMode) {
		Logger.info(TAG, "sendSoundMode: mode = " + playMode);
		if(gaiaLink.isConnected()){
			switch (playMode) {
	    		case Party:
	    			sendCommand(548, 0, AppState.Channel.STEREO.ordinal());
	    			sendCommand(548, 1, AppState.Channel.STEREO.ordinal());
					EventTracker.trackDuoModeParty(analyticsTracker);
	    			break;
	    		case Stereo:
	    			// Left
	    			sendCommand(548, 0, AppState.Channel.LEFT.ordinal());
	    			// Right
	    			sendCommand(548, 1, AppState.Channel.RIGHT.ordinal());
					EventTracker.trackDuoModeStereo(analyticsTracker);
					break;
	        	default:
	                Logger.info(TAG, "not implement!!!");
	    	        break;
			}
		}
    }

    /**
     * Sends command 600 with the mode ordinal, then reads the mode back with 728. State and UI
     * change only when that reply reports a different mode.
     */
    @Override
    public void setSoundMode(AppState.SoundMode soundMode) {
    	sendCommand(600, soundMode.ordinal());
    	askForSoundMode();
    }

    /**
     * The progress bar is found in initViews, so this must not run before onCreate completes.
     */
    public void setProgressVisible(boolean enabled) {
        int visibility = enabled ? View.VISIBLE : View.GONE;
        progressBar.setVisibility(visibility);
        if(!enabled){
        	// Hiding the progress bar clears connecting, which lets handleMessage and
        	// checkConnection start a new reconnect.
        	connecting = false;
        }
    }

	/**
	 * Each call makes a new handler that holds the activity only through a weak reference.
	 * Messages that arrive after the activity is collected are dropped, apart from the
	 * ConnectService flags set on DISCONNECTED.
	 */
	@Override
	protected Handler getReceiveHandler() {
		return new ActivityHandler(this);
	}
	
 // play the test tone on the given speaker
 	@Override
 	public void playTestTone(int speaker) {
 		// Sends command 594 with the speaker index as its only argument, without checking the
 		// link.
 		Logger.info(TAG, "sendSoundTest... speaker:" + speaker);
 			sendCommand(594, speaker);
 	}
 	
 	/**
     * Enable/Disable 3D Virtualisation
     */
	@Override
    public void setSound3d(boolean enable) {
        Logger.info(TAG, "send3dEnhancement: enable = " + enable);
        if(gaiaLink.isConnected()){
        	gaiaLink.set3dEnhancementControl(enable);
            EventTracker.trackThreeD(analyticsTracker);
        }
    }

	/**
	 * onSetupStarted and onSetupFinished send 596 and 597 as a start/stop pair.
	 */
	@Override
	public void onSetupStarted() {
		Logger.info(TAG, "sendStartInquire");
        sendCommand(596);
	}
	@Override
	public void onSetupFinished() {
        Logger.info(TAG, "sendStopInquire");
        sendCommand(597);
	}
	/**
	 * startDuoReconnect and cancelReconnect send 598 and 599 as a pair. onDisconnect uses
	 * cancelReconnect.
	 */
	@Override
	public void startDuoReconnect() {
		Logger.info(TAG, "sendStartConnect");
        sendCommand(598);
	}
	@Override
	public void cancelReconnect() {
		Logger.info(TAG, "sendStopConnect");
        sendCommand(599);
	}
	
	/**
	 * For this device model, a device that is not found leads to onDisconnect. A found device
	 * whose link is down, with no connect in progress, leads to startReconnect. Otherwise polling
	 * starts, notifications are registered and the view is enabled. The two other models start
	 * their own activity and finish this one.
	 */
	@Override
	public void checkConnection() {
		Logger.info(TAG, AppState.deviceModel.ordinal()+"");
		if(AppState.deviceModel!=AppState.DeviceModel.treVolo_S && AppState.deviceModel!=AppState.DeviceModel.treVolo){
			Logger.info(TAG, String.format("getInfo: sA2dpConnected = %s,mGaiaLink.isConnected = %s,mIsConnecting = %s ", ConnectService.deviceFound,gaiaLink.isConnected(),connecting));
	        if (!ConnectService.deviceFound) {
	        	Logger.error(TAG, "Device is not Connected...");
	        	onDisconnect();
	        } else if ((!gaiaLink.isConnected()) && (!connecting)) {
	        	startReconnect();
	        } else {
				Logger.info(TAG, "getInfo: Consts.sIsDuo = " + AppState.connected);
	        	// ask for battery level
				startQueryBatteryValue();

				registerNotifications();
	            
	        // Paired speakers also get the four TWS events. SOUND_ENHANCE is added only outside
	        // duo mode. In duo mode, the notification thread starts and audio routing is read
	        // instead.
	        if (AppState.connected) {
	            	duoFragment.enableView();
	            	
	                gaiaLink.registerNotification(Gaia.EventId.SLAVE_READY);
	                gaiaLink.registerNotification(Gaia.EventId.TWS_ROUTING);
	                gaiaLink.registerNotification(Gaia.EventId.TWS_BALANCE);
	                gaiaLink.registerNotification(Gaia.EventId.TWS_CHARGE_STATUS);
	                
	                if (AppState.duoMode) {
                            startBatteryNotify();
	                    	askForAudioRouting();
	                } else {
                            gaiaLink.registerNotification(Gaia.EventId.SOUND_ENHANCE);
	                }
	            } else {
	            	singleFragment.enableView();
	                
	                gaiaLink.registerNotification(Gaia.EventId.SOUND_ENHANCE);
	            }
	        
	            // Restores the listeners that onDisconnect removes from the right button.
	            leftButton.setOnClickListener(this);
	            rightButton.setOnClickListener(this);
	        }
		}else if(AppState.deviceModel==AppState.DeviceModel.treVolo_S){
			startActivity(new Intent(this,SMainActivity.class));
			finish();
		} else if (AppState.deviceModel==AppState.DeviceModel.treVolo){
			startActivity(new Intent(this,MainActivity.class));
			finish();
		}
	}

	/**
	 * Static, with a weak reference, so queued link messages do not keep a finished activity
	 * alive.
	 */
	private static class ActivityHandler extends Handler{
		final WeakReference<Main2Activity> activityRef;
		
		public ActivityHandler(Main2Activity activity){
			activityRef = new WeakReference<Main2Activity>(activity);
		}
		
		@Override
        public void handleMessage(Message msg) {
			Main2Activity activity = activityRef.get();
			// msg.what is mapped to a GaiaLink message type. Only PACKET, CONNECTED and
			// DISCONNECTED are acted on.
			switch (GaiaLink.Message.valueOf(msg.what)) {
			case PACKET:
				if(activity!=null){
					activity.handlePacket(msg);
				}
				break;
			case DISCONNECTED:
				Logger.error(TAG, "DISCONNECTED");
                // These shared flags change even when the activity is gone, so other code sees the
                // device as lost.
                ConnectService.deviceFound = false;
                ConnectService.gaiaBusy = true;
				if(activity!=null){
					activity.onDisconnect();
				}
				break;
			case CONNECTED:
				Logger.info(TAG, "CONNECTED");
				if(activity!=null){
					activity.checkConnection();
				}
				break;
			default:
				break;
			}
        }
	}
	
	 /**
	  * Receives messages through MessageHub, registered in onCreate. Message 2 starts a reconnect
	  * only when the link is down and no connect is in progress. Returning false means, under the
	  * Handler.Callback contract, that the message is not marked as handled.
	  */
	 @Override
 	public boolean handleMessage(Message msg) {
         switch (msg.what) {
             case 2: // start reconnect
             	Logger.error(TAG, "MSG_START_RECONNECT");
         			if(!gaiaLink.isConnected()&&(!connecting)){
         		    	startReconnect();
         		    }
         		break;
             default:
                 break;
         }
         return false;
     }
     
 	/**
 	 * Settings, manual and setup steps 1 and 3 return to the main fragment for the current pairing
 	 * state. Setup step 2 goes back to the first setup screen. Any other fragment uses the default
 	 * back handling.
 	 */
 	@Override
 	public void onBackPressed() {
 		Logger.verbose(TAG, "onBackPressed !!!");
 		Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
     	if(fragment instanceof SettingFragment
     			||fragment instanceof UserManualFragment
     			||fragment instanceof SetupStep1Fragment
     			||fragment instanceof SetupStep3Fragment
     			||fragment instanceof SettingFragment2){
    		if (AppState.connected) {
                setConnectionState(AppState.UsageMode.Duo);
            } else {
                setConnectionState(AppState.UsageMode.Single);
            }
        }else if(fragment instanceof SetupStep2Fragment){
        	setConnectionState(AppState.UsageMode.Setup);
        }else{
            super.onBackPressed();
        }
         
 	}

	/**
	 * The left button opens the user manual from the main screens and acts as back on the Setting
	 * and UserManual screens. The right button always opens Settings. Both decisions read
	 * AppState.usageMode.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
	        case R.id.title_bar_left:
	  		  switch (AppState.usageMode) {
	  		  		case Single:
	  		  		case Duo:
                        setConnectionState(AppState.UsageMode.UserManual);
						EventTracker.trackHelp(analyticsTracker);
	  		  			break;
	  		  		case Setting:
	  		  		case UserManual:
	  		  			onBackPressed();
	  		  			break;
	  		  		default:
	  	  		  		break;
	  		  }
	          break;
	      	case R.id.title_bar_right:
				setConnectionState(AppState.UsageMode.Setting);
				EventTracker.trackSettings(analyticsTracker);
	          break;
	      	default:
	            Logger.info(TAG, "not implement!!!");
	          break;
		}
	}
	
	/**
	 * Maps a secondary usage mode back to Duo or Single by pairing state. The next
	 * setConnectionState(AppState.usageMode), as in onResumeFragments, then shows the main
	 * fragment.
	 */
	@Override
 	public void onConfigurationChanged(Configuration newConfig) {
 		super.onConfigurationChanged(newConfig);
 		Logger.info(TAG, "onConfigurationChanged");
 		if(AppState.usageMode == AppState.UsageMode.Setting
				|| AppState.usageMode == AppState.UsageMode.Setup
				|| AppState.usageMode == AppState.UsageMode.UserManual){
			if(AppState.connected){
				AppState.usageMode = AppState.UsageMode.Duo;
            }else{
            	AppState.usageMode = AppState.UsageMode.Single;
            }
 		}
 	}
 	
	/** Called when the activity is first created. */
 	@Override
     protected void onCreate(Bundle savedInstanceState) {
         // The MessageHub callback registered here is removed in onDestroy. initViews must finish
         // before any link packet is handled.
         Logger.info(TAG, "onCreate: E");
         super.onCreate(savedInstanceState);
 		setContentView(R.layout.activity_tws_main);
		MessageHub.getInstance().addCallback(this);
 		initViews();
		// Obtain the shared Tracker instance.
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		analyticsTracker = application.getTracker();
     }
 	
 	/**
 	 * Removes the callback added in onCreate so MessageHub no longer delivers to this activity.
 	 */
 	@Override
 	protected void onDestroy() {
 		super.onDestroy();
 		Logger.info(TAG, "onDestroy: E");
 		MessageHub.getInstance().removeCallback(this);
 	}
 	
 	/**
 	 * Cancels notifications through the superclass while the activity is paused.
 	 */
 	@Override
	protected void onPause() {
 		super.onPause();
 		Logger.info(TAG, "onPause: E");
 		cancelNotifications();
	}
 	
 	
 	/**
 	 * Registers notifications again and redraws the fragment for the stored usage mode on each
 	 * resume.
 	 */
 	@Override
 	protected void onResumeFragments() {
 		Logger.info(TAG, "onResumeFragments: sMode = " + AppState.usageMode.name());
         super.onResumeFragments();

         Logger.info(TAG, "sIsDuo : " + AppState.connected + ", sSlaveConnected : " + AppState.duoMode);

         registerNotifications();
        
         setConnectionState(AppState.usageMode);
 	}
 	
 	/**
 	 * Removes the status notification and stops both threads. checkConnection and the
 	 * TWS_CONNECTED event start them again.
 	 */
 	@Override
 	protected void onStop() {
 		super.onStop();
 		Logger.info(TAG, "onStop");

 		UiHelper.dismissNotification();
 		
 		// release background thread
 		stopQueryBatteryValue();
 		stopBatteryNotify();
 	}
}
