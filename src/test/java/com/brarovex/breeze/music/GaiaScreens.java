/*
 * Shared base for the screen tests of the two GAIA models. open sets the host speaker's flags,
 * launches the app and waits for the wanted activity and fragment. The helpers then read text and
 * click views on whatever activity is on top, and each click is followed by 300 ms of run time so
 * the speaker's reply can come back.
 */
package com.brarovex.breeze.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.brarovex.breeze.music.host.AppHost;
import com.brarovex.breeze.music.host.GaiaSpeaker;

import org.junit.After;

/** Opens a treVolo_S or treVolo_2 speaker's screen from the launcher. */
public abstract class GaiaScreens {
	protected AppHost host;
	protected GaiaSpeaker speaker;

	@After
	public void tearDown() {
		host.shutdown();
	}

	protected void open(String model, boolean paired, boolean secondConnected, Class<? extends Activity> activity,
			Class<? extends Fragment> screen) {
		host = new AppHost(model);
		speaker = (GaiaSpeaker) host.speaker;
		// Set before launch so the app sees this pairing state the first time it asks.
		speaker.paired = paired;
		speaker.secondConnected = secondConnected;
		host.launch();
		assertTrue(host.runUntil(() -> activity.isInstance(host.top()) && screen.isInstance(shown()), 8000));
		host.run(500);
	}

	/** A reconnect dialog still counting down closes when its screen is destroyed. */
	protected void destroyWhileReconnecting() {
		speaker.paired = false; // the second speaker does not come back
		host.top().findViewById(R.id.duo_reconnect).performClick();
		assertEquals(1, host.dialogs().size());
		// Takes the current activity through pause, stop and destroy; the reconnect dialog must
		// have closed along with it.
		host.current().pause().stop().destroy();
		assertTrue(host.dialogs().isEmpty());
	}

	protected Fragment shown() {
		// Uses the framework fragment manager, not the support one, and reads the
		// fragment_container slot.
		return host.top().getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	protected String text(int id) {
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	protected void click(View view) {
		view.performClick();
		host.run(300);
	}

	protected void click(int id) {
		click(host.top().findViewById(id));
	}
}
