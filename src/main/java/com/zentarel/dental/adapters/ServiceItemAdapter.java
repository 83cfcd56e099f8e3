/*
 * Shows TreatmentItem entries as rows from the service_item layout, with each row's serviceName
 * text set to the item's name.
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

public class ServiceItemAdapter extends ArrayAdapter<TreatmentItem> {
	private static final String tag = ServiceItemAdapter.class.getSimpleName();
	Activity context;

	public ServiceItemAdapter(Activity context, ArrayList<TreatmentItem> menu) {
		super(context, R.layout.service_item, menu);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each call inflates its own row with no parent, so the text set below is the only data
		// the row carries.
		View view = inflater.inflate(R.layout.service_item, null);
		String ns = context.getPackageName();

		TextView txt = (TextView) view.findViewById(R.id.serviceName);
		txt.setText(getItem(position).getName());
		
		return view;
	}
}
