/*
 * Edits one aligner's timer settings (total count, change interval, current aligner, alert time,
 * start date) and walks through the aligners of an account one screen at a time. onCreate reads
 * the aligner named by the "alignerCurrent" extra and fills four spinners and a date button from
 * it. Each spinner change goes through selectValue, and each date pick goes through the date
 * listener; both read, modify and save that same row at once. Save checks the row with
 * alignerIsValid, then either opens this screen for the "alignerNext" aligner or, at the end of
 * the chain, re-arms alarms for every aligner of the account. Alarms are three one-shot
 * AlarmManager broadcasts per aligner, a day apart, and FINISH_RESULT and MAIN_MENU_RESULT travel
 * back through stacked instances via onActivityResult.
 */
package com.zentarel.dental;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.zentarel.dental.data.AlignerDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.AlignerItem;

import java.util.ArrayList;
import java.util.Calendar;

public class AlignerSettings extends MainActivity {
	
	public static final String tag = AlignerSettings.class.getSimpleName();
	
	/**
	 * List IDs for selectListener: each spinner's tag must parse to one of these, and selectValue
	 * switches on it to choose which field of the row to update.
	 */
	public final int LIST_TOTAL = 1;
	public final int LIST_INTERVAL = 2;
	public final int LIST_ALERT = 3;
	public final int LIST_CURRENT = 4;
	public final int LIST_START = 5;
	
	/*
	 * 
	 * OnClick Listeners for Buttons
	 * 
	 */
	public final View.OnClickListener saveListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// The row is re-read from the database because every spinner change and date pick has
			// already been saved there.
			AlignerDB adb = new AlignerDB(AlignerSettings.this);
			adb.open();
			AlignerItem item = adb.selectAlignerWithID(getIntent().getIntExtra("alignerCurrent", 0));
			adb.close();
			
			String msg = alignerIsValid(item);
			
