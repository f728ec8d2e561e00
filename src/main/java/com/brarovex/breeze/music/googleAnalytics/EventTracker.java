package com.brarovex.breeze.music.googleAnalytics;

import com.brarovex.breeze.music.utils.AppState;
import com.brarovex.breeze.music.utils.Logger;
import com.google.android.gms.analytics.f;
import com.google.android.gms.analytics.i;

import java.util.Map;

/**
 * Static helpers that report UI actions. Calls differ only in the label string, so renaming a
 * label changes the recorded value.
 */
public class EventTracker {
	private static final String tag = EventTracker.class.getSimpleName();
	
	/**
	 * Every event carries the fixed strings "android" and "Click". Only type varies per call.
	 */
	private static Map<String, String> buildEvent(String type) {
		return new f.b().a("android").b("Click").c(type).a();
	}
		
	public static void trackAboutUs(i tracker) {
		Logger.verbose(tag, "AboutUs");
		tracker.a(buildEvent("AboutUs"));
	}
	
	/**
	 * type follows AppState.SoundMode order: 0 pure, 1 warm, 2 vivid. Any other value sends
	 * nothing.
	 */
	public static void trackSoundMode(i tracker, int type) {
		switch (type) {
		case 0:
			Logger.verbose(tag, "pure");
			tracker.a(buildEvent("pure"));
			break;
		case 1:
			Logger.verbose(tag, "warm");
			tracker.a(buildEvent("warm"));
			break;
		case 2:
			Logger.verbose(tag, "vivid");
			tracker.a(buildEvent("vivid"));
			break;		
		default:
		}
	}
	
	/**
	 * The suffix turns a name like "Settings" into "Settings_android".
	 */
	public static void trackScreen(final i tracker, String name){
		tracker.a(name + "_android");  //we added android keyword at the end of the name
		tracker.a(new f.a().a());
	}
	
	public static void trackUserGuide(i tracker) {
		Logger.verbose(tag, "UserGuide");
		tracker.a(buildEvent("UserGuide"));
	}
	
	public static void trackHelp(i tracker) {
		Logger.verbose(tag, "Help");
		tracker.a(buildEvent("Help"));
	}
	
	/**
	 * The state is read at call time, so call this after AppState.threeDEnabled has been updated.
	 */
	public static void trackThreeD(i tracker) {
		if(AppState.threeDEnabled) {
			Logger.verbose(tag, "3D_On");
			tracker.a(buildEvent("3D_On"));
		}else {
			Logger.verbose(tag, "3D_Off");
			tracker.a(buildEvent("3D_Off"));
		}
	}	
			
	public static void trackDuoModePairing(i tracker){
		Logger.verbose(tag, "Duo_Mode_Pairing");
		tracker.a(buildEvent("Duo_Mode_Pairing"));
	}
	
	public static void trackDuoModePaired(i tracker){
		Logger.verbose(tag, "Duo_Mode_Paired");
		tracker.a(buildEvent("Duo_Mode_Paired"));
	}
	
	public static void trackDuoModeStereo(i tracker) {
		Logger.verbose(tag, "Duo_Mode_Stereo");
		tracker.a(buildEvent("Duo_Mode_Stereo"));
	}
	
	public static void trackDuoModeParty(i tracker) {
		Logger.verbose(tag, "Duo_Mode_Party");
		tracker.a(buildEvent("Duo_Mode_Party"));
	}
	
	public static void trackDuoModeRetry(i tracker) {
		Logger.verbose(tag, "Duo_Mode_Retry");
		tracker.a(buildEvent("Duo_Mode_Retry"));
	}
	
	public static void trackSpeakerTestRight(i tracker) {
		Logger.verbose(tag, "Speaker_Test_Right");
		tracker.a(buildEvent("Speaker_Test_Right"));
	}
	
	public static void trackSpeakerTestLeft(i tracker) {
		Logger.verbose(tag, "Speaker_Test_Left");
		tracker.a(buildEvent("Speaker_Test_Left"));
	}			
	
	public static void trackSettings(i tracker) {
		Logger.verbose(tag, "Settings");
		tracker.a(buildEvent("Settings"));
	}
	
	public static void trackSettingsTestRight(i tracker) {
		Logger.verbose(tag, "Settings_Test_Right");
		tracker.a(buildEvent("Settings_Test_Right"));
	}
		
	public static void trackSettingsTestLeft(i tracker) {
		Logger.verbose(tag, "Settings_Test_Left");
		tracker.a(buildEvent("Settings_Test_Left"));
	}	
	
	public static void trackSettingsUnpair(i tracker){
		Logger.verbose(tag, "Settings_Unpair");
		tracker.a(buildEvent("Settings_Unpair"));
	}		
}
