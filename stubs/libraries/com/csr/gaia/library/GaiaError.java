// Small working replacement for the GAIA library: what went wrong with a link.
package com.csr.gaia.library;

public class GaiaError {
	public enum TYPE {
		UNSUPPORTED_TRANSPORT, ILLEGAL_ARGUMENT, DEVICE_UNKNOWN_ADDRESS, CONNECTION_FAILED, ALREADY_CONNECTED
	}

	private final TYPE type;
	private final Exception exception;

	public GaiaError(TYPE type, Exception exception) {
		this.type = type;
		this.exception = exception;
	}

	public TYPE getType() {
		return type;
	}

	public Exception getException() {
		return exception;
	}
}
