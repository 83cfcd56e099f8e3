/*
 * Collects an optional payment note, then starts the BillPaymentProcessing screen to request a
 * payment, passing the billing item along in the intent. onCreate fills the note field from the
 * item's lastComments and shows it only for submit-payment and submit-quick-payment requests.
 * nextListener copies the field into quickNotes, saves the item, clears the "finished" and
 * "processing" settings and forwards the item. A main-menu result from the processing screen
 * closes this screen too.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zentarel.dental.data.BillingDB;
import com.zentarel.dental.data.InfoDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.BillingItem;

public class QuickComment extends MainActivity {
	/**
	 * Filled in onCreate from the intent. nextListener declares its own billItem and reads the
	 * intent again rather than using this field.
	 */
	BillingItem billItem;

	TextView paymentNotesLabel;
	EditText paymentNotes;

	Button btnBillingInfo;

	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("accountID", myAccount.getID());
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		int accountID = savedInstanceState.getInt("accountID");
		this.refreshAccount(accountID);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.d(tag, "request code: " + requestCode);
		if (requestCode == App.MAIN_MENU_CODE
				&& resultCode == App.MAIN_MENU_RESULT) {
			setResult(App.MAIN_MENU_RESULT);
			Log.d(tag, "Billing being killed.");
			finish();
		}
	}

	public final View.OnClickListener nextListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent;
			String intName;

			BillingDB bdb = new BillingDB(getApplicationContext());
			bdb.open();
			
			// When the bundle holds no item, a new BillingItem is created and saved with only the
			// note set.
			BillingItem billItem = (BillingItem) getIntent().getBundleExtra("billingItem")
					.getSerializable("billingItemBundle");
			
			if(billItem==null){
				billItem = new BillingItem();
				billItem.quickNotes= paymentNotes.getText().toString();
				Log.d(tag,"Comments: "+paymentNotes.getText().toString());
				Log.d(tag,"BiComments: "+billItem.lastComments);
				bdb.saveBilling(billItem);
			}else{
				// The field's text is copied even while the field is hidden. Because onCreate
				// fills it with lastComments, that text becomes quickNotes whenever the user
				// cannot edit it.
				billItem.quickNotes= paymentNotes.getText().toString();
				Log.d(tag,"Comments: "+paymentNotes.getText().toString());
				Log.d(tag,"BiComments: "+billItem.lastComments);
				bdb.saveBilling(billItem);
			}
			bdb.close();
	    	
	    	InfoDB idb = new InfoDB(getApplicationContext());
	    	idb.open();
	    	// Both settings are reset to 0 so that processing starts a fresh run;
	    	// PaymentProcessing, for instance, opens its results screen only while "finished" is
	    	// 0.
	    	idb.setSetting("finished", 0);
	    	idb.setSetting("processing", 0);
	    	idb.close();

	    	intent = new Intent();
			String ns = QuickComment.this.getApplicationContext()
					.getPackageName();

			intName = "BillPaymentProcessing";
			intent.setClassName(ns, ns + "." + intName);
			intent.putExtra("processing", "Collecting saved information securely.");
			intent.putExtra("accountID", myAccount.getID());
			
			// The request kind sent on is always PAY_REQUEST_PAYMENT, whatever processType this
			// screen received.
			intent.putExtra("processType", QuickComment.this.getResources().getString(R.string.PAY_REQUEST_PAYMENT));
			intent.putExtra("paymentType",getIntent().getStringExtra("paymentType"));
			Bundle b = new Bundle();
			b.putSerializable("billingItemBundle",billItem);
			intent.putExtra("billingItem", b);

			startActivityForResult(intent, App.MAIN_MENU_CODE);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setLayoutResource(R.layout.quick_comment_screen);
		super.onCreate(savedInstanceState);

		Intent intent = this.getIntent();
		int accountID = intent.getIntExtra("accountID", 0);
		String processType = intent.getStringExtra("processType");
		Log.d(tag, "Billing AccID: " + accountID);
		this.refreshAccount(accountID);

		BillingDB bdb = new BillingDB(getApplicationContext());
		bdb.open();
		Bundle extraBIBundle = getIntent().getBundleExtra("billingItem");
		if(extraBIBundle!=null){
			billItem = (BillingItem) extraBIBundle.getSerializable("billingItemBundle");
			Log.d(tag," CardExpDate: "+billItem.cardExp);
		}
		
		paymentNotesLabel = (TextView)findViewById(R.id.billing_screen_paymentnotes_label);
		
		paymentNotes = (EditText)findViewById(R.id.inp_Payment_Notes);
		// Pre-filled so that the note keeps the last comments unless the user changes them.
		paymentNotes.setText(billItem.lastComments.toString());
		paymentNotes.setVisibility(View.GONE);
		paymentNotesLabel.setVisibility(View.GONE);
		
		bdb.close();
		
		// For any other request kind, both the field and its label stay hidden.
		if (processType.equals(getResources().getString(R.string.PAY_SUBMIT_PAYMENT))
			|| processType.equals(getResources().getString(R.string.PAY_SUBMIT_QUICK_PAYMENT))) {
			paymentNotes.setVisibility(View.VISIBLE);
			paymentNotesLabel.setVisibility(View.VISIBLE);
		}
		
		btnBillingInfo = (Button) findViewById(R.id.btn_Billing_Next);

		btnBillingInfo.setOnClickListener(nextListener);
		
	}

}
