/*
 * Shows a sending screen while the collected feedback answers are sent off the UI thread, then
 * opens the results screen or reports failure. onCreate copies the account, menu, answer-list and
 * two string extras into updateIntent and starts BackgroundTask, whose doInBackground hands that
 * intent to FeedbackService.go and whose onPostExecute shows an alert or calls finishTask.
 * finishTask gates its redirect on the "finished" setting in InfoDB. Result codes 53 and
 * MAIN_MENU_RESULT from child screens are passed up before this screen finishes.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.zentarel.dental.data.InfoDB;
import com.zentarel.dental.intents.MainActivity;

public class FeedbackProcessing extends MainActivity {
	public static final String tag = FeedbackProcessing.class.getSimpleName();
	/**
	 * Filled in onCreate and only read by doInBackground, so every extra must be in place before
	 * execute() is called.
	 */
	private Intent updateIntent;
	

	
/***************************************************************************************************************************************************************/	
/* Overrides                                                                                                                                                   */
/***************************************************************************************************************************************************************/
	
	public void finishTask(){
		InfoDB idb = new InfoDB(getApplicationContext());
		idb.open();
		int finished = idb.getSetting("finished");
		idb.close();
		
		Log.d(tag, "finished: " + finished);
		//Only redirect once!
		if(finished <= 0){
			InfoDB idbSet = new InfoDB(getApplicationContext());
			idbSet.open();
			// Writing 1 before the activity starts means any later call, even from a new instance
			// of this screen, reads 1 and skips the redirect until the setting is back at 0 or
			// below.
			idbSet.setSetting("finished", 1);
			idbSet.close();

			Intent i = new Intent();
			String ns = getApplicationContext().getPackageName();	
			i.setClassName(ns, FeedbackResults.class.getName());
			i.putExtra("accountID", myAccount.getID());
			startActivityForResult(i, App.MAIN_MENU_CODE);			
		}
		
	}
	
	@Override
	public void onDismissAlert(){
		// The result 53 set in onCreate is still in place, so dismissing the failure alert returns
		// 53 to the caller.
		finish();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putInt("accountID", myAccount.getID());
		outState.putInt("stateChanged", 1);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle inState){
		super.onRestoreInstanceState(inState);
		int accountID = inState.getInt("accountID");
		
		refreshAccount(accountID);
	} 	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 53 is passed up whatever the request code, so it is checked before the MAIN_MENU_CODE
		// pair.
		if(resultCode == 53){
			setResult(53);
			finish();
		}
		else if(requestCode == App.MAIN_MENU_CODE && resultCode == App.MAIN_MENU_RESULT){
			setResult(App.MAIN_MENU_RESULT);
			finish();
		}		
		
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setLayoutResource(R.layout.processing_screen);
		super.onCreate(savedInstanceState);
		
		// Set up front, so back or a dismissed alert returns 53 unless a later branch sets another
		// result.
		setResult(53);

		int accountID = getIntent().getIntExtra("accountID", 0);	
		
		refreshAccount(accountID);
		
		TextView txt = (TextView) findViewById(R.id.processingText);
		txt.setText("Your feedback is being sent...");
		
		// Create Intent for the background service...
		updateIntent = new Intent(FeedbackService.class.getName());	
		// The intent is never started here; it only carries these extras into go(), which reads
		// them directly.
		updateIntent.putExtra("accountID", myAccount.getID());
		updateIntent.putExtra("menuID", this.getIntent().getIntExtra("menuID", 0));
		updateIntent.putStringArrayListExtra("feedbackAnswerList", this.getIntent().getStringArrayListExtra("feedbackAnswerList"));
		updateIntent.putExtra("requestAptSchedule", this.getIntent().getStringExtra("requestAptSchedule"));
		updateIntent.putExtra("treatmentName", this.getIntent().getStringExtra("treatmentName"));	
		
		// go() runs in doInBackground; onPostExecute then calls finishTask, or, when the feedback
		// was not sent (task result "false"), tells so and closes back to the review screen.
		BackgroundTask bt = new BackgroundTask();
		bt.execute();	//Start executing the background task!
	}//End on create
	
	
	private class BackgroundTask extends AsyncTask<Void, String, String>{

		@Override
		protected void onPostExecute(String result) {	
			super.onPostExecute(result);
			Log.e(tag, "on Post Execute!!!");
			if (result.equals("false"))
				showAlert("Your feedback could not be sent. Please try again.");
			else
				finishTask();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			Log.e(tag, "do In Background!!!");
			//Run our sync
			FeedbackService da = new FeedbackService();
			// String.valueOf turns go()'s boolean into "true" or "false", which onPostExecute then
			// compares as text.
			return String.valueOf(da.go(updateIntent));
		}
	}

	
	
}
