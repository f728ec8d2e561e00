/*
 * Auto-connects the app to a speaker, reporting progress and failure to the caller's Handler as
 * empty messages. The constructor binds to the A2DP service. startAutoPair then polls until the
 * binding's callback sets the binder or proxy, and posts autoPairRunnable onto a private
 * HandlerThread. There Bluetooth is switched on, and either a bonded target speaker is connected
 * or discovery bonds a new one. The A2DP references are volatile and the state is read and written
 * under the object lock, because callbacks, the polling thread and the worker all touch them. stop
 * tears everything down and drops the activity.
 */
package com.brarovex.breeze.music;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.brarovex.breeze.music.utils.ConnectService;
import com.brarovex.breeze.music.utils.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

/**
 * 
 *         Provides the bluetooth status lifecycle, connects to the BT speaker
 *         and releases resources
 */
public class BluetoothStatus {
	private static final String TAG = BluetoothStatus.class.getSimpleName();
	/**
	 * Milliseconds the polling thread waits for the A2DP binding; when they pass, the thread just
	 * ends without posting anything.
	 */
	private static final int AUTO_PAIR_TIMEOUT = 5000;
	/**
	 * Milliseconds waitForBluetoothEnabled keeps retrying before it returns false.
	 */
	private static final int BT_ENABLE_TIME_OUT = 3000;
	private static final int MSG_SPEAKER_BT_AUTO_CONNECT_FAIL = 110;
	/**
	 * Sent only by pairToSpeaker, 7000 ms after createBond returns true, so bonding has time to
	 * finish.
	 */
	private static final int MSG_SPEAKER_BT_CONNECTING = 112;
	/**
	 * Static, so it is shared by every instance. It is cleared after the first restart caused by a
	 * failed enable on API 22+, so that path restarts at most once unless something sets it back
	 * to true.
	 */
	static public boolean needRestart = true; 
	/**
	 * Set by MainActivity.onDestroy once its activity, and with it this status, is gone.
	 */
	static public boolean destroyed = false;
	/**
	 * Runs autoPairRunnable and is the scheduler for discovery broadcasts; releaseWorker sets it
	 * to null.
	 */
	private WorkerHandler workerHandler;
	private HandlerThread workerThread;
	private BluetoothSpeakerConnector speakerConnector;
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Set only on API 17+, by serviceConnection; waitForA2dpThenPair polls it and
	 * connectBondedA2dp calls it.
	 */
	private volatile IBluetoothA2dp a2dpService = null;
	/**
	 * Set only below API 17, by profileListener; unbindFromA2dpService closes it.
	 */
	private volatile BluetoothA2dp a2dpProxy = null;
	private Activity activity = null;
	private BluetoothState state = BluetoothState.STATE_NOT_PAIR;
	
	/**
	 * This class moves only through NOT_PAIR, PAIR, A2DP_NOT_CONNECT and A2DP_CONNECTING.
	 */
	public enum BluetoothState {
		STATE_NOT_PAIR, STATE_PAIR, STATE_A2DP_NOT_CONNECT, STATE_A2DP_CONNECTING, STATE_SPP_NOT_CONNECT, STATE_SPP_CONNECT, STATE_ON_CREATE
	}
	
