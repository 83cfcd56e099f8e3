/*
 * Shows a sending message while ReferralService.go runs on a background thread with the recipient
 * taken from this screen's intent, then opens the results screen once. The finished setting in
 * InfoDB, cleared before this screen starts, guards that launch. Result codes are passed back so
 * the calling screens close along with this one.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.zentarel.dental.data.InfoDB;
import com.zentarel.dental.intents.MainActivity;

public class ReferralProcessing extends MainActivity {
	
	public static final String tag = ReferralProcessing.class.getSimpleName();
	
	/**
	 * Carries the account id and recipient extras into the background task; it is only handed to
	 * ReferralService.go.
	 */
	private Intent updateIntent;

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
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// ReferralResults returns FINISH_REFERRAL by default, so this screen closes too and its
		// own FINISH_REFERRAL result reaches ReferralFind.
		if (resultCode == App.FINISH_REFERRAL) {
			finish();
		} else if (requestCode == App.MAIN_MENU_CODE) {
			if (resultCode == App.MAIN_MENU_RESULT) {
				setResult(App.MAIN_MENU_RESULT);
				finish();
			}
		}
	}
	
	/**
	 * doInBackground runs the send off the UI thread and returns nothing; onPostExecute then runs
	 * on the UI thread, even when go did nothing because the processing flag was already set.
	 */
	private class BackgroundTask extends AsyncTask<Void, String, String> {

        @Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.e(tag,"on Post Execute!!!");
			finishTask();
		}

		@Override
		protected String doInBackground(Void... params) {
			Log.e(tag,"do In Background!!!");
			ReferralService service = new ReferralService();
			service.go(updateIntent);
			return null;
		}

	}
	
	public void finishTask() {
		InfoDB idb = new InfoDB(getApplicationContext());
		idb.open();
		int finished = idb.getSetting("finished");
		idb.close();
		
		// send results page
		Log.d(tag, "finished: " + finished);
		// Setting finished to 1 before starting ReferralResults means any later call finds it set
		// and opens nothing.
		if (!( finished > 0 ) ) {
			InfoDB finishDb = new InfoDB(getApplicationContext());
			finishDb.open();
			finishDb.setSetting("finished", 1);
			finishDb.close();
			Intent i = new Intent();
            String ns = getApplicationContext().getPackageName();
			i.setClassName(ns, ReferralResults.class.getName());
			i.putExtra("accountID", myAccount.getID());
			startActivityForResult(i, App.MAIN_MENU_CODE);
		}
	}
	
	//This method will be called when this Activity is destroyed.
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    Log.d(tag, "onDestroy called");
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	setLayoutResource(R.layout.processing_screen);
    	super.onCreate(savedInstanceState);
    	// Set before any work so that, unless a main-menu result replaces it, closing this screen
    	// returns FINISH_REFERRAL.
    	setResult(App.FINISH_REFERRAL);
        int accountID = getIntent().getIntExtra("accountID",0);
        refreshAccount(accountID);

        // setup text
        TextView tv = (TextView)findViewById(R.id.processingText);
        tv.setText(getResources().getString(R.string.referral_is_being_sent));
        
        // do the processing
        updateIntent = new Intent(ReferralService.class.getName());
		updateIntent.putExtra("accountID", myAccount.getID());
		updateIntent.putExtra("referName", getIntent().getStringExtra("referName"));
		updateIntent.putExtra("referEmail", getIntent().getStringExtra("referEmail"));
		updateIntent.putExtra("referPhone", getIntent().getStringExtra("referPhone"));
		
		BackgroundTask bt = new BackgroundTask();
		bt.execute();
    }
}
