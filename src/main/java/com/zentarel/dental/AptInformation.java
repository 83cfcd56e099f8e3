/*
 * Shows one stored appointment, loaded by the APPOINTMENT_ID extra, as a treatment name and a date
 * and time, with buttons to finish, edit, email or add to a calendar. The email and calendar
 * handlers each reload the client row and the appointment, then build text from the client's
 * address and the appointment time, which is stored in seconds. They hand that text to outside
 * apps through ACTION_SEND or ACTION_EDIT intents. Edit either reports back to the date screen or
 * starts AptSetDate. FINISH_RESULT and MAIN_MENU_RESULT coming back from child screens are
 * forwarded and this screen finishes, so the whole chain closes together.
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
import android.widget.TextView;

import com.zentarel.dental.data.AppointmentDB;
import com.zentarel.dental.data.ClientDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.AptItem;
import com.zentarel.dental.items.ClientItem;

import java.sql.Date;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AptInformation extends MainActivity {
	private final String tag = AptInformation.class.getName();

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This account id is what onRestoreInstanceState reads back to rebuild the account through
		// refreshAccount.
		outState.putInt(App.ACCOUNT_ID, myAccount.getID());

	}

	@Override
	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		// Bundle.getInt returns 0 when the key is missing.
		int accountID = inState.getInt(App.ACCOUNT_ID);
		refreshAccount(accountID);
	}
	
	public final OnClickListener continueListener = new OnClickListener() {
		public void onClick(View v) {
			// For example, a currentPath of "Home" and a TRACK_PAGE extra of "Apt" give
			// "Home/Apt/Finish".
			trackPage(MobileDentist.currentPath + "/" + getIntent().getStringExtra(App.TRACK_PAGE) + "/Finish");
			setResult(App.FINISH_RESULT);
			finish();
		}
	};
	
	public final OnClickListener editListener = new OnClickListener() {
		public void onClick(View v) {
			// True means this screen was reached through AptSetDate, which set the flag. In that
			// case the screen returns RETURN_TO_DATE_SCREEN to its caller instead of opening
			// another date screen.
			boolean didEdit = getIntent().getBooleanExtra(App.DID_EDIT_APT, false);
			if (didEdit) {
				setResult(App.RETURN_TO_DATE_SCREEN);
				finish();
			} else {
				Intent i = new Intent();
				i.setClassName(getApplicationContext().getPackageName(), AptSetDate.class.getName());
				i.putExtra(App.ACCOUNT_ID, myAccount.getID());
				i.putExtra(App.APPOINTMENT_ID, getIntent().getIntExtra(App.APPOINTMENT_ID, 0));
				
				// Uses MAIN_MENU_CODE so that a MAIN_MENU_RESULT from the new date screen is
				// forwarded by onActivityResult below.
				startActivityForResult(i, App.MAIN_MENU_CODE);
			}
		}
	};
	
	public final OnClickListener emailListener = new OnClickListener() {
		public void onClick(View v) {
			ClientDB cdb = new ClientDB(getApplicationContext());
			cdb.open();
			ClientItem client = cdb.getClient();
			cdb.close();
			int aptID = getIntent().getIntExtra(App.APPOINTMENT_ID, 0);
			AppointmentDB apdb = new AppointmentDB(getApplicationContext());
			apdb.open();
			AptItem item = apdb.getApt(aptID);
			apdb.close();
			
			Calendar cal = Calendar.getInstance(Locale.getDefault());
			// The stored time is in seconds and is scaled to milliseconds. For example, 90 becomes
			// 90,000.
			cal.setTimeInMillis((long) (item.getAptTime() * 1000.0));
			// Calendar.MONTH is zero-based, so January reaches formatDate as 0.
			String dateStr = Util.formatDate(cal.get(cal.YEAR), cal.get(cal.MONTH), cal.get(cal.DAY_OF_MONTH), cal.get(cal.DAY_OF_WEEK));
			// HOUR is the 12-hour field, and AM_PM carries the half of the day. For example, 14:30
			// gives HOUR 2, MINUTE 30 and AM_PM 1.
			String timeStr = Util.formatTime(cal.get(cal.HOUR), cal.get(cal.MINUTE), cal.get(cal.AM_PM));
			String aptType = Util.getPracticeName(client.getTypeID());

			String appointment_for = getResources().getString(R.string.appointment_for);
			String subject = aptType + " " + appointment_for + " " + myAccount.getName() + " " + getResources().getString(R.string.at) + " " + timeStr +
					" " + getResources().getString(R.string.on_day) + " " + dateStr;
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			// The only recipient filled in is the account's own email address.
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { myAccount.getEmail() });
			i.putExtra(Intent.EXTRA_SUBJECT, subject);
			String body = getResources().getString(R.string.apt_with) + " " + client.getName();
			body += "\n\n" + getResources().getString(R.string.treatment) + ": " + item.getTreatmentName();
			body += "\n\n" + getResources().getString(R.string.Date) + ": " + dateStr;
			body += "\n\n" + getResources().getString(R.string.Time) + ": " + timeStr;
			body += "\n\n" + getResources().getString(R.string.Location) + ": " + client.getAddress() + 
					", " + client.getCity() + ", " + client.getState() + " " + client.getZip();
			i.putExtra(Intent.EXTRA_TEXT, body);
			// The chooser lets the user pick which installed app sends the message.
			startActivity(Intent.createChooser(i, getResources().getString(R.string.choose_app_to_email)));
			trackPage(MobileDentist.currentPath + "/" + getIntent().getStringExtra(App.TRACK_PAGE) + "/EmailApt");
			trackPage(MobileDentist.currentPath + "/" + "sendAppointmentToEmail");
		}
	};

	public final OnClickListener calListener = new OnClickListener() {
		public void onClick(View v) {
			ClientDB cdb = new ClientDB(getApplicationContext());
			cdb.open();
			ClientItem client = cdb.getClient();
			cdb.close();
			int aptID = getIntent().getIntExtra(App.APPOINTMENT_ID, 0);
			AppointmentDB apdb = new AppointmentDB(getApplicationContext());
			apdb.open();
			AptItem item = apdb.getApt(aptID);
			apdb.close();
			
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis((long) (item.getAptTime() * 1000.0));
			String dateStr = Util.formatDate(cal.get(cal.YEAR), cal.get(cal.MONTH), cal.get(cal.DAY_OF_MONTH), cal.get(cal.DAY_OF_WEEK));
			String timeStr = Util.formatTime(cal.get(cal.HOUR), cal.get(cal.MINUTE), cal.get(cal.AM_PM));
			String aptType = Util.getPracticeName(client.getTypeID());

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			    Intent i = new Intent(Intent.ACTION_EDIT);
			    i.setType("vnd.android.cursor.item/event");
			    // The deprecated static Date.parse turns the formatted text back into
			    // milliseconds. It throws IllegalArgumentException if the formatDate and
			    // formatTime output cannot be parsed.
			    i.putExtra("beginTime", Date.parse(dateStr + " " + timeStr));
			    i.putExtra("allDay", false);
			    // The event ends one hour after it begins: 60 * 60 * 1000 = 3,600,000 ms.
			    i.putExtra("endTime", Date.parse(dateStr + " " + timeStr) + 60 * 60 * 1000L);
			    i.putExtra("title", aptType + " " + getResources().getString(R.string.appointment_for) + " " + myAccount.getName());
			    i.putExtra("eventLocation", client.getAddress() + ", " +
			    		client.getCity() + ", " + client.getState() + " " + client.getZip());
			    i.putExtra("description", item.getTreatmentName());
			    startActivity(i);
			} else {
				showAlert(getResources().getString(R.string.android_version_not_supported));
			}
			// Both tracking calls run even when the version check fell through to the alert.
			trackPage(MobileDentist.currentPath + "/" + getIntent().getStringExtra(App.TRACK_PAGE) + "/CalendarApt");
			trackPage(MobileDentist.currentPath + "/" + "syncAppointmentWithCalendar");
		}
	};
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(tag, "request code: " + requestCode);
		// FINISH_RESULT is forwarded whatever the request code was.
		if (resultCode == App.FINISH_RESULT) {
			setResult(App.FINISH_RESULT);
			finish();
		} else {
			// MAIN_MENU_RESULT is forwarded only for the MAIN_MENU_CODE request. Any other result
			// leaves this screen open.
			if (requestCode == App.MAIN_MENU_CODE && resultCode == App.MAIN_MENU_RESULT) {
				setResult(App.MAIN_MENU_RESULT);
				finish();
			}
		}
	}

 	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		// The layout id is handed over before super.onCreate. No setContentView appears here, so
		// the findViewById calls below depend on the superclass having inflated this layout.
		setLayoutResource(R.layout.apt_information_screen);
		super.onCreate(savedInstanceState);
		int accountID = getIntent().getIntExtra(App.ACCOUNT_ID, 0);
		refreshAccount(accountID);
		Button btn = (Button) findViewById(R.id.btnMainMenu);
		btn.setOnClickListener(continueListener);
		
		Button btn1 = (Button) findViewById(R.id.btnSyncCalendar);
		btn1.setOnClickListener(calListener);
		Button btn2 = (Button) findViewById(R.id.btnSendEmail);
		btn2.setOnClickListener(emailListener);
		Button btn3 = (Button) findViewById(R.id.btnEdit);
		btn3.setOnClickListener(editListener);
		
		int aptID = getIntent().getIntExtra(App.APPOINTMENT_ID, 0);
		AppointmentDB adb = new AppointmentDB(getApplicationContext());
		adb.open();
		// The item is dereferenced below without a check, so this screen expects APPOINTMENT_ID to
		// name a stored appointment.
		AptItem item = adb.getApt(aptID);
		adb.close();
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		cal.setTimeInMillis((long)(item.getAptTime() * 1000.0));
		String dateStr;
		// From Gingerbread on, the date uses the default-locale DateFormat. Older versions fall
		// back to Util.formatDate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			DateFormat df = DateFormat.getDateInstance();
			dateStr = df.format(cal.getTimeInMillis());
		} else {
			dateStr = Util.formatDate(cal.get(cal.YEAR), cal.get(cal.MONTH), cal.get(cal.DAY_OF_MONTH), cal.get(cal.DAY_OF_WEEK));
		}
		String timeStr = Util.formatTime(cal.get(cal.HOUR), cal.get(cal.MINUTE), cal.get(cal.AM_PM));
		TextView txt = (TextView) findViewById(R.id.treatmentName);
		txt.setText(item.getTreatmentName());
		TextView txt1 = (TextView) findViewById(R.id.displayTime);
		txt1.setText(dateStr + "\n" + timeStr);
	}
}
