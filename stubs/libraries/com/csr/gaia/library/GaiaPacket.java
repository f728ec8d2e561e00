// Small working replacement for the GAIA library: one GAIA frame over RFCOMM, laid out as
// start byte 0xFF, version 1, flags 0, payload length, vendor id (2 bytes), command id (2 bytes,
// top bit set on an acknowledgement), payload.
package com.csr.gaia.library;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class GaiaPacket {
	private static final int SOF = 0xFF;
	private static final int VERSION = 1;
	private static final int HEADER_LENGTH = 8;

	private final int vendor;
	private final int commandId;
	private final byte[] payload;

	public GaiaPacket(int vendor, int commandId, byte[] payload) {
		this.vendor = vendor;
		this.commandId = commandId;
		this.payload = payload == null ? new byte[0] : payload;
	}

	/** Reads the next frame, skipping bytes before a start byte; null at the end of the stream. */
	public static GaiaPacket read(InputStream in) throws IOException {
		int b;
		do {
			b = in.read();
			if (b < 0) {
				return null;
			}
		} while (b != SOF);
		byte[] header = new byte[HEADER_LENGTH - 1];
		readFully(in, header);
		byte[] payload = new byte[header[2] & 0xFF];
		readFully(in, payload);
		return new GaiaPacket(((header[3] & 0xFF) << 8) | (header[4] & 0xFF),
				((header[5] & 0xFF) << 8) | (header[6] & 0xFF), payload);
	}

	private static void readFully(InputStream in, byte[] buffer) throws IOException {
		for (int done = 0; done < buffer.length; ) {
			int n = in.read(buffer, done, buffer.length - done);
			if (n < 0) {
				throw new EOFException();
			}
			done += n;
		}
	}

	public byte[] getBytes() {
		byte[] frame = new byte[HEADER_LENGTH + payload.length];
		frame[0] = (byte) SOF;
		frame[1] = VERSION;
		frame[2] = 0;
		frame[3] = (byte) payload.length;
		frame[4] = (byte) (vendor >> 8);
		frame[5] = (byte) vendor;
		frame[6] = (byte) (commandId >> 8);
		frame[7] = (byte) commandId;
		System.arraycopy(payload, 0, frame, HEADER_LENGTH, payload.length);
		return frame;
	}

	/** The command id without the acknowledgement bit. */
	public int getCommand() {
		return commandId & ~Gaia.ACK_MASK;
	}

	public boolean isAcknowledgement() {
		return (commandId & Gaia.ACK_MASK) != 0;
	}

	/** An acknowledgement's status (payload byte 0); null for any other packet. */
	public Gaia.Status getStatus() {
		if (!isAcknowledgement()) {
			return null;
		}
		return Gaia.Status.valueOf(payload.length > 0 ? getByte(0) : -1);
	}

	public byte[] getPayload() {
		return payload;
	}

	/** Payload byte at index, unsigned; 0 past the end. */
	public int getByte(int index) {
		return index < payload.length ? payload[index] & 0xFF : 0;
	}

	/** The value after an acknowledgement's status byte, as a flag. */
	public boolean getBoolean() {
		return getByte(1) != 0;
	}

	/** An event notification's event (payload byte 0). */
	public Gaia.EventId getEvent() {
		return getCommand() == Gaia.COMMAND_EVENT_NOTIFICATION ? Gaia.EventId.valueOf(getByte(0)) : null;
	}
}