	/**
	 * startDiscovery registers this receiver for each scan, and the receiver unregisters itself
	 * when the scan finishes. When it sees the target name, it bonds that device.
	 */
	final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
		private volatile boolean deviceFound = false; // set once the speaker is
														// found in the current
														// discovery

		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				Logger.verbose(TAG, "BluetoothDeviceFoundReceiver,onReceive");
				if (action.equals(BluetoothDevice.ACTION_FOUND)) {
					BluetoothDevice btDevice = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// A device without a name is skipped.
					if(btDevice == null || btDevice.getName() == null){
						return;
					}
					Logger.verbose(TAG,"device name = " + btDevice.getName() + 
							" device bond state = " + btDevice.getBondState());
						
					if (isTargetDevice(btDevice.getName())) {
						deviceFound = true;
						// The scan is stopped before bonding, and the finished broadcast that
						// follows unregisters this receiver without reporting a failure, because
						// deviceFound is set.
						cancelDiscovery();
						pairToSpeaker(btDevice);
					}

				} else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
					Logger.verbose(TAG, "ACTION_DISCOVERY_FINISHED,isSpeakerDiscoveryed = " + deviceFound);
					activity.unregisterReceiver(discoveryReceiver);
					if(!deviceFound){
						sendMessage(MSG_SPEAKER_BT_AUTO_CONNECT_FAIL);
					}
					// Reset so that the next scan does not inherit a match from this one.
					deviceFound = false;
				}
			} catch (Exception ex) {
				// Any failure, including one thrown by the reflective bond call, ends in the
				// auto-connect failure message.
				ex.printStackTrace();
				sendMessage(MSG_SPEAKER_BT_AUTO_CONNECT_FAIL);
			}
		}
	};
	
	private Handler handler;

	/**
	 * A handleMessage-less Handler on the worker looper; it runs posted Runnables and receiver
	 * callbacks.
	 */
	private class WorkerHandler extends Handler {
		WorkerHandler(final Looper looper) {
			super(looper);
		}
	}

	/**
	 * Binding starts here, so the A2DP callbacks may arrive before startAutoPair is called.
	 */
	public BluetoothStatus(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
		init();
	}
	
	/**
	 * Turns an implicit service intent into an explicit one. It returns null unless exactly one
	 * service matches: for example, zero or two matches both give null.
	 */
	public static Intent resolveServiceIntent(Context context,Intent serviceIntent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfo = packageManager.queryIntentServices(serviceIntent, 0);
        if ( resolveInfo == null || resolveInfo.size() != 1 ) {            
            return null;
        }
        ResolveInfo serviceInfo = resolveInfo.get(0);
        ComponentName component = new ComponentName(serviceInfo.serviceInfo.packageName, serviceInfo.serviceInfo.name);
        Intent intent = new Intent(serviceIntent);
        intent.setComponent(component);
        return intent;
    }
	
	/**
	 * Both senders drop the message once stop has set handler to null.
	 */
	private void sendMessage(int id){
		Logger.info(TAG, "sendMessageToMain");
		if(handler != null){
			handler.sendEmptyMessage(id);
		}
	}
	
	private void sendMessageDelayed(int id,long delay){
		if(handler != null){
			handler.sendEmptyMessageDelayed(id, delay);
		}
	}
	
	/**
	 * A true result moves to STATE_PAIR and asks for MSG_SPEAKER_BT_CONNECTING after 7000 ms;
	 * false reports failure at once.
	 */
	private void pairToSpeaker(BluetoothDevice device) throws IllegalAccessException,
	NoSuchMethodException, InvocationTargetException {
		boolean isSuccess = createBond(device.getClass(), device);
		Logger.verbose(TAG, "pairToSpeaker, isSuccess = " + isSuccess);
		if (isSuccess) {
			setState(BluetoothState.STATE_PAIR);
			sendMessageDelayed(MSG_SPEAKER_BT_CONNECTING, 7000);
		} else {
			sendMessage(MSG_SPEAKER_BT_AUTO_CONNECT_FAIL);
		}
	}

	/**
	 * Calls createBond through reflection on the device's runtime class; lookup and invocation
	 * exceptions propagate to the caller.
	 */
	private boolean createBond(Class cls, BluetoothDevice device)
			throws IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {
		Method createBondMethod = cls.getMethod("createBond");
		return (Boolean) createBondMethod.invoke(device);
	}

	/**
	 * Returns true at the first bonded device with the target name; an empty set gives false.
	 */
	private boolean isSpeakerPaired(Set<BluetoothDevice> pairedBtDevices) {
		for (BluetoothDevice bluetoothDevice : pairedBtDevices) {
			Logger.error(TAG, "IsSpeakerPaired device = " + bluetoothDevice.getName());
			if (isTargetDevice(bluetoothDevice.getName())) {
				return true;
			}
		}
		Logger.warning(TAG, "speaker not paired!");
		return false;
	}


	private boolean isApi17OrAbove() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1;
	}
	
	private boolean isApi22OrAbove() {
		Logger.info(TAG, "Build.VERSION.VERSION.SDK_INT = "+Build.VERSION.SDK_INT);
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1;
	}
	
	private void init() {
		Logger.verbose(TAG, "onInit");
		initWorker();
		bindToA2dpService();
		speakerConnector = new BluetoothSpeakerConnector(this);
	}

	/**
	 * Each part is created only when missing, so repeated calls reuse the running thread;
	 * getLooper blocks until that thread has prepared its looper.
	 */
	private void initWorker() {
		Logger.info(TAG, "onInitWorker");
		if (null == workerThread) {
			workerThread = new HandlerThread("AutoPairWorkerThread");
			workerThread.start();
		}
		if (null == workerHandler) {			
			workerHandler = new WorkerHandler(workerThread.getLooper());
		}
	}
	
	private void bindToA2dpService() {
		Logger.info(TAG, "bindToA2dpService");
		// API 17+ binds the IBluetoothA2dp service directly, while older versions use the public
		// profile proxy. Either result arrives in a callback that waitForA2dpThenPair polls for.
		// With no single A2DP service to bind, auto-connect cannot work and reports its failure.
		if (isApi17OrAbove()) {
			Intent a2dpIntent = new Intent(IBluetoothA2dp.class.getName());
			Intent explicitIntent = resolveServiceIntent(activity, a2dpIntent);
			if (explicitIntent == null) {
				sendMessage(MSG_SPEAKER_BT_AUTO_CONNECT_FAIL);
				return;
			}
			activity.bindService(explicitIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			adapter.getProfileProxy(activity, profileListener, BluetoothProfile.A2DP);
		}
	}

	/**
	 * Follows the same API 17 split as bindToA2dpService; below API 17 the proxy is closed as
	 * currently stored.
	 */
	private void unbindFromA2dpService() {
		Logger.info(TAG, "unBindToA2dpService");
		if (isApi17OrAbove()) {
			activity.unbindService(serviceConnection);
		} else {
			adapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProxy);
		}
	}

	/**
	 * With the speaker bonded and ConnectService.device set, the connector is restarted and
	 * pointed at that device. With the speaker bonded but no such device, connectBondedA2dp tries
	 * each bonded target. With no bonded target, discovery begins.
	 */
	private void doBtConnect() throws RemoteException, IllegalAccessException,
			NoSuchMethodException, InvocationTargetException {
		Logger.error(TAG, "doBTConnect:E");
		final Set<BluetoothDevice> pairedBtDevices = adapter.getBondedDevices();
		if (isSpeakerPaired(pairedBtDevices)) {
			setState(BluetoothState.STATE_PAIR);
			Logger.info(TAG, "STATE_PAIR");
			BluetoothDevice device = ConnectService.device;
			if (device != null) {
				Logger.error(TAG, "STATE_A2DP_CONNECT");
				setState(BluetoothState.STATE_A2DP_CONNECTING);
				speakerConnector.restart();
				speakerConnector.connect(device);
			} else {
				Logger.error(TAG, "STATE_A2DP_NOT_CONNECT");
				setState(BluetoothState.STATE_A2DP_NOT_CONNECT);
				if (!connectBondedA2dp()) {
					sendMessage(MSG_SPEAKER_BT_AUTO_CONNECT_FAIL);
				}
			}
		} else {
			startDiscovery();
		}
		Logger.info(TAG, "doBTConnect:X, state = " + getState());
	}

	/**
	 * Checks every 200 ms for up to AUTO_PAIR_TIMEOUT ms. The first time the version's A2DP
	 * reference is set, it posts autoPairRunnable to the worker once and ends; an interrupt also
	 * ends it. For example, a binder that arrives after about 1 s is seen on roughly the sixth
	 * check.
	 */
	private void waitForA2dpThenPair() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				long startTime = System.currentTimeMillis();
				while (AUTO_PAIR_TIMEOUT > (System.currentTimeMillis() - startTime)) {
					if (isApi17OrAbove()) {
						if (a2dpService == null) {
							Logger.info(TAG, "mIBluetoothA2dp == null");
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
								break;
							}
						} else {
							Logger.info(TAG, "mIBluetoothA2dp != null");
							// If the worker has been released, the runnable is skipped.
							if (workerHandler != null) {
								Logger.info(TAG, "mWorkerThreadHandler != null");
								workerHandler.post(autoPairRunnable);
							}
							break;
						}
					} else {
						if (a2dpProxy == null) {
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
								break;
							}
						} else {
							if (workerHandler != null) {
								workerHandler.post(autoPairRunnable);
							}
							break;
						}
					}
				}
			}
		}).start();
	}


	/**
	 * Runs on the worker thread. With Bluetooth on, it connects. Otherwise, the first failure on
	 * API 22+ with needRestart set rebinds and starts auto-pair again, and any later failure
	 * reports MSG_SPEAKER_BT_AUTO_CONNECT_FAIL.
	 */
	private final Runnable autoPairRunnable = new Runnable() {
		@Override
		public void run() {
			Logger.verbose(TAG, "AutoPairRunnable start");
			try {
				if (waitForBluetoothEnabled()) {
					doBtConnect();
				} else {
					Logger.warning(TAG, "Bluetooth is not successfully enabled");
					if (needRestart && isApi22OrAbove()) {
						Logger.warning(TAG, "sendMessageToMain MSG_SPEAKER_BT_RESTART");
						restart();
						// Cleared so that the next enable failure reports failure instead of
						// restarting again.
						needRestart = false;
					}else{
						Logger.warning(TAG, "sendMessageToMain MSG_SPEAKER_BT_AUTO_CONNECT_FAIL");
						sendMessage(MSG_SPEAKER_BT_AUTO_CONNECT_FAIL);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				sendMessage(MSG_SPEAKER_BT_AUTO_CONNECT_FAIL);
			}
		}
	};

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			Logger.verbose(TAG, "onServiceConnected, bind A2dpService success");
			a2dpService = IBluetoothA2dp.Stub.asInterface(iBinder);			
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Logger.verbose(TAG, "onServiceDisconnected, unBind A2dpService");
			a2dpService = null;
		}
	};

	/**
	 * The cast failure is only printed, leaving a2dpProxy unchanged, so polling can run out its
	 * timeout.
	 */
	private final BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
		@Override
		public void onServiceConnected(int i, BluetoothProfile profile) {
			Logger.verbose(TAG, "onServiceConnected, bind A2dpService success");
			try {
				a2dpProxy = (BluetoothA2dp) profile;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(int i) {
			Logger.verbose(TAG, "onServiceDisconnected, unBind A2dpService");
			a2dpProxy = null;
		}
	};

	/**
	 * Synchronized, like setState, so the worker, polling and caller threads see the latest state.
	 */
	public synchronized BluetoothState getState() {
		return state;
	}
	
	/**
	 * Forwards the new handler to the connector too, so both report to the same place.
	 */
	public void setHandler(Handler handler){
		this.handler = handler;
		if (speakerConnector != null) {
			speakerConnector.setHandler(handler);
		}
	}

	public synchronized void setState(BluetoothState state) {
		this.state = state;
	}
	
	/**
	 * Does nothing after stop, because stop clears the connector.
	 */
	public void showTitle(String title){
		if (speakerConnector != null) {
			speakerConnector.sendParam(title);
		}
	}
	
	/**
	 * Returns at once; the work continues on the polling thread and then on the worker.
	 */
	public void startAutoPair(){
		waitForA2dpThenPair();
	}

	/**
	 * Runs once pairing had time to finish: the bonded speaker's A2DP is connected, and the connector
	 * follows it; a speaker that cannot be connected reports the auto-connect failure.
	 */
	public void handleOtherConnection() throws RemoteException, IllegalAccessException,
			NoSuchMethodException, InvocationTargetException {
		Logger.info(TAG, "handleOtherConnection");
		if (!connectBondedA2dp()) {
			sendMessage(MSG_SPEAKER_BT_AUTO_CONNECT_FAIL);
		}
	}

	/**
	 * A failed pairing ends auto-connect like any other failure.
	 */
	public void handlePairFail() {
		Logger.warning(TAG, "handlePairFail");
		sendMessage(MSG_SPEAKER_BT_AUTO_CONNECT_FAIL);
	}


	/**
	 * Returns true as soon as the adapter is enabled; otherwise it requests enabling and rechecks
	 * every 200 ms. On API 22+ with needRestart set, an accepted enable request returns false at
	 * once so the caller restarts. A refused request is logged and retried. For example, on API 21
	 * an accepted request keeps polling until isEnabled is true or about 3000 ms pass.
	 */
	private boolean waitForBluetoothEnabled() throws InterruptedException {
		long startTimeMillis = System.currentTimeMillis();
		while (BT_ENABLE_TIME_OUT >= (System.currentTimeMillis() - startTimeMillis)) {
			if (adapter.isEnabled()) {
				return true;
			} else {
				Logger.info(TAG, "Bluetooth off. Starting it...needRestart = "+needRestart);
				if (!adapter.enable()) {
					Logger.warning(TAG, "Error enabling bluetooth");
				} else {
					if (needRestart && isApi22OrAbove()) {
						Logger.info(TAG, "need restart bluetooth");
						return false;
					}
				}
				Thread.sleep(200);
			}
		}
		return false;
	}
	
	/**
	 * Check device name, we need connect to our device
	 * 
	 * @param device
	 */
	public boolean isTargetDevice(String device) {
		// Exact name match ignoring case, and a null name matches nothing. Only "BenQ treVolo"
		// counts here.
		if ("BenQ treVolo".equalsIgnoreCase(device)) {
			Logger.info(TAG ,"Get Device!");
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The binding is released last, while activity is still set. Clearing activity afterwards
	 * makes a second stop skip unbinding.
	 */
	public void stop() {
		Logger.verbose(TAG, "stop");
		releaseWorker();
		cancelDiscovery();
		if (speakerConnector != null) {
			speakerConnector.stop();
			speakerConnector = null;
		}
		handler = null;
		if (null != activity) {
			unbindFromA2dpService();
			activity = null;
		}		
	}

	/**
	 * Unbinds, pauses 200 ms and rebinds, then starts a new polling thread. Because
	 * autoPairRunnable calls it, the pause blocks the worker thread.
	 */
	public void restart() throws InterruptedException{				
		Logger.verbose(TAG, "restart");
		unbindFromA2dpService();
		Thread.sleep(200);
		bindToA2dpService();
		this.startAutoPair();
	}

	/**
	 * Quitting the looper discards any posts still pending on the worker.
	 */
	public void releaseWorker() {
		Logger.info(TAG, "onDispatchWorker");
		if (null != workerHandler) {
			workerHandler = null;
		}
		if (null != workerThread) {			
			workerThread.getLooper().quit();
			workerThread = null;
		}
	}

	/**
	 * Tries each bonded device with the target name, in the bonded set's order. The first whose
	 * A2DP connect returns true gets STATE_A2DP_CONNECTING and the connector, and the method
	 * returns true. No accepted match returns false and leaves the state as it was.
	 */
	public boolean connectBondedA2dp() throws RemoteException,
			IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {
		final Set<BluetoothDevice> pairedBtDevices = adapter
				.getBondedDevices();
		boolean isSuccess;
		for (BluetoothDevice device : pairedBtDevices) {
			if (!isTargetDevice(device.getName())){
				continue;
			}
			if (isApi17OrAbove()) {
				isSuccess = a2dpService.connect(device, activity.getAttributionSource());
			} else {
				// Below API 17, connect is reached through reflection on the proxy's class.
				isSuccess = (Boolean)a2dpProxy.getClass().getMethod("connect", BluetoothDevice.class).invoke(a2dpProxy, device);
			}
			Logger.error(TAG, "connectToA2dp, isSuccess = " + isSuccess);
			if(!isSuccess){
				continue;
			}
			setState(BluetoothState.STATE_A2DP_CONNECTING);
			speakerConnector.restart();
			speakerConnector.connect(device);
			return true;
		}				
		return false;
	}
	
	/**
	 * Cancel scanning BT devices
	 */
	public void cancelDiscovery() {
		// With no scan running, this does nothing.
		if (adapter.isDiscovering()) {
			adapter.cancelDiscovery();
		}
	}
	
	/**
	 * BT speaker device discovery, workerHandler shall be initialised first
	 */
	public void startDiscovery() {
		Logger.error(TAG, "discoveryBluetoothDevice");
		// Resets to STATE_NOT_PAIR whatever state an earlier attempt reached.
		setState(BluetoothState.STATE_NOT_PAIR);
		Logger.info(TAG, "STATE_NOT_PAIR");

		cancelDiscovery();
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// discovery broadcasts are handled on the worker thread
		activity.registerReceiver(discoveryReceiver, filter, null, workerHandler);
		// Results arrive in discoveryReceiver; a scan that ends without the target posts
		// MSG_SPEAKER_BT_AUTO_CONNECT_FAIL.
		adapter.startDiscovery();
	}
}
