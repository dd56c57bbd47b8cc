/*
 * Shows a list of song maps as single-line rows, using each map's "songTitle" value as the text.
 * The list is held directly and can be swapped through updateDataset, which redraws the view.
 */
package com.dortedor.love_sex.sleeplearning.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dortedor.love_sex.sleeplearning.R;
import com.dortedor.love_sex.sleeplearning.utils.Constatnts;

import java.util.ArrayList;
import java.util.HashMap;

public class PlayListAdapter extends ArrayAdapter<HashMap<String, String>> implements Constatnts {

	private Context context;
	private ArrayList<HashMap<String, String>> list;
	private LayoutInflater inflater;

	public PlayListAdapter(Context context, ArrayList<HashMap<String, String>> list) {

		// No items go to the base adapter; the overrides below serve count and items from the list
		// field.
		super(context, R.layout.store_list_item);
		this.list = list;
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return list.size();
	}

	public HashMap<String, String> getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.songs_list_item, null);
		}

		TextView title = (TextView) convertView.findViewById(R.id.tvSongsName);

		String titleString = list.get(position).get("songTitle");

		// An empty title is shown as a fixed placeholder text instead.
		if (titleString.equals("")) {
			title.setText("<add below list>");
		} else {
			title.setText(titleString);
		}

		return convertView;
	}

	public void updateDataset(ArrayList<HashMap<String, String>> list) {
		// Only the reference is replaced; notifyDataSetChanged makes the view call getCount and
		// getView again against the new list.
		this.list = list;
		notifyDataSetChanged();
	}

}
