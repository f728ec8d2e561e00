/*
 * Shared constants: a UUID, speaker names, EQ command strings and result suffixes, kept as fixed
 * literals.
 */
package com.brarovex.breeze.music;

import java.util.UUID;

public class Presets {
	public static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	public static final String[] DEVICE_NAMES = { "treVolo Mini", "treVolo S","BenQ treVolo" };
	public static final String[] EQ_COMMANDS = { "*EQ=M1#", "*EQ=M2#",
			"*EQ=M3#" };
	public static final String[] RESULT_SUFFIXES = { "_OK", "_FAIL" };

}
