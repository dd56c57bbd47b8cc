/*
 * main passes the tab name to the test through the start.tab system property, because JUnit
 * creates the test instance itself. It starts the server script, waits until its port answers, and
 * runs this class. The process exits with 0 only if the test passed. The test launches
 * MainActivity, waits for its download, switches tabs, then prints the visible texts and draws the
 * screen to a PNG.
 */
package com.dortedor.love_sex.sleeplearning;

import static com.dortedor.love_sex.sleeplearning.AppTesting.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.dortedor.love_sex.sleeplearning.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The start, not a test: runs the app in Robolectric (its host here) as a user starts it, with the
 * stand-in audio server of stubs/ serving target/audio, shows the tab named by the first argument
 * (Listen by default), prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

	public static void main(String[] args) throws Exception {
		// Makes Robolectric instrument Android classes at run time instead of using
		// pre-instrumented jars.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		System.setProperty("start.tab", args.length > 0 ? args[0] : "Listen");
		File audio = new File("target/audio");
		audio.mkdirs();
		File main = new File(audio, "LOA Love SLS Love and Sex App NEW.mp4");
		// A 64 KiB file of zero bytes is written only when missing. Its name is the main audio
		// that the first start downloads, so the server can always send it.
		if (!main.exists())
			try (OutputStream out = new FileOutputStream(main)) {
				out.write(new byte[64 * 1024]);
			}
		Process server = new ProcessBuilder("bash", "stubs/audio-server.sh", audio.getPath()).inheritIO().start();
		// Tries up to 50 times, 100 ms apart (about 5 seconds), for port 8765 to accept a
		// connection. If it never does, the test runs anyway.
		for (int i = 0; i < 50; i++) {
			try (Socket socket = new Socket("127.0.0.1", 8765)) {
				break;
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
		Result result = new JUnitCore().run(AppStart.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		server.destroy();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Only visible views are printed, and a hidden group hides its whole subtree. Empty texts
		// are skipped.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			print(((ViewGroup) view).getChildAt(i));
	}

	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Needs this launch to have shown a progress dialog, since awaitDownload waits on the
		// latest one.
		awaitDownload();
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag(System.getProperty("start.tab"));
		// Runs the main looper so the tab switch and its fragment are finished before the screen
		// is read.
		idle();
		View screen = activity.getWindow().getDecorView();
		System.out.println("Title: " + activity.getActionBar().getTitle());
		System.out.println("Screen:");
		print(screen);
		// The bitmap takes the decor view's laid-out size, which the w360dp-h640dp qualifiers set.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/screen.png");
	}
}
