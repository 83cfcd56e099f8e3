/*
 * Shows TreatmentItem entries as rows from the generic item layout, setting each row's itemName
 * text to the item's name. It shows the same item type as ServiceItemAdapter, but through a
 * different layout.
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
import com.zentarel.dental.items.TreatmentItem;

import java.util.ArrayList;

public class TreatmentSelectAdapter extends ArrayAdapter<TreatmentItem> {
	private static final String tag = TreatmentSelectAdapter.class.getSimpleName();
	Activity context;

	public TreatmentSelectAdapter(Activity context, ArrayList<TreatmentItem> menu) {
		super(context, R.layout.item, menu);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each call inflates a separate row with no parent, so nothing is kept from earlier
		// positions and every row reflects only its own item.
		View view = inflater.inflate(R.layout.item, null);
		TextView txt = (TextView) view.findViewById(R.id.itemName);
		txt.setText(getItem(position).getName());
		return view;
	}
}
