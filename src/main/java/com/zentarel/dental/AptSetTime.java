/*
 * Lets the user pick the time of day for an appointment, stores it in the appointment database as
 * seconds, and then opens the appointment information screen. onCreate loads the appointment named
 * by the "aptID" extra and seeds one Calendar from its stored time, or from the current time when
 * none is stored. The TimePicker listener and updateTimeText share that Calendar, and the continue
 * button reads it when saving. onActivityResult passes result codes from later screens back to
 * this screen's caller and closes this screen.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zentarel.dental.data.AppointmentDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.AptItem;

import java.util.Calendar;
import java.util.Locale;

public class AptSetTime extends MainActivity {
	private final String tag = AptSetTime.class.getName();

	/**
	 * Holds the selected date and time; the picker listener, the time text, state saving and the
	 * continue button all read or write it.
	 */
	private Calendar cal;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("accountID",myAccount.getID());
		// The hour is saved as the 12-hour HOUR field together with AM_PM, so 15:30 is stored as
		// hour 3, minute 30 and the PM value.
		outState.putInt("year",cal.get(Calendar.YEAR));
		outState.putInt("month",cal.get(Calendar.MONTH));
		outState.putInt("day",cal.get(Calendar.DAY_OF_MONTH));
		outState.putInt("hour",cal.get(Calendar.HOUR));
		outState.putInt("minute",cal.get(Calendar.MINUTE));
		outState.putInt("ampm",cal.get(Calendar.AM_PM));
	}
	
	@Override
	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		int accountID = inState.getInt("accountID");
		refreshAccount(accountID);
		int year = inState.getInt("year");
		int month = inState.getInt("month");
		int day = inState.getInt("day");
		int hour = inState.getInt("hour");
		int minute = inState.getInt("minute");
		int ampm = inState.getInt("ampm");
		// Runs after onCreate, so cal already exists here; setting HOUR and AM_PM together
		// rebuilds the hour of day, for example 3 and PM give 15.
		cal.set(Calendar.YEAR,year);
		cal.set(Calendar.MONTH,month);
		cal.set(Calendar.DAY_OF_MONTH,day);
		cal.set(Calendar.HOUR,hour);
		cal.set(Calendar.MINUTE,minute);
		cal.set(Calendar.AM_PM,ampm);
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(tag,"request code: "+requestCode);
        // These two result codes are honoured whatever the request code was; MAIN_MENU_RESULT is
        // only honoured for a MAIN_MENU_CODE request, and any other result leaves this screen
        // open.
        if (resultCode == App.RETURN_TO_DATE_SCREEN) {
            setResult(App.RETURN_TO_DATE_SCREEN);
            finish();
        } else if (resultCode == App.FINISH_RESULT) {
            setResult(App.FINISH_RESULT);
            finish();
        } else if (requestCode == App.MAIN_MENU_CODE) {
        	if (resultCode == App.MAIN_MENU_RESULT) {
	        	setResult(App.MAIN_MENU_RESULT);
	        	finish();
        	}
        }
	}
	
  /** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		this.setLayoutResource(R.layout.apt_time_screen);
		super.onCreate(savedInstanceState);
		int accountID = getIntent().getIntExtra("accountID",0);
		refreshAccount(accountID);
		
		Button aptButton = (Button) findViewById(R.id.btnTime);
		aptButton.setOnClickListener(continueListener);
		
		cal = Calendar.getInstance(Locale.getDefault());

		AppointmentDB adb = new AppointmentDB(this);
        adb.open();
        AptItem item = adb.getApt(getIntent().getIntExtra("aptID", 0));
        adb.close();
		
		// appointment time is stored in seconds
		if (item.getAptTime() > 0) {
			// Seconds are turned into milliseconds, so 90 becomes 90,000; a stored time of zero or
			// less keeps the current time.
			cal.setTimeInMillis( (long) (item.getAptTime() * 1000.0));
		}
		TimePicker tpicker = (TimePicker) findViewById(R.id.selectTime);
		// The picker takes the 24-hour hour of day, while the text below uses the 12-hour hour
		// with AM_PM.
		tpicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		tpicker.setCurrentMinute(cal.get(Calendar.MINUTE));
		tpicker.setOnTimeChangedListener(timeListener);
		
		updateTimeText();
		
	}

	public final TimePicker.OnTimeChangedListener timeListener =
		new TimePicker.OnTimeChangedListener() {
			
			// when the time is changed, set the time
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// Setting HOUR_OF_DAY makes the Calendar recompute HOUR and AM_PM, so 14 is later
				// read back as 2 and PM.
				cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
				cal.set(Calendar.MINUTE, minute);
				updateTimeText();
			}
	};

    // update the time text, according to the currently selected time
    public void updateTimeText() {
    	TextView txt = (TextView)findViewById(R.id.timeDisplay);
		
		
		// Passes the 12-hour hour, the minute and the AM_PM value, which together name a single
		// time of day.
		txt.setText(Util.formatTime(cal.get(Calendar.HOUR), cal.get(Calendar.MINUTE), cal.get(Calendar.AM_PM)));
    }

	final public View.OnClickListener continueListener =
		new View.OnClickListener() {
			
			public void onClick(View v) {
				
				AppointmentDB adb = new AppointmentDB(getApplicationContext());
		        adb.open();
				int aptID = getIntent().getIntExtra("aptID",0);
				// The time is only written when a positive appointment ID was passed, but the next
				// screen opens either way.
				if (aptID > 0) {
					// Milliseconds are divided by 1000 and cut to whole seconds, so 90,500 ms is
					// stored as 90.
					adb.updateAptTime(aptID,(int) ((double)cal.getTimeInMillis()/1000));
				}
		        adb.close();
				
				Intent intent = new Intent();
				intent.setClassName(
						getApplicationContext().getPackageName(),
						AptInformation.class.getName());
				intent.putExtra("accountID",myAccount.getID());
				intent.putExtra("aptID",aptID);
				intent.putExtra("didEditApt",true);
				// Uses MAIN_MENU_CODE so that onActivityResult can pass MAIN_MENU_RESULT back up
				// the chain.
				startActivityForResult(intent,App.MAIN_MENU_CODE);
				
			}
		};
}
