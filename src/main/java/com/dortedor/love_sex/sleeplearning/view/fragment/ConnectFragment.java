/*
 * The Connect tab: inflates its layout and, once the view exists, sets the action bar title and
 * fills in its text.
 */
package com.dortedor.love_sex.sleeplearning.view.fragment;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortedor.love_sex.sleeplearning.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ConnectFragment extends Fragment {

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_connect, container, false);
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// connect_text is a format string that takes the playstore_link string as its argument, so
		// the link appears inside the text.
		getActivity().getActionBar().setTitle(getString(R.string.connect));
		((TextView) view.findViewById(R.id.tvConnect)).setText(getString(R.string.connect_text,
				getString(R.string.playstore_link)));
	}
}
