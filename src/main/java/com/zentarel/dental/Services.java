/*
 * Lists treatments from TreatmentDB and, on a tap, opens WebContent with an HTML page built from
 * that treatment's name and stored description. The treatment list is read once in onCreate and
 * kept in items, so refreshData only sets the adapter and click listener again. The account ID
 * comes from the intent and is kept across recreation, and a main-menu result from WebContent is
 * passed on.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zentarel.dental.adapters.ServiceItemAdapter;
import com.zentarel.dental.data.TreatmentDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.TreatmentItem;
import com.zentarel.dental.items.TreatmentNote;

import java.util.ArrayList;

public class Services extends MainActivity {

	/**
	 * Loaded once in onCreate; later refreshData calls reuse it without querying again.
	 */
	private ArrayList<TreatmentItem> items;
	
	private final String tag = Services.class.getName();
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	}
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
	  	super.onSaveInstanceState(savedInstanceState);
	  	savedInstanceState.putInt("accountID", myAccount.getID());
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	  	super.onRestoreInstanceState(savedInstanceState);
	  	int accountID = savedInstanceState.getInt("accountID");
	  	refreshAccount(accountID);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(tag,"request code: " + requestCode);
		// Only the main-menu pair is passed on; other results are ignored here.
		if( (requestCode == App.MAIN_MENU_CODE) && (resultCode == App.MAIN_MENU_RESULT) ) {
			setResult(App.MAIN_MENU_RESULT);
			finish();
		} 
	}
		
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	setLayoutResource(R.layout.item_list_screen);
    	
        super.onCreate(savedInstanceState);
        
		int accountID = getIntent().getIntExtra("accountID",0);
		refreshAccount(accountID); 
		
		TreatmentDB tdb = new TreatmentDB(this);
		tdb.open();
		items = tdb.getTreatments();
		tdb.close();
        
		refreshData();
        
    }
    
	public void refreshData(){
		
		ListView itemMenu = (ListView) findViewById(R.id.item_list);
	 	itemMenu.setAdapter(new ServiceItemAdapter(this, items));
	 	// No header is added to this list, so a click position is the item index.
	 	itemMenu.setOnItemClickListener(itemMenuListener);
		
	}
	
	public final AdapterView.OnItemClickListener itemMenuListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ListView itemMenu = (ListView) findViewById(R.id.item_list);
			// getAdapter here returns the ServiceItemAdapter itself, so position 0 is the first
			// treatment.
			setItemDetails((TreatmentItem)itemMenu.getAdapter().getItem(position));
		}
		
	};
	
	public void setItemDetails(TreatmentItem tItem) {
		
		TreatmentDB tdb = new TreatmentDB(this.getApplicationContext());
		tdb.open();
		// getDescription may return null, which the check below handles.
		TreatmentNote n = tdb.getDescription(tItem.getTreatmentID());
		tdb.close();
		
		// The three style strings are joined into one CSS block, and fixed image rules are
		// appended after them in the head.
		String webStyle = getString(R.string.WEB_HEADING);		
		webStyle += getString(R.string.WEB_SUBHEADING);
		webStyle += getString(R.string.WEB_CONTENT);		
		
		String content = "<html><head><style>" + webStyle + ".specialImage{width:100%;text-align:center;}img{max-width:300px;}</style></head><body>";

		String docImage = "";
		// Shown when the treatment has no stored note.
		String desc = "No information available";
		
		if( n != null ) {
			desc = n.getContent();
		}
		
		// The description is inserted as HTML after the name heading, followed by four line breaks
		// before the page closes.
		content += docImage + "<h2>" + tItem.getName() + "</h2>" + desc + "<br><br><br><br></body></html>";

		Intent i = new Intent();
		i.setClassName(getApplicationContext().getPackageName(), WebContent.class.getName());
		i.putExtra("accountID", myAccount.getID());
		i.putExtra("htmlContent", content);
		// Started with MAIN_MENU_CODE, so a main-menu result from WebContent reaches
		// onActivityResult above.
		startActivityForResult(i,App.MAIN_MENU_CODE);
		
	}
    
}
