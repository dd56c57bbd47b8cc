/*
 * Lists playlist entries, each a map whose "songTitle" value becomes the row text, and lets rows
 * be deleted in two steps. A caller turns edit mode on with setDeleteDisplaybale. In that mode
 * getView shows each row's delete icon, and a tap on the icon toggles a confirm button. A tap on
 * confirm removes that entry from the list passed to the constructor and redraws. Outside edit
 * mode both buttons are hidden and the row background is transparent.
 */
package com.dortedor.love_sex.sleeplearning.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dortedor.love_sex.sleeplearning.R;
import com.dortedor.love_sex.sleeplearning.utils.Constatnts;

import java.util.ArrayList;
import java.util.HashMap;

public class EditPlayListAdapter extends ArrayAdapter<HashMap<String, String>>
		implements Constatnts {

	private Context context;
	private ArrayList<HashMap<String, String>> list;
	private LayoutInflater inflater;
	/**
	 * Read only in getView, so changing it alters rows only once the list is drawn again.
	 */
	private boolean isDeleteDisplaybale = false;
	private boolean deleteIconClicked = false;

	public EditPlayListAdapter(Context context,
			ArrayList<HashMap<String, String>> list) {

		// The base adapter gets no data here; getCount and getItem below read the list field
		// instead.
		super(context, R.layout.edit_playlist_list_item);
		this.list = list;
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public boolean isDeleteDisplaybale() {
		return isDeleteDisplaybale;
	}

	public void setDeleteDisplaybale(boolean isDeleteDisplaybale) {
		this.isDeleteDisplaybale = isDeleteDisplaybale;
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

	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.edit_playlist_list_item,
					null);
		}

		TextView title = (TextView) convertView.findViewById(R.id.tvTitleEdit);
		final ImageButton delete = (ImageButton) convertView
				.findViewById(R.id.ivDelete);

		final Button deleteConfirm = (Button) convertView
				.findViewById(R.id.btnDeleteConfirm);

		final String titleString = list.get(position).get("songTitle");

		if (isDeleteDisplaybale) {
			delete.setVisibility(View.VISIBLE);
			convertView.setBackgroundResource(R.drawable.handler);

		} else {
			delete.setVisibility(View.GONE);
			deleteConfirm.setVisibility(View.GONE);
			convertView.setBackgroundResource(R.color.transparent);

		}

		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap on the delete icon flips the confirm button between shown and hidden.
				if (deleteConfirm.getVisibility() == View.VISIBLE) {
					deleteConfirm.setVisibility(View.GONE);
					deleteIconClicked = false;
				} else {
					deleteConfirm.setVisibility(View.VISIBLE);
					deleteIconClicked = true;
				}

			}
		});

		deleteConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteConfirm.setVisibility(View.GONE);
				// Removes from the same list object the caller passed in, so the caller's data
				// shrinks too; the position is the one this row held when it was bound.
				list.remove(position);
				notifyDataSetChanged();

			}
		});

		if (titleString.equals("")) {
			title.setText("<No Name>");
		} else {
			title.setText(titleString);
		}

		return convertView;
	}

}
