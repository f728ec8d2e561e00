/*
 * Serves as the application class. It lazily builds one Google Analytics tracker, choosing its
 * configuration from the speaker model recorded in AppState. At process start it binds
 * ConnectService, so the Bluetooth polling service is created along with the app. Callers get
 * analytics through getTracker and pass the result to EventTracker.
 */
package com.brarovex.breeze.music.googleAnalytics;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.brarovex.breeze.music.R;
import com.brarovex.breeze.music.utils.AppState;
import com.brarovex.breeze.music.utils.ConnectService;
import com.brarovex.breeze.music.utils.Logger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {
    /**
     * Created on the first getTracker call and reused for the rest of the process.
     */
    private Tracker tracker;
    
    /**
     * Synchronized so that two threads calling at once cannot build two trackers. The
     * configuration is chosen from AppState.deviceModel at the first call only: treVolo uses
     * R.xml.tracker, and every other model, unknown included, uses R.xml.s_tracker. A later change
     * of model does not swap the tracker.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
        	GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        	
        	if(AppState.deviceModel == AppState.DeviceModel.treVolo_S){
        		tracker = analytics.newTracker(R.xml.s_tracker);
        	}
        	else if(AppState.deviceModel == AppState.DeviceModel.treVolo){
        		tracker = analytics.newTracker(R.xml.tracker);
        	}
        	else if(AppState.deviceModel == AppState.DeviceModel.treVolo_2){
        		tracker = analytics.newTracker(R.xml.s_tracker);
        	}
        	else{    		
        		tracker = analytics.newTracker(R.xml.s_tracker);
        	}
        	        	           
            try {
                // If the package lookup fails, the tracker is still returned, just without an app
                // version.
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                tracker.setAppVersion(info.versionName);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return tracker;
    }
    
    @Override
    public void onCreate(){
    	Logger.error("AnalyticsApplication", "onCreate() executed");
        super.onCreate();
        
        // BIND_AUTO_CREATE creates ConnectService if it is not running, so its onCreate starts the
        // A2DP binding as soon as the application starts.
        bindService(new Intent(this, ConnectService.class), connection, Context.BIND_AUTO_CREATE);
    }
    
    private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Logger.verbose("AnalyticsApplication", "onServiceConnected");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.verbose("AnalyticsApplication", "onServiceDisconnected");
		}
	};
}
