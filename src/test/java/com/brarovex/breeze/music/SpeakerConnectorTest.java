/*
 * Drives BluetoothSpeakerConnector directly against the host's SPP speaker. Every message it posts
 * is recorded as "what:value", the value being the battery object for 105 and arg1 for anything
 * else.
 */
package com.brarovex.breeze.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brarovex.breeze.music.host.AppHost;
import com.brarovex.breeze.music.host.SppSpeaker;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SPP connector's rules: reports, replies that fail, and links that drop or are stopped. */
@RunWith(RobolectricTestRunner.class)
public class SpeakerConnectorTest {
	private AppHost host;
	private final List<String> posted = new CopyOnWriteArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			posted.add(msg.what + ":" + (msg.what == 105 ? msg.obj : msg.arg1));
		}
	};

	@After
	public void tearDown() {
		host.shutdown();
	}

	private BluetoothSpeakerConnector connect() {
		host = new AppHost("treVolo");
		// The connector only stores its BluetoothStatus, so null is passed. The helper returns
		// only once 108:2 has arrived.
		BluetoothSpeakerConnector connector = new BluetoothSpeakerConnector(null);
		connector.setHandler(handler);
		connector.connect(host.device);
		assertTrue(host.runUntil(() -> posted.contains("108:2"), 3000));
		return connector;
	}

	@Test
	public void reportsSetPresetAndBatteryAndAFailedCommandLeavesThePreset() {
		BluetoothSpeakerConnector connector = connect();
		assertTrue(host.runUntil(() -> posted.contains("105:80"), 1000));
		assertEquals(1, BluetoothSpeakerConnector.eqMode);
		// A command that is refused must leave eqMode at 1 after 300 ms. Only a success reply to a
		// known preset command moves it.
		connector.sendParam("*EQ=M9#");
		host.run(300);
		assertEquals(1, BluetoothSpeakerConnector.eqMode);
		connector.sendParam(Presets.EQ_COMMANDS[1]);
		// EQ_COMMANDS[1] followed by success must give eqMode 2, the index plus one, matching the
		// speaker's own preset.
		assertTrue(host.runUntil(() -> BluetoothSpeakerConnector.eqMode == 2, 1000));
		assertEquals(2, ((SppSpeaker) host.speaker).getPreset());
	}

	@Test
	public void droppedLinkIsReportedButAStoppedOneIsNot() {
		BluetoothSpeakerConnector connector = connect();
		host.speaker.setReachable(false);
		assertTrue(host.runUntil(() -> posted.contains("108:0"), 3000));
		host.speaker.setReachable(true);
		// Cleared and then drained for 100 ms, so only messages from the second link are counted.
		posted.clear();
		host.run(100);
		connector.connect(host.device);
		assertTrue(host.runUntil(() -> posted.contains("108:2"), 3000));
		connector.stop();
		host.run(500);
		// After stop, no drop and nothing else may be posted, leaving exactly the connect and the
		// battery report.
		assertEquals("[108:2, 105:80]", posted.toString());
	}
}
