/*
 * Callbacks the hosting activity must implement. The setup fragments cast their activity to it in
 * onAttach and send reconnect, unpair, test-tone, 3D, play-mode, balance and connection-check
 * requests through it.
 */
package com.brarovex.breeze.music.setup;

import com.brarovex.breeze.music.utils.AppState.PlayMode;
import com.brarovex.breeze.music.utils.AppState.SoundMode;
import com.brarovex.breeze.music.utils.AppState.UsageMode;

public interface SetupListener {
	void onSetupStarted();

	void onSetupFinished();
	
	void startDuoReconnect();

	void cancelReconnect();
	
	void unpairDevice();

	void playTestTone(int channel);

	void setSound3d(boolean enabled);

	void setPlayMode(PlayMode playMode);

	void setSoundMode(SoundMode soundMode);

	void setBalance(int value);

	void setConnectionState(UsageMode state);
	
	void checkConnection();
}
