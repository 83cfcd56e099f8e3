/*
 * Shows a list of PostopItem entries as rows, each inflated from the postop_item layout with the
 * item's name in its title text. The stored activity is used only to reach the layout inflater
 * service.
 */
package com.zentarel.dental.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zentarel.dental.R;
import com.zentarel.dental.items.PostopItem;

import java.util.ArrayList;

public class PostopItemAdapter extends ArrayAdapter<PostopItem> {

	Activity context;

	public PostopItemAdapter(Activity context, ArrayList<PostopItem> menu) {
		super(context, R.layout.postop_item, menu);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each call inflates a fresh row, so the name set below is the only thing that decides
		// what the row shows.
		View view = inflater.inflate(R.layout.postop_item, null);
		TextView tv = (TextView) view.findViewById(R.id.postopTitle);
		tv.setText(getItem(position).getName());
		return view;
	}
}
