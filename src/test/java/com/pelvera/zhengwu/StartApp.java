package com.pelvera.zhengwu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.PortalServer;

/**
 * The start: runs the app under Robolectric as its host does, against the portal server stand-in
 * with its sample data. Robolectric creates the application; this starts the launcher activity,
 * runs the main looper's clock on, builds each activity that the running screen starts, and draws
 * each screen reached to target/screens/. Not a test: `mvn test -Dtest=StartApp` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		// portal.host is "host:port", and only the part after the first colon is used, e.g.
		// "localhost:8080" gives 8080. If the property is missing, this throws.
		String host = System.getProperty("portal.host");
		new PortalServer(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), "UTF-8"))
				.start(Integer.parseInt(host.substring(host.indexOf(':') + 1)));
		new File("target/screens").mkdirs();
		Activity screen = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Ends at the first screen that starts no other one.
		for (int n = 1; screen != null; n++) {
			// Two seconds of looper time let the screen's delays and posted answers run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
			draw(screen, "target/screens/" + n + "-" + screen.getClass().getSimpleName() + ".png");
			// Takes one started intent off the queue; any others stay there and are followed in
			// later rounds.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			screen = next == null ? null
					: Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
							.setup().get();
		}
	}

	private static void draw(Activity activity, String file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The window must be laid out by now: a width or height of zero makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + file);
	}
}
