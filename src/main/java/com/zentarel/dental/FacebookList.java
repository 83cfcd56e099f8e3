/*
 * Lists prepared Facebook posts read from InfoDB and, when one is tapped, posts its text to the
 * user's wall through FacebookStart's static client. A successful post opens FacebookFinish;
 * FINISH_RESULT or MAIN_MENU_RESULT coming back from it is passed on to this screen's caller, and
 * the list closes. A failed request shows an alert and closes the list.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.zentarel.dental.adapters.FacebookItemAdapter;
import com.zentarel.dental.data.InfoDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.SpecialItem;

import java.io.IOException;
import java.util.ArrayList;

public class FacebookList extends MainActivity {
	
	private final String tag = FacebookList.class.getName();
	
	private ArrayList<SpecialItem> items;
	
	public String tableName = "facebook";
	public String folderName = "facebook";
	public String fileName = "";
	
	public boolean orderByPriority = true;
	public boolean contentIsUrl = false;
	
	/**
	 * Set on each tap and read by postToFacebook, which builds the request parameters on the UI
	 * thread before the background task starts.
	 */
	private SpecialItem selectedItem;

	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);		
		outState.putInt("accountID", myAccount.getID());
	}
	
	@Override
	public void onRestoreInstanceState(Bundle inState){
		super.onRestoreInstanceState(inState);
		
		int accountID = inState.getInt("accountID");
		this.refreshAccount(accountID);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Log.d(tag, "request code: " + requestCode);
		
		if (resultCode == App.FINISH_RESULT)
		{
			setResult(App.FINISH_RESULT);
			finish();
		}
		else if (requestCode == App.MAIN_MENU_CODE && resultCode == App.MAIN_MENU_RESULT)
		{
			setResult(App.MAIN_MENU_RESULT);
			finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.setLayoutResource(R.layout.item_list_screen);
		super.onCreate(savedInstanceState);
		
		//Get info passed from the intent
		int accountID = this.getIntent().getIntExtra("accountID", 0);
				
		//Load memberInfo from database
		this.refreshAccount(accountID);
		
		ListView itemMenu = (ListView)findViewById(R.id.item_list);
		itemMenu.setOnItemClickListener(itemMenuListener);
		// The header is not selectable, but it still takes position 0, so list positions run one
		// ahead of the items.
		itemMenu.addHeaderView(getLayoutView(R.layout.item_list_header), null, false);
		
		TextView tv = (TextView)findViewById(R.id.item_list_title);
		String listTitle = getContent(R.string.KEY_FACEBOOK_LIST_TITLE, R.string.FACEBOOK_LIST_TITLE);
    	tv.setText(listTitle);
    	
    	InfoDB idb = new InfoDB(this);
		idb.open();
		items = idb.getFacebook();
		Log.d(tag, "facebook: " + items.size());
		idb.close();
		
		this.refreshData();
		
		// Set before any post so that leaving the list with Back also reports FINISH_RESULT to the
		// caller.
		setResult(App.FINISH_RESULT);
		
	}
	
	public void refreshData() {
		ListView itemMenu = (ListView)findViewById(R.id.item_list);
		itemMenu.setAdapter(new FacebookItemAdapter(this, items));
	}

	public final OnItemClickListener itemMenuListener = new OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ListView itemMenu = (ListView)findViewById(R.id.item_list);
			// With a header added, getAdapter returns the wrapping header adapter, so the shifted
			// position still maps to the right item.
			selectedItem = (SpecialItem)itemMenu.getAdapter().getItem(position);
			
			postToFacebook();
			
		}
		
	};
	
	public void postToFacebook() {
		final Bundle parameters = new Bundle();
		parameters.putString("message", selectedItem.getContent());
		
		// A link is added only when non-empty, and a name only with a link; e.g. a title with no
		// link sends just the message.
		if (!selectedItem.getLink().equals(""))
		{
			parameters.putString("link", selectedItem.getLink());
			
			if (!selectedItem.getTitle().equals(""))
				parameters.putString("name", selectedItem.getTitle());
		}
		
		Log.d(tag, "content: " + selectedItem.getContent());
		// The request goes over the network, which Android allows only off the UI thread. Its
		// answer is handled back on the UI thread.
		new AsyncTask<Void, Void, String>() {
			// Holds a failure from the background thread for onPostExecute, which runs after
			// doInBackground has returned.
			private IOException error;
			
			@Override
			protected String doInBackground(Void... params) {
				try {
					return FacebookStart.facebook.request("me/feed", parameters, "POST");
				} 
				catch (IOException e) {
					error = e;
					return null;
				}
			}
			
			@Override
			protected void onPostExecute(String response) {
				if (error != null) {
					showAlert("This message could not be posted to your Facebook Wall. Please try again later.");
					// Closing here returns the FINISH_RESULT set in onCreate.
					finish();
					return;
				}
				
				Log.d("Tests", "got response: " + response);
			    // A null, empty or "false" response, or an error object (e.g. an expired token)
			    // instead of the post's id, leaves the list open and shows no message.
			    if (response == null || response.equals("") || 
			            response.equals("false") || response.contains("\"error\"")) {
			    }
			    else {
			    	Log.d(tag, "Post response: " + response.toString());
			    	
			    	Intent i = new Intent();
			    	i.setClassName(getApplicationContext().getPackageName(), FacebookFinish.class.getName());
					i.putExtra("accountID", myAccount.getID());
					
					// MAIN_MENU_CODE lets onActivityResult pass a MAIN_MENU_RESULT from
					// FacebookFinish back up.
					startActivityForResult(i, App.MAIN_MENU_CODE);
			    }
			}
		}.execute();
	}
}
