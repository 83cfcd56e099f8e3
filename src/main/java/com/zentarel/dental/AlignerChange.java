/*
 * Asks when the user moved to the next aligner of one arch, either today or on a picked date, then
 * advances that aligner's count, stores the new start date and sets its reminder again. The
 * aligner ID arrives in the "alignerCurrent" extra and is read back from AlignerDB by onCreate,
 * onDestroy and both change paths instead of being kept in a field. After saving, an "alignerNext"
 * ID above zero opens a second AlignerChange for that aligner; otherwise AlignerList opens.
 * Results from those screens come back through onActivityResult, which passes FINISH_RESULT and
 * MAIN_MENU_RESULT up by finishing.
 */
package com.zentarel.dental;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.zentarel.dental.data.AlignerDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.AlignerItem;

import java.util.Calendar;

public class AlignerChange extends MainActivity
{
	public static final String tag = AlignerChange.class.getSimpleName();

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved so onRestoreInstanceState can reload myAccount through refreshAccount after the
		// activity is recreated.
		outState.putInt("accountID", myAccount.getID());
	}

	@Override
	public void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
		int accountID = inState.getInt("accountID");
		refreshAccount(accountID);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(tag, "request code: " + requestCode);

		// A child AlignerChange starts with FINISH_RESULT, so backing out of the second change
		// also closes this one and passes the same result up.
		if (resultCode == App.FINISH_RESULT)
		{
			setResult(App.FINISH_RESULT);
			finish();
		}

		// MAIN_MENU_RESULT is passed up only for screens started with MAIN_MENU_CODE, which every
		// start in this class uses.
		if (requestCode == App.MAIN_MENU_CODE && resultCode == App.MAIN_MENU_RESULT)
		{
			setResult(App.MAIN_MENU_RESULT);
			finish();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Sets the timer cancelled in onCreate again from the stored aligner, so backing out
		// keeps its reminders; after a change the stored aligner already holds the new date.
		AlignerDB adb = new AlignerDB(this);
		adb.open();
		AlignerItem aligner = adb.selectAlignerWithID(getIntent().getIntExtra("alignerCurrent", 0));
		adb.close();
		if (aligner != null)
			AlignerSettings.setAlignerTimer(this, aligner);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The layout is chosen before super.onCreate runs, the same order each screen in these
		// files keeps.
		setLayoutResource(R.layout.aligner_change_screen);
		super.onCreate(savedInstanceState);
		// Default result reported if the user leaves with the back button before saving a change.
		setResult(App.FINISH_RESULT);

		int accountID = getIntent().getIntExtra("accountID", 0);

		refreshAccount(accountID);

		AlignerDB adb = new AlignerDB(this);
		adb.open();
		AlignerItem aligner = adb.selectAlignerWithID(getIntent().getIntExtra("alignerCurrent", 0));
		adb.close();

		// The pending timer stays cancelled while the change is open. Both change paths set it
		// again after saving, and onDestroy sets it again when the screen is left.
		AlignerSettings.cancelAlignerTimer(this, aligner);

		TextView titleChange = (TextView) findViewById(R.id.titleChange);

		// Any arch value other than ALIGNER_UPPER gets the lower arch title.
		if (aligner.arch == AlignerItem.ALIGNER_UPPER)
			titleChange.setText("Move to Next Upper Arch Aligner");
		else
			titleChange.setText("Move to Next Lower Arch Aligner");

		TextView contentChange = (TextView) findViewById(R.id.contentChange);
		// Shows the number the user is moving to: with currentAligner at 4 the text asks about
		// aligner #5, which is the value the change paths store after their increment.
		contentChange.setText("When did you change to aligner #" + (aligner.currentAligner + 1) + "?");

		Button btn = (Button) findViewById(R.id.btnToday);
		btn.setOnClickListener(todayListener);

		Button btn1 = (Button) findViewById(R.id.btnSpecify);
		btn1.setOnClickListener(specifyListener);
	}

	public final View.OnClickListener todayListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			AlignerDB adb = new AlignerDB(getApplicationContext());
			adb.open();
			AlignerItem item = adb.selectAlignerWithID(getIntent().getIntExtra("alignerCurrent", 0));
			Calendar cal = Calendar.getInstance();
			item.currentAligner++;
			// Start dates are whole seconds in an int, so the milliseconds are divided and
			// truncated: 2,500 ms becomes 2.
			item.startDate = (int) (cal.getTimeInMillis() / 1000.0);
			// Runs after both fields change and before the save, so whatever it sets on item is
			// stored together with them.
			AlignerSettings.updateNextChangeDate(item);
			adb.saveAlignerSettings(item);
			adb.close();

			// Clears any timer for this aligner before setting it from the saved dates.
			AlignerSettings.cancelAlignerTimer(AlignerChange.this, item);
			AlignerSettings.setAlignerTimer(AlignerChange.this, item);

			// A missing extra reads as 0, which means no second aligner to change.
			final int nextID = getIntent().getIntExtra("alignerNext", 0);

			if (nextID > 0)
			{
				final Intent intent = new Intent();
				// Only accountID and alignerCurrent are passed, so the second screen reads
				// alignerNext as 0 and goes to AlignerList after its own change.
				intent.setClassName(AlignerChange.class.getPackage().getName(), AlignerChange.class.getName());
				intent.putExtra("accountID", myAccount.getID());
				intent.putExtra("alignerCurrent", nextID);
				AlignerChange.this.startActivityForResult(intent, App.MAIN_MENU_CODE);
			} else
			{
				final Intent intent = new Intent();
				intent.setClassName(AlignerList.class.getPackage().getName(), AlignerList.class.getName());
				intent.putExtra("accountID", myAccount.getID());
				AlignerChange.this.startActivityForResult(intent, App.MAIN_MENU_CODE);
			}
		}
	};

	public final View.OnClickListener specifyListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Calendar cal = Calendar.getInstance();
			// The picker opens on today. Calendar.MONTH and the picker's month are both
			// zero-based, so the values pass through unchanged.
			DatePickerDialog dpicker = new DatePickerDialog(AlignerChange.this, dateChangeListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			dpicker.show();

		}
	};

	public final DatePickerDialog.OnDateSetListener dateChangeListener = new DatePickerDialog.OnDateSetListener()
	{
		public void onDateSet(
				DatePicker view,
				int year,
				int monthOfYear,
				int dayOfMonth)
		{
			// Only year, month and day are replaced, so the stored start keeps the current time of
			// day.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, monthOfYear);
			cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

			AlignerDB adb = new AlignerDB(getApplicationContext());
			adb.open();
			// Same save, timer and navigation steps as todayListener; only the start date differs.
			AlignerItem item = adb.selectAlignerWithID(getIntent().getIntExtra("alignerCurrent", 0));
			item.currentAligner++;
			item.startDate = (int) (cal.getTimeInMillis() / 1000.0);
			AlignerSettings.updateNextChangeDate(item);
			adb.saveAlignerSettings(item);
			adb.close();

			AlignerSettings.cancelAlignerTimer(AlignerChange.this, item);
			AlignerSettings.setAlignerTimer(AlignerChange.this, item);

			final int nextID = getIntent().getIntExtra("alignerNext", 0);

			if (nextID > 0)
			{
				final Intent intent = new Intent();
				intent.setClassName(AlignerChange.class.getPackage().getName(), AlignerChange.class.getName());
				intent.putExtra("accountID", myAccount.getID());
				intent.putExtra("alignerCurrent", nextID);
				AlignerChange.this.startActivityForResult(intent, App.MAIN_MENU_CODE);
			} else
			{
				final Intent intent = new Intent();
				intent.setClassName(AlignerList.class.getPackage().getName(), AlignerList.class.getName());
				intent.putExtra("accountID", myAccount.getID());
				AlignerChange.this.startActivityForResult(intent, App.MAIN_MENU_CODE);
			}
		}
	};
}
