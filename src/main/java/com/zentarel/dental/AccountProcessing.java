/*
 * Runs a data update off the main thread and then sends the user to the next screen. onCreate
 * builds a DataService intent from its own extras and starts a BackgroundTask. That task runs
 * DataAsync.go in the background and calls finishTask when it is done. finishTask treats the
 * "finished" setting in InfoDB as a one-time switch. It then chooses dentist selection, location
 * selection or a result for the caller, based on the freshly loaded clients, locations and
 * account. Picking a dentist clears the switches and runs the update again with that client ID.
 */
package com.zentarel.dental;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.zentarel.dental.data.AccountDB;
import com.zentarel.dental.data.ClientDB;
import com.zentarel.dental.data.InfoDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.AccountItem;
import com.zentarel.dental.items.ClientItem;
import com.zentarel.dental.items.LocationItem;

import java.io.File;
import java.util.ArrayList;

public class AccountProcessing extends MainActivity {
	@SuppressWarnings("unused")
	private static final String tag = AccountProcessing.class.getSimpleName();	
	
	/**
	 * Shared by onCreate, onActivityResult and the background task. It must be assigned before a
	 * BackgroundTask is executed, because doInBackground reads it.
	 */
	private Intent updateIntent;

    private class BackgroundTask extends AsyncTask<Void, String, String>{

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.e(tag, "on Post Execute!!!");

            // onPostExecute runs on the main thread, so finishTask can start activities and finish
            // this one.
            finishTask();
        }

