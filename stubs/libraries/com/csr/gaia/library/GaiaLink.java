// Small working replacement for the GAIA library: one GAIA link per process over an RFCOMM socket.
// Commands go out as GAIA frames; a thread reads the device's frames and posts them, with the
// link's CONNECTED, DISCONNECTED and ERROR messages, to the receive handler.
package com.csr.gaia.library;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.util.UUID;

public class GaiaLink {
	public static final UUID GAIA_UUID = UUID.fromString("00001107-D102-11E1-9B23-00025B00A5A5");

	public enum Transport {
		BT_GAIA
	}

	public enum Message {
		PACKET, CONNECTED, DISCONNECTED, ERROR, STREAM;

		public static Message valueOf(int what) {
			return what >= 0 && what < values().length ? values()[what] : null;
		}
	}

	private static GaiaLink instance;

	private volatile Handler receiveHandler;
	private volatile BluetoothSocket socket;
	private volatile boolean connected = false;
	private Thread readerThread;

	public static synchronized GaiaLink getInstance() {
		if (instance == null) {
			instance = new GaiaLink();
		}
		return instance;
	}

	public void setReceiveHandler(Handler handler) {
		receiveHandler = handler;
	}

	public boolean isConnected() {
		return connected;
	}

	/** Opens the link on its own thread; the result arrives as CONNECTED or ERROR. */
	public synchronized void connect(final BluetoothDevice device, Transport transport) {
		if (transport != Transport.BT_GAIA) {
			post(Message.ERROR, new GaiaError(GaiaError.TYPE.UNSUPPORTED_TRANSPORT));
		} else if (device == null) {
			post(Message.ERROR, new GaiaError(GaiaError.TYPE.ILLEGAL_ARGUMENT));
		} else if (connected || readerThread != null) {
			post(Message.ERROR, new GaiaError(GaiaError.TYPE.ALREADY_CONNECTED));
		} else {
			readerThread = new Thread(new Runnable() {
				@Override
				public void run() {
					runLink(device);
				}
			}, "GaiaLink");
			readerThread.start();
		}
	}

	private void runLink(BluetoothDevice device) {
		BluetoothSocket linkSocket = null;
		try {
			linkSocket = device.createRfcommSocketToServiceRecord(GAIA_UUID);
			socket = linkSocket;
			linkSocket.connect();
		} catch (IOException e) {
			closeQuietly(linkSocket);
			finishLink();
			post(Message.ERROR, new GaiaError(GaiaError.TYPE.CONNECTION_FAILED));
			return;
		}
		connected = true;
		post(Message.CONNECTED, null);
		try {
			GaiaPacket packet;
			while ((packet = GaiaPacket.read(linkSocket.getInputStream())) != null) {
				post(Message.PACKET, packet);
			}
		} catch (IOException e) {
			// the link dropped, or disconnect() ended it
		}
		closeQuietly(linkSocket);
		finishLink();
		post(Message.DISCONNECTED, null);
	}

	private synchronized void finishLink() {
		connected = false;
		socket = null;
		readerThread = null;
	}

	/** Ends the link; its reader thread then posts DISCONNECTED. */
	public synchronized void disconnect() {
		closeQuietly(socket);
		if (readerThread != null) {
			readerThread.interrupt();
		}
	}

	private static void closeQuietly(BluetoothSocket s) {
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	public void sendCommand(int vendor, int command, int... payload) {
		byte[] bytes = new byte[payload == null ? 0 : payload.length];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) payload[i];
		}
		send(new GaiaPacket(vendor, command, bytes));
	}

	private void send(GaiaPacket packet) {
		BluetoothSocket s = socket;
		if (!connected || s == null) {
			return;
		}
		try {
			s.getOutputStream().write(packet.getBytes());
			s.getOutputStream().flush();
		} catch (IOException e) {
			disconnect();
		}
	}

	public void registerNotification(Gaia.EventId event) {
		sendCommand(Gaia.VENDOR_CSR, Gaia.COMMAND_REGISTER_NOTIFICATION, event.ordinal());
	}

	public void cancelNotification(Gaia.EventId event) {
		sendCommand(Gaia.VENDOR_CSR, Gaia.COMMAND_CANCEL_NOTIFICATION, event.ordinal());
	}

	public void get3dEnhancementControl() {
		sendCommand(Gaia.VENDOR_CSR, Gaia.COMMAND_GET_3D_ENHANCEMENT_CONTROL);
	}

	public void set3dEnhancementControl(boolean enable) {
		sendCommand(Gaia.VENDOR_CSR, Gaia.COMMAND_SET_3D_ENHANCEMENT_CONTROL, enable ? 1 : 0);
	}

	private void post(Message message, Object obj) {
		Handler handler = receiveHandler;
		if (handler != null) {
			handler.obtainMessage(message.ordinal(), obj).sendToTarget();
		}
	}
}
