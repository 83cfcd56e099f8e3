/*
 * Builds one row per AlignerItem showing its arch, current aligner number, next change date,
 * aligners left and a projected finish date. Each getView call inflates a new row and reuses the
 * adapter's single Calendar to turn second-based timestamps into year, month and day for
 * Util.formatDateShort.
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
import com.zentarel.dental.Util;
import com.zentarel.dental.items.AlignerItem;

import java.util.ArrayList;
import java.util.Calendar;

public class AlignerItemAdapter extends ArrayAdapter<AlignerItem> {
	
	Activity context;
	/**
	 * Shared by every row; each use starts with setTimeInMillis, so no earlier date carries over.
	 */
	Calendar cal;
	
	public AlignerItemAdapter(Activity context, ArrayList<AlignerItem> items) {
		super(context, R.layout.aligner_list_item, items);
		this.context = context;
		cal = Calendar.getInstance();
	}
	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		AlignerItem item = getItem(index);
		// inflate a new row view
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = li.inflate(R.layout.aligner_list_item, null);
		
		// find and set up child textviews
		TextView archTitle = (TextView) row.findViewById(R.id.titleArch);		
		// Any arch value other than ALIGNER_LOWER is shown as the upper aligner.
		if(item.arch == AlignerItem.ALIGNER_LOWER) {
			archTitle.setText("Lower Aligner");
		}
		else {
			archTitle.setText("Upper Aligner");
		}
		
		TextView valCurrent = (TextView) row.findViewById(R.id.valueCurrent);
		TextView valNext = (TextView) row.findViewById(R.id.valueNextChange);
		TextView valRemaining = (TextView) row.findViewById(R.id.valueRemaining);
		TextView valFinish = (TextView) row.findViewById(R.id.valueFinishDate);
		valCurrent.setText(String.valueOf(item.currentAligner));
		// nextChange is in seconds; the 1000L factor makes this long milliseconds.
		cal.setTimeInMillis(item.nextChange*1000L);
		String tDate = Util.formatDateShort(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		valNext.setText(tDate);
		valRemaining.setText(String.valueOf(item.totalAligners-item.currentAligner));
		// Days per change times (remaining + 1), in milliseconds, added to startDate. For example,
		// interval 14, total 20 and current 5 give 14 * 16 = 224 days. The leading 1000L keeps the
		// product in long arithmetic.
		long finish = 1000L*60*60*24*item.changeInterval*(item.totalAligners-item.currentAligner+1);
		cal.setTimeInMillis((item.startDate*1000L)+finish);
		tDate = Util.formatDateShort(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		valFinish.setText(tDate);
		
		return row;
	}
}
