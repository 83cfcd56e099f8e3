/*
 * Builds a row per ContactItem with three parts. The icon is a file from the private "contacts"
 * directory, matched by "contact_mo_" plus the contact id through NameFilter. The title has
 * optional hours appended on a second line, followed by the contact's name.
 */
package com.zentarel.dental.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentarel.dental.R;
import com.zentarel.dental.data.NameFilter;
import com.zentarel.dental.items.ContactItem;

import java.io.File;
import java.util.ArrayList;

public class ContactItemAdapter extends ArrayAdapter<ContactItem> {
	Activity context;

	public ContactItemAdapter(Activity context, ArrayList<ContactItem> contactList) {
		super(context, R.layout.contact_item, contactList);
		this.context = context;
	}
	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		// inflate a new row view
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = li.inflate(R.layout.contact_item, null);
	
		context.getPackageName();
		File cDir;
		// getDir creates the private directory when it does not exist yet, so listFiles has a
		// directory to scan.
		cDir = context.getDir("contacts", Context.MODE_PRIVATE);
		NameFilter filter = new NameFilter("contact_mo_"+getItem(index).getContactID());
		File files[] = cDir.listFiles(filter);
		
		ImageView icon = (ImageView) row.findViewById(R.id.icon);  
		// With several matches, the first one listFiles returns is used. With none, the
		// contact_empty placeholder is shown.
		if(files.length > 0) {			
			BitmapDrawable drbl = new BitmapDrawable(context.getResources(), files[0].getAbsolutePath());
			icon.setImageDrawable(drbl);  
		} else {
			icon.setImageResource(R.drawable.contact_empty);
		}
		
		TextView contactTitle = (TextView) row.findViewById(R.id.contactMenuTitle);
		contactTitle.setText(getItem(index).getTitle());    
		// Hours go after an HTML line break. The combined text is parsed by Html.fromHtml so the
		// break renders as a new line, which means the title is read as HTML too.
		if(!getItem(index).getHours().equals("")) {
			contactTitle.setText(Html.fromHtml(contactTitle.getText() + "<br>" + getItem(index).getHours(), null, null), TextView.BufferType.SPANNABLE);
		}
		// A row with no title text hides the title view so it takes no space.
		if(contactTitle.getText().equals(""))
			contactTitle.setVisibility(View.GONE);
		TextView contactName = (TextView) row.findViewById(R.id.contactMenuName);  
		contactName.setText(getItem(index).getName());   

		return row;
	}
}
