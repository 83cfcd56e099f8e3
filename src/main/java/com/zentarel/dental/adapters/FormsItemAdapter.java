/*
 * Renders each FormsItem with its name. The completed flag chooses between showing the check area
 * and a "Form not submitted" description.
 */
package com.zentarel.dental.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentarel.dental.R;
import com.zentarel.dental.items.FormsItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class FormsItemAdapter extends ArrayAdapter<FormsItem> {
	public static final String tag = FormsItemAdapter.class.getSimpleName();
	Activity context;
	SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");

	public FormsItemAdapter(Activity context, ArrayList<FormsItem> list) {
		super(context, R.layout.forms_list_item, list);
		this.context = context;
	}

	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = li.inflate(R.layout.forms_list_item, null);
		
		TextView title = (TextView) row.findViewById(R.id.formName);
		title.setText(getItem(index).name);
		TextView subText = (TextView) row.findViewById(R.id.formDescription);
		// The rightTop container serves as the submitted check mark and is toggled as a whole.
		LinearLayout checkBox = (LinearLayout) row.findViewById(R.id.rightTop);
		
		// Only completed == 1 counts as submitted. Any other value, such as 0, shows the
		// not-submitted text and hides the check area. For submitted forms the description keeps
		// whatever the layout provides.
		if(getItem(index).completed == 1) {
			Log.d(tag,"Date Submitted: completed"+getItem(index).completed);
			checkBox.setVisibility(View.VISIBLE);
		}
		else {
			subText.setText("Form not submitted");
			checkBox.setVisibility(View.GONE);
		}
		return row;
	}
}
