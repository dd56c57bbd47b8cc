/*
 * Shows a support screen with a fixed two-row list and turns taps into outside intents. Row 0
 * opens a chooser to email a friend, and row 1 opens the app's store page. SupportAdapter builds
 * the rows from string and drawable resources, and the click handler depends on the order they are
 * added in.
 */
package com.dortedor.love_sex.sleeplearning.view.fragment;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortedor.love_sex.sleeplearning.R;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SupportFragment extends Fragment {

	private ListView SupportListView;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_support, null);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			// only for honeycomb and newer versions
			getActivity().getActionBar().setTitle(getString(R.string.support));

		initView(view);
	}

	private void initView(View view) {
		SupportListView = (ListView) view.findViewById(R.id.lvSupport);
		SupportListView.setAdapter(new SupportAdapter(getActivity()));
		SupportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parentView, View view,
					int position, long id) {
			
				// Positions match the order rows are added in SupportAdapter's constructor. Any
				// other position does nothing.
				switch (position) {
				case 0:
					Intent i = new Intent(Intent.ACTION_SEND);
				    // The message/rfc822 type limits the chooser to apps that handle email, and
				    // the body resource is parsed as HTML.
				    i.setType("message/rfc822");
				    i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.friend_mail_sub));
				    i.putExtra(Intent.EXTRA_TEXT   , Html.fromHtml(getString(R.string.friend_mail_body)));
				    // ActivityNotFoundException is caught, so a device with no mail app shows a
				    // toast instead.
				    try {
				        getActivity().startActivity(Intent.createChooser(i, "Send mail via..."));
				    } catch (ActivityNotFoundException ex) {
				        Toast.makeText(getActivity(), 
				            "There are no email clients installed.", 
				            Toast.LENGTH_SHORT).show();
				    }	
					break;
				case 1:
					Intent rateUs = new Intent(Intent.ACTION_VIEW, 
					                Uri.parse(getString(R.string.playstore_link)));
					startActivity(rateUs);
					break;
				}

			}

		});
	}

	/**
	 * One row: a drawable resource id and its title text.
	 */
	class SupportDetails {
		int ImageId;
		String title;

		public SupportDetails(int imageId, String title) {
			ImageId = imageId;
			this.title = title;
		}
	}

	/**
	 * Keeps its own items list and overrides getCount and getItem, so the list inside ArrayAdapter
	 * stays empty. getView is overridden too, so the 0 resource passed to super is not used to
	 * build rows.
	 */
	class SupportAdapter extends ArrayAdapter<SupportDetails> {
		Context context;

		ArrayList<SupportDetails> items = new ArrayList<SupportDetails>();

		public SupportAdapter(Context context) {
			super(context, 0);
			this.context = context;

			SupportDetails supportDetails;
			supportDetails = new SupportDetails(R.drawable.telll_friend,
					getString(R.string.email_a_friend));
			items.add(supportDetails);
			supportDetails = new SupportDetails(R.drawable.like,
					getString(R.string.leave_a_review));
			items.add(supportDetails);
		}

		public int getCount() {
			return items.size();
		}

		public SupportDetails getItem(int position) {
			return items.get(position);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the list offers one and inflates only when convertView is
			// null. Icon and title are set on every call, because a recycled row still holds the
			// previous item's values.
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.support_list_item, parent,
						false);
			}

			ImageView imageView = (ImageView) row.findViewById(R.id.ivIconSupport);
			imageView.setImageResource(items.get(position).ImageId);
			TextView textView = (TextView) row
					.findViewById(R.id.tvNameSupport);
			textView.setText(items.get(position).title);

			return row;
		}
	}

}
