/*
 * Lists LocationItem entries with a name, an optional image and an address line. Images come from
 * the private "locations" directory, matched by "location_mo_" plus the location id; with no match
 * the icon is hidden.
 */
package com.zentarel.dental.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentarel.dental.R;
import com.zentarel.dental.data.NameFilter;
import com.zentarel.dental.items.LocationItem;

import java.io.File;
import java.util.ArrayList;

public class LocationAdapter extends ArrayAdapter<LocationItem> {
	public static final String tag = LocationAdapter.class.getSimpleName();
	Activity context;

	public LocationAdapter(Activity context, ArrayList<LocationItem> list) {
		super(context, R.layout.location_list_item, list);
		this.context = context;
	}
	
	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		// inflate a new row view
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = li.inflate(R.layout.location_list_item, null);

		TextView title = (TextView) row.findViewById(R.id.locationName);
		title.setText(getItem(index).getName()); 

		File cDir;
		// getDir creates the directory if needed, so the listFiles call below scans an existing
		// directory.
		cDir = context.getDir("locations", Context.MODE_PRIVATE);
		
		NameFilter filter = new NameFilter("location_mo_"+getItem(index).getLocationID());
		File files[] = cDir.listFiles(filter);
		// The first file listFiles returns is used when more than one matches.
		if(files.length > 0) {			
			ImageView icon = (ImageView) row.findViewById(R.id.locationIcon);  
			BitmapDrawable drbl = new BitmapDrawable(context.getResources(), files[0].getAbsolutePath());
			icon.setImageDrawable(drbl);  
		} else {
			ImageView icon = (ImageView) row.findViewById(R.id.locationIcon);  
			// GONE frees the icon's space for the name and address.
			icon.setVisibility(View.GONE);
		}
		
		TextView address = (TextView) row.findViewById(R.id.locationAddress);
		// Builds "address city, state zip" with no comma after the street, for example "5 Oak Ave
		// Denver, CO 80202".
		address.setText(getItem(index).getAddress()+" "+getItem(index).getCity()+", "+getItem(index).getState()+" "+getItem(index).getZip()); 
		
		return row;
	}
}
