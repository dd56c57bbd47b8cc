/*
 * Robolectric tests of MainActivity: the five tabs and their pressed and plain looks, the
 * first-start download with and without a network, and the back key together with saved state.
 * Most tests launch through AppTesting, which decides whether the launch counts as a first start.
 */
package com.dortedor.love_sex.sleeplearning;

import static com.dortedor.love_sex.sleeplearning.AppTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dortedor.love_sex.sleeplearning.model.StoreItemDetails;
import com.dortedor.love_sex.sleeplearning.utils.Constatnts;
import com.dortedor.love_sex.sleeplearning.view.activity.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Checks one tab's label, compares its text colour with the colour resource, and checks that
	 * its icon was created from the expected drawable resource.
	 */
	private static void assertTab(MainActivity activity, int index, int icon, int color, String title) {
		View tab = ((TabWidget) activity.findViewById(android.R.id.tabs)).getChildTabViewAt(index);
		TextView text = (TextView) tab.findViewById(R.id.tvTabIndicator);
		assertEquals(title, text.getText().toString());
		assertEquals(activity.getResources().getColor(color), text.getCurrentTextColor());
		ImageView image = (ImageView) tab.findViewById(R.id.imageViewTabIndicator);
		assertEquals(icon, shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void startShowsFiveTabsWithListenPressed() {
		MainActivity activity = launch(false);
		assertEquals(5, ((TabWidget) activity.findViewById(android.R.id.tabs)).getTabCount());
		// Tab 0 is selected at start, so only it shows the pressed icon and black text, and the
		// others are gray.
		assertTab(activity, 0, R.drawable.ic_listen_pressed, R.color.black, "Listen");
		assertTab(activity, 1, R.drawable.ic_store, R.color.gray, "Store");
		assertTab(activity, 4, R.drawable.ic_how_to, R.color.gray, "How to");
		assertEquals("Listen", activity.getActionBar().getTitle());
	}

	@Test
	public void tabChangeSwapsIconsAndTextColours() {
		MainActivity activity = launch(false);
		// Selecting a tab gives it the pressed look and returns the tab that was left to its plain
		// icon and gray text.
		showTab(activity, 3);
		assertTab(activity, 0, R.drawable.ic_listen, R.color.gray, "Listen");
		assertTab(activity, 3, R.drawable.ic_support_pressed, R.color.black, "Support");
		showTab(activity, 2);
		assertTab(activity, 3, R.drawable.ic_support, R.color.gray, "Support");
		assertTab(activity, 2, R.drawable.ic_connect_pressed, R.color.black, "Connect");
	}

	@Test
	public void firstStartDownloadsTheMainAudio() throws Exception {
		// The served name is the one the first start requests. The file is stored in DIR as
		// main_audio_name plus ".sls".
		HttpServer server = serveAudio("LOA Love SLS Love and Sex App NEW.mp4");
		try {
			MainActivity activity = launch(true);
			awaitDownload();
			File audio = new File(Constatnts.DIR, activity.getString(R.string.main_audio_name) + ".sls");
			assertTrue(audio.exists());
			assertTrue(activity.getSharedPreferences(MainActivity.PREF_FILE_NAME, Context.MODE_PRIVATE)
					.getBoolean(MainActivity.KEY_IS_DB_STORED, false));
			ArrayList<StoreItemDetails> items = items(activity);
			// The first start marks only the first store row as downloaded.
			assertEquals(1, items.get(0).isDownloaded);
			assertEquals(0, items.get(1).isDownloaded);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void firstStartWithoutNetworkOnlyToasts() {
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		// With no active network, the first start skips the download, so only the toast shows and
		// the flag stays false.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MainActivity activity = launch(true);
		assertEquals("You don't have an active network. Please try again later.", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.getSharedPreferences(MainActivity.PREF_FILE_NAME, Context.MODE_PRIVATE)
				.getBoolean(MainActivity.KEY_IS_DB_STORED, false));
	}

	@Test
	public void backMovesTheTaskToTheBackAndIsMainViewSurvives() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// onKeyDown returns true for back and handles it by moving the task to the back.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(shadowOf(activity).isTaskMovedToBack());

		activity.isMainView = false;
		Bundle state = new Bundle();
		// isMainView goes into the saved bundle, and a new activity built from it gets false back
		// rather than a default.
		controller.saveInstanceState(state);
		MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
		assertFalse(restored.isMainView);
	}
}
