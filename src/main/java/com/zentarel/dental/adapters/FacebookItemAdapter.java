/*
 * Shows SpecialItem entries as text-only rows. It inflates special_item, hides its icon and puts
 * the item's content in the name view. A new row is built on each getView call.
 */
package com.zentarel.dental.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentarel.dental.R;
import com.zentarel.dental.items.SpecialItem;

import java.util.ArrayList;

public class FacebookItemAdapter extends ArrayAdapter<SpecialItem> {
	private static final String tag = SpecialItemAdapter.class.getSimpleName();
	Activity context;

	public FacebookItemAdapter(Activity context, ArrayList<SpecialItem> list) {
		super(context, R.layout.special_item, list);
		this.context = context;
	}
	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		// inflate a new row view
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = li.inflate(R.layout.special_item, null);

		context.getPackageName();

		// find and set up child textviews
		ImageView icon = (ImageView) row.findViewById(R.id.specialIcon); 
		// The icon slot is removed with GONE so the text spans the row; no image is loaded for
		// these items.
		icon.setVisibility(View.GONE);
		TextView txt = (TextView) row.findViewById(R.id.specialName);
		// The item's content, not a name, fills the specialName view.
		txt.setText(getItem(index).getContent());
		

		// return the row view
		return row;
	}
}
