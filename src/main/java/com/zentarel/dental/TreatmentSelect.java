/*
 * Lists the treatment templates from TreatmentDB. Tapping one starts a new appointment for it: an
 * appointment row, an appointment-treatment row linked to it, and a copy of each of the template's
 * care notes as that treatment's notes. It then opens TreatmentNotes for the new appointment.
 * Results from the screens it opens are passed up so the stack unwinds to the treatments list.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zentarel.dental.adapters.TreatmentSelectAdapter;
import com.zentarel.dental.data.AppointmentDB;
import com.zentarel.dental.data.TreatmentDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.TreatmentItem;
import com.zentarel.dental.items.TreatmentNote;

import java.util.ArrayList;

public class TreatmentSelect extends MainActivity {
	private final String tag = TreatmentSelect.class.getName();
	
	/**
	 * Filled once in onCreate. refreshData reuses it without querying again.
	 */
	private ArrayList<TreatmentItem> items;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("accountID", myAccount.getID());
	}
	
	@Override
	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	    int accountID = inState.getInt("accountID");
		refreshAccount(accountID);
	}
	
	/*
	 * Handle when other activities have finished
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(tag, "request code: " + requestCode);
		// TreatmentNotes always returns FINISH_RESULT, so this screen closes once the new
		// appointment's notes screen does.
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
		setLayoutResource(R.layout.item_list_screen);
		super.onCreate(savedInstanceState);
		setActionBarTitle(R.string.title_select_treatment);
		
		trackPage(MobileDentist.currentPath + "/TreatmentPlanner/Treatments");
		
		int accountID = getIntent().getIntExtra("accountID", 0);
		refreshAccount(accountID);
		
		TreatmentDB tdb = new TreatmentDB(this);
		tdb.open();
		items = tdb.getTreatments(); 
		tdb.close();

		ListView itemMenu = (ListView)findViewById(R.id.item_list);
		//Add a header view
		itemMenu.addHeaderView(getLayoutView(R.layout.treatment_select_header), null, false);
		itemMenu.setOnItemClickListener(itemMenuListener);
		
		refreshData();
	}
	
	public void refreshData() {
		ListView itemMenu = (ListView)findViewById(R.id.item_list);
		//Take the list of treatments and pass it to adapter for display
		
		itemMenu.setAdapter(new TreatmentSelectAdapter(this, items));
	}
	

	public final AdapterView.OnItemClickListener itemMenuListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ListView itemMenu = (ListView)findViewById(R.id.item_list);
			// With a header present, the list's adapter is the header-aware wrapper, so position 1
			// maps to the first treatment and no offset is needed.
			TreatmentItem titem = (TreatmentItem)itemMenu.getAdapter().getItem(position);

			AppointmentDB adb = new AppointmentDB(getApplicationContext());
			adb.open();
			// The new appointment's ID links the appointment-treatment row and is handed on to
			// TreatmentNotes. Only the chosen item's name and treatment ID come from the template.
			int aptID = adb.addApt(myAccount.getID(), 0);
			adb.updateApt(aptID, 0, "", titem.getName(), titem.getTreatmentID());
			adb.close();
			
			TreatmentDB tdb = new TreatmentDB(getApplicationContext());
			tdb.open();
			// The returned ID is narrowed from long to int.
			int aptTreatmentID = (int) tdb.addAptTreatment(myAccount.getID(), titem.getName(), 0, aptID);
			
			ArrayList<TreatmentNote> items = tdb.getCareNotes(titem.getTreatmentID());
			
			// Example: a template with three care notes gives three notes under the new treatment,
			// each with the same title and content. A template with none gives an empty note list.
			for (int i=0; i<items.size(); i++) {				
				tdb.addAptTreatmentNote(aptTreatmentID, items.get(i).getName(), items.get(i).getContent());
			}
			
			
			tdb.close();
			
			Intent i = new Intent();
			i.setClassName(getApplicationContext().getPackageName(), TreatmentNotes.class.getName());
			i.putExtra("accountID", myAccount.getID());
			i.putExtra("aptID", aptID);
			startActivityForResult(i, App.MAIN_MENU_CODE);
			
		}
	};
}
