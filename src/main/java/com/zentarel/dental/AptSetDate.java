/*
 * Lets the user pick the date of an appointment. The choice is kept in the cal field, saved to
 * AppointmentDB in seconds, and then AptSetTime is started for the same appointment id. onCreate
 * seeds cal from the stored appointment, or from the current time if none is stored. After that,
 * dateListener changes it, and after recreation the saved year, month and day restore it. Results
 * from AptSetTime are forwarded the same way AptInformation forwards them.
 */
package com.zentarel.dental;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.TextView;

import com.zentarel.dental.data.AppointmentDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.AptItem;

import java.util.Calendar;
import java.util.Locale;

public class AptSetDate extends MainActivity {
	private final String tag = AptSetDate.class.getName();

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(App.ACCOUNT_ID, myAccount.getID());
		// Only the date parts are saved. After recreation, the time of day comes from whatever
		// onCreate set on cal.
		outState.putInt("year", cal.get(cal.YEAR));
		outState.putInt("month", cal.get(cal.MONTH));
		outState.putInt("day", cal.get(cal.DAY_OF_MONTH));
	}

	@Override
	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		int accountID = inState.getInt(App.ACCOUNT_ID);
		refreshAccount(accountID);
		int year = inState.getInt("year");
		int month = inState.getInt("month");
		int day = inState.getInt("day");
		// onRestoreInstanceState runs after onCreate, so cal already exists here and only its date
		// fields are overwritten.
		cal.set(cal.YEAR, year);
		cal.set(cal.MONTH, month);
		cal.set(cal.DAY_OF_MONTH, day);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.d(tag, "request code: " + requestCode);
		if (resultCode == App.FINISH_RESULT) {
			setResult(App.FINISH_RESULT);
			finish();
		} else {
			if (requestCode == App.MAIN_MENU_CODE
					&& resultCode == App.MAIN_MENU_RESULT) {
				setResult(App.MAIN_MENU_RESULT);
				finish();
			}
		}
	}
	
	public final DatePicker.OnDateChangedListener dateListener = new OnDateChangedListener() {
		public void onDateChanged(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// The picker's monthOfYear is zero-based, like Calendar.MONTH, so it is stored without
			// adjustment.
			cal.set(cal.YEAR, year);
			cal.set(cal.MONTH, monthOfYear);
			cal.set(cal.DAY_OF_MONTH, dayOfMonth);
			updateDateText();
		}
	};

	public final OnClickListener continueListener = new OnClickListener() {
		public void onClick(View v) {
			AppointmentDB adb = new AppointmentDB(getApplicationContext());
			adb.open();
			int aptID = getIntent().getIntExtra(App.APPOINTMENT_ID, 0);
			// An id of 0 (no extra) means a new appointment. The id returned by addApt is kept in
			// this screen's intent and passed on, so AptSetTime and a later continue edit that
			// same row.
			if (aptID > 0) {
				// Milliseconds are divided down to whole seconds, and the cast drops the fraction.
				// For example, 90,500 ms is stored as 90.
				adb.updateAptTime(aptID, (int)(cal.getTimeInMillis()/1000.0));
			} else {
				aptID = adb.addApt(myAccount.getID(), (int)(cal.getTimeInMillis()/1000.0));
				getIntent().putExtra(App.APPOINTMENT_ID, aptID);
			}
			adb.close();
			
			Intent i = new Intent();
			i.setClassName(getApplicationContext().getPackageName(), AptSetTime.class.getName());
			i.putExtra(App.ACCOUNT_ID, myAccount.getID());
			i.putExtra(App.APPOINTMENT_ID, aptID);
			// AptInformation reads this flag to decide what its edit button does.
			i.putExtra(App.DID_EDIT_APT, true);
			
			startActivityForResult(i, App.MAIN_MENU_CODE);
		}
	};

	/**
	 * Created in onCreate and shared by the listeners, the state save and restore, and
	 * updateDateText, so none of those may run before onCreate.
	 */
	Calendar cal;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setLayoutResource(R.layout.apt_date_screen);
		super.onCreate(savedInstanceState);
		trackPage(MobileDentist.currentPath + "/" + getIntent().getStringExtra(App.TRACK_PAGE) + "/SetTime");
		int accountID = getIntent().getIntExtra(App.ACCOUNT_ID, 0);
		refreshAccount(accountID);
		Button aptButton = (Button) findViewById(R.id.btnDate);
		aptButton.setOnClickListener(continueListener);
		DatePicker dpicker = (DatePicker) findViewById(R.id.selectDate);
		// For a new appointment, cal keeps the current time of day along with the current date.
		cal = Calendar.getInstance(Locale.getDefault());
		AppointmentDB adb = new AppointmentDB(this);
		adb.open();
		AptItem item = adb.getApt(getIntent().getIntExtra(App.APPOINTMENT_ID, 0));
		adb.close();
		// No stored row (a new appointment) or a time of 0 means none has been stored yet, so the
		// calendar keeps the current date.
		if (item != null && item.getAptTime() > 0) {
			cal.setTimeInMillis((long) (item.getAptTime() * 1000.0));
		}
		dpicker.init(cal.get(cal.YEAR), cal.get(cal.MONTH),
				cal.get(cal.DAY_OF_MONTH), dateListener);
		updateDateText();
		
	}
	
	@SuppressLint("NewApi")
	public void updateDateText() {
		// Below Gingerbread neither text view is updated, so the picker is the only place the date
		// shows.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			TextView txt = (TextView) findViewById(R.id.dayDisplay);
			txt.setText(cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG,
					Locale.getDefault()));
			
			TextView txt1 = (TextView) findViewById(R.id.dateDisplay);
			txt1.setText(cal.getDisplayName(Calendar.MONTH, Calendar.LONG,
					Locale.getDefault()) + " " + cal.get(Calendar.DAY_OF_MONTH));
		}

	}
}
