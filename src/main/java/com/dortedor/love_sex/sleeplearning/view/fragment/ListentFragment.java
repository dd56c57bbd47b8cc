/*
 * The Listen tab builds a playlist from the files in DIR and plays them one after another with a
 * single MediaPlayer. A seek bar is tied to the music stream's volume. The list switches between a
 * play adapter and an edit adapter over the same songs list. volumeBar is static so that the
 * static volKeyListener can reach it. onViewCreated sets it and onDestroyView clears it, so volume
 * keys do nothing outside that span.
 */
package com.dortedor.love_sex.sleeplearning.view.fragment;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.dortedor.love_sex.sleeplearning.R;
import com.dortedor.love_sex.sleeplearning.adapter.EditPlayListAdapter;
import com.dortedor.love_sex.sleeplearning.adapter.PlayListAdapter;
import com.dortedor.love_sex.sleeplearning.utils.Constatnts;
import com.dortedor.love_sex.sleeplearning.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ListentFragment extends Fragment implements Constatnts {

	private static SeekBar volumeBar;

	/**
	 * MainActivity hands every key here. A volume key brings the bar to the music stream's volume;
	 * other keys change nothing.
	 */
	public static final KeyEvent.Callback volKeyListener = new KeyEvent.Callback() {
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			if (volumeBar == null
					|| (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN))
				return false;
			AudioManager audioManager = (AudioManager) volumeBar.getContext().getSystemService(Context.AUDIO_SERVICE);
			// On key up the bar takes the stream's current volume. This change is not fromUser, so
			// the bar's listener does not write it back.
			volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			return true;
		}

		public boolean onKeyDown(int keyCode, KeyEvent event) {
			return false;
		}

		public boolean onKeyLongPress(int keyCode, KeyEvent event) {
			return false;
		}

		public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
			return false;
		}
	};

	private ListView playList;
	private PlayListAdapter playListAdapter;
	/**
	 * Each entry maps songTitle and songPath for one file, and this one list is handed to both
	 * adapters.
	 */
	private ArrayList<HashMap<String, String>> songs = new ArrayList<HashMap<String, String>>();
	private boolean isEditMode = false;
	private MediaPlayer mediaPlayer;
	/**
	 * Index in songs of the track the player holds; the completion listener uses it to move to the
	 * next track.
	 */
	private int currentSong;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_listen, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getActivity().getActionBar().setTitle(getString(R.string.listen));

		// The list is reloaded for each new view, so files downloaded in the meantime appear.
		// isEditMode is reset because the fragment object can outlive its view, and the new list
		// starts with the play adapter.
		loadSongs();
		isEditMode = false;
		playList = (ListView) view.findViewById(R.id.lvPlayList);
		playListAdapter = new PlayListAdapter(getActivity(), songs);
		playList.setAdapter(playListAdapter);
		playList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				play(position);
			}
		});
		view.findViewById(R.id.btnPlay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no player yet, or after a failed one was released, this starts song 0 if
				// there is one. A playing player pauses. A paused or finished one starts again.
				if (mediaPlayer == null) {
					if (!songs.isEmpty())
						play(0);
				} else if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
				} else {
					mediaPlayer.start();
				}
			}
		});
		view.findViewById(R.id.btnEdit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isEditMode = !isEditMode;
				if (isEditMode) {
					EditPlayListAdapter editAdapter = new EditPlayListAdapter(getActivity(), songs);
					editAdapter.setDeleteDisplaybale(true);
					playList.setAdapter(editAdapter);
				} else {
					// Switching back reattaches the play adapter and passes it songs again, so it
					// shows the list as it stands after editing.
					playList.setAdapter(playListAdapter);
					playListAdapter.updateDataset(songs);
				}
			}
		});

		final AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		volumeBar = (SeekBar) view.findViewById(R.id.sbVolume);
		// The bar spans the stream's own 0..max steps, so each progress value is a volume index.
		volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags by the user change the volume. Flags 0 means no system volume panel
				// appears.
				if (fromUser)
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	/** The playlist is every downloaded file in DIR, read again each time the tab shows. */
	private void loadSongs() {
		songs.clear();
		// listFiles gives null when DIR is missing or unreadable, which leaves the playlist empty.
		// Otherwise the files are sorted by path, so they play in that order.
		File[] files = new File(DIR).listFiles();
		if (files == null)
			return;
		Arrays.sort(files);
		for (File file : files) {
			HashMap<String, String> song = new HashMap<String, String>();
			// Only a trailing .sls is removed: "Calm.sls" becomes "Calm", while "Calm.mp4" keeps
			// its extension.
			song.put("songTitle", file.getName().replaceFirst("\\.sls$", ""));
			song.put("songPath", file.getPath());
			songs.add(song);
		}
	}

	private void play(int position) {
		releasePlayer();
		currentSong = position;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Playback goes on through the list and stops after the last song. With 3 songs,
				// finishing index 2 starts nothing.
				if (currentSong + 1 < songs.size())
					play(currentSong + 1);
			}
		});
		try {
			mediaPlayer.setDataSource(songs.get(position).get("songPath"));
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IOException e) {
			Utils.showToast(getActivity(), "Cannot play " + songs.get(position).get("songTitle"));
			// The failed player is released so mediaPlayer is null, and the Play button then
			// starts again from song 0.
			releasePlayer();
		}
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		releasePlayer();
		// Cleared so that volKeyListener stops touching a view that is no longer shown.
		volumeBar = null;
	}
}
