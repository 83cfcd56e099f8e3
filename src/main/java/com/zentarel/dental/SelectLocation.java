/*
 * Lists the locations from ClientDB.getLocations and hands the tapped location's ID back to the
 * caller as the activity result code. The header text comes from the launching intent's
 * titleDisplay extra, so each caller can word the prompt. The rows are rebuilt on every onResume.
 * The account ID is carried through the intent and the saved state, and finish results from child
 * screens are passed up the chain.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentarel.dental.adapters.LocationAdapter;
import com.zentarel.dental.data.ClientDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.LocationItem;

import java.util.ArrayList;

public class SelectLocation extends MainActivity {

	public static final String tag = SelectLocation.class.getSimpleName();
		
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
	  	super.onSaveInstanceState(savedInstanceState);

	  	// Save UI state changes to the savedInstanceState.
	  	// This bundle will be passed to onCreate or onRestoreInstanceState if the process is
	  	// killed and restarted.
	  	
	  	savedInstanceState.putInt("accountID", myAccount.getID());
	  	savedInstanceState.putInt("stateChanged", 1);
	  	
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	  	super.onRestoreInstanceState(savedInstanceState);

	  	// Restore UI state from the savedInstanceState.
	  	// This bundle has also been passed to onCreate.
	  	
	  	int accountID = savedInstanceState.getInt("accountID");
	  	
	  	// Restores the account from the ID written in onSaveInstanceState, the same way onCreate
	  	// uses the intent extra.
	  	refreshAccount(accountID);
	  	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A finish result is checked before the main-menu pair and is set again as this screen's
		// result, so screens close in turn back up the chain.
		if (resultCode == App.FINISH_RESULT) {
			
			setResult(App.FINISH_RESULT);
			finish();
			
		} else if( (requestCode == App.MAIN_MENU_CODE) && (resultCode == App.MAIN_MENU_RESULT) ) {

			setResult(App.MAIN_MENU_RESULT);
			finish();
			
		}
		
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	
		refreshData();
	    
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	setLayoutResource(R.layout.item_list_screen);
    	
        super.onCreate(savedInstanceState);

		// The value is 0 when no account ID was passed.
		int accountID = getIntent().getIntExtra("accountID",0);
		refreshAccount(accountID); 
        
		ListView itemList = (ListView) findViewById(R.id.item_list);
        itemList.setOnItemClickListener(selectListener);
        
        View vw = getLayoutView(R.layout.location_select_header);
        
        TextView selectLocationView = (TextView)vw.findViewById(R.id.selectLocationText);
        // The header text is filled in before the header is added to the list.
        selectLocationView.setText( getIntent().getStringExtra("titleDisplay") );
        
   		// The header is not selectable. ListView wraps the adapter that refreshData sets, so row
   		// positions start at 1.
   		itemList.addHeaderView(vw,null,false);
        
        itemList.setOnItemClickListener(selectListener);
        
        // The result stays cancelled unless a row is tapped, for example when the user leaves with Back.
        setResult(RESULT_CANCELED);
        
    }
    
	public AdapterView.OnItemClickListener selectListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			
			ListView itemList = (ListView)findViewById(R.id.item_list);
			// The wrapped adapter maps the position past the header; for example, position 1 gives
			// the first location.
			LocationItem location = (LocationItem)(itemList.getAdapter().getItem(position));
				
			// The location ID becomes the result code and replaces the RESULT_CANCELED set in
			// onCreate.
			setResult(location.getLocationID());
			finish();
			
		}
		
	};
	
	
	public void refreshData() {
		
		ListView lv = (ListView)findViewById(R.id.item_list);
		
		ClientDB cdb = new ClientDB(this);
		cdb.open();
		ArrayList<LocationItem> items = cdb.getLocations();
		cdb.close();
		
		// The adapter is rebuilt from a fresh query on each onResume, with the database already
		// closed.
		lv.setAdapter(new LocationAdapter(this,items));
		
	}
	
}
