/*
 * Helpers for the Robolectric tests. start writes the first-start preference before MainActivity
 * is built. idle drains the main looper. awaitDownload polls the latest dialog while idling.
 * audioServer answers download requests on the port from the download_url resource. row and text
 * read list rows and labels as they would appear on screen.
 */
package com.dortedor.love_sex.sleeplearning;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dortedor.love_sex.sleeplearning.database.DbModel;
import com.dortedor.love_sex.sleeplearning.model.StoreItemDetails;
import com.dortedor.love_sex.sleeplearning.view.activity.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What the tests share: the launched app, its tabs, downloads and a local audio server. */
public class AppTesting {

	public static MainActivity launch(boolean firstStart) {
		MainActivity activity = start(firstStart).get();
		idle();
		return activity;
	}

	public static ActivityController<MainActivity> start(boolean firstStart) {
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		// KEY_IS_DB_STORED is the inverse of firstStart: false makes MainActivity treat this
		// launch as its first.
		context.getSharedPreferences(MainActivity.PREF_FILE_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(MainActivity.KEY_IS_DB_STORED, !firstStart).commit();
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** The store items as the app's database holds them now. */
	public static ArrayList<StoreItemDetails> items(Context context) {
		DbModel model = new DbModel(context);
		model.open();
		// Opens its own handle on the same database file, so it sees what the activity has
		// written.
		return model.getAllData();
	}

	public static void showTab(MainActivity activity, int index) {
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(index);
		idle();
	}

	public static View row(ListView list, int position) {
		// Builds the row fresh from the adapter, with no recycled view, so it works for rows that
		// are off screen too.
		return list.getAdapter().getView(position, null, list);
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the latest download's progress dialog is dismissed. */
	public static void awaitDownload() {
		long end = System.currentTimeMillis() + 10000;
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Needs a dialog to have been shown. Each pass sleeps 20 ms so the download thread can
		// make progress, then idles so its posted results reach the main thread. After 10 seconds
		// it fails.
		while (dialog.isShowing()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("download did not finish");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		}
	}

	public static HttpServer serveAudio(String... names) throws Exception {
		HttpServer server = audioServer(names);
		server.start();
		return server;
	}

	/**
	 * Binds name -> "audio of name" on download_url's port, any other path answering 404; requests
	 * wait until the server starts.
	 */
	public static HttpServer audioServer(String... names) throws Exception {
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		final List<String> served = Arrays.asList(names);
		int port = Uri.parse(context.getString(R.string.download_url)).getPort();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			// getPath decodes the URL, so a request for Be%20Happy.mp4 matches the served name "Be
			// Happy.mp4". substring(1) drops the leading slash.
			String name = exchange.getRequestURI().getPath().substring(1);
			byte[] body = ("audio of " + name).getBytes("UTF-8");
			boolean found = served.contains(name);
			// A length of -1 sends the 404 with no body, while a 200 declares the exact body
			// length.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (found)
					out.write(body);
			}
		});
		return server;
	}
}
