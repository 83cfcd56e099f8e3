/*
 * Runs the send on an AsyncTask and acts on its boolean result: a failure shows an alert, and a
 * success goes through finishTask. The extras from SendEmail are copied into updateIntent, which
 * only carries data to SendEmailService.go. SendEmail resets the InfoDB finished flag before
 * starting this screen, and that flag makes finishTask open the results screen once. Results from
 * that screen are turned into FINISH_RESULT or MAIN_MENU_RESULT and passed up.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.zentarel.dental.data.InfoDB;
import com.zentarel.dental.intents.MainActivity;

/**
 * Shows progress while SendEmailService runs off the main thread, then opens SendEmailResults at
 * most once per send, or, when the email was not sent, tells so and closes back to SendEmail.
 */
public class SendEmailProcessing extends MainActivity {
	
	private static final String tag = SendEmailProcessing.class.getSimpleName();
		
	/**
	 * Static flags, saved to and restored from the instance state along with the account ID.
	 */
	public static boolean didFinish	= false;
	public static boolean didProcess= false;
	
	/**
	 * Built in onCreate and read on the worker thread by doInBackground.
	 */
	private Intent updateIntent;
	
	public void finishTask() {

		InfoDB idb = new InfoDB(getApplicationContext());
		idb.open();
		int finished = idb.getSetting("finished");
		idb.close();
		
		Log.d(tag,"finished: " + finished);
			
		// The flag is written as 1 before SendEmailResults starts, so a later call finds 1 and
		// does nothing.
		if( finished <= 0 ) {

			InfoDB idb1 = new InfoDB(getApplicationContext());
			idb1.open();
			idb1.setSetting("finished", 1);
			idb1.close();
			
			Intent i = new Intent();
			String ns = getApplicationContext().getPackageName();
			i.setClassName(ns, SendEmailResults.class.getName());
			i.putExtra("accountID", myAccount.getID());
			startActivityForResult(i,App.MAIN_MENU_CODE);
				
		}
		
	}
	
	@Override
	public void onDismissAlert(){
		// Closes this screen from the base class's alert hook and leaves the result already set in
		// onCreate.
		finish();
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	}
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
	  	super.onSaveInstanceState(savedInstanceState);

	  	// Save UI state changes to the savedInstanceState.
	  	// This bundle will be passed to onCreate or onRestoreInstanceState if the process is
	  	// killed and restarted.
	  	
	  	savedInstanceState.putInt("accountID", myAccount.getID());
	  	savedInstanceState.putInt("stateChanged", 1);
	  	savedInstanceState.putBoolean("didFinish", didFinish);
	  	savedInstanceState.putBoolean("didProcess", didProcess);
	  	
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	  	super.onRestoreInstanceState(savedInstanceState);

	  	// Restore UI state from the savedInstanceState.
	  	// This bundle has also been passed to onCreate.
	  	
	  	int accountID = savedInstanceState.getInt("accountID");
	  	
	  	refreshAccount(accountID);
	  	
	  	// Restored into static fields, which every instance of this class shares.
	  	didFinish	= savedInstanceState.getBoolean("didFinish");
	  	didProcess	= savedInstanceState.getBoolean("didProcess");
	  	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// FINISH_EMAIL from SendEmailResults and FINISH_RESULT both close this screen with
		// FINISH_RESULT, which SendEmail in turn passes on.
		if ( (resultCode == App.FINISH_RESULT) || (resultCode == App.FINISH_EMAIL) ) {
			
			setResult(App.FINISH_RESULT);
			finish();
			
		} else if( (requestCode == App.MAIN_MENU_CODE) && (resultCode == App.MAIN_MENU_RESULT) ) {

			setResult(App.MAIN_MENU_RESULT);
			finish();
			
		}
		
	}
		
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
    	setLayoutResource(R.layout.processing_screen);
    	
        super.onCreate(savedInstanceState);

        // Set first, so this result stands whenever the screen closes without a later setResult,
        // including after the failure alert.
        setResult(App.FINISH_RESULT);
        
		int accountID = getIntent().getIntExtra("accountID",0);
		refreshAccount(accountID); 
        
		TextView processingText = ((TextView)findViewById(R.id.processingText));
		processingText.setText("Your email is being sent...");
		
		// The class name only serves as the intent action; go receives this intent directly and
		// reads its extras.
		updateIntent = new Intent(SendEmailService.class.getName());
		updateIntent.putExtra("accountID", myAccount.getID());
		updateIntent.putExtra("emailSubject", getIntent().getStringExtra("emailSubject"));
		updateIntent.putExtra("emailBody", getIntent().getStringExtra("emailBody"));
		updateIntent.putExtra("contentID", getIntent().getIntExtra("contentID",0));
	
		BackgroundTask bt = new BackgroundTask();
		// execute runs doInBackground on a worker thread and then onPostExecute on the main
		// thread.
		bt.execute();
		
    }
    
	private class BackgroundTask extends AsyncTask<Void, String, String> {

		@Override
		protected void onPostExecute(String results) {
			super.onPostExecute(results);

			Log.e(tag,"on Post Execute!!!");
			
			// doInBackground returns String.valueOf of a boolean, so results is only ever "true"
			// or "false".
			if (results.equals("false"))
				showAlert("Your email could not be sent. Please try again.");
			else
				finishTask();
			
		}

		@Override
		protected String doInBackground(Void... params) {
 
			Log.e(tag,"do In Background!!!");
   
			SendEmailService service = new SendEmailService(); 
		    // go blocks until the request ends, so the database and network work stay off the main
		    // thread.
		    return String.valueOf(service.go(updateIntent));

		}

	}
	
}
