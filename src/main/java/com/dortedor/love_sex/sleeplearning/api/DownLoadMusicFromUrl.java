/*
 * Downloads a file from a URL into a given directory on a background thread while a blocking
 * progress dialog shows the percent done. doInBackground returns null on success, or a message
 * string on any failure, on cancellation or when no network is active. onPostExecute uses that
 * result either to report completion to the listener, or to delete the partial file, report an
 * error and toast the message. mFileLen is written in the background and read by onProgressUpdate
 * to turn byte counts into percentages.
 */
package com.dortedor.love_sex.sleeplearning.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.dortedor.love_sex.sleeplearning.R;
import com.dortedor.love_sex.sleeplearning.listener.DownLoadCompleteListener;
import com.dortedor.love_sex.sleeplearning.utils.Constatnts;
import com.dortedor.love_sex.sleeplearning.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadMusicFromUrl extends AsyncTask<Void, Integer, String> implements Constatnts {

	private Context context;
	private String downUrl;
	private String fileName = "CalmNightSleepMusic";
	private String dir = DIR;
	private ProgressDialog pd;
	/**
	 * Content length from the server, or -1 when not reported; progress is only published when it
	 * is positive.
	 */
	int mFileLen;
	private DownLoadCompleteListener listener;

	public DownLoadMusicFromUrl(Context con, String url, String dir, String fileName, DownLoadCompleteListener listener) {
		this.context = con;
		this.dir = dir;
		this.fileName = fileName;
		this.downUrl = url;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		pd = new ProgressDialog(context);
		// Not cancelable by the user, and scaled 0 to 100 to match the percentages from
		// onProgressUpdate.
		pd.setCancelable(false);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setTitle(context.getString(R.string.downloading));
		pd.setMessage(context.getString(R.string.downloading_msg));
		pd.setProgress(0);
		pd.setMax(100);
		pd.show();
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Void... params) {

		if (!Utils.hasActiveNetwork(context)) {
			return "No active network found. Try again later.";
		}

		// The target directory must exist before FileOutputStream opens the file inside it.
		new File(dir).mkdirs();

		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;

		try {
			URL url = new URL(downUrl);
			connection = (HttpURLConnection) url.openConnection();

			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
				// Asks the server to close the connection after this response rather than keep it
				// open for reuse.
				connection.setRequestProperty("Connection", "close");
			}
			connection.setRequestProperty("Accept-Encoding", "");
			connection.connect();

			// expect HTTP 200 OK, so we don't mistakenly save error
			// report
			// instead of the file
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();

			// this will be useful to display download percentage
			// might be -1: server did not report the length
			mFileLen = connection.getContentLength();

			// download the file
			input = connection.getInputStream();
			output = new FileOutputStream(dir + "/" + fileName);

			byte data[] = new byte[4096];
			long total = 0;
			int count;
			// Cancellation is checked once per 4096-byte chunk; on cancel the partial file is
			// deleted and a message returned, which onPostExecute treats as an error.
			while ((count = input.read(data)) != -1) {
				// stop if the task was cancelled
				if (isCancelled()) {
					// delete file
					new File(dir + "/" + fileName).delete();
					return "downLoad canceled";
				}
				total += count;
				// publishing the progress....
				if (mFileLen > 0) // only if total length is known
					publishProgress((int) total);
				output.write(data, 0, count);
			}
		} catch (Exception e) {
			Utils.Log(e.toString());
			return e.toString();
		} finally {
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException ignored) {
			}

			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;

	}

	protected void onProgressUpdate(Integer... progress) {
		// Converts bytes to a rounded percentage: for 2048 of 4096 bytes, 100 * 2048 / 4096 + 0.5
		// = 50.5, truncated to 50. mFileLen is positive here because progress is published only
		// then.
		int percent = (int) (100.00 * progress[0] / mFileLen + 0.5);// roundof

		pd.setProgress(percent);
		super.onProgressUpdate(progress);

	}

	@Override
	protected void onPostExecute(String result) {

		try {
			pd.dismiss();
		} catch (IllegalArgumentException ignored) {
			// The dialog's window went with its activity, destroyed during the download.
		}

		if (result != null) {
			// Removes the incomplete file, trying a second time if the first delete reports
			// failure.
			if (!new File(dir + "/" + fileName).delete())
				new File(dir + "/" + fileName).delete();

			if (listener != null) {
				listener.onError();
			}

			Toast.makeText(context, "Download error: " + result, Toast.LENGTH_SHORT).show();

		} else {
			if (listener != null) {
				listener.onDownloadComplete();
			}
			Toast.makeText(context, fileName + " download complete ", Toast.LENGTH_SHORT).show();
		}

	}

}
