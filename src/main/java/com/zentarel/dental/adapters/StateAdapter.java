/*
 * Shows pairs of strings as rows in the outcare_state_item layout. Only each pair's first value is
 * displayed; the second travels with the item but is not shown.
 */
package com.zentarel.dental.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zentarel.dental.R;

import java.util.ArrayList;

public class StateAdapter extends ArrayAdapter<Pair<String,String>> {

	Activity context;

	public final static String tag = StateAdapter.class.getSimpleName();

	public StateAdapter(Activity context, ArrayList<Pair<String,String>> menu) {
		super(context, R.layout.outcare_state_item, menu);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.outcare_state_item, null);
		TextView tv = (TextView) view.findViewById(R.id.stateTitle);
		// Calling toString on a String returns the same text; a null first value would throw a
		// NullPointerException here.
		tv.setText(getItem(position).first.toString());
		return view;
	}
}
