/*
 * Shows the stored treatments for an appointment request and, on a tap, passes the chosen
 * treatment's name on to RequestAptProcessing. onCreate loads the account from the "accountID"
 * extra, reads every treatment from TreatmentDB into items, adds a header row and calls
 * refreshData, which binds items to the list through TreatmentSelectAdapter. The click listener
 * clears the "finished" and "processing" settings before starting the next screen.
 * onActivityResult passes the finish or main-menu result codes back to the caller and closes this
 * screen.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zentarel.dental.adapters.TreatmentSelectAdapter;
import com.zentarel.dental.data.InfoDB;
import com.zentarel.dental.data.TreatmentDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.TreatmentItem;

import java.util.ArrayList;

public class RequestAptTreatment extends MainActivity 
{
	private final String tag = RequestAptTreatment.class.getName();
	private ArrayList<TreatmentItem> items;
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		// The account ID is saved so that onRestoreInstanceState can reload myAccount through
		// refreshAccount after the activity is recreated.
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
		// A FINISH_REQUEST_APT result is forwarded whatever the request code was. A main-menu
		// result is forwarded only for the MAIN_MENU_CODE request that the click listener starts.
		// In each case the same code is passed to this screen's caller before it closes.
		if(resultCode == App.FINISH_REQUEST_APT)
		{
			setResult(App.FINISH_REQUEST_APT);
			finish();
		}
		else if (requestCode == App.MAIN_MENU_CODE && resultCode == App.MAIN_MENU_RESULT)
		{
			setResult(App.MAIN_MENU_RESULT);
			finish();
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	setLayoutResource(R.layout.item_list_screen);
        super.onCreate(savedInstanceState);
        
        this.setActionBarTitle(R.string.title_appointment_type);
        
        // Falls back to 0 when the caller supplied no "accountID" extra.
        int accountID = getIntent().getIntExtra("accountID", 0);
		refreshAccount(accountID);
    	
    	TreatmentDB tdb = new TreatmentDB(this);
    	tdb.open();
    	items = tdb.getTreatments();
    	tdb.close();
    	
    	ListView itemMenu = (ListView)findViewById(R.id.item_list); 
        // The header is not selectable and shifts list positions by one. The listener reads the
        // item through getAdapter(), which is the header-wrapping adapter, so position still maps
        // to the right TreatmentItem.
        itemMenu.addHeaderView(getLayoutView(R.layout.treatment_select_header_apt), null, false);
        itemMenu.setOnItemClickListener(itemMenuListener);
        
        refreshData();
        
    }
    
	public void refreshData()
    {
    	ListView itemMenu = (ListView)findViewById(R.id.item_list); 
    	itemMenu.setAdapter(new TreatmentSelectAdapter(RequestAptTreatment.this, items));
    }
    
    public final AdapterView.OnItemClickListener itemMenuListener = new AdapterView.OnItemClickListener() 
    {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			ListView itemMenu = (ListView)findViewById(R.id.item_list);
			TreatmentItem titem = (TreatmentItem)itemMenu.getAdapter().getItem(position);
			
			InfoDB idb = new InfoDB(getApplicationContext());
			idb.open();
			idb.setSetting("finished", 0);
			idb.setSetting("processing", 0);
			idb.close();
			
			Intent i = new Intent();
			i.setClassName(getApplicationContext().getPackageName(), RequestAptProcessing.class.getName());
			// The schedule string from the incoming intent is passed on unchanged, alongside the
			// account and the chosen treatment name.
			i.putExtra("requestAptSchedule", getIntent().getStringExtra("requestAptSchedule"));
			i.putExtra("accountID", myAccount.getID());
			i.putExtra("treatmentName", titem.getName());
			startActivityForResult(i, App.MAIN_MENU_CODE);
		}
	};
}
