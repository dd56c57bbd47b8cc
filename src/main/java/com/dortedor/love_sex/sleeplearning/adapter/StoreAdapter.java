/*
 * Binds store entries to rows showing an icon, title, description and optional price, with a
 * background shade chosen per entry. Rows are recycled, so each view's content and visibility is
 * set again on every bind. swapItems replaces the backing list and redraws.
 */
package com.dortedor.love_sex.sleeplearning.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortedor.love_sex.sleeplearning.R;
import com.dortedor.love_sex.sleeplearning.model.StoreItemDetails;

import java.util.ArrayList;

public class StoreAdapter extends ArrayAdapter<StoreItemDetails> {

	private Context context;
	private ArrayList<StoreItemDetails> list;
	private LayoutInflater inflater;

	public StoreAdapter(Context context, ArrayList<StoreItemDetails> list) {

		// Data is kept in the list field, not in the base adapter, which is why getCount and
		// getItem are overridden.
		super(context, R.layout.store_list_item);
		this.list = list;
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return list.size();
	}

	public StoreItemDetails getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.store_list_item, null);
		}

		ImageView image = (ImageView) convertView.findViewById(R.id.ivIcon);
		TextView title = (TextView) convertView.findViewById(R.id.tvName);
		TextView desc = (TextView) convertView.findViewById(R.id.tvDesc);
		TextView price = (TextView) convertView.findViewById(R.id.tvPrice);

		StoreItemDetails details = list.get(position);

		// Finds the drawable at run time by its resource name, so image_name has to match a
		// drawable's name in this package.
		int resID = context.getResources().getIdentifier(details.image_name, "drawable", context.getPackageName());
		image.setImageResource(resID);

		// A null price hides the price view, which a recycled row may still show.
		if (details.price != null) {
			price.setText(details.price);
			price.setVisibility(View.VISIBLE);
		} else {
			price.setVisibility(View.GONE);
		}
		desc.setText(details.description);
		title.setText(details.title);

		// The dark flag picks the light gray shade, otherwise tab gray; setting it every time
		// keeps a recycled row from keeping another entry's color.
		if (details.dark) {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.light_gray));
		} else {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.tab_gray));
		}

		return convertView;
	}
	
	public void swapItems(ArrayList<StoreItemDetails> slist) {
        this.clear();
        list = slist;
        this.notifyDataSetChanged();
    } 

}
