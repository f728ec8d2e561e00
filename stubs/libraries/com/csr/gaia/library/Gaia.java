// Small working replacement for the GAIA library (com.csr.gaia.library), which no registry serves:
// the protocol's constants, with only the members the app and the speaker stand-in use.
package com.csr.gaia.library;

public class Gaia {
	public static final int VENDOR_CSR = 10;
	public static final int COMMAND_REGISTER_NOTIFICATION = 0x4001;
	public static final int COMMAND_CANCEL_NOTIFICATION = 0x4002;
	public static final int COMMAND_EVENT_NOTIFICATION = 0x4003;
	public static final int COMMAND_SET_3D_ENHANCEMENT_CONTROL = 534;
	public static final int COMMAND_GET_3D_ENHANCEMENT_CONTROL = 662;
	public static final int ACK_MASK = 0x8000;

	/** Acknowledgement status, carried in byte 0 of an acknowledgement's payload. */
	public enum Status {
		SUCCESS, NOT_SUPPORTED, NOT_AUTHENTICATED, INSUFFICIENT_RESOURCES, AUTHENTICATING,
		INVALID_PARAMETER, INCORRECT_STATE, IN_PROGRESS;

		public static Status valueOf(int code) {
			return code >= 0 && code < values().length ? values()[code] : NOT_SUPPORTED;
		}
	}

	/** Event ids, carried in byte 0 of an event notification's payload (their ordinal). */
	public enum EventId {
		TWS_PAIRED, TWS_CONNECTED, TWS_BALANCE, TWS_ROUTING, TWS_CHARGE_STATUS, SLAVE_READY,
		CHARGE_STATUS, SOUND_ENHANCE, SOUND_MODE_EVENT;

		public static EventId valueOf(int id) {
			return id >= 0 && id < values().length ? values()[id] : null;
		}
	}

	public static String hexw(int value) {
		return String.format("%04X", value & 0xFFFF);
	}
}
