/*
 * Lists MenuItem entries as bill rows. Each call builds a bill_item view whose two text fields
 * take the item's name and content.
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
import com.zentarel.dental.items.MenuItem;

import java.util.ArrayList;

public class BillPaySelectAdapter extends ArrayAdapter<MenuItem> {
	private static final String tag = BillPaySelectAdapter.class.getSimpleName();
	Activity context;

	public BillPaySelectAdapter(Activity context, ArrayList<MenuItem> list) {
		super(context, R.layout.item, list);
		this.context = context;
	}
	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		// inflate a new row view
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is not reused, so every call builds a new row.
		View row = li.inflate(R.layout.bill_item, null);

		// find and set up child textviews
		TextView txtName = (TextView) row.findViewById(R.id.itemName);
		// getItem(index) returns the element at that position of the list given to the
		// constructor. Its name and content fields are copied straight into the two text views.
		txtName.setText(getItem(index).name);
		TextView txtContent = (TextView) row.findViewById(R.id.itemContent);
		txtContent.setText(getItem(index).content);
	
		// return the row view
		return row;
	}
}
