/*
 * Lists ClientItem entries in contact_item rows. Each row shows the name, a one-line address and a
 * logo from the private "logos" directory. Logos are matched by "logo_mo_" plus the client id;
 * with no match the icon is hidden rather than replaced.
 */
package com.zentarel.dental.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentarel.dental.R;
import com.zentarel.dental.data.NameFilter;
import com.zentarel.dental.items.ClientItem;

import java.io.File;
import java.util.ArrayList;

public class DentistAdapter extends ArrayAdapter<ClientItem> {
	Activity context;
	public static final String tag = DentistAdapter.class.getSimpleName();

	public DentistAdapter(Activity context, ArrayList<ClientItem> list) {
		super(context, R.layout.contact_item, list);
		this.context = context;
	}
	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		// inflate a new row view
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = li.inflate(R.layout.contact_item, null);
		
		TextView title = (TextView) row.findViewById(R.id.contactMenuName);
		title.setText(getItem(index).getName()); 
		
		TextView address = (TextView) row.findViewById(R.id.contactMenuTitle);
		ClientItem item = getItem(index);
		// Builds "address, city, state zip", for example "12 Main St, Springfield, IL 62701".
		address.setText(item.getAddress()+", "+item.getCity()+", "+item.getState()+" "+item.getZip()); 
		
		ImageView icon = (ImageView) row.findViewById(R.id.icon);  
		File cDir;
		cDir = context.getDir("logos", Context.MODE_PRIVATE);
		
		NameFilter filter = new NameFilter("logo_mo_"+getItem(index).getClientID());
		// NameFilter selects the files in the logos directory that match the prefix built from the
		// client id.
		File files[] = cDir.listFiles(filter);
		Log.d(tag,files.length+" files with logo_"+getItem(index).getClientID());
		// The first match listFiles returns becomes the row's icon.
		if(files.length > 0) {						
			BitmapDrawable drbl = new BitmapDrawable(context.getResources(), files[0].getAbsolutePath());
			icon.setImageDrawable(drbl);  
		}
		else {
			// GONE rather than INVISIBLE, so the text views take over the icon's space.
			icon.setVisibility(View.GONE);
		}
		
		return row;
	}
}
