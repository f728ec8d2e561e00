/*
 * Runs in the background to find a connected treVolo speaker over A2DP and keep the Gaia control
 * link in step with it. onCreate registers for Bluetooth state broadcasts and binds to A2DP: on
 * API 17 and later through an explicit IBluetoothA2dp intent, and before that through a profile
 * proxy. When the binding connects, selectBondedDevice picks the speaker, message 1 goes to
 * MessageHub, and CheckA2dpThread starts polling every three seconds. Bluetooth turning off, or
 * onDestroy, tears down the binding and the thread; Bluetooth turning on binds again. The found
 * device, deviceFound and AppState.deviceModel are static state shared with the rest of the app.
 */
package com.brarovex.breeze.music.utils;

import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.IBluetoothA2dp;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.brarovex.breeze.music.receiver.BluetoothStateReceiver;
import com.csr.gaia.library.GaiaLink;

import java.util.List;
import java.util.Set;

public class ConnectService extends Service implements BluetoothStateReceiver.BluetoothStateListener{
    private static final String tag = ConnectService.class.getSimpleName();

    private static ConnectService instance = null;

    public static BluetoothAdapter bluetoothAdapter;
    /**
     * The application context, set in onCreate and used by isAppForeground for the activity
     * manager and the package name.
     */
    private static Context ctx;
    /**
     * Holds the result of the last selectBondedDevice scan. It is reset to false when a scan finds
     * no connected speaker or when the polling thread is interrupted.
     */
    public static boolean deviceFound = false;
    /**
     * While this is true, the polling thread does not post message 2. The thread clears it
     * whenever no speaker is found.
     */
    public static boolean gaiaBusy = false;
    public static BluetoothDevice device;
    /**
     * Static, so only one polling thread runs across both binding paths. It is started only when
     * null and set back to null on unbind.
     */
    public static CheckA2dpThread checkThread;
    GaiaLink gaiaLink;

    private BluetoothA2dp a2dpProfile = null;
    private static IBluetoothA2dp a2dpService = null;
    private boolean a2dpBound = false;

    private BroadcastReceiver stateReceiver;

