/*
 * Lists the clients from ClientDB.getClientSelection under a fixed header, returns the tapped
 * client's ID to the caller as the activity result code, and then closes. onCreate wires the
 * header and the click listener. refreshData runs in onResume and rebuilds the adapter, so the
 * rows are reloaded each time the screen comes back to the front. The account ID comes in through
 * the launching intent and is kept in the saved state, and finish results from child screens are
 * passed on up.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentarel.dental.adapters.DentistAdapter;
import com.zentarel.dental.data.ClientDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.ClientItem;

import java.util.ArrayList;

public class SelectDentist extends MainActivity {

	public static final String tag = SelectDentist.class.getSimpleName();
		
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
	  	
	  	// Passes the saved account ID to refreshAccount, the same call onCreate makes with the
	  	// intent extra, so a recreated screen gets its account back.
	  	refreshAccount(accountID);
	  	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A finish result from a child is checked first and set again as this screen's result, so
		// a chain of screens closes one after another; a main-menu result is passed on only for
		// the main-menu request code.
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
  
        setActionBarTitle(R.string.title_locations);

		// Defaults to 0 when the launcher supplied no account ID.
		int accountID = getIntent().getIntExtra("accountID",0);
		refreshAccount(accountID); 
        
		ListView itemList = (ListView) findViewById(R.id.item_list);
		
		if( itemList == null ) {
			Log.d(tag,"itemList is null");
		}
		
        itemList.setOnItemClickListener(selectListener);
        
		View vw = getLayoutView(R.layout.item_list_header);
   		// The header is added as not selectable, so tapping it gives no choice. ListView then
   		// wraps the adapter that refreshData sets later.
   		itemList.addHeaderView(vw,null,false);
   		
   		TextView title = ((TextView)itemList.findViewById(R.id.item_list_title));
		
		title.setText("Select your dentist from the list below.");
        
        itemList.setOnItemClickListener(selectListener);
        
    }
    
	public AdapterView.OnItemClickListener selectListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			
			ListView itemList = (ListView)findViewById(R.id.item_list);
			Log.d(tag,"position: " + position + ", id: " + id);
			// getAdapter returns the header-wrapping adapter, so the click position counts the
			// header: tapping the first dentist gives position 1, which the wrapper maps to item 0
			// of the list.
			ClientItem client = (ClientItem)(itemList.getAdapter().getItem(position));
				
			Log.d(tag,"CLIENT: " + client);
			// The client ID itself is the result code, so the caller reads the choice from
			// resultCode rather than from a data intent.
			setResult(client.getClientID());
			finish();
			
		}
		
	};
	
	
	public void refreshData() {
		
		ListView lv = (ListView)findViewById(R.id.item_list);
		
		ClientDB cdb = new ClientDB(this);
		cdb.open();
		ArrayList<ClientItem> items = cdb.getClientSelection();
		cdb.close();
		
		// Each call puts a new adapter over a fresh query in place of the old one. The database is
		// closed before the adapter is built, because getClientSelection has already read the rows
		// into the list.
		lv.setAdapter(new DentistAdapter(this,items));
		
	}
	
}
