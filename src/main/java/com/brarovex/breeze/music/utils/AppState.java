/*
 * Holds process-wide speaker, connection and UI state as mutable static fields, plus the enums
 * that give those fields their values. The service and helper classes read and write these fields
 * directly.
 */
package com.brarovex.breeze.music.utils;

import com.brarovex.breeze.music.R;

public class AppState {

	public static boolean connected = false;
	public static boolean paired = false;
	public static boolean duoMode = false;
	public static boolean lowBatteryAlertPending = true;
	public static boolean leftLowBatteryAlertPending = true;

	public static boolean rightLowBatteryAlertPending = true;
	public static boolean ongoingNotification = false;
	
	public static boolean autoConnect = true;

	/**
	 * Stores Channel ordinals rather than constants, so LEFT gives 1 and RIGHT gives 2.
	 */
	public static int leftChannel = Channel.LEFT.ordinal();
	public static int rightChannel = Channel.RIGHT.ordinal();
	public static int leftLevel = -1;
	public static int rightLevel = -1;
	public static int maxVolume = 12;
	public static boolean charging = false;
	public static boolean twsCharging = false;

	public static UsageMode usageMode = UsageMode.Single;
	public static PlayMode playMode = PlayMode.Stereo;
	public static SoundMode soundMode = SoundMode.Pure;
	
	public static boolean threeDEnabled = false;
	public static String deviceName = "";
	/**
	 * Set by ConnectService.selectBondedDevice from the connected speaker's name and reset to
	 * unknown when none is found. AnalyticsApplication reads it when it builds its tracker.
	 */
	public static DeviceModel deviceModel = DeviceModel.unknown;
	public static boolean duoPairing = false;
	
	public enum UsageMode {
		Single, 
		Duo,
		Setup, 
		Setting, 
		UserManual
	};

	public enum DeviceModel {
		unknown,
		treVolo,
		treVolo_S,
		treVolo_2
	}
	
	public enum PlayMode {
		Party,
		Stereo
	};

	public enum SoundMode {
		Pure,
		Warm,
		Vivid
	};
	
	public enum Channel {
		STEREO, 
		LEFT, 
		RIGHT, 
		DOWNMIX, 
		NONE
	}
	
	
	public enum AlertType {
		Disconnect,
		LowBattery
	}
	
	/**
	 * Has one entry per SoundMode constant, in the same order, so a SoundMode ordinal from 0 to 2
	 * indexes it.
	 */
	public static final int[] soundModeLabels = { R.string.sound_mode_1,
			R.string.sound_mode_2, R.string.sound_mode_3 };
}