    public static synchronized ConnectService getInstance() {
        if (instance == null) {
            synchronized (ConnectService.class) {
                if (instance == null) {
                    instance = new ConnectService();
                }
            }
        }

        return instance;
    }
    

    
    /**
     * Turns an implicit service intent into an explicit one by looking up which installed service
     * answers it. It returns null unless exactly one service matches, so zero matches and two
     * matches both give null. Callers must check for null before binding.
     */
    public static Intent toExplicitIntent(Context context, Intent implicitIntent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        

        if (null == resolveInfo || resolveInfo.size() != 1) {
        	return null;
        }

        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);

        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);
        
        
        return explicitIntent;
    }



    /**
     * Connection used on API 17 and later. Once bound, it selects the speaker, posts message 1 and
     * starts the polling thread only if checkThread is null, so a reconnect while a thread exists
     * reuses that thread.
     */
    private final ServiceConnection a2dpConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.error(tag, "onServiceConnected, bind A2dpService success");
            // Must be assigned before selectBondedDevice runs, because that method asks this
            // interface for each device's connection state.
            a2dpService = IBluetoothA2dp.Stub.asInterface(service);

            try {
                device = selectBondedDevice();
                Logger.error(tag, "onServiceConnected, mDevice = "+device);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            MessageHub.getInstance().sendEmptyMessage(1);


            if(checkThread == null) {
                checkThread = new CheckA2dpThread();
                checkThread.start();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.error(tag, "onServiceDisconnected, unBind A2dpService");
            a2dpService = null;
        }
    };
    /**
     * Listener used before API 17. It does the same work as the binder connection but keeps the
     * BluetoothA2dp proxy instead.
     */
    private final BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Logger.verbose(tag, "onServiceConnected, bind A2dpService success");
            a2dpProfile = (BluetoothA2dp) proxy;

            try {
                device = selectBondedDevice();
                Logger.error(tag, "onServiceConnected, mDevice = "+device);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            MessageHub.getInstance().sendEmptyMessage(1);

            if(checkThread == null) {
                checkThread = new CheckA2dpThread();
                checkThread.start();
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            Logger.verbose(tag, "onServiceDisconnected, unBind A2dpService");
            a2dpProfile = null;
        }
    };

    @Override
    public void onCreate() {
    	super.onCreate();
        Logger.error(tag, "onCreate() executed");
        stateReceiver = new BluetoothStateReceiver(this);
        
        final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(stateReceiver, filter);
        
        // Must be set before the polling thread first calls isAppForeground.
        ctx = getApplicationContext();

        // Get access to the BluetoothAdapter
        if (Build.VERSION.SDK_INT >= 18){
            bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        }
        else{
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        bindToA2dpService();

        // Assigned after bindToA2dpService. This ordering works because bindService callbacks
        // arrive on the main thread only after onCreate returns, and the thread that uses gaiaLink
        // is started from those callbacks.
        gaiaLink = GaiaLink.getInstance();

    }
    
    @Override
    public void onDestroy() {
    	
    	Logger.info(tag, "onDestroy() executed");
        super.onDestroy();        
        // The receiver is unregistered before unbinding so that a late Bluetooth-on broadcast
        // cannot rebind after teardown.
        unregisterReceiver(stateReceiver);
        unbindFromA2dp();
    }
    
        
    @Override
    public void onRebind(Intent intent) {
    	Logger.info(tag, "onRebind() executed");
    	super.onRebind(intent);
    }	
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Logger.info(tag, "onStartCommand() executed");
    	return super.onStartCommand(intent, flags, startId); //start sticky
    }

    @Override
    public boolean onUnbind(Intent intent) {
    	Logger.info(tag, "onUnbind() executed");
    	return super.onUnbind(intent);
    }
    
    @Override
    public IBinder onBind(Intent intent) {   	
    	Logger.info(tag, "onBind() executed");
        // Returns no binder, so a client such as AnalyticsApplication can bind to start the
        // service but gets no interface to call.
        return null;
    }

    void bindToA2dpService() {
        Logger.error(tag, "bindToA2dpService");

        // From API 17 on, bind the IBluetoothA2dp service directly
        if (Build.VERSION.SDK_INT >= 17) {

            Intent intent = new Intent(IBluetoothA2dp.class.getName());
            intent = ConnectService.toExplicitIntent(this, intent);
            // With no single matching service there is nothing to bind, and so nothing to unbind.
            if (intent != null) {
                bindService(intent, a2dpConnection, Context.BIND_AUTO_CREATE);
                a2dpBound = true;
            }
        }
        else{
            // Retrieve a reference to BluetoothA2dp proxy
            bluetoothAdapter.getProfileProxy(this, profileListener, BluetoothProfile.A2DP);
        }
    }

    /**
     * Clears the API 17+ interface first, so isDeviceConnected stops using it. It then stops the
     * polling thread and releases the binding in the same way bindToA2dpService made it.
     */
    private void unbindFromA2dp(){
        Logger.error(tag, "unBindToA2dpService");
        a2dpService = null;

        if(checkThread != null) {
            // Clearing running stops the loop at its next check, and the interrupt cuts short a
            // pending three-second sleep.
            checkThread.running = false;
            checkThread.interrupt();
            checkThread = null;
        }

        if (Build.VERSION.SDK_INT >= 17) {
            // The unbind must mirror how bindToA2dpService bound on this API level. A connection
            // that is not bound (Bluetooth went off before onDestroy) is not unbound again.
            if (a2dpBound) {
                unbindService(a2dpConnection);
                a2dpBound = false;
            }
        }
        else{
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
        }

    }

    /**
     * Polls once every three seconds while running. With no connected speaker, it drops the Gaia
     * link and clears gaiaBusy. With a treVolo S or treVolo 2 connected, the Gaia link down, the
     * app in the foreground and gaiaBusy false, it posts message 2 and closes any showing
     * disconnect dialog. A connected treVolo triggers neither branch.
     */
    private class CheckA2dpThread extends Thread {
        public boolean running;

        CheckA2dpThread() {
            this.running = true;
        }
        
        public void run() {
        	while(this.running) {
                try {
                    try {
                        device = selectBondedDevice();
                        
                        if (!deviceFound) {
                            if(gaiaLink.isConnected()){
                                Logger.error(tag, "checkA2DPThread mGaiaLink.disconnect()");
                                gaiaLink.disconnect();
                            }

                            gaiaBusy = false;
                        }
                        else if(AppState.deviceModel == AppState.DeviceModel.treVolo_S || 
                        		AppState.deviceModel == AppState.DeviceModel.treVolo_2) {
                        	
                        	if (!gaiaLink.isConnected() && isAppForeground() && !gaiaBusy) {
                        		MessageHub.getInstance().sendEmptyMessage(2);
                        		
                        		if(UiHelper.disconnectDialog != null && UiHelper.disconnectDialog.isShowing()){
                            		UiHelper.disconnectDialog.dismiss();
                            	}
                        	}                    	
                        }
                    } catch (RemoteException e) {
    					// A failed state query skips only this round; the thread still sleeps and
    					// polls again.
    					e.printStackTrace();
    				}

                    // An interrupt during this sleep, or one that arrived earlier in the loop
                    // body, throws here and lands in the catch below.
                    Thread.sleep(3000);


                } catch (InterruptedException e) {
                    // On interrupt, the speaker state is reset to not found and unknown and the
                    // Gaia link is dropped, so no device keeps being reported once polling stops.
                    this.running = false;
                    
                    deviceFound = false;
                    AppState.deviceModel = AppState.DeviceModel.unknown;

                    if(gaiaLink.isConnected()) {
                    	Logger.error(tag, "mGaiaLink.disconnect...");
                        gaiaLink.disconnect();
                    }

                    Logger.error(tag, "checkA2DPThread was interrupted");
                }
        	} 
        }
    }
    
    /**
     * True when the top activity of the most recent task belongs to this package, false when no
     * task is listed.
     */
    public boolean isAppForeground(){    	
    	final ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
    	final List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
    	if (tasks.isEmpty()) {
    		return false;
    	}
    	final ComponentName componentTopActivity = tasks.get(0).topActivity;
    	
    	Logger.info(tag, "isForeground getPackageName : "+componentTopActivity.getPackageName());
    	
    	if (componentTopActivity.getPackageName().equals(ctx.getPackageName())) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Walks the bonded devices and returns the first one whose name matches a known model and
     * whose A2DP state is connected, setting deviceFound and AppState.deviceModel to match. When
     * several speakers qualify, the set's iteration order decides which one wins. When none
     * qualify, it resets both to not found and unknown and returns null.
     */
    public BluetoothDevice selectBondedDevice() throws RemoteException {
        Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();

        for (BluetoothDevice device : devices) {
            // A device whose name is not known yet is no speaker of ours.
            if (device.getName() == null)
                continue;
            if (device.getName().equals("treVolo S")){
                if(!isDeviceConnected(device))
                	continue;                
                AppState.deviceModel = AppState.DeviceModel.treVolo_S;
                deviceFound = true;
            }
            else if (device.getName().equals("BenQ treVolo")) {
            	if(!isDeviceConnected(device))
            		continue;
                deviceFound = true;
                AppState.deviceModel = AppState.DeviceModel.treVolo;
            }
            else if(device.getName().contains("treVolo 2")){
            	if(!isDeviceConnected(device))
            		continue;

                AppState.deviceModel = AppState.DeviceModel.treVolo_2;
                deviceFound = true;
            }
            else
                continue;

            return device;
        }

        deviceFound = false;
        AppState.deviceModel = AppState.DeviceModel.unknown;

        return null;
    }

    /**
     * Starts from STATE_DISCONNECTED, so a null device or an A2DP interface that is not yet bound
     * both give false. On API 17 and later it asks the bound IBluetoothA2dp interface; before that
     * it asks the BluetoothA2dp proxy. Only STATE_CONNECTED counts, so a device still connecting
     * also gives false.
     */
    public boolean isDeviceConnected(BluetoothDevice device) throws RemoteException {
        int state = BluetoothProfile.STATE_DISCONNECTED;

        boolean connected;

        if (device != null) {
            if (Build.VERSION.SDK_INT >= 17){
                if(a2dpService != null) {
                    state = a2dpService.getConnectionState(device, getAttributionSource());
                }
            }
            else{
                if(a2dpProfile != null) {
                    state = a2dpProfile.getConnectionState(device);
                }
            }

            if (state == BluetoothProfile.STATE_CONNECTED)
                connected = true;
            else
                connected = false;
        } else
            connected = false;

        return connected;
    }
    
	@Override
	public void onBluetoothDisabled() {
		//Bluetooth Disabled
		Logger.error(tag, "onBluetoothDisabled: E");
		unbindFromA2dp();


	}

	@Override
	public void onBluetoothEnabled() {
		//Bluetooth Enabled
		Logger.error(tag, "onBluetoothEnabled: E");
        bindToA2dpService();
	}
}
