/*
 * Shows the treatments and notes of one appointment, whose ID comes from the intent extra "aptID".
 * Each onResume reloads the list from TreatmentDB, so edits made in TreatmentNoteEdit show on
 * return. It also stores the first row's treatment ID in aptTreatmentID, which the delete and note
 * listeners use. Delete removes that treatment and the appointment itself. onCreate presets
 * FINISH_RESULT, so when this screen closes, a TreatmentSelect that launched it closes too.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zentarel.dental.adapters.TreatmentItemAdapter;
import com.zentarel.dental.data.AppointmentDB;
import com.zentarel.dental.data.TreatmentDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.AptItem;
import com.zentarel.dental.items.AptTreatmentItem;

import java.util.ArrayList;

public class TreatmentNotes extends MainActivity {

	private final String tag = TreatmentNotes.class.getName();
	/**
	 * Stays 0 until refreshData finds a row. An appointment with no rows keeps the previous value.
	 */
	private int aptTreatmentID = 0;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	

	@Override
	public void onResume() {
		super.onResume();
		Log.d(tag, "onResume");
		refreshData();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("accountID", myAccount.getID());
		outState.putInt("aptTreatmentID", aptTreatmentID);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	    int accountID = inState.getInt("accountID");
		refreshAccount(accountID);
		
		aptTreatmentID = inState.getInt("aptTreatmentID");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(tag, "request code: " + requestCode);
		if (resultCode == App.FINISH_RESULT) {
			setResult(App.FINISH_RESULT);
			//We are finished
			finish();
		}
		else if (requestCode == App.MAIN_MENU_CODE) {
			if (resultCode == App.MAIN_MENU_RESULT) {
				//Pass it on to the parent
				setResult(App.MAIN_MENU_RESULT);
				finish();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setLayoutResource(R.layout.treatment_notes_screen);
		super.onCreate(savedInstanceState);
		setActionBarTitle(R.string.title_treatment_notes);
		// Set first so that every way of finishing carries it. Treatments ignores this result and
		// only refreshes on resume, while TreatmentSelect finishes on it.
		setResult(App.FINISH_RESULT);
		
		int accountID = getIntent().getIntExtra("accountID", 0);
		refreshAccount(accountID);
		
		Button deleteButton = (Button)findViewById(R.id.btnDeleteTreatment);
		deleteButton.setOnClickListener(deleteTreatmentListener);
		
		Log.d(tag, "onCreate");
	}

	/**
	 * Example: if the first row carries treatment ID 12, aptTreatmentID becomes 12. An empty list
	 * leaves it unchanged and shows no rows. A new adapter is built on each call.
	 */
	private void refreshData() {
		int aptID = getIntent().getIntExtra("aptID", 0);
		TreatmentDB tdb = new TreatmentDB(this);
		tdb.open();
		ArrayList<AptTreatmentItem> items = tdb.getAptTreatmentAndNotes(aptID);
		if (items.size() > 0) {
			aptTreatmentID = items.get(0).getAptTreatmentID();
		}
		
		tdb.close();
		
		ListView lv=(ListView)findViewById(R.id.treatmentList);
		lv.setAdapter(new TreatmentItemAdapter(this, items));
		
	}
	
	/**
	 * Deletes the treatment first, then the appointment named in the intent, and closes. The
	 * preset FINISH_RESULT goes back to the caller.
	 */
	public final View.OnClickListener deleteTreatmentListener = new View.OnClickListener() {
		public void onClick(View v) {
			TreatmentDB tdb = new TreatmentDB(getApplicationContext());
			tdb.open();
			tdb.deleteAptTreatment(aptTreatmentID);
			tdb.close();
			
			AppointmentDB adb = new AppointmentDB(getApplicationContext());
			adb.open();
			int aptID = getIntent().getIntExtra("aptID", 0);
			adb.deleteApt(aptID);
			adb.close();
			
			finish();
		}
	};
	
	/**
	 * An appointment time above zero opens AptInformation directly; otherwise AptSetDate asks for
	 * a date first. Both receive the account and appointment IDs.
	 */
	public final View.OnClickListener aptButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			AppointmentDB adb = new AppointmentDB(getApplicationContext());
			adb.open();
			int aptID = getIntent().getIntExtra("aptID", 0);
			AptItem item = adb.getApt(aptID);
			adb.close();
			
			Intent i = new Intent();
			i.putExtra("accountID", myAccount.getID());
			i.putExtra("aptID", aptID);
			if (item.getAptTime() > 0) {
				//The appoint has a date so we can scedule directly
				i.setClassName(getApplicationContext().getPackageName(), AptInformation.class.getName());
			}
			else {
				i.setClassName(getApplicationContext().getPackageName(), AptSetDate.class.getName());
			}
			
			startActivityForResult(i, App.MAIN_MENU_CODE);
		}
	};
	
	public final View.OnClickListener noteButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			TextView view = (TextView)v.findViewById(R.id.treatmentNoteTitle); 
			// A null tag does nothing. Otherwise the tag must hold the note ID as decimal text, or
			// Integer.valueOf throws NumberFormatException.
			if (v.getTag() != null) {
				int noteID = Integer.valueOf(v.getTag().toString());
				
				Intent i = new Intent();
				i.setClassName(getApplicationContext().getPackageName(), TreatmentNoteEdit.class.getName());
				i.putExtra("accountID", myAccount.getID());
				i.putExtra("aptTreatmentID", aptTreatmentID);
				i.putExtra("aptTreatmentNoteID", noteID);
				// The treatment ID is passed as well, because TreatmentNoteEdit attaches a new
				// note to it.
				startActivityForResult(i, App.MAIN_MENU_CODE);
				
			}
		}
	};

}
