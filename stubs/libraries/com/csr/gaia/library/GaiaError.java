// Small working replacement for the GAIA library: what went wrong with a link.
package com.csr.gaia.library;

public class GaiaError {
	public enum TYPE {
		UNSUPPORTED_TRANSPORT, ILLEGAL_ARGUMENT, DEVICE_UNKNOWN_ADDRESS, CONNECTION_FAILED, ALREADY_CONNECTED
	}

	private final TYPE type;

	public GaiaError(TYPE type) {
		this.type = type;
	}

	public TYPE getType() {
		return type;
	}
}
