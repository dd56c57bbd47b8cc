/*
 * Runs DownLoadMusicFromUrl against a local server that serves only "Be Happy.mp4". The three
 * cases are a normal download, a 404, and a download whose activity is destroyed while it runs.
 * After each download, a test checks the file, what the listener heard and the latest toast.
 */
package com.dortedor.love_sex.sleeplearning;

import static com.dortedor.love_sex.sleeplearning.AppTesting.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.WindowManagerGlobal;

import com.dortedor.love_sex.sleeplearning.api.DownLoadMusicFromUrl;
import com.dortedor.love_sex.sleeplearning.listener.DownLoadCompleteListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownLoadMusicFromUrlTest {

	private HttpServer server;
	/**
	 * Callbacks append to heard, so a callback arriving twice would show as "completecomplete" and
	 * fail the exact match.
	 */
	private String heard = "";
	private final DownLoadCompleteListener listener = new DownLoadCompleteListener() {
		public void onError() {
			heard += "error";
		}

		public void onDownloadComplete() {
			heard += "complete";
		}
	};

	@Before
	public void serve() throws Exception {
		server = serveAudio("Be Happy.mp4");
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private File download(String name, boolean destroyActivity) throws Exception {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		Activity activity = controller.get();
		// A fresh temporary directory for each call, so no file from another test is found. The
		// file is named "song", as passed.
		File dir = Files.createTempDirectory("audio").toFile();
		new DownLoadMusicFromUrl(activity, activity.getString(R.string.download_url) + name, dir.getPath(), "song",
				listener).execute();
		if (destroyActivity) {
			// As on a device, the destroyed activity's windows go, the progress dialog's among them.
			WindowManagerGlobal.getInstance().closeAll(null, null, null);
			controller.pause().stop().destroy();
		}
		awaitDownload();
		return new File(dir, "song");
	}

	@Test
	public void downloadLandsTheFileWithFullProgress() throws Exception {
		// The name is sent URL-encoded, as StoreItemDetailsActivity sends it, and the server
		// decodes it.
		File file = download("Be%20Happy.mp4", false);
		assertEquals("audio of Be Happy.mp4", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// A progress of 100 shows the dialog reached the end of the body.
		assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
		assertEquals("complete", heard);
		assertEquals("song download complete ", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void httpErrorRemovesThePartialFileAndReports() throws Exception {
		File file = download("Missing.mp4", false);
		assertFalse(file.exists());
		assertEquals("error", heard);
		// The server's 404 status line reaches the toast text.
		assertEquals("Download error: Server returned HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadOutlivingItsActivityStillCompletes() throws Exception {
		assertTrue(download("Be%20Happy.mp4", true).exists());
		assertEquals("complete", heard);
	}
}
