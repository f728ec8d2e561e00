/*
 * Keeps one RFCOMM link to the speaker on a background thread and splits the bytes it sends into
 * state reports, echoes of the last command and result tokens. connect starts a thread that opens
 * the socket and then reads until the stream ends. restart and stop cut the link from another
 * thread by closing the socket the reader is blocked on. Messages reach the handler only from the
 * thread recorded as current, so a link that was replaced or stopped ends without a message. The
 * static eqMode and batteryLevel are shared by every instance and are written from the link
 * thread.
 */
package com.brarovex.breeze.music;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.brarovex.breeze.music.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Holds the SPP link to the speaker and speaks its text protocol: the speaker reports its state as
 * "*EQ=Mn#" and "*BAT=n#", and answers a command with the same command followed by one of
 * Presets.RESULT_SUFFIXES. Results go to the handler as message 108 (arg1 2 connected, 3 failed, 0
 * dropped) and 105 (battery level).
 */
public class BluetoothSpeakerConnector {
	private static final String TAG = BluetoothSpeakerConnector.class.getSimpleName();
	private static final int MSG_BATTERY_LEVEL = 105;
	private static final int MSG_SPP_STATE = 108;
	private static final int SPP_DISCONNECTED = 0;
	private static final int SPP_CONNECTED = 2;
	private static final int SPP_CONNECT_FAIL = 3;

	/**
	 * The speaker's equalizer preset, counted from 1, and its battery level, -1 while unknown.
	 */
	public static int eqMode = 1;
	public static int batteryLevel = -1;

	private final BluetoothStatus status;
	private volatile Handler handler;
	private volatile BluetoothSocket socket;
	private Thread linkThread;
	/**
	 * Written by sendParam on the caller's thread and read by the link thread, to tell the
	 * speaker's echo of a command apart from a report.
	 */
	private volatile String lastCommand;

	public BluetoothSpeakerConnector(BluetoothStatus status) {
		this.status = status;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Opens the link on its own thread. It counts as connected once the speaker has reported its
	 * state, so the preset is known when the connected message arrives.
	 */
	public synchronized void connect(final BluetoothDevice device) {
		Logger.info(TAG, "connect " + device);
		// Each call replaces linkThread, so an older thread still running is no longer current and
		// posts no state when it ends.
		linkThread = new Thread(new Runnable() {
			@Override
			public void run() {
				runLink(device, Thread.currentThread());
			}
		}, "SppLink");
		linkThread.start();
	}

	private void runLink(BluetoothDevice device, Thread self) {
		BluetoothSocket linkSocket = null;
		InputStream in;
		try {
			linkSocket = device.createRfcommSocketToServiceRecord(Presets.SPP_UUID);
			// Stored before the blocking connect() so that restart() on another thread can close
			// it. That makes connect() or the read fail with IOException and ends this thread.
			socket = linkSocket;
			linkSocket.connect();
			in = linkSocket.getInputStream();
		} catch (IOException e) {
			Logger.error(TAG, "connect fail: " + e);
			close(linkSocket);
			// A thread that restart() or a newer connect() has retired reports neither the failure
			// here nor the drop below.
			if (isCurrent(self)) {
				post(MSG_SPP_STATE, SPP_CONNECT_FAIL, null);
			}
			return;
		}
		try {
			readReplies(in, self);
		} catch (IOException e) {
			Logger.warning(TAG, "link lost: " + e);
		}
		close(linkSocket);
		if (isCurrent(self)) {
			post(MSG_SPP_STATE, SPP_DISCONNECTED, null);
		}
	}

	private void readReplies(InputStream in, Thread self) throws IOException {
		StringBuilder token = new StringBuilder();
		String echoed = null;
		boolean greeted = false;
		int c;
		// Each byte read becomes one char of the token.
		while ((c = in.read()) >= 0) {
			token.append((char) c);
			String text = token.toString();
			// A complete "*...#" token is either the echo of lastCommand, kept until its result
			// arrives, or a report such as "*BAT=80#".
			if (text.startsWith("*") && text.endsWith("#")) {
				if (text.equals(lastCommand)) {
					echoed = text;
				} else {
					handleReport(text);
					// Connected is posted once per link, after the first report, so eqMode or
					// batteryLevel may already be set when the handler sees it.
					if (!greeted && isCurrent(self)) {
						greeted = true;
						post(MSG_SPP_STATE, SPP_CONNECTED, null);
					}
				}
				token.setLength(0);
			} else if (Arrays.asList(Presets.RESULT_SUFFIXES).contains(text)) {
				// indexOf gives -1 when no echo came or the echo is no EQ preset, and eqMode is
				// then left alone. An echo of EQ_COMMANDS[1] followed by RESULT_SUFFIXES[0] gives
				// preset 1 and eqMode 2.
				int preset = Arrays.asList(Presets.EQ_COMMANDS).indexOf(echoed);
				if (text.equals(Presets.RESULT_SUFFIXES[0]) && preset >= 0) {
					eqMode = preset + 1;
				}
				Logger.info(TAG, echoed + text);
				echoed = null;
				token.setLength(0);
			} else if (!text.startsWith("*") && !text.startsWith("_")) {
				token.setLength(0);
			}
		}
	}

	private void handleReport(String report) {
		// The value lies between the first '=' and the last character. "*EQ=M3#" gives "M3", whose
		// digits after the M set eqMode to 3; "*BAT=80#" gives 80, posted as message 105.
		String value = report.substring(report.indexOf('=') + 1, report.length() - 1);
		try {
			if (report.startsWith("*EQ=M")) {
				eqMode = Integer.parseInt(value.substring(1));
			} else if (report.startsWith("*BAT=")) {
				batteryLevel = Integer.parseInt(value);
				post(MSG_BATTERY_LEVEL, 0, Integer.valueOf(batteryLevel));
			}
		} catch (NumberFormatException e) {
			// A report whose value is not a number leaves both fields as they were.
			Logger.warning(TAG, "unknown report " + report);
		}
	}

	public void sendParam(String command) {
		// Read once into a local because restart may clear the field meanwhile.
		BluetoothSocket s = socket;
		if (s == null || !s.isConnected()) {
			Logger.warning(TAG, "sendParam without a link: " + command);
			return;
		}
		try {
			// Set before writing so the echo that comes back is recognised as one.
			lastCommand = command;
			s.getOutputStream().write(command.getBytes("US-ASCII"));
			s.getOutputStream().flush();
		} catch (IOException e) {
			Logger.error(TAG, "sendParam fail: " + e);
		}
	}

	/**
	 * Drops any earlier link without reporting it, so that a new connect starts clean.
	 */
	public synchronized void restart() {
		Thread old = linkThread;
		// Cleared before the socket closes, so when the blocked read then fails, the old thread
		// already finds itself not current.
		linkThread = null;
		close(socket);
		socket = null;
		if (old != null) {
			old.interrupt();
		}
	}

	/**
	 * Ends the link and its thread; nothing more is posted.
	 */
	public void stop() {
		// Cleared first so anything the link thread posts while shutting down, including a battery
		// report, is dropped.
		handler = null;
		restart();
	}

	private synchronized boolean isCurrent(Thread thread) {
		return linkThread == thread;
	}

	private static void close(BluetoothSocket s) {
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private void post(int what, int arg1, Object obj) {
		// Read once because stop() may clear the volatile field between the null test and the
		// send.
		Handler h = handler;
		if (h != null) {
			h.sendMessage(h.obtainMessage(what, arg1, 0, obj));
		}
	}
}
