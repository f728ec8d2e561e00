/*
 * Sends Google Analytics hits for user actions through a Tracker that the caller supplies. Every
 * event has category android and action Click, and events differ only by the label that buildEvent
 * sets. Screen views go through trackScreen instead. Every method except trackScreen also logs the
 * label under this class's tag before sending.
 */
package com.brarovex.breeze.music.googleAnalytics;

import com.brarovex.breeze.music.utils.AppState;
import com.brarovex.breeze.music.utils.Logger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

public class EventTracker {
	private static final String tag = EventTracker.class.getSimpleName();
	
	/**
	 * Builds the parameter map for one click event. A fresh builder per call keeps each hit
	 * independent of the previous one.
	 */
	private static Map<String, String> buildEvent(String type) {
		return new HitBuilders.EventBuilder().setCategory("android").setAction("Click").setLabel(type).build();
	}
		
	public static void trackAboutUs(Tracker tracker) {
		Logger.verbose(tag, "AboutUs");
		tracker.send(buildEvent("AboutUs"));
	}
	
	/**
	 * Maps type to a label in the order of the AppState.SoundMode constants: 0 gives pure, 1 warm
	 * and 2 vivid. Any other value sends nothing and logs nothing.
	 */
	public static void trackSoundMode(Tracker tracker, int type) {
		switch (type) {
		case 0:
			Logger.verbose(tag, "pure");
			tracker.send(buildEvent("pure"));
			break;
		case 1:
			Logger.verbose(tag, "warm");
			tracker.send(buildEvent("warm"));
			break;
		case 2:
			Logger.verbose(tag, "vivid");
			tracker.send(buildEvent("vivid"));
			break;		
		default:
		}
	}
	
	/**
	 * The screen name is set on the tracker itself, so it stays attached to later hits from the
	 * same tracker until the next call. For example, name Home is recorded as Home_android.
	 */
	public static void trackScreen(final Tracker tracker, String name){
		tracker.setScreenName(name + "_android");  //we added android keyword at the end of the name
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	public static void trackUserGuide(Tracker tracker) {
		Logger.verbose(tag, "UserGuide");
		tracker.send(buildEvent("UserGuide"));
	}
	
	public static void trackHelp(Tracker tracker) {
		Logger.verbose(tag, "Help");
		tracker.send(buildEvent("Help"));
	}
	
	/**
	 * Reports AppState.threeDEnabled as it stands at call time, so it must be called after the
	 * flag is toggled for the event to carry the new state.
	 */
	public static void trackThreeD(Tracker tracker) {
		if(AppState.threeDEnabled) {
			Logger.verbose(tag, "3D_On");
			tracker.send(buildEvent("3D_On"));
		}else {
			Logger.verbose(tag, "3D_Off");
			tracker.send(buildEvent("3D_Off"));
		}
	}	
			
	/**
	 * The Duo mode methods below differ only in label, and each sends exactly one click event.
	 */
	public static void trackDuoModePairing(Tracker tracker){
		Logger.verbose(tag, "Duo_Mode_Pairing");
		tracker.send(buildEvent("Duo_Mode_Pairing"));
	}
	
	public static void trackDuoModePaired(Tracker tracker){
		Logger.verbose(tag, "Duo_Mode_Paired");
		tracker.send(buildEvent("Duo_Mode_Paired"));
	}
	
	public static void trackDuoModeStereo(Tracker tracker) {
		Logger.verbose(tag, "Duo_Mode_Stereo");
		tracker.send(buildEvent("Duo_Mode_Stereo"));
	}
	
	public static void trackDuoModeParty(Tracker tracker) {
		Logger.verbose(tag, "Duo_Mode_Party");
		tracker.send(buildEvent("Duo_Mode_Party"));
	}
	
	public static void trackDuoModeRetry(Tracker tracker) {
		Logger.verbose(tag, "Duo_Mode_Retry");
		tracker.send(buildEvent("Duo_Mode_Retry"));
	}
	
	public static void trackSpeakerTestRight(Tracker tracker) {
		Logger.verbose(tag, "Speaker_Test_Right");
		tracker.send(buildEvent("Speaker_Test_Right"));
	}
	
	public static void trackSpeakerTestLeft(Tracker tracker) {
		Logger.verbose(tag, "Speaker_Test_Left");
		tracker.send(buildEvent("Speaker_Test_Left"));
	}			
	
	public static void trackSettings(Tracker tracker) {
		Logger.verbose(tag, "Settings");
		tracker.send(buildEvent("Settings"));
	}
	
	public static void trackSettingsTestRight(Tracker tracker) {
		Logger.verbose(tag, "Settings_Test_Right");
		tracker.send(buildEvent("Settings_Test_Right"));
	}
		
	public static void trackSettingsTestLeft(Tracker tracker) {
		Logger.verbose(tag, "Settings_Test_Left");
		tracker.send(buildEvent("Settings_Test_Left"));
	}	
	
	public static void trackSettingsUnpair(Tracker tracker){
		Logger.verbose(tag, "Settings_Unpair");
		tracker.send(buildEvent("Settings_Unpair"));
	}		
}
