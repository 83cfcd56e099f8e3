package com.zentarel.dental;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zentarel.dental.adapters.ScheduleItemAdapter;
import com.zentarel.dental.intents.MainActivity;

import java.util.ArrayList;

/**
 * "Appointment to fit my schedule": the user ticks the week days that suit and a time of day for
 * each. The choice goes on as text to RequestAptTreatment, which passes it to
 * RequestAptProcessing.
 */
public class RequestAptSchedule extends MainActivity {
	public static final String tag = RequestAptSchedule.class.getSimpleName();
	
	/**
	 * Day keys handed to ScheduleItemAdapter, Sunday first like Calendar.DAY_OF_WEEK 1..7.
	 */
	public static final String[] DAYS = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
	
	/**
	 * The radio buttons time1..time3 in request_schedule_item and their labels. Index i here is
	 * slot i+1 of a schedule entry.
	 */
	private static final int[] TIME_IDS = { R.id.time1, R.id.time2, R.id.time3 };
	private static final int[] TIME_LABELS = { R.string.time_morning, R.string.time_afternoon, R.string.time_evening };
	
	/**
	 * One entry per day of DAYS. [0] above zero means the day is ticked, and [i] above zero means
	 * radio button "time"+i is checked.
	 */
	public ArrayList<int[]> schedule = new ArrayList<int[]>();
	
	private ScheduleItemAdapter adapter;
	
	/**
	 * Turns a day key of DAYS into the full day name, e.g. "Mon" into "Monday". Other text is
	 * returned unchanged.
	 */
	public static String FullDay(String day) {
		for (int i = 0; i < DAYS.length; i++) {
			if (DAYS[i].equals(day)) {
				return Util.getWeekDay(i + 1);
			}
		}
		return day;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("accountID", myAccount.getID());
		outState.putInt("stateChanged", 1);
		
		// The schedule is saved flat, day after day.
		int[] flat = new int[DAYS.length * (TIME_IDS.length + 1)];
		for (int i = 0; i < schedule.size(); i++) {
			System.arraycopy(schedule.get(i), 0, flat, i * (TIME_IDS.length + 1), TIME_IDS.length + 1);
		}
		outState.putIntArray("schedule", flat);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		int accountID = inState.getInt("accountID");
		refreshAccount(accountID);
		
		int[] flat = inState.getIntArray("schedule");
		if (flat != null && flat.length == DAYS.length * (TIME_IDS.length + 1)) {
			for (int i = 0; i < schedule.size(); i++) {
				System.arraycopy(flat, i * (TIME_IDS.length + 1), schedule.get(i), 0, TIME_IDS.length + 1);
			}
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 53 and 55 are passed up whatever the request code; 102 only from request 101.
		if (resultCode == App.FINISH_REQUEST_APT) {
			setResult(App.FINISH_REQUEST_APT);
			finish();
		} else if (resultCode == App.FINISH_RESULT) {
			setResult(App.FINISH_RESULT);
			finish();
		} else if (requestCode == App.MAIN_MENU_CODE && resultCode == App.MAIN_MENU_RESULT) {
			setResult(App.MAIN_MENU_RESULT);
			finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setLayoutResource(R.layout.request_schedule_screen);
		super.onCreate(savedInstanceState);
		
		setActionBarTitle(R.string.title_request_appointment);
		
		int accountID = getIntent().getIntExtra("accountID", 0);
		refreshAccount(accountID);
		
		for (int i = 0; i < DAYS.length; i++) {
			schedule.add(new int[TIME_IDS.length + 1]);
		}
		
		TextView txt = (TextView) findViewById(R.id.scheduleTitle);
		txt.setText(getContent(R.string.KEY_REQUEST_SCHEDULE_TITLE, R.string.REQUEST_SCHEDULE_TITLE));
		
		adapter = new ScheduleItemAdapter(this, DAYS);
		ListView lv = (ListView) findViewById(R.id.scheduleList);
		lv.setAdapter(adapter);
		
		Button btn = (Button) findViewById(R.id.btnSchedule);
		btn.setOnClickListener(continueListener);
	}
	
	/**
	 * Set on each row; the row's tag is its position. Ticks or unticks the day and redraws the
	 * list so the time choice shows or hides.
	 */
	public final View.OnClickListener dayOfWeekListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int[] day = schedule.get((Integer) v.getTag());
			day[0] = day[0] > 0 ? 0 : 1;
			adapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * The group's tag is the row position. The adapter also checks a button while binding a row,
	 * which calls this with the value already stored.
	 */
	public final RadioGroup.OnCheckedChangeListener radioListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			int[] day = schedule.get((Integer) group.getTag());
			for (int i = 0; i < TIME_IDS.length; i++) {
				day[i + 1] = TIME_IDS[i] == checkedId ? 1 : 0;
			}
		}
	};
	
	public final View.OnClickListener continueListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// One line per ticked day, e.g. "Monday: Morning".
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < schedule.size(); i++) {
				int[] day = schedule.get(i);
				if (day[0] > 0) {
					String time = getResources().getString(R.string.time_any);
					for (int j = 0; j < TIME_IDS.length; j++) {
						if (day[j + 1] > 0) {
							time = getResources().getString(TIME_LABELS[j]);
						}
					}
					if (sb.length() > 0) {
						sb.append("\n");
					}
					sb.append(FullDay(DAYS[i]) + ": " + time);
				}
			}
			
			if (sb.length() == 0) {
				showAlert(getResources().getString(R.string.alert_select_day));
			} else {
				Intent i = new Intent();
				i.setClassName(getApplicationContext().getPackageName(), RequestAptTreatment.class.getName());
				i.putExtra("accountID", myAccount.getID());
				i.putExtra("requestAptSchedule", sb.toString());
				startActivityForResult(i, App.MAIN_MENU_CODE);
			}
		}
	};
}
