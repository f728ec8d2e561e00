// The start command (a host: a plain stand-in for Android itself). It runs the real app under
// Robolectric from LauncherActivity with the chosen speaker stand-in, lets it run for some seconds,
// prints the activity on top and the texts on its screen, and writes a PNG of that screen.
//   mvn -q test -Dtest=StartApp -Dspeaker=treVolo_S   (treVolo, treVolo_S, treVolo_2 or none)
package com.brarovex.breeze.music.host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		String model = System.getProperty("speaker", "treVolo_S");
		long seconds = Long.parseLong(System.getProperty("seconds", "6"));
		AppHost host = new AppHost(model).launch();
		host.run(seconds * 1000);
		File png = new File(System.getProperty("png", "target/screen-" + model + ".png"));
		host.writePng(png);
		System.out.println("speaker: " + model);
		System.out.println("on top: " + host.top().getClass().getSimpleName());
		System.out.println("screen: " + String.join(" | ", host.screenTexts()));
		System.out.println("picture: " + png.getAbsolutePath());
		host.shutdown();
	}
}
