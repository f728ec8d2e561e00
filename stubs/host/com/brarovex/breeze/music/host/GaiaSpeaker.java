// Stand-in for a treVolo_S or treVolo_2 speaker on the GAIA link (a device: a plain stand-in). It
// keeps its own state (single or paired with a second speaker, that speaker connected or not,
// batteries, routing, balance, 3D, sound mode, firmware name), answers every command the app sends
// from that state, and sends the events the app registered for when the state changes.
package com.brarovex.breeze.music.host;

import android.bluetooth.BluetoothDevice;

import com.csr.gaia.library.Gaia;
import com.csr.gaia.library.Gaia.EventId;
import com.csr.gaia.library.GaiaLink;
import com.csr.gaia.library.GaiaPacket;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class GaiaSpeaker extends RfcommSpeaker {
	public volatile boolean paired;
	public volatile boolean secondConnected;
	/** A second speaker in pairing mode: the next inquiry pairs it. */
	public volatile boolean secondWaiting;
	public final int[] battery = {80, 80};
	public final int[] routing = {1, 2};
	public volatile int balance = 12;
	public volatile boolean threeD;
	public volatile int soundMode;
	public volatile boolean inquiring;
	public final String firmware;
	/** Test tones played, by speaker index, in order. */
	public final List<Integer> tones = new CopyOnWriteArrayList<>();
	public final Set<EventId> registered = new CopyOnWriteArraySet<>();
	private byte[] received = new byte[0];

	public GaiaSpeaker(BluetoothDevice device, String firmware) {
		super(device, GaiaLink.GAIA_UUID);
		this.firmware = firmware;
	}

	@Override
	protected void onBytes(byte[] data) {
		received = Arrays.copyOf(received, received.length + data.length);
		System.arraycopy(data, 0, received, received.length - data.length, data.length);
		// whole frames only: header of 8 bytes, payload length in byte 3
		for (int n; received.length >= 8 && received.length >= (n = 8 + (received[3] & 0xFF)); ) {
			try {
				handle(GaiaPacket.read(new ByteArrayInputStream(received, 0, n)));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			received = Arrays.copyOfRange(received, n, received.length);
		}
	}

	private void handle(GaiaPacket p) {
		int speaker = p.getByte(0);
		switch (p.getCommand()) {
			case Gaia.COMMAND_REGISTER_NOTIFICATION: {
				EventId event = EventId.valueOf(speaker);
				ack(p);
				if (event != null && registered.add(event)) {
					if (event == EventId.TWS_PAIRED) {
						event(EventId.TWS_PAIRED, paired ? 1 : 0);
					} else if (event == EventId.TWS_CONNECTED) {
						event(EventId.TWS_CONNECTED, secondConnected ? 1 : 0);
					}
				}
				break;
			}
			case Gaia.COMMAND_CANCEL_NOTIFICATION:
				registered.remove(EventId.valueOf(speaker));
				ack(p);
				break;
			case 721: // battery
				ack(p, speaker, battery[speaker & 1]);
				break;
			case 676: // routing
				ack(p, speaker, routing[speaker & 1]);
				break;
			case 720: // balance
				ack(p, speaker, balance);
				break;
			case 849: { // firmware name
				byte[] name = firmware.getBytes(StandardCharsets.UTF_8);
				byte[] payload = new byte[name.length + 1];
				System.arraycopy(name, 0, payload, 1, name.length);
				send(new GaiaPacket(Gaia.VENDOR_CSR, p.getCommand() | Gaia.ACK_MASK, payload).getBytes());
				break;
			}
			case Gaia.COMMAND_GET_3D_ENHANCEMENT_CONTROL:
				ack(p, threeD ? 1 : 0);
				break;
			case Gaia.COMMAND_SET_3D_ENHANCEMENT_CONTROL:
				threeD = speaker == 1;
				ack(p);
				event(EventId.SOUND_ENHANCE, threeD ? 1 : 0);
				break;
			case 548: // set routing
				routing[speaker & 1] = p.getByte(1);
				ack(p);
				if (speaker == 1) {
					event(EventId.TWS_ROUTING, routing[0] == 0 && routing[1] == 0 ? 0 : 1);
				}
				break;
			case 592: // set balance
				balance = p.getByte(1);
				ack(p);
				break;
			case 594: // test tone
				tones.add(speaker);
				ack(p);
				break;
			case 595: // unpair
				ack(p);
				setPaired(false);
				break;
			case 596: // inquiry start
				inquiring = true;
				ack(p);
				if (secondWaiting) {
					secondWaiting = false;
					setPaired(true);
				}
				break;
			case 597: // inquiry stop
				inquiring = false;
				ack(p);
				break;
			case 598: // connect the second speaker again
				ack(p);
				if (paired) {
					setSecondConnected(true);
				}
				break;
			case 599: // stop connecting
				ack(p);
				break;
			case 600: // set sound mode
				soundMode = speaker;
				ack(p);
				break;
			case 728: // sound mode
				ack(p, soundMode);
				break;
			default:
				send(new GaiaPacket(Gaia.VENDOR_CSR, p.getCommand() | Gaia.ACK_MASK,
						new byte[] {(byte) Gaia.Status.NOT_SUPPORTED.ordinal()}).getBytes());
				break;
		}
	}

	/** Pairs or unpairs the second speaker; pairing connects it too. */
	public void setPaired(boolean on) {
		paired = on;
		event(EventId.TWS_PAIRED, on ? 1 : 0);
		setSecondConnected(on);
	}

	public void setSecondConnected(boolean on) {
		secondConnected = on;
		event(EventId.TWS_CONNECTED, on ? 1 : 0);
		if (on) {
			event(EventId.SLAVE_READY, 1);
		}
	}

	public void setBattery(int speaker, int level) {
		battery[speaker] = level;
	}

	public void setCharging(boolean on) {
		event(EventId.CHARGE_STATUS, on ? 1 : 0);
	}

	private void ack(GaiaPacket p, int... values) {
		byte[] payload = new byte[values.length + 1];
		for (int i = 0; i < values.length; i++) {
			payload[i + 1] = (byte) values[i];
		}
		send(new GaiaPacket(Gaia.VENDOR_CSR, p.getCommand() | Gaia.ACK_MASK, payload).getBytes());
	}

	private void event(EventId event, int... values) {
		if (!registered.contains(event)) {
			return;
		}
		byte[] payload = new byte[values.length + 1];
		payload[0] = (byte) event.ordinal();
		for (int i = 0; i < values.length; i++) {
			payload[i + 1] = (byte) values[i];
		}
		send(new GaiaPacket(Gaia.VENDOR_CSR, Gaia.COMMAND_EVENT_NOTIFICATION, payload).getBytes());
	}
}
