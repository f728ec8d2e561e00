// The host's part of running the app under Robolectric, as Android would do it (a host: a plain
// stand-in): Bluetooth on and permitted, the chosen speaker bonded and connected through the
// stand-ins, ConnectService created for the application's bind, the app's task on top, and each
// activity the app starts brought up in turn. The start command and the tests share it.
package com.brarovex.breeze.music.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarovex.breeze.music.BluetoothSpeakerConnector;
import com.brarovex.breeze.music.BluetoothStatus;
import com.brarovex.breeze.music.activities.LauncherActivity;
import com.brarovex.breeze.music.activities.MainActivity;
import com.brarovex.breeze.music.activities.ModelActivity;
import com.brarovex.breeze.music.settings.StatusFragment;
import com.brarovex.breeze.music.utils.AppState;
import com.brarovex.breeze.music.utils.ConnectService;
import com.brarovex.breeze.music.utils.UiHelper;
import com.csr.gaia.library.GaiaLink;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

public class AppHost {
	public final Application app = RuntimeEnvironment.getApplication();
	public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	public final A2dpServiceStandIn a2dp;
	public final BluetoothDevice device;
	public final RfcommSpeaker speaker;
	/** Intents for other apps' screens (Bluetooth settings), which the app started. */
	public final List<Intent> external = new ArrayList<>();
	public ServiceController<ConnectService> service;
	private ActivityController<? extends Activity> current;

	/** The app's statics as a new process has them, restored for each run in this JVM. */
	private static final Map<Field, Object> FIRST_VALUES = new HashMap<>();

	/** model: treVolo, treVolo_S, treVolo_2, or none (no speaker bonded). */
	public AppHost(String model) {
		freshProcess();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(adapter).setEnabled(true);
		a2dp = new A2dpServiceStandIn(app);
		switch (model) {
			case "treVolo":
				device = bond("BenQ treVolo");
				speaker = new SppSpeaker(device, 1, 80);
				break;
			case "treVolo_S":
				device = bond("treVolo S");
				speaker = new GaiaSpeaker(device, "treVolo S 1.0.3");
				break;
			case "treVolo_2":
				device = bond("treVolo 2");
				speaker = new GaiaSpeaker(device, "AU3000 2.0.1");
				break;
			default:
				device = null;
				speaker = null;
				shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>());
				break;
		}
		if (device != null) {
			a2dp.setConnected(device, true);
		}
		setForeground(true, LauncherActivity.class);
	}

	private static void freshProcess() {
		boolean first = FIRST_VALUES.isEmpty();
		for (Class<?> cls : new Class<?>[] {AppState.class, ConnectService.class, ModelActivity.class, MainActivity.class,
				BluetoothStatus.class, BluetoothSpeakerConnector.class, StatusFragment.class, UiHelper.class}) {
			for (Field field : cls.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
					field.setAccessible(true);
					try {
						if (first) {
							FIRST_VALUES.put(field, field.get(null));
						} else {
							field.set(null, FIRST_VALUES.get(field));
						}
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
	}

	private BluetoothDevice bond(String name) {
		BluetoothDevice d = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(d).setName(name);
		shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
		Set<BluetoothDevice> bonded = new HashSet<>();
		bonded.add(d);
		shadowOf(adapter).setBondedDevices(bonded);
		return d;
	}

	/** Creates ConnectService for the application's bind and opens the launcher. */
	public AppHost launch() {
		return launch(LauncherActivity.class);
	}

	/** Creates ConnectService, lets it bind the A2DP service, then opens the given screen. */
	public AppHost launch(Class<? extends Activity> first) {
		service = Robolectric.buildService(ConnectService.class).create();
		shadowOf(Looper.getMainLooper()).idle();
		setForeground(true, first);
		// The first screen gets an intent that names only its class. A launcher's start would also
		// carry the main action and the launcher category.
		current = Robolectric.buildActivity(first).setup();
		return this;
	}

	/** Whether the app's task is on top, as ConnectService.isAppForeground reads it. */
	public void setForeground(boolean onTop, Class<?> top) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = onTop ? new ComponentName(app, top) : new ComponentName("com.android.launcher", "Home");
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	/** Lets the app run: the main looper's clock follows real time, so the app's threads keep pace. */
	public void run(long millis) {
		for (long done = 0; done < millis; done += 20) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			switchActivities();
		}
	}

	/** Moves the app's clock on without waiting for its threads (timers, delayed messages). */
	public void fastForward(long millis) {
		for (long done = 0; done < millis; done += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			switchActivities();
		}
	}

	/** Runs until the condition holds, at most timeoutMillis; returns whether it held. */
	public boolean runUntil(java.util.function.BooleanSupplier condition, long timeoutMillis) {
		for (long done = 0; done < timeoutMillis; done += 20) {
			if (condition.getAsBoolean()) {
				return true;
			}
			run(20);
		}
		return condition.getAsBoolean();
	}

	@SuppressWarnings("unchecked")
	private void switchActivities() {
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			ComponentName component = next.getComponent();
			if (component == null || !component.getPackageName().equals(app.getPackageName())) {
				// Another app's screen is only recorded and never opened, so the app's own
				// activity stays on top. Android would bring that screen up over it.
				external.add(next);
				continue;
			}
			try {
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
				// Only the newest activity is kept. Intent flags and the back stack are not
				// modelled, and an older activity that is stopped without finishing is never
				// resumed. Android would resume it once the activity above it finishes.
				ActivityController<? extends Activity> old = current;
				old.pause();
				setForeground(true, cls);
				current = Robolectric.buildActivity(cls, next).setup();
				old.stop();
				if (old.get().isFinishing()) {
					old.destroy();
				}
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		if (current != null && current.get().isFinishing() && !current.get().isDestroyed()) {
			current.pause().stop().destroy();
		}
	}

	public Activity top() {
		return current.get();
	}

	/** The top activity's lifecycle, for a run that pauses, resumes or destroys it. */
	public ActivityController<? extends Activity> current() {
		return current;
	}

	public List<Dialog> dialogs() {
		List<Dialog> shown = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				shown.add(d);
			}
		}
		return shown;
	}

	/** The texts a person sees: the top activity's, then each showing dialog's. */
	public List<String> screenTexts() {
		List<String> texts = new ArrayList<>();
		collect(top().getWindow().getDecorView(), texts);
		for (Dialog d : dialogs()) {
			collect(d.getWindow().getDecorView(), texts);
		}
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Draws the top activity and its showing dialogs, centred over it, into a PNG. */
	public void writePng(File file) throws IOException {
		View decor = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		for (Dialog d : dialogs()) {
			View view = d.getWindow().getDecorView();
			canvas.save();
			canvas.translate((decor.getWidth() - view.getWidth()) / 2f, (decor.getHeight() - view.getHeight()) / 2f);
			view.draw(canvas);
			canvas.restore();
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Ends the run: the app's screens and service go away, the speaker stops. */
	public void shutdown() {
		if (current != null && !current.get().isDestroyed()) {
			current.pause().stop().destroy();
		}
		if (service != null) {
			Thread poller = ConnectService.checkThread;
			service.destroy();
			try {
				if (poller != null) {
					poller.join(1000);
				}
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		GaiaLink.getInstance().disconnect();
		if (speaker != null) {
			speaker.shutdown();
		}
		run(100);
	}
}
