// Stand-in for the first model's speaker on the SPP link (a device: a plain stand-in). It keeps its
// equalizer preset and battery, reports both when the link opens, applies each EQ command it knows
// and answers it with the command and "_OK", any other command with "_FAIL".
package com.brarovex.breeze.music.host;

import android.bluetooth.BluetoothDevice;

import com.brarovex.breeze.music.Presets;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class SppSpeaker extends RfcommSpeaker {
	private volatile int preset;
	private volatile int battery;
	private final StringBuilder received = new StringBuilder();

	public SppSpeaker(BluetoothDevice device, int preset, int battery) {
		super(device, Presets.SPP_UUID);
		this.preset = preset;
		this.battery = battery;
	}

	public int getPreset() {
		return preset;
	}

	public void setBattery(int level) {
		battery = level;
		report("*BAT=" + level + "#");
	}

	@Override
	protected void onLinkOpened() {
		report("*EQ=M" + preset + "#*BAT=" + battery + "#");
	}

	@Override
	protected void onBytes(byte[] data) {
		received.append(new String(data, StandardCharsets.US_ASCII));
		for (int end; (end = received.indexOf("#")) >= 0; ) {
			String command = received.substring(0, end + 1);
			received.delete(0, end + 1);
			int index = Arrays.asList(Presets.EQ_COMMANDS).indexOf(command);
			if (index >= 0) {
				preset = index + 1;
			}
			report(command + Presets.RESULT_SUFFIXES[index >= 0 ? 0 : 1]);
		}
	}

	private void report(String text) {
		send(text.getBytes(StandardCharsets.US_ASCII));
	}
}