        @Override
        protected String doInBackground(Void... params) {
            Log.e(tag, "do In Background!!!");
            // The null return value is not used; only the task's completion matters, because it
            // triggers onPostExecute.
            DataAsync da = new DataAsync();
            da.go(updateIntent);
            return null;
        }
    }

    private void finishTask() {
		// background update has finished; decide which screen comes next
		
		InfoDB idb = new InfoDB(getApplicationContext());
		idb.open();
		int finished = idb.getSetting("finished"); // switch setting
		idb.close();
		Log.d(tag, "finished: "+finished);

		// A value above zero means an earlier completion already chose the next screen, so a
		// second completion does nothing. The switch is reset to 0 only when a dentist is picked
		// in onActivityResult.
		if (finished > 0) { return; } // something has already been finished
		
		InfoDB idb1 = new InfoDB(getApplicationContext());
		idb1.open();
		// Set before any navigation, so a repeated completion returns at the check above.
		idb1.setSetting("finished", 1); // switch that you finished
		idb1.close();
		
		// get clients and locations
		ClientDB cdb = new ClientDB(getApplicationContext());
		cdb.open();
		ArrayList<ClientItem> clients = cdb.getClientSelection(); // now you can get real clients after update
		ArrayList<LocationItem> locations = cdb.getLocations();
		cdb.close();

		AccountDB adb = new AccountDB(getApplicationContext());
		adb.open();
		AccountItem act = adb.getAccount();
		adb.close();
		
		// getDir creates the directory if it does not exist yet.
		File tempDir = getDir("temp", Context.MODE_PRIVATE);
		File[] files = tempDir.listFiles();
		// The update leaves nodentist.txt in the private "temp" directory for an unknown key. It is
		// deleted and the client list emptied, which forces the "no providers" branch (RESULT_OK).
		if (files.length > 0) {
			for (int i=0; i<files.length; i++) {
				files[i].delete();
			}
			clients = new ArrayList<ClientItem>();
		}

		// Example: two clients open SelectDentist, and zero clients finish with RESULT_OK. One
		// client, with account location 0 and three locations, opens SelectLocation. One client
		// with a location already set, or with at most one location, finishes with
		// MAIN_MENU_RESULT.
		if (clients.size() > 1) { // multiple providers -- go to dentist select
			Log.d(tag, "Go to dentist select screen with "+clients.size()+" dentists");
	    	Intent i = new Intent();
	    	i.setClassName(getApplicationContext().getPackageName(), SelectDentist.class.getName());
	    	startActivityForResult(i, App.SELECT_DENTIST);
		} else if (clients.size() == 0) { // no providers -- continue
			setResult(Activity.RESULT_OK);
			finish();
		} else if (act.getLocationID() == 0 && locations.size() > 1) { // no location chosen yet -- go to location select
			String ns = getApplicationContext().getPackageName();
			Intent i = new Intent();
			i.setClassName(ns, SelectLocation.class.getName());
			i.putExtra("accountID", act.getID());
			i.putExtra("titleDisplay", getApplicationContext().getString(R.string.SELECT_LOCATION_TITLE));

			startActivityForResult(i, App.SELECT_LOCATION);
		} else {
			setResult(App.MAIN_MENU_RESULT);
			finish();
		}
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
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
		// A result code of 52 finishes this screen without setting a new result, so the caller
		// receives the MAIN_MENU_RESULT set in onCreate.
		if (resultCode == 52) {
			finish();
			
	    } else if (requestCode == App.SELECT_LOCATION) { // select location returned with change
	    	AccountDB adb = new AccountDB(getApplicationContext());
	    	adb.open();
	    	// SelectLocation returns the chosen location ID as its result code, and that value is
	    	// stored on the account as is.
	    	adb.updateLocationID(resultCode);
	    	adb.close();
	    	finish();
			
		} else if (requestCode == App.SELECT_DENTIST) { // select dentist returned with a dentist
			int clientID = resultCode;
			// SelectDentist returns the client ID as its result code. A value of 0 or below leaves
			// this screen open with no task running.
			if (clientID > 0) { // start procedure over again
				
				InfoDB idb = new InfoDB(getApplicationContext());
				idb.open();
				// Both switches are cleared so that finishTask, which returns early while
				// "finished" is above zero, will route again after the new update.
				idb.setSetting("processing", 0);
				idb.setSetting("finished", 0);
				idb.close();
				
				// The update intent is rebuilt with the chosen clientID. Unlike the one in
				// onCreate, it uses DataService's class name as its action and carries no
				// "version" extra.
				updateIntent = new Intent(DataService.class.getName());
				updateIntent.putExtra("accountID", myAccount.getID());
				updateIntent.putExtra("sendSignupEmail", getIntent().getBooleanExtra("sendSignupEmail", false));
				updateIntent.putExtra("agreementChecked", getIntent().getBooleanExtra("agreementChecked", false));
				updateIntent.putExtra("clientID", clientID);

                BackgroundTask bt = new BackgroundTask();
                bt.execute();
			}
			
		} else if (requestCode == App.MAIN_MENU_CODE) {
			if (resultCode == App.MAIN_MENU_RESULT) {
				setResult(App.MAIN_MENU_RESULT);
				finish();
			}
		} else {
			// Any other request code finishes this screen with the result already set.
			finish();
		}
    }
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setLayoutResource(R.layout.processing_screen);
		
		super.onCreate(savedInstanceState);

		getSupportActionBar().hide();

		// Set first so that leaving with the back button reports MAIN_MENU_RESULT to the caller;
		// later branches replace it.
		setResult(App.MAIN_MENU_RESULT); // action when back button is pressed
        
		int accountID = getIntent().getIntExtra("accountID", 0);
		refreshAccount(accountID);

		TextView tv = (TextView)findViewById(R.id.processingText);
		String processTitle = getIntent().getStringExtra("processingTitle");
		// If the caller gives no title, the default updating title is used. The text view may be
		// missing from the layout, so it is null-checked.
		if (processTitle == null) {
			processTitle = getResources().getString(R.string.UPDATING_TITLE);
		}
		if (tv != null) {
			tv.setText(processTitle);
		}
		
		updateIntent = new Intent(this,DataService.class);
		updateIntent.putExtra("accountID", myAccount.getID());
		updateIntent.putExtra("sendSignupEmail", getIntent().getBooleanExtra("sendSignupEmail", false));
		updateIntent.putExtra("agreementChecked", getIntent().getBooleanExtra("agreementChecked", false));
		Log.d(tag, "agree accountproc"+getIntent().getBooleanExtra("agreementChecked", false));
		updateIntent.putExtra("clientID", getIntent().getIntExtra("clientID", 0));
		// Passes on the caller's "version" string array, which is null if the caller sent none.
		updateIntent.putExtra("version", getIntent().getStringArrayExtra("version"));
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Every onCreate, including one after the activity is recreated, starts a new task.
        BackgroundTask bt = new BackgroundTask();
        bt.execute();
	}
}
