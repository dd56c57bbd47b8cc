/*
 * Static helpers for the screens: a network check, debug logging under one tag, and short toasts.
 */
package com.dortedor.love_sex.sleeplearning.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class Utils {

	private static final String TAG = "SleepLearning";

	@SuppressWarnings("deprecation")
	public static boolean hasActiveNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// Returns false both when there is no active network and when one exists but is not
		// connected yet.
		return info != null && info.isConnected();
	}

	public static void Log(String message) {
		android.util.Log.d(TAG, message);
	}

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
