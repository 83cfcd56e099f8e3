/*
 * Screen that collects an email and a PIN, checks both, and sets them on the BillingItem it
 * received through its intent. It then clears the "finished" and "processing" settings and starts
 * BillPaymentProcessing for a result. When that screen returns MAIN_MENU_RESULT, this screen
 * passes the result to its own caller and closes. The account ID is saved in the instance state
 * and passed to refreshAccount on restore.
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

public class VerifyExistingPin extends MainActivity {

	TextView verifyPinTitle;
	TextView verifyPinEmailLabel;
	TextView verifyPinLabel;
	EditText inpVerifyPinEmail;
	EditText inpVerifyPin;
	
	Button btnVerifyNext;
	
	@Override 
	public void onSaveInstanceState(Bundle outState) {
	   super.onSaveInstanceState(outState);		
		
		// Write out values here!
		outState.putInt("accountID", myAccount.getID());
		
	}

	@Override
	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);

		// Read values here!
		int accountID = inState.getInt("accountID");
		
		refreshAccount(accountID);
	}
	
	@Override 
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		Log.d(tag, "request code: " + requestCode);
	
		// Any other request or result code is ignored and this screen stays open.
		if(requestCode == App.MAIN_MENU_CODE && resultCode == App.MAIN_MENU_RESULT) {
			
			// Processing succeeded: pass the result back and close this screen
			setResult(App.MAIN_MENU_RESULT);
			Log.d(tag, "VerifyExistingPin being killed.");
			finish();
		}
	}
	
	public final View.OnClickListener nextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// Grab our form new data
			String pinNumber = inpVerifyPin.getText().toString();
			// Only digits remain, so input with no digits becomes "" and is rejected below.
			pinNumber = Util.getOnlyDigits(pinNumber);
			
			pinNumber = pinNumber.trim();
			
			String email = inpVerifyPinEmail.getText().toString();
			email = email.trim();
			
			Log.d(tag, "VerExistPin Email: " + email);
						
			// Make sure the email and pin are valid
			if(!Util.isValidEmail(email)) {				
				showAlert("Please provide a valid email address for the pin you would like to validate.");				
			}else if(pinNumber.equals("")) {
				showAlert("Please enter a valid pin.");				
			} else {
				
				BillingDB bdb = new BillingDB(getApplicationContext());
				bdb.open();
				
				// The caller must supply a "billingItem" bundle holding "billingItemBundle";
				// without it this line throws.
				Bundle b = getIntent().getBundleExtra("billingItem");
				BillingItem bItem = (BillingItem)b.getSerializable("billingItemBundle");
				// More than ten digits, or a value above Integer.MAX_VALUE, makes parseInt throw
				// NumberFormatException.
				bItem.pin = Integer.parseInt(pinNumber);
				bItem.email = email;
				bdb.close();		
				
				InfoDB idb = new InfoDB(getApplicationContext());
				idb.open();
				// Both flags are reset to 0 before the processing screen starts.
				idb.setSetting("finished", 0);
				idb.setSetting("processing", 0);
				idb.close();
				
				Intent intent = new Intent();
				String ns = getApplicationContext().getPackageName();
				String intentName = "BillPaymentProcessing";
				// The component is this package name plus the class name, so it resolves to
				// BillPaymentProcessing in the same package.
				intent.setClassName(ns, ns + "." + intentName);				
				intent.putExtra("processing", "Validating your account information.");
				intent.putExtra("accountID", getIntent().getIntExtra("accountID", 0));
				intent.putExtra("quickPinVerifyExistingPin", "Verify Pin");
				intent.putExtra("processType", getResources().getString(R.string.PAY_REQUEST_VALID_PIN));
				intent.putExtra("paymentType", getIntent().getStringExtra("paymentType"));
				
				b = new Bundle();
				// The updated item goes back under the same keys it arrived with, so the next
				// screen reads it the same way.
				b.putSerializable("billingItemBundle", bItem);
				
				intent.putExtra("billingItem", b);
				
				// MAIN_MENU_CODE is the request code onActivityResult checks for.
				startActivityForResult(intent, App.MAIN_MENU_CODE);		
			}
		}		
	};
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		setLayoutResource(R.layout.verify_existing_pin_screen);
		super.onCreate(savedInstanceState);
				
		// A missing extra gives account ID 0.
		int accountID = getIntent().getIntExtra("accountID", 0);
		refreshAccount(accountID);
				
		verifyPinTitle = (TextView)findViewById(R.id.verifyPinTitle);
		verifyPinTitle.setText(getIntent().getStringExtra("quickPinVerifyExistingPin"));
		
		verifyPinEmailLabel = (TextView)findViewById(R.id.verifyPinEmailLabel);
		
		inpVerifyPinEmail = (EditText)findViewById(R.id.inpVerifyPinEmail);
		
		verifyPinLabel = (TextView)findViewById(R.id.verifyPinLabel);
		
		inpVerifyPin = (EditText)findViewById(R.id.inpVerifyPin);
		
		btnVerifyNext = (Button)findViewById(R.id.btnVerifyNext);
		btnVerifyNext.setOnClickListener(nextListener);
	}
	
	@Override 
	protected void onResume() {
		super.onResume();
		
	}
}
