// The device end of a speaker's RFCOMM link (a device: a plain stand-in). Under Robolectric every
// BluetoothDevice hands out one shared BluetoothSocket; this class sits on that socket's other end,
// gives the app a fresh socket once it has closed the last one, and refuses links while the
// speaker is out of reach. Subclasses speak the protocol.
package com.brarovex.breeze.music.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

public abstract class RfcommSpeaker {
	protected final BluetoothDevice device;
	private final UUID uuid;
	private final ConcurrentLinkedQueue<byte[]> outbox = new ConcurrentLinkedQueue<>();
	private final Thread thread;
	private volatile boolean reachable = true;
	private volatile boolean running = true;

	protected RfcommSpeaker(BluetoothDevice device, UUID uuid) {
		this.device = device;
		this.uuid = uuid;
		thread = new Thread(this::serve, "speaker-" + device.getName());
		thread.setDaemon(true);
		thread.start();
	}

	/** Called on the speaker's thread when the app's link opens. */
	protected void onLinkOpened() {
	}

	/** Called on the speaker's thread with bytes the app wrote. */
	protected abstract void onBytes(byte[] data);

	/** Queues bytes for the app; they are written on the speaker's thread. */
	protected void send(byte[] data) {
		outbox.add(data);
	}

	/** Out of reach: the open link drops and new links are refused; in reach: links are accepted. */
	public void setReachable(boolean on) {
		reachable = on;
	}

	public void shutdown() {
		running = false;
		thread.interrupt();
	}

	private void serve() {
		BluetoothSocket current = null;
		boolean open = false;
		try {
			while (running) {
				if (current == null || (reachable && isClosed(current))) {
					current = arm();
					open = false;
				}
				if (!reachable && open) {
					// Going out of reach closes only the stream that feeds the app's reads, and
					// the app's writes are not refused. On a dropped real RFCOMM link, writes fail
					// too.
					closeQuietly(shadow(current).getInputStreamFeeder());
					open = false;
				} else if (!reachable && !isClosed(current) && !current.isConnected()) {
					current.close();
				}
				if (!open && reachable && current.isConnected()) {
					open = true;
					onLinkOpened();
				}
				if (open) {
					exchange(shadow(current));
				}
				Thread.sleep(10);
			}
		} catch (InterruptedException | IOException e) {
			// shut down
		}
	}

	private static ShadowBluetoothSocket shadow(BluetoothSocket socket) {
		return Shadow.extract(socket);
	}

	private void exchange(ShadowBluetoothSocket socket) {
		try {
			InputStream sink = socket.getOutputStreamSink();
			int n = sink.available();
			if (n > 0) {
				byte[] data = new byte[n];
				n = sink.read(data);
				onBytes(n == data.length ? data : java.util.Arrays.copyOf(data, n));
			}
			OutputStream feeder = socket.getInputStreamFeeder();
			for (byte[] out; (out = outbox.poll()) != null; ) {
				feeder.write(out);
			}
			feeder.flush();
		} catch (IOException e) {
			outbox.clear(); // the app's end is gone
		}
	}

	/** Puts a fresh socket behind the device; while out of reach it is closed, so connect() fails. */
	private BluetoothSocket arm() throws IOException {
		ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(uuid);
		if (!reachable) {
			socket.close();
		}
		return socket;
	}

	private static boolean isClosed(BluetoothSocket socket) {
		return "CLOSED".equals(String.valueOf((Object) ReflectionHelpers.getField(shadow(socket), "state")));
	}

	private static void closeQuietly(OutputStream out) {
		try {
			out.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
