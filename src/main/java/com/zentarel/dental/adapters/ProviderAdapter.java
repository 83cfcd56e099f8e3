/*
 * Shows OutcareProviderItem entries as two-line rows: the provider name, then its city followed by
 * a distance in miles when one is known. One DecimalFormat, built in the constructor, formats that
 * distance for every row.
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
import com.zentarel.dental.items.OutcareProviderItem;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ProviderAdapter extends ArrayAdapter<OutcareProviderItem> {

	Activity context;
	DecimalFormat dformat;
	
	public ProviderAdapter(Activity context, ArrayList<OutcareProviderItem> menu) {
		super(context, R.layout.outcare_provider_item, menu);
		this.context = context;
		// The pattern keeps at most two decimals and drops trailing zeros, so 3.456 prints as
		// "3.46" and 2.0 prints as "2".
		dformat = new DecimalFormat("#.##");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.outcare_provider_item, null);
		TextView tv = (TextView) view.findViewById(R.id.providerTitle);
		tv.setText(getItem(position).getName());
		
		TextView tv2 = (TextView) view.findViewById(R.id.providerInfo);
			String distance = "";
			// A distance of -1 or lower means none is known, so only the city shows; a distance of
			// 1.5 gives the city followed by " - 1.5 miles".
			if (getItem(position).getDistance() > -1) {
				distance = " - "+dformat.format(getItem(position).getDistance())+" miles";
			}
		tv2.setText(getItem(position).getCity()+distance);		
		return view;
	}
}
