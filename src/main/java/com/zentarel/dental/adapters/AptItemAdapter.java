/*
 * Renders each AptItem as a row with a treatment name and, when a time is set, a date and clock
 * time joined by the localized "at" string. Times are in seconds and go through one shared
 * Calendar.
 */
package com.zentarel.dental.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zentarel.dental.R;
import com.zentarel.dental.Util;
import com.zentarel.dental.items.AptItem;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class AptItemAdapter extends ArrayAdapter<AptItem> {
	Activity context;
	Calendar cal;

	public AptItemAdapter(Activity context, ArrayList<AptItem> aptList) {
		super(context, R.layout.apt_item, aptList);
		this.context = context;
		cal = Calendar.getInstance(Locale.getDefault());
	}

	@Override
	@SuppressLint("NewApi")
	public View getView(final int index, View convertView, ViewGroup parent) {
		AptItem item = getItem(index);
		// inflate a new row view
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int lid = R.layout.apt_item;
		// An id of -1 marks a non-appointment row. It uses member_list_item instead, which this
		// code still searches for treatmentName and aptTime.
		if(item.getAptID() == -1)
			lid = R.layout.member_list_item;
		View row = li.inflate(lid, null);

		// find and set up child textviews
		TextView name = (TextView) row.findViewById(R.id.treatmentName);
		TextView time = (TextView) row.findViewById(R.id.aptTime);
		name.setText(item.getTreatmentName());
		// A positive time wins. Otherwise only ids above 0 get the "no appointment" text, so a -1
		// row leaves the time view as inflated.
		if(item.getAptTime() > 0) {
			// The seconds are scaled as a double and then cast to long milliseconds.
			cal.setTimeInMillis((long)(item.getAptTime()*1000.0));
			String tDate;
			// Gingerbread and later use the locale's default date format; older versions fall back
			// to Util.formatDate with the weekday.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				DateFormat df = DateFormat.getDateInstance();		
				tDate = df.format(cal.getTimeInMillis());
			}
			else {
				tDate = Util.formatDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_WEEK));
			}
			// Calendar.HOUR is the 12-hour field (0 to 11), paired with AM_PM.
			String tTime = Util.formatTime(cal.get(Calendar.HOUR), cal.get(Calendar.MINUTE), cal.get(Calendar.AM_PM));
			time.setText(tDate + " " + context.getResources().getString(R.string.at) + " " + tTime);
		}
		else if(item.getAptID() > 0) {
			time.setText(context.getResources().getString(R.string.no_appointment_set));
		}		
		return row;
	}
}
