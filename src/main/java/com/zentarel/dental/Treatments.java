/*
 * Main list of the current account's appointments, rebuilt from AppointmentDB on each onResume so
 * changes made in the screens it opens appear on return. Rows are told apart by appointment ID: -1
 * is an account row that opens MemberSelect, 0 is the empty-list row that starts a new treatment,
 * and any other ID opens TreatmentNotes for that appointment. The add area also starts a new
 * treatment through TreatmentSelect. A switched account comes back as the result code of the
 * MemberSelect request.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zentarel.dental.adapters.AptItemAdapter;
import com.zentarel.dental.data.AppointmentDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.AptItem;
import com.zentarel.dental.items.TreatmentItem;

import java.util.ArrayList;
import java.util.Calendar;

public class Treatments extends MainActivity {
	public static final String tag = Treatments.class.getSimpleName();

	private ArrayList<TreatmentItem> items;
	private Calendar cal;
	
	
	@Override
	public void onResume() {
		super.onResume();
		refreshData();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("accountID", myAccount.getID());
		outState.putInt("stateChanged", 1);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	    int accountID = inState.getInt("accountID");
		refreshAccount(accountID);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MemberSelect.MEMBER_SELECT_RESULT) {
			// The result code is taken as the ID of the account to switch to, and the list is
			// rebuilt for it.
			refreshAccount(resultCode);
			refreshData();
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
		setLayoutResource(R.layout.treatments_screen);
		super.onCreate(savedInstanceState);
		setActionBarTitle(R.string.title_my_treatments);
		
		int accountID = getIntent().getIntExtra("accountID", 0);
		refreshAccount(accountID);
		
		trackPage(MobileDentist.currentPath + "/TreatmentPlanner/Start");
		
		ListView menu = (ListView)findViewById(R.id.treatmentList);
		//Listen for clicks on the menu
		menu.setOnItemClickListener(menuClickListener);
		
		LinearLayout addTreatment = (LinearLayout)findViewById(R.id.treatmentAdd);
		addTreatment.setOnClickListener(addTreatmentListener);
		
	}
	

	public void refreshData() {
		//Go back 24 hours from now
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.HOUR, -24);
		
		ArrayList<AptItem> items = new ArrayList<AptItem>();
		
		AppointmentDB adb = new AppointmentDB(this);
		adb.open();
		items = adb.getAllApts(myAccount.getID());
		adb.close();
		
		ListView aptMenu=(ListView)findViewById(R.id.treatmentList);

		// With no appointments, one row with ID 0 and the empty-list text is added, so the list
		// always has a row and tapping it adds a treatment.
		if (items.size() == 0) {
			AptItem apt = new AptItem(0, 0, "", getResources().getString(R.string.treatment_empty), 0, myAccount.getID());
			items.add(apt);
		}
		
		// Example: with two accounts and no appointments, the list becomes the account-name row
		// (ID -1) followed by the empty row (ID 0).
		if (accounts > 1) {
			AptItem aptAccount = new AptItem(-1, 0, "", myAccount.getName(), 0, myAccount.getID());
			items.add(0, aptAccount);
		}
		
		aptMenu.setAdapter(new AptItemAdapter(this, items));
		
	}
	
	
	public final View.OnClickListener addTreatmentListener = new View.OnClickListener() {
		public void onClick(View v) {
			addTreatment();
		}
	};
	 
	public final AdapterView.OnItemClickListener menuClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ListView aptMenu = (ListView)findViewById(R.id.treatmentList);
			// The row is looked up by the click's id argument cast to int, not by position.
			AptItem item = (AptItem)aptMenu.getAdapter().getItem((int) id);
			
			if (item.getAptID() == -1) {
				String ns = getApplicationContext().getPackageName();
				Intent i = new Intent();
				i.setClassName(ns, MemberSelect.class.getName());
				startActivityForResult(i, MemberSelect.MEMBER_SELECT_RESULT);
			}
			//if the appointment ID is 0 then add a new
			else if (item.getAptID() == 0) {
				addTreatment();
			}
			else {
				viewTreatment(item.getAptID());
			}
		}
	}; 
	
	/**
	 * Shared by the add area and the empty row. Both open TreatmentSelect under the main-menu
	 * request code.
	 */
	public void addTreatment() {
		Intent i = new Intent();
		i.setClassName(getApplicationContext().getPackageName(), TreatmentSelect.class.getName());
		i.putExtra("accountID", myAccount.getID());
		startActivityForResult(i, App.MAIN_MENU_CODE);
	}

	/**
	 * Opens TreatmentNotes with the account and this appointment ID. Its FINISH_RESULT is not
	 * handled here, and onResume then reloads the list.
	 */
	public void viewTreatment(int aptID) {
		Intent i = new Intent();
		i.setClassName(getApplicationContext().getPackageName(), TreatmentNotes.class.getName());
		i.putExtra("accountID", myAccount.getID());
		i.putExtra("aptID", aptID);
		startActivityForResult(i, App.MAIN_MENU_CODE);
	}
	
}
