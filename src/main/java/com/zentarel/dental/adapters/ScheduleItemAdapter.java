/*
 * Shows one row per day-name string, each with a checkbox and a time-of-day radio group, and fills
 * them from the hosting RequestAptSchedule activity. The context must be that activity, because
 * getView casts it to reach its click listener, radio listener and schedule. For each position the
 * schedule holds an int array: element 0 marks whether the day is chosen, and each later element
 * marks one time slot.
 */
package com.zentarel.dental.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zentarel.dental.R;
import com.zentarel.dental.RequestAptSchedule;

public class ScheduleItemAdapter extends ArrayAdapter<String> {
	public final static String tag = ScheduleItemAdapter.class.getSimpleName();
	Activity context;

	public ScheduleItemAdapter(Activity context, String[] menu) {
		super(context, R.layout.request_schedule_item, menu);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String ns = context.getPackageName();
		// Throws ClassCastException if the adapter is hosted by any other activity.
		RequestAptSchedule rapt = (RequestAptSchedule) context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View view = inflater.inflate(R.layout.request_schedule_item, null);
		view.setOnClickListener(rapt.dayOfWeekListener);
		// The position tag tells the shared day listener which row was clicked.
		view.setTag(position);
		
		ListView lv = (ListView) parent;
		
				
		String dayname = getItem(position);
		TextView txt = (TextView) view.findViewById(R.id.dayOfWeek);
		txt.setText(RequestAptSchedule.FullDay(dayname));
		
		CheckBox bx = (CheckBox) view.findViewById(R.id.chk);
		RadioGroup group = (RadioGroup) view.findViewById(R.id.timeOfDay);
		Log.d(tag, "SIA INDEX: "+position);
		group.setTag(position);
		// The listener is attached before group.check runs below, so restoring a saved slot also
		// reports it to the activity's radio listener.
		group.setOnCheckedChangeListener(rapt.radioListener);
		// A positive element 0 shows the day as chosen with its time group visible; otherwise the
		// box is cleared and the group is hidden.
		if (rapt.schedule.get(position)[0] > 0) {
			bx.setChecked(true);
			group.setVisibility(View.VISIBLE);
		} else {
			bx.setChecked(false);
			group.setVisibility(View.GONE);
		}
		// Slot i maps to the radio button whose id name is "time"+i, so the array [1, 0, 1] checks
		// time2; when several slots are positive, the last one stays checked.
		for (int i=1; i<rapt.schedule.get(position).length; i++) {
			if (rapt.schedule.get(position)[i] > 0) {
				int id = context.getResources().getIdentifier("time"+i, "id", ns);
				group.check(id);
			}
		}		
		return view;
	}
}