			// An empty message means every required field is filled; otherwise the first missing
			// field's message is shown and the screen stays open.
			if (!msg.equals("")) {
				showAlert(msg);
			} else {
				
				/* Go to next aligner */
				int nextID = getIntent().getIntExtra("alignerNext", 0);
				Intent intent = new Intent();
				
				// A positive "alignerNext" continues the chain with another instance of this
				// screen, whose result comes back through onActivityResult.
				if (nextID > 0) {
					
					intent.setClassName(AlignerSettings.class.getPackage().getName(),AlignerSettings.class.getName());
					intent.putExtra("alignerCurrent", nextID);
					intent.putExtra("accountID", myAccount.getID());
					intent.putExtra("alignerListOpen", getIntent().getBooleanExtra("alignerListOpen", false));
					AlignerSettings.this.startActivityForResult(intent, App.MAIN_MENU_CODE);
					
				} else {
				
					/* Check whether every aligner of the account already has its timer set */
					boolean allAlignersSet = true;
					// A pending alarm 1 counts as an aligner's timer being set; a single aligner
					// without it sends the user to AlignerBegin instead of re-arming anything.
					AlignerDB alignerDB = new AlignerDB(AlignerSettings.this);
					alignerDB.open();
					ArrayList<AlignerItem> items = alignerDB.selectAlignersForAccount(myAccount.getID());
					alignerDB.close();
					
					for (int i=0; i<items.size(); i++) {
						if (!alignerTimerIsSet(AlignerSettings.this, items.get(i))) {
							allAlignersSet = false;
						}
					}
					
					Log.d(tag,"all aligners set: " + allAlignersSet);
					
					if (allAlignersSet) {
						// For each aligner, nextChange is recomputed in memory from its stored
						// start and interval, and the old alarms are cancelled before the three
						// new ones are scheduled from that value.
						for (int i=0; i<items.size(); i++) {
							updateNextChangeDate(items.get(i));
							cancelAlignerTimer(AlignerSettings.this, items.get(i));
							setAlignerTimer(AlignerSettings.this, items.get(i));
						}
						// FINISH_RESULT also makes each AlignerSettings that started this one
						// finish, through onActivityResult.
						AlignerSettings.this.setResult(App.FINISH_RESULT);
						AlignerSettings.this.finish();
					} else {
						/* Go back to the aligner begin screen */
						intent.setClassName(AlignerBegin.class.getPackage().getName(),AlignerBegin.class.getName());
						intent.putExtra("accountID", myAccount.getID());
						intent.putExtra("alignerListOpen", getIntent().getBooleanExtra("alignerListOpen", false));
						AlignerSettings.this.startActivityForResult(intent, App.MAIN_MENU_CODE);
					}
				}
			}
		}
	};
	
	public final View.OnClickListener addListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			int alignerID = getIntent().getIntExtra("alignerCurrent", 0);
			
			AlignerDB adb = new AlignerDB(AlignerSettings.this);
			adb.open();
			AlignerItem currentAligner = adb.selectAlignerWithID(alignerID);
			int nextID;
			
			// The new aligner takes the arch opposite to the one shown; onCreate only shows the
			// Add button when that arch has no aligner yet.
			if (currentAligner.arch == AlignerItem.ALIGNER_LOWER) {
				nextID = adb.addAligner(myAccount.getID(), AlignerItem.ALIGNER_UPPER);
			} else {
				nextID = adb.addAligner(myAccount.getID(), AlignerItem.ALIGNER_LOWER);
			}
			adb.close();
			
			// No "alignerNext" extra is passed, so saving on the new screen ends the chain and
			// runs the all-aligners check.
			Intent intent = new Intent();
			intent.setClassName(AlignerSettings.class.getPackage().getName(),AlignerSettings.class.getName());
			intent.putExtra("accountID", myAccount.getID());
			intent.putExtra("alignerCurrent", nextID);
			intent.putExtra("alignerListOpen", getIntent().getBooleanExtra("alignerListOpen", false));
			AlignerSettings.this.startActivityForResult(intent, App.MAIN_MENU_CODE);
		}
	};
	
	public final View.OnClickListener deleteListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			AlignerDB adb = new AlignerDB(AlignerSettings.this);
			adb.open();
			AlignerItem item = adb.selectAlignerWithID(getIntent().getIntExtra("alignerCurrent", 0));
			// Alarms are cancelled before the row is deleted, so no reminder remains scheduled for
			// the removed aligner.
			cancelAlignerTimer(AlignerSettings.this, item);
			adb.deleteAlignerWithID(item.alignerID);
			adb.close();
			
			int nextID = getIntent().getIntExtra("alignerNext", 0);
			
			if (nextID > 0) {
				
				Intent intent = new Intent();
				intent.setClassName(AlignerSettings.class.getPackage().getName(),AlignerSettings.class.getName());
				intent.putExtra("accountID", myAccount.getID());
				intent.putExtra("alignerCurrent", nextID);
				intent.putExtra("alignerListOpen", getIntent().getBooleanExtra("alignerListOpen", false));
				AlignerSettings.this.startActivityForResult(intent, App.MAIN_MENU_CODE);
				
			} else {
				// With no next aligner, MAIN_MENU_RESULT closes this screen and, through
				// onActivityResult, the chained screens under it that were started with
				// MAIN_MENU_CODE.
				AlignerSettings.this.setResult(App.MAIN_MENU_RESULT);
				AlignerSettings.this.finish();
			}
		}
	};
	
	public final View.OnClickListener dateListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The picker opens on the stored start date, or on today when startDate is 0; dates
			// are stored as Unix seconds, hence the multiplication by 1000 for Calendar.
			Calendar cal = Calendar.getInstance();
			AlignerDB adb = new AlignerDB(getApplicationContext());
			adb.open();
			AlignerItem item = adb.selectAlignerWithID(getIntent().getIntExtra("alignerCurrent", 0));
			adb.close();
			if (item.startDate > 0) {
				cal.setTimeInMillis((long)item.startDate*1000);
			}
			
			DatePickerDialog dpicker = new DatePickerDialog(AlignerSettings.this, 
					dateChangeListener, 
					cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH));
			
			dpicker.show();
		}
	};
	
	public final DatePickerDialog.OnDateSetListener dateChangeListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			
			AlignerDB adb = new AlignerDB(getApplicationContext());
			adb.open();
			AlignerItem item = adb.selectAlignerWithID(getIntent().getIntExtra("alignerCurrent", 0));
			// The Calendar starts at the current moment and only the date fields are replaced, so
			// the stored start keeps the time of day at which the date was picked.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, monthOfYear);
			cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			
			item.startDate = (int) (cal.getTimeInMillis()/1000.0);
			
			// nextChange is only derived when interval, start and current aligner are all
			// non-zero; until then it keeps its stored value, and alignerIsValid rejects the row
			// while it is 0.
			if (item.changeInterval > 0 && item.startDate > 0 && item.currentAligner > 0) {
				updateNextChangeDate(item);
			}
			
			adb.saveAlignerSettings(item);
			adb.close();
			
			Button dateButton = (Button) AlignerSettings.this.findViewById(R.id.btnStart);
			dateButton.setText(Util.formatDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 
					cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_WEEK)));
		}
	};
	
	public final AdapterView.OnItemSelectedListener selectListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
			// The selected row's parent is the Spinner, and its tag is parsed as one of the LIST_
			// constants.
			Spinner spinner = (Spinner) v.getParent();
			int listID = Integer.parseInt(spinner.getTag().toString());
			
			Log.d(tag,"position: " + position + ", id: " + id);
			
			// Position 0 is always the prompt row added first in onCreate, so it maps to "-1",
			// which selectValue stores as 0, meaning unset.
			if (spinner != null && position > 0) {
				// Selected item is found
				String value = adapter.getItemAtPosition(position).toString();
				Log.d(tag,"value: " + value + ", listID: " + listID);
				
				// Alert rows 1 to 3 are stored as their position and match the hours in
				// setAlignerTimer: position 3 stores alertTime 3, which rings at 19:00.
				if (listID == LIST_ALERT) {
					value = String.valueOf(position);
				} else if(listID == LIST_INTERVAL) {
					String[] intervals = getContent(R.string.KEY_ALIGNER_INTERVAL, R.string.ALIGNER_INTERVAL).split(",");
					value = intervals[position-1];
				}
				
				selectValue(value, listID);
			} else if (spinner == null || position <= 0) {
				selectValue("-1", listID);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			// Do Nothing
		}
	};
	
	public final View.OnClickListener continueListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
		}
	};
	
	
	/*
	 * 
	 * Activity life cycle
	 * 
	 */
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Only the account ID is kept; the aligner IDs still come from the launching intent, which
		// is kept when the activity is recreated.
		outState.putInt("accountID", myAccount.getID());
	}
	
	@Override
	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		
		int accountID = inState.getInt("accountID");
		// myAccount is rebuilt from the ID because the listeners read myAccount.getID().
		refreshAccount(accountID);
	}
	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // See which child activity is calling us back.
		Log.d(tag,"request code: " + requestCode);
        // FINISH_RESULT is honoured for any request code, so a finish anywhere up the chain
        // unwinds every screen in it.
        if (resultCode == App.FINISH_RESULT) {
        	setResult(App.FINISH_RESULT);
			finish();
        } else if (requestCode == App.MAIN_MENU_CODE && resultCode == App.MAIN_MENU_RESULT) {
        	setResult(App.MAIN_MENU_RESULT);
			finish();
        }
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		setLayoutResource(R.layout.aligner_settings_screen);
		super.onCreate(savedInstanceState);
		
		// FINISH_RESULT is the default result, so leaving this screen with Back also makes a
		// calling AlignerSettings finish via onActivityResult.
		setResult(App.FINISH_RESULT);
		
		int accountID = getIntent().getIntExtra("accountID", 0);
		refreshAccount(accountID);
		
		int currentID = getIntent().getIntExtra("alignerCurrent", 0);
		getIntent().getIntExtra("alignerNext", 0);
		
		// Get other arch if it exists
		AlignerDB adb = new AlignerDB(AlignerSettings.this);
		adb.open();
		AlignerItem currentAligner = adb.selectAlignerWithID(currentID);
		int otherArch = AlignerItem.ALIGNER_UPPER;
		if (currentAligner.arch == AlignerItem.ALIGNER_UPPER) {
			otherArch = AlignerItem.ALIGNER_LOWER;
		}
		// Whether the account already has an aligner for the other arch decides further down if
		// the Add button is shown.
		AlignerItem otherAligner = adb.selectAlignerWithAccountID(myAccount.getID(), otherArch);
		adb.close();
		
		// Upper/Lower Arch Heading
		TextView alignerTitle = (TextView) findViewById(R.id.titleAligner);
		if (currentAligner.arch == AlignerItem.ALIGNER_UPPER) {
			alignerTitle.setText("Upper Arch Settings");
		} else {
			alignerTitle.setText("Lower Arch Settings");
		}
		
		// Get Aligner Range
		String [] alignerRange = getContent(R.string.KEY_ALIGNER_RANGE, R.string.ALIGNER_RANGE).split(",");
		
		// Setup Total Aligner List
		String value = "-1";
		// -1 marks an unset value; index stays 0, the prompt row, when no row in the range equals
		// it.
		if (currentAligner.totalAligners > 0) {
			value = String.valueOf(currentAligner.totalAligners);
		}
		Log.d("AlignerSettings","Total Aligners: " + value);
		Spinner totalSpinner = (Spinner) findViewById(R.id.btnTotal);
		ArrayAdapter<CharSequence> adapterTotal = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		// Row 0 is the prompt, so the first range value sits at row 1: with a range of "1,40" and
		// 12 total aligners, index becomes 12.
		int index = 0;
		int spinnerCount = 1;
		adapterTotal.add("Select Total Aligners");
		for (int i=Integer.parseInt(alignerRange[0]); i<=Integer.parseInt(alignerRange[1]); i++) {
			adapterTotal.add(String.valueOf(i));
			if (i == Integer.parseInt(value)) {
				index = spinnerCount;
			}
			spinnerCount++;
		}
		adapterTotal.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		totalSpinner.setAdapter(adapterTotal);
		totalSpinner.setSelection(index);
		// The spinner still reports its initial selection once it is laid out, so selectValue
		// saves the shown value again when the screen opens.
		totalSpinner.setOnItemSelectedListener(selectListener);
		
		// Get Aligner Intervals
		String [] alignerInterval = getContent(R.string.KEY_ALIGNER_INTERVAL, R.string.ALIGNER_INTERVAL).split(",");
		
		// Setup Change Interval
		value = "-1";
		if (currentAligner.changeInterval > 0) {
			value = String.valueOf(currentAligner.changeInterval);
		}
		Spinner intervalSpinner = (Spinner) findViewById(R.id.btnInterval);
		ArrayAdapter<CharSequence> adapterInterval = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		index = 0;
		spinnerCount = 1;
		adapterInterval.add("Select Change Interval");
		for (int i=0; i<alignerInterval.length;i++) {
			adapterInterval.add("Every " + alignerInterval[i] + " days");
			// The stored interval is matched against the raw list entry, not against the "Every N
			// days" label.
			if (value.equals(alignerInterval[i])) {
				index = spinnerCount;
			}
			spinnerCount++;
		}
		adapterInterval.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		intervalSpinner.setAdapter(adapterInterval);
		Log.d(tag,"index selected: " + index);
		intervalSpinner.setSelection(index);
		intervalSpinner.setOnItemSelectedListener(selectListener);
		
		// Setup Current Aligner List
		value = "-1";
		if (currentAligner.currentAligner > 0) {
			value = String.valueOf(currentAligner.currentAligner);
		}
		Spinner currentSpinner = (Spinner) findViewById(R.id.btnCurrent);
		ArrayAdapter<CharSequence> adapterCurrent = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		index = 0;
		spinnerCount = 1;
		
		TextView valueTitle = (TextView) findViewById(R.id.titleCurrent);
		boolean isAlignerValid = true;
		// An incomplete aligner is treated as a new timer: the prompt asks for a starting aligner,
		// and the Delete button is hidden further down.
		if (!alignerIsValid(currentAligner).equals("")) {
			// Starting Aligner Information
			isAlignerValid = false;
			adapterCurrent.add("Select Starting Aligner");
			valueTitle.setText("Which aligner number are you starting with?");
		} else {
			adapterCurrent.add("Select Current Aligner");
			valueTitle.setText("Which aligner are you currently wearing?");
		}
		Log.d(tag,"selected value - current aligner: " + value);

		for (int i=Integer.parseInt(alignerRange[0]); i<=Integer.parseInt(alignerRange[1]); i++) {
			adapterCurrent.add(String.valueOf(i));
			if (i == Integer.parseInt(value)) {
				index = spinnerCount;
			}
			spinnerCount++;
		}
		adapterCurrent.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		currentSpinner.setAdapter(adapterCurrent);
		currentSpinner.setSelection(index);
		currentSpinner.setOnItemSelectedListener(selectListener);
		
		// Setup Aligner Alert List
		value = "-1";
		Log.d(tag,"alert time: " + currentAligner.alertTime);
		if (currentAligner.alertTime > 0) {
			value = String.valueOf(currentAligner.alertTime);
		}
		Spinner alertSpinner = (Spinner) findViewById(R.id.btnAlert);
		ArrayAdapter<CharSequence> adapterAlert = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		index = 0;
		adapterAlert.add("Select Alert Time");
		adapterAlert.add("Morning ( 8:00 AM )");
		adapterAlert.add("Noon ( 12:00 PM )");
		adapterAlert.add("Evening ( 7:00 PM )");
		// An alertTime of 1 to 3 equals its row in this list, so it is used as the index directly.
		if (Integer.parseInt(value) > 0) {
			index = Integer.parseInt(value);
		}
		Log.d(tag,"selected index - alert time: " + index);
		adapterAlert.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		alertSpinner.setAdapter(adapterAlert);
		alertSpinner.setSelection(index);
		alertSpinner.setOnItemSelectedListener(selectListener);
		
		// Setup Start Date
		Button btnDate = (Button) findViewById(R.id.btnStart);
		valueTitle = (TextView) findViewById(R.id.titleStart);
		// A stored start date means the timer already exists, so the title asks when the current
		// aligner was changed.
		if (currentAligner.startDate > 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis((long)currentAligner.startDate*1000);
			btnDate.setText(Util.formatDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 
					cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_WEEK)));
			valueTitle.setText("When did you change to current aligner?");
		} else {
			btnDate.setText("Select Start Date");
			valueTitle.setText("When would you like this timer to start?");
		}
		btnDate.setOnClickListener(dateListener);
		
		// Setup Delete Button
		Button deleteButton = (Button) findViewById(R.id.btnDelete);
		deleteButton.setOnClickListener(deleteListener);
		if (!isAlignerValid) {
			deleteButton.setVisibility(View.GONE);
		}
		
		// Setup Add Button
		Button addButton = (Button) findViewById(R.id.btnAdd);
		addButton.setOnClickListener(addListener);
		// Add appears only when the account has no aligner for the other arch, and its label names
		// that arch.
		if (otherAligner == null) {
			if (otherArch==AlignerItem.ALIGNER_UPPER) {
				addButton.setText("Add Upper Arch");
			} else {
				addButton.setText("Add Lower Arch");
			}
		} else {
			addButton.setVisibility(View.GONE);
		}
		
		// Setup Save button
		Button saveButton = (Button) findViewById(R.id.btnSave);
		saveButton.setOnClickListener(saveListener);
	}
	/**
	 * Reads the current aligner row and sets the field chosen by listID from value, storing "-1"
	 * as 0. It recomputes nextChange when interval, start and current are all non-zero, then saves
	 * the row. Each call is a fresh read-modify-write, so fields saved by other spinners are kept.
	 */
	public void selectValue(String value, int listID) {
		AlignerDB adb = new AlignerDB(this);
		adb.open();
		int alignerID = getIntent().getIntExtra("alignerCurrent", 0);
		AlignerItem item = adb.selectAlignerWithID(alignerID);
		
		Log.d("AlignerSettings","listID: " + listID);
		if (listID == LIST_TOTAL) {
			if (Integer.parseInt(value) == -1) {
				item.totalAligners = 0;
			} else {
				item.totalAligners = Integer.parseInt(value);
			}
			Log.d("AlignerSettings","Real aligner total: " + item.totalAligners);
		} else if (listID == LIST_CURRENT) {
			if (Integer.parseInt(value) == -1) {
				item.currentAligner = 0;
			} else {
				item.currentAligner = Integer.parseInt(value);
			}
		} else if (listID == LIST_INTERVAL) {
			if (Integer.parseInt(value) == -1) {
				item.changeInterval = 0;
			} else {
				item.changeInterval = Integer.parseInt(value);
			}
		} else if (listID == LIST_ALERT) {
			if (Integer.parseInt(value) == -1) {
				item.alertTime = 0;
			} else {
				item.alertTime = Integer.parseInt(value);
			}
		} else if (listID == LIST_START) {
			if (Integer.parseInt(value) == -1) {
				item.startDate = 0;
			} else {
				item.startDate = Integer.parseInt(value);
			}
		}
		
		if (item.changeInterval > 0 && item.startDate > 0 && item.currentAligner > 0) {
			updateNextChangeDate(item);
		}
		
		Log.d(tag,"change: " + item.changeInterval + ", start: " + item.startDate + ", current: " + item.currentAligner);
		adb.saveAlignerSettings(item);
		adb.close();
		
		updateAligner();
	}
	
	public void updateAligner() {
	}
	
	/**
	 * nextChange is changeInterval calendar days after startDate, at the same time of day: a
	 * 7-day interval and a start of 1,700,000,000 s give 1,700,604,800 s.
	 */
	public static void updateNextChangeDate(AlignerItem item) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis((long)item.startDate*1000);
		cal.add(Calendar.DATE, item.changeInterval);
		// Dividing by 1000.0 and casting to int drops the milliseconds, which matches how
		// startDate is stored.
		item.nextChange = (int) (cal.getTimeInMillis()/1000.0);
	}
	
	
	/**
	 * Returns "" when the aligner is complete, otherwise the message for the first failed check in
	 * this order; a current aligner may equal the total (20 of 20 passes), but 21 of 20 fails.
	 */
	public static String alignerIsValid(AlignerItem aligner) {
		String msg = "";
		
		if (aligner.totalAligners == 0) {
			msg = "Please select the number of aligners for this arch.";
		} else if (aligner.currentAligner == 0) {
			msg = "Please select the aligner you will start with.";
		} else if (aligner.currentAligner > aligner.totalAligners) {
			msg = "Your current aligner cannot be greater than the total number of aligners.";
		} else if (aligner.changeInterval == 0) {
			msg = "Please select how often you will change your aligners.";
		} else if (aligner.alertTime == 0) {
			msg = "Please select the time of day you would like to be reminded to change your aligner.";
		} else if (aligner.startDate == 0) {
			msg = "Please select when you would like to start this Aligner Timer.";
		} else if (aligner.nextChange == 0) {
			msg = "Please select when you would like to start this Aligner Timer.";
		}
		
		return msg;
	}
	
	/**
	 * FLAG_NO_CREATE returns null when no matching PendingIntent exists; a match needs the same
	 * component, the data "<id>-1" and the aligner ID as request code, so only alarm 1 is checked.
	 */
	public static boolean alignerTimerIsSet(Context ctx, AlignerItem item) {
		
		Intent intent = new Intent();
		intent.setClassName(AlignerAlarm.class.getPackage().getName(),AlignerAlarm.class.getName());
		intent.setData(Uri.parse(String.valueOf(item.alignerID) + "-1"));
		PendingIntent pintent = PendingIntent.getBroadcast(ctx, item.alignerID, intent,
				PendingIntent.FLAG_NO_CREATE);
		Log.d(tag,"P ALARM IS SET: " + pintent);
		
		return (pintent != null);
	}
	
	/**
	 * Each PendingIntent is rebuilt with the same component, data and request code that
	 * setAlignerTimer used, since those identify it. FLAG_CANCEL_CURRENT cancels any existing
	 * match before returning a new one, and AlarmManager then drops the alarm registered for that
	 * intent.
	 */
	public static void cancelAlignerTimer(Context ctx, AlignerItem item) {
		// Cancel all three alarms
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		
		// Alarm 1
		Intent intent = new Intent();
		intent.setClassName(AlignerAlarm.class.getPackage().getName(),AlignerAlarm.class.getName());
		// The suffix -1, -2 or -3 keeps the three alarms apart, because all three share the
		// aligner ID as request code and PendingIntent matching compares the data URI.
		intent.setData(Uri.parse(String.valueOf(item.alignerID) + "-1"));
		PendingIntent pintent = PendingIntent.getBroadcast(ctx, item.alignerID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		Log.d(tag,"cancel alarm 1: " + pintent);
		am.cancel(pintent);
		
		// Alarm 2
		intent = new Intent();
		intent.setClassName(AlignerAlarm.class.getPackage().getName(),AlignerAlarm.class.getName());
		intent.setData(Uri.parse(String.valueOf(item.alignerID) + "-2"));
		pintent = PendingIntent.getBroadcast(ctx, item.alignerID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		Log.d(tag,"cancel alarm 2: " + pintent);
		am.cancel(pintent);
		
		// Alarm 3
		intent = new Intent();
		intent.setClassName(AlignerAlarm.class.getPackage().getName(),AlignerAlarm.class.getName());
		intent.setData(Uri.parse(String.valueOf(item.alignerID) + "-3"));
		pintent = PendingIntent.getBroadcast(ctx, item.alignerID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		Log.d(tag,"cancel alarm 3: " + pintent);
		am.cancel(pintent);
	}
	
	/**
	 * Schedules three wake-up alarms: on the day of nextChange at the alertTime hour, then 24 and
	 * 48 hours later. nextChange must already be derived, for example through
	 * updateNextChangeDate.
	 */
	public static void setAlignerTimer(Context ctx, AlignerItem item) {
		// Get next Alarm time
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis((long)item.nextChange*1000);
		
		// The first alarm rings on the day of nextChange at the time of day the spinner offers:
		// 8:00, 12:00 or 19:00. Any other alertTime rings at midnight.
		int hour = 0;
		
		if (item.alertTime == 1) {
			hour = 8;
		} else if (item.alertTime == 2) {
			hour = 12;
		} else if (item.alertTime == 3) {
			hour = 19;
		}
		
		// Only the clock fields are replaced, so the day stays that of nextChange in the device's
		// time zone.
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		// Set alarm
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		
		// Alarm 1
		Intent intent = new Intent();
		intent.setClassName(AlignerAlarm.class.getPackage().getName(),AlignerAlarm.class.getName());
		intent.setData(Uri.parse(String.valueOf(item.alignerID) + "-1"));
		// Flag 0 reuses a matching PendingIntent if one exists, and am.set with an equal
		// PendingIntent replaces that intent's earlier alarm rather than adding a second one.
		PendingIntent pintent = PendingIntent.getBroadcast(ctx, item.alignerID, intent, 0);
		
		Log.d(tag,"alarm 1: " + pintent);
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pintent);
		
		// Alarm 2
		intent = new Intent();
		intent.setClassName(AlignerAlarm.class.getPackage().getName(),AlignerAlarm.class.getName());
		intent.setData(Uri.parse(String.valueOf(item.alignerID) + "-2"));
		pintent = PendingIntent.getBroadcast(ctx, item.alignerID, intent, 0);
		// Adds exactly 24 hours in milliseconds, not a calendar day, so across a daylight-saving
		// change the second alarm's hour can differ by one from the first.
		cal.add(Calendar.MILLISECOND, 24*60*60*1000);
		
		Log.d(tag,"alarm 2: " + pintent);
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pintent);
		
		// Alarm 3
		intent = new Intent();
		intent.setClassName(AlignerAlarm.class.getPackage().getName(),AlignerAlarm.class.getName());
		intent.setData(Uri.parse(String.valueOf(item.alignerID) + "-3"));
		pintent = PendingIntent.getBroadcast(ctx, item.alignerID, intent, 0);
		cal.add(Calendar.MILLISECOND, 24*60*60*1000);
		
		Log.d(tag,"alarm 3: " + pintent);
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pintent);
	}
}
