/*
 * Shows a processing message while an AsyncTask hands the card details, process type, payment type
 * and billing bundle to a PaymentService. When the task completes, finishTask runs on the UI
 * thread. It uses the InfoDB "finished" setting as a guard: on the first pass it sets the flag,
 * then either finishes or opens BillPayComplete, depending on the process type. Result code 53 is
 * set at creation and passed up again whenever a child returns it.
 */
package com.zentarel.dental;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.zentarel.dental.data.InfoDB;
import com.zentarel.dental.intents.MainActivity;

import java.io.File;

public class BillPaymentProcessing extends MainActivity {
	
	/**
	 * Built in onCreate before the task is executed, then read on the background thread by
	 * doInBackground.
	 */
	private Intent updateIntent;
	
    public static final String tag = BillPaymentProcessing.class.getSimpleName();
    
   	public void finishTask() {
		InfoDB idb = new InfoDB(getApplicationContext());
		
		idb.open();
		// "finished" works as a one-shot flag: the first call reads 0, stores 1 and moves on, and
		// a later call reads 1 and does nothing.
		int finished = idb.getSetting("finished");
		idb.close();
		Log.d(tag, "finished: " + finished);
		if (finished <= 0) {
			
			// Update Setting
			idb = new InfoDB(getApplicationContext());
			idb.open();
			idb.setSetting("finished", 1);
			idb.close();
			
			// go to next screen
			Intent i = new Intent();
			String ns = getApplicationContext().getPackageName();
			
			// The directory is fetched here only to log the path of the success marker file.
			File d1 = this.getDir("info", Context.MODE_PRIVATE);
			Log.d(tag, "File Path: " + d1.getAbsolutePath() + "/" + "paymentsuccess.txt");
			Log.d(tag, "BillPayProc Returned ProcessType:" + getIntent().getStringExtra("processType"));
			
			// The "processType" extra must be present; a null value would throw on equals.
			if (getIntent().getStringExtra("processType").equals(getResources().getString(R.string.PAY_REQUEST_PAYMENT))) {
				finish();
			} else if (getIntent().getStringExtra("processType").equals(getResources().getString(R.string.PAY_REQUEST_PLAN_PAYMENT))) {
				finish();
			} else {
				// Any process type other than the two request types goes on to BillPayComplete,
				// carrying the account and process type.
				i.setClassName(ns, BillPayComplete.class.getName());
				i.putExtra("accountID", myAccount.getID());
				
				i.putExtra("processType", getIntent().getStringExtra("processType"));
				
				startActivityForResult(i, App.MAIN_MENU_CODE);
			}
			
		}
		
	}
    
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
   
	@Override
	  public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	    // save account id!
	    savedInstanceState.putInt("accountID", myAccount.getID());
	    savedInstanceState.putInt("stateChanged", 1);
	  }
	
	  @Override
	  public void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    // restore account id
	    int accountID = savedInstanceState.getInt("accountID");
	    refreshAccount(accountID);
	  }
	  
		@Override
		protected void onActivityResult(final int requestCode, final int resultCode, final Intent i) {
			// 53 is checked before the request code, so any child returning 53 closes this screen
			// whatever it was started for.
			if (resultCode == 53) {
				setResult(53);
				finish();
			} else if (requestCode == App.MAIN_MENU_CODE && resultCode == App.MAIN_MENU_RESULT) {
				setResult(App.MAIN_MENU_RESULT);
				finish();
			}
		}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setLayoutResource(R.layout.processing_screen);
		super.onCreate(savedInstanceState);
		
		// If finishTask simply calls finish(), the caller receives this 53.
		setResult(53);
		int accountID = getIntent().getIntExtra("accountID", 0);
		
		refreshAccount(accountID);
		
		TextView tv = (TextView) findViewById(R.id.processingText);
		
		// A missing or empty "processing" extra falls back to the default text.
		if (getIntent().getStringExtra("processing") == null || getIntent().getStringExtra("processing").equals("")) {
			tv.setText("Processing...");
		} else {
			tv.setText(getIntent().getStringExtra("processing"));
		}
		
			
		// build the payment request intent
		updateIntent = new Intent(PaymentService.class.getName());
		updateIntent.putExtra("accountID", myAccount.getID());
		updateIntent.putExtra("creditCardNumber", getIntent().getStringExtra("creditCardNumber"));
		updateIntent.putExtra("expirationDate", getIntent().getStringExtra("expirationDate"));
		updateIntent.putExtra("securityCode", getIntent().getStringExtra("securityCode"));
		updateIntent.putExtra("processType", getIntent().getStringExtra("processType"));
		updateIntent.putExtra("paymentType", getIntent().getStringExtra("paymentType"));
		Bundle extraBIBundle = getIntent().getBundleExtra("billingItem");
		updateIntent.putExtra("billingItem", extraBIBundle);
		
        BackgroundTask bt = new BackgroundTask();
        // doInBackground runs off the UI thread, and onPostExecute runs back on it, so finishTask
        // can start activities.
        bt.execute();		

	}
	
	private class BackgroundTask extends AsyncTask<Void, String, String> {

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.e(tag, "on Post Execute!!!");
            finishTask();
        }

        @Override
        protected String doInBackground(Void... params) {
            Log.e(tag, "do In Background!!!");
            // The task returns null, and onPostExecute does not use that value.
            PaymentService paymentService = new PaymentService();
            paymentService.go(updateIntent);
            return null;
        }
    }
}
