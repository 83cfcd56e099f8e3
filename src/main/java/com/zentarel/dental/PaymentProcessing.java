/*
 * Shows a processing message while a payment request runs off the UI thread, then opens the
 * appointment-results screen. onCreate matches the processType extra, builds updateIntent and
 * starts BackgroundTask. doInBackground hands that intent to PaymentService.go, and onPostExecute
 * calls finishTask back on the UI thread. finishTask uses the persisted "finished" setting in
 * InfoDB as a one-shot guard, so RequestAptResults starts once per run, and results from that
 * screen are passed back to this screen's caller.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.zentarel.dental.data.InfoDB;
import com.zentarel.dental.intents.MainActivity;

public class PaymentProcessing extends MainActivity {
	public static final String tag = PaymentProcessing.class.getSimpleName();

	/**
	 * Built in onCreate before the task starts, and read by the background thread, so it has to be
	 * set before execute is called.
	 */
	private Intent updateIntent;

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
			PaymentService paymentService = new PaymentService();
			paymentService.go(updateIntent);
			// The returned value is not used; onPostExecute only needs to know that the service
			// call has ended.
			return null;
		}
	}

	/**
	 * Runs on the UI thread after the service call returns. If "finished" is already above 0,
	 * nothing happens. Otherwise it is set to 1 before launching, so a later call cannot open the
	 * results screen a second time. QuickComment sets it back to 0 before starting a new payment.
	 */
	public void finishTask() {
		InfoDB idb;
		idb = new InfoDB(this.getApplicationContext());
		idb.open();
		int finished = idb.getSetting("finished");
		idb.close();

		Log.d(tag, "finished: " + finished);

		if (finished > 0)
			return;

		idb = new InfoDB(this.getApplicationContext());
		idb.open();
		idb.setSetting("finished", 1);
		idb.close();

		Intent i = new Intent();
		String ns = getApplicationContext().getPackageName();
		i.setClassName(ns, RequestAptResults.class.getName());
		// Uses myAccount as reloaded by refreshAccount in onCreate or onRestoreInstanceState.
		i.putExtra("accountID", myAccount.getID());
		startActivityForResult(i, App.MAIN_MENU_CODE);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saved so that onRestoreInstanceState can reload the same account after the activity is
		// recreated.
		savedInstanceState.putInt("accountID", myAccount.getID());
		savedInstanceState.putInt("stateChanged", 1);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		int accountID = savedInstanceState.getInt("accountID");
		this.refreshAccount(accountID);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both codes are copied into this screen's result before it closes, so the screen that
		// started the payment sees how the flow ended.
		if (resultCode == App.FINISH_REQUEST_APT) {
			setResult(App.FINISH_REQUEST_APT);
			finish();
		} else if (requestCode == App.MAIN_MENU_CODE
				&& resultCode == App.MAIN_MENU_RESULT) {
			setResult(App.MAIN_MENU_RESULT);
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setLayoutResource(R.layout.processing_screen);
		super.onCreate(savedInstanceState);

		// This is the result reported if the user leaves before a child screen reports back.
		setResult(App.FINISH_REQUEST_APT);

		Intent intent = this.getIntent();
		int accountID = intent.getIntExtra("accountID", 0);
		this.refreshAccount(accountID);

		TextView txtView = (TextView) findViewById(R.id.processingText);
		txtView.setText("Processing...");
		// Only the listed request kinds pass through. For example, an extra equal to the
		// PAY_SUBMIT_RESET string yields that same string, while a value matching none of them
		// leaves processType empty, and the empty string is what the service receives.
		String processType = "";
		if (getIntent().getStringExtra("processType")
				.equals(this.getResources()
						.getString(R.string.PAY_SUBMIT_PAYMENT))) {
			processType = this.getResources().getString(
					R.string.PAY_SUBMIT_PAYMENT);
		} else if (getIntent().getStringExtra("processType").equals(
				this.getResources().getString(R.string.PAY_SUBMIT_SAVE_CARD))) {
			processType = this.getResources().getString(
					R.string.PAY_SUBMIT_SAVE_CARD);
		} else if (getIntent()
				.getStringExtra("processType")
				.equals(this.getResources().getString(
						R.string.PAY_REQUEST_PAYMENT))) {
			processType = this.getResources().getString(
					R.string.PAY_REQUEST_PAYMENT);
		} else if (getIntent().getStringExtra("processType").equals(
				this.getResources().getString(
						R.string.PAY_SUBMIT_QUICK_PAYMENT))) {
			processType = this.getResources().getString(
					R.string.PAY_SUBMIT_QUICK_PAYMENT);
		} else if (getIntent().getStringExtra("processType").equals(
				this.getResources().getString(
						R.string.PAY_REQUEST_PLAN_PAYMENT))) {
			processType = this.getResources().getString(
					R.string.PAY_REQUEST_PLAN_PAYMENT);
		} else if (getIntent().getStringExtra("processType").equals(
				this.getResources()
						.getString(R.string.PAY_SUBMIT_PLAN_PAYMENT))) {
			processType = this.getResources().getString(
					R.string.PAY_SUBMIT_PLAN_PAYMENT);
		}else if (getIntent().getStringExtra("processType").equals(
				this.getResources()
						.getString(R.string.PAY_REQUEST_VALID_PIN))) {
			processType = this.getResources().getString(
					R.string.PAY_REQUEST_VALID_PIN);
		}else if (getIntent().getStringExtra("processType").equals(
				this.getResources()
						.getString(R.string.PAY_SUBMIT_RESET))) {
			processType = this.getResources().getString(
					R.string.PAY_SUBMIT_RESET);
		}else if (getIntent().getStringExtra("processType").equals(
				this.getResources()
						.getString(R.string.PAY_CANCEL_PLAN_PAYMENT))) {
			processType = this.getResources().getString(
					R.string.PAY_CANCEL_PLAN_PAYMENT);
		}
		// The service intent carries the account ID and the matched request kind. PaymentService
		// gets this intent directly through go on the background thread, not through startService.
		updateIntent = new Intent(PaymentService.class.getName());
		updateIntent.putExtra("accountID", myAccount.getID());
		updateIntent.putExtra("processType", processType);
			
		BackgroundTask bt = new BackgroundTask();
		bt.execute();

	}

}
