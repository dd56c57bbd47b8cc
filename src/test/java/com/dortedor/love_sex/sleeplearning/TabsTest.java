/*
 * Checks MainActivity's non-store tabs under Robolectric: listen, connect, support and how-to.
 * Before each test the download folder is emptied and two empty audio files are placed in it.
 * ShadowMediaPlayer is told each file lasts 1000 ms, so playback can start and end without real
 * media. The tests then drive the playlist, edit mode, the volume bar and the intents that the
 * support rows start.
 */
package com.dortedor.love_sex.sleeplearning;

import static com.dortedor.love_sex.sleeplearning.AppTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dortedor.love_sex.sleeplearning.adapter.EditPlayListAdapter;
import com.dortedor.love_sex.sleeplearning.utils.Constatnts;
import com.dortedor.love_sex.sleeplearning.view.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

	/**
	 * The two files set up before each test; the listen tab shows first in row 0 and second in row
	 * 1.
	 */
	private File first;
	private File second;

	@Before
	public void twoDownloads() throws Exception {
		File dir = new File(Constatnts.DIR);
		dir.mkdirs();
		// The folder is on disk, so files left by earlier tests, such as store downloads, would
		// otherwise change the row count of 2.
		for (File left : dir.listFiles())
			left.delete();
		first = new File(Constatnts.DIR, "Love and Sex.sls");
		second = new File(Constatnts.DIR, "The Big O");
		for (File file : new File[] { first, second }) {
			new FileOutputStream(file).close();
			// MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay, so a track
			// finishes after one second of looper time.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
	}

	@Test
	public void listenShowsTheDownloadedAudio() {
		ListView list = (ListView) launch(false).findViewById(R.id.lvPlayList);
		assertEquals(2, list.getAdapter().getCount());
		// The ".sls" ending is not shown: "Love and Sex.sls" appears as "Love and Sex".
		assertEquals("Love and Sex", text(row(list, 0), R.id.tvSongsName));
		assertEquals("The Big O", text(row(list, 1), R.id.tvSongsName));
	}

	@Test
	public void tappedRowPlaysAndTheNextFollows() {
		MainActivity activity = launch(false);
		ListView list = (ListView) activity.findViewById(R.id.lvPlayList);
		list.performItemClick(row(list, 0), 0, 0);
		Object fragment = activity.getSupportFragmentManager().findFragmentByTag("Listen");
		// The fragment's player is private, so it is read by reflection from the fragment tagged
		// "Listen".
		MediaPlayer player = ReflectionHelpers.getField(fragment, "mediaPlayer");
		assertTrue(player.isPlaying());
		assertEquals(DataSource.toDataSource(first.getPath()), shadowOf(player).getDataSource());
		// Advancing 1100 ms passes the 1000 ms duration, so the completion fires and the next
		// track starts. The field is read again because the player may have been replaced.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		player = ReflectionHelpers.getField(fragment, "mediaPlayer");
		assertEquals(DataSource.toDataSource(second.getPath()), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
	}

	@Test
	public void editModeRemovesAConfirmedRowButNotTheFile() {
		MainActivity activity = launch(false);
		ListView list = (ListView) activity.findViewById(R.id.lvPlayList);
		// Edit mode swaps in EditPlayListAdapter. A row is removed only after its delete icon and
		// then its confirm button are both clicked.
		activity.findViewById(R.id.btnEdit).performClick();
		assertTrue(list.getAdapter() instanceof EditPlayListAdapter);
		View row = row(list, 0);
		row.findViewById(R.id.ivDelete).performClick();
		row.findViewById(R.id.btnDeleteConfirm).performClick();
		// Leaving edit mode shows one row, "The Big O", while the removed track's file stays on
		// disk.
		activity.findViewById(R.id.btnEdit).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("The Big O", text(row(list, 0), R.id.tvSongsName));
		assertTrue(first.exists());
	}

	@Test
	public void volumeKeyBringsTheBarToTheStreamVolume() {
		MainActivity activity = launch(false);
		SeekBar bar = (SeekBar) activity.findViewById(R.id.sbVolume);
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		// A volume key copies the music stream volume, 7, into the bar.
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(7, bar.getProgress());
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		// Another key leaves the bar at 7 even though the stream is now at 3, so only volume keys
		// sync it.
		activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertEquals(7, bar.getProgress());
	}

	@Test
	public void connectAndHowToShowTheirTitleAndText() {
		MainActivity activity = launch(false);
		// Tab 2 is Connect and tab 4 is How to. Each sets the action bar title, and the how-to
		// text is searched in the whole tab frame.
		showTab(activity, 2);
		assertEquals("Connect", activity.getActionBar().getTitle());
		assertTrue(text(activity.getWindow().getDecorView(), R.id.tvConnect).contains(activity.getString(R.string.playstore_link)));
		showTab(activity, 4);
		assertEquals("How to", activity.getActionBar().getTitle());
		assertTrue(ShadowView.innerText(activity.findViewById(R.id.tabFrameLayout))
				.contains(activity.getString(R.string.how_to_text)));
	}

	@Test
	public void supportRowsMailAFriendAndOpenTheReviewPage() {
		MainActivity activity = launch(false);
		// Tab 3 is Support. Row 0 opens a chooser around a send intent with the friend-mail
		// subject, and row 1 views the store link.
		showTab(activity, 3);
		assertEquals("Support", activity.getActionBar().getTitle());
		ListView list = (ListView) activity.findViewById(R.id.lvSupport);
		assertEquals("Email a friend", text(row(list, 0), R.id.tvNameSupport));
		list.performItemClick(row(list, 0), 0, 0);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(activity.getString(R.string.friend_mail_sub), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		list.performItemClick(row(list, 1), 1, 1);
		Intent review = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, review.getAction());
		assertEquals(Uri.parse(activity.getString(R.string.playstore_link)), review.getData());
	}
}
