/*
 * Pin screen for quick payment. onCreate takes the billing item from the intent's "billingItem"
 * bundle or else from BillingDB, then chooses a mode from its pin: 0 means none is set, so the
 * user chooses one, and any other value must be matched. The next button validates the digits,
 * stores the pin in the item and database, and routes by the incoming processType to one of four
 * screens, forwarding account id, payment type and the item. The other button opens
 * VerifyExistingPin in set-up mode, or starts a reset in BillPaymentProcessing after a
 * confirmation dialog. A MAIN_MENU_RESULT from any child closes this screen and is passed up.
 */
package com.zentarel.dental;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zentarel.dental.data.BillingDB;
import com.zentarel.dental.data.InfoDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.BillingItem;

public class QuickPin extends MainActivity{
	
	TextView quickPintopLabel;
	TextView quickPinContent;
	EditText pin;
	
	Button btnReset;
	Button btnNext;
	
	/**
	 * Billing item shared by all listeners here; nextListener updates its pin and each started
	 * screen receives it.
	 */
	BillingItem bItem;
	
	/**
	 * True when a stored pin must be matched, false when a new pin is being chosen; set once in
	 * onCreate.
	 */
	boolean checkPin;
	
	/**
	 * Saves the necessary values of the activity
	 * so that state isn't lost on rotate
	 */
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		
		/** Save current settings */
		outState.putInt    ( "accountID", myAccount.getID() );
	}
	
	/**
	 * Pulls out any current settings stored in last instance
	 */
	public void onRestoreInstanceState(Bundle inState) {
		
		super.onRestoreInstanceState(inState);
		
		int accountID = inState.getInt( "accountID" );
		refreshAccount(accountID);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(tag, "requestcode: " + requestCode + " resultCode: " + resultCode);
		   if(requestCode == App.MAIN_MENU_CODE) {  // Identify activity
		     // Same unwinding as the caller: a MAIN_MENU_RESULT from any screen started here is
		     // passed up and this screen finishes.
		     if(resultCode == App.MAIN_MENU_RESULT) {
		           setResult(App.MAIN_MENU_RESULT);
		           Log.d(tag, "QuickPin being killed.");
		           finish();
		     }
		   }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setLayoutResource(R.layout.quick_pin_screen);
		super.onCreate(savedInstanceState);
		
		int accountID = getIntent().getIntExtra("accountID", 0);
		refreshAccount(accountID);
		
		Log.d(tag, "QUICKPIN Process Type: " + getIntent().getStringExtra("processType"));
		
		// quickPinTitle is only logged; the top label below always gets fixed text, and
		// quickPinContent is shown only in set-up mode.
		String quickPinTitle = getIntent().getStringExtra("quickPinTitle");
		String quickPinText  = getIntent().getStringExtra("quickPinContent");
		
		Log.d(tag, "QUICKPIN" + quickPinTitle + " " + quickPinText);
		
		quickPintopLabel  = (TextView)findViewById(R.id.quickPinTopLabel);
		quickPinContent   = (TextView)findViewById(R.id.quickPinContent);
		pin               = (EditText)findViewById(R.id.inp_pin);
		btnReset          = (Button)findViewById(R.id.btn_quick_pin_reset);
		btnNext           = (Button)findViewById(R.id.btn_quick_pin_next);
		
		BillingDB bdb = new BillingDB(getApplicationContext());
		bdb.open();
		//Need to use IF statement to probe for bundle so we don't EXPLODE eventually
		Bundle extraBIBundle = getIntent().getBundleExtra("billingItem");
        if (extraBIBundle!=null) {
        	bItem = (BillingItem)extraBIBundle.getSerializable("billingItemBundle");
        }else{
        	bItem = bdb.getBilling();  
        }
		// The database is closed right after the lookup; the save in nextListener opens a fresh
		// BillingDB.
		bdb.close();
		
		Log.d(tag, "PIN set: " + (bItem.pin != 0));
		
		// Pin 0 means no pin is set. Because the pin is stored as an int, "0000" would save 0, so
		// set-up mode refuses it.
		if(bItem.pin == 0){
			checkPin = false;
			btnReset.setText("Verify Existing Pin");
			btnReset.setOnClickListener(verifyListener);
			quickPintopLabel.setText("Enter a 4-digit pin to secure your payment information");
			quickPinContent.setText(quickPinText);
		}else{
			// In verify mode the second label is blanked, so any incoming quickPinContent is
			// ignored.
			checkPin = true;
			btnReset.setText("Reset Pin");
			btnReset.setOnClickListener(resetListener);
			quickPintopLabel.setText("Enter your 4-digit pin");
			quickPinContent.setText("");
		}
		// Next is wired in both modes; checkPin decides how it validates.
		btnNext.setOnClickListener(nextListener);
		
	
	}

	protected void onResume(){
    	super.onResume();
    }

	public final View.OnClickListener verifyListener = new View.OnClickListener(){
		public void onClick(View v){
			Intent intent = new Intent();
			String ns = getApplicationContext().getPackageName();
			String intentName = "VerifyExistingPin";
			intent.setClassName(ns, ns+"."+intentName);
			// Account id falls back to 0 here and in the other listeners, not to the loaded
			// account.
			intent.putExtra("accountID", getIntent().getIntExtra("accountID", 0));
			intent.putExtra("quickPinVerifyExistingPin", "Verify Pin");
			intent.putExtra("processType", getIntent().getStringExtra("processType"));
			intent.putExtra("paymentType", getIntent().getStringExtra("paymentType"));
			Bundle b = new Bundle();
			// The current bItem, not a fresh database copy, is handed to VerifyExistingPin.
			b.putSerializable("billingItemBundle", bItem);
			intent.putExtra("billingItem", b);
			//Goof alert: intent name must match  real java file name
			startActivityForResult(intent, App.MAIN_MENU_CODE);
	    }
	};
	
	public final View.OnClickListener resetListener = new View.OnClickListener(){
		public void onClick(View v){
			QuickPin.this.resetAccountDialog();
	    }
	};
	
	public final View.OnClickListener nextListener = new View.OnClickListener(){
		public void onClick(View v){
	    	// Example checks: "12" fails the length test; in set-up mode "0000" parses to 0 and is
	    	// refused; in verify mode "0123" parses to 123 and matches a stored pin of 123, since
	    	// values are compared as numbers. Entries longer than four digits pass the length
	    	// test.
	    	String pinNumber = Util.getOnlyDigits(pin.getText().toString());
			Log.d(tag, "QUICKPIN pin entered, length: " + pinNumber.length());
	    	if(pinNumber.length() < 4){
	    		showAlert("Please enter a 4-digit pin.");
	    	}else if(!checkPin && Integer.parseInt(pinNumber) == 0){
	    		showAlert("Please enter a pin other than 0000.");
	    	}else if(checkPin && bItem.pin != Integer.parseInt(pinNumber)){
	    		showAlert("You have entered the incorrect pin.");
	    	}else{
	    		Log.d(tag, "Process Type: "+getIntent().getStringExtra("processType")+ " Pay Submit Plan Payment: " + getResources().getString(R.string.PAY_SUBMIT_PLAN_PAYMENT) 
	    				+ " PAY_REQUEST_PLAN_PAYMENT: " + getResources().getString(R.string.PAY_REQUEST_PLAN_PAYMENT)  );
	    		BillingDB bdb = new BillingDB(getApplicationContext());
	    		bdb.open();
	    		// The pin is written back in both modes; in verify mode this stores the same value
	    		// it was just matched against.
	    		bItem.pin = Integer.parseInt(pinNumber);
	    		bdb.saveBilling(bItem);
	    		bdb.close();

	    		String ns = getApplicationContext().getPackageName();
	    		Intent intent = new Intent();
	    		String intentName;

	    		// processType must be present, because equals is called on it directly. Matching
	    		// runs in order against PAY_SUBMIT_PLAN_PAYMENT, PAY_REQUEST_PLAN_PAYMENT and
	    		// PAY_SUBMIT_QUICK_PAYMENT, and anything else opens CreditCard.
	    		if(getIntent().getStringExtra("processType").equals(getResources().getString(R.string.PAY_SUBMIT_PLAN_PAYMENT))){
	    			intentName = "HowMuchPlan";
	    			intent.setClassName(ns, ns+"."+intentName);
	    			intent.putExtra("accountID", getIntent().getIntExtra("accountID", 0));
	    			intent.putExtra("quickPinHowMuchPlan", "Payment Plan");
	    			intent.putExtra("processType", getIntent().getStringExtra("processType"));
	    			intent.putExtra("paymentType", getIntent().getStringExtra("paymentType"));
	    			Bundle b = new Bundle();
	    			b.putSerializable("billingItemBundle", bItem);
	    			intent.putExtra("billingItem", b);
	    		}else if(getIntent().getStringExtra("processType").equals(getResources().getString(R.string.PAY_REQUEST_PLAN_PAYMENT))){

	    			// The "finished" and "processing" settings are zeroed before
	    			// BillPaymentProcessing starts, the same step resetAccount takes.
	    			InfoDB idb = new InfoDB(getApplicationContext());
	    			idb.open();
	    			idb.setSetting("finished", 0);
	    			idb.setSetting("processing", 0);
	    			idb.close();

	    			intentName = "BillPaymentProcessing";
	    			intent.setClassName(ns, ns+"."+intentName);
	    			intent.putExtra("accountID", getIntent().getIntExtra("accountID", 0));
	    			intent.putExtra("processing", "Gathering your plan information securely.");
	    			intent.putExtra("quickPinHowMuchPlan", "Payment Plan");
	    			intent.putExtra("processType", getIntent().getStringExtra("processType"));
	    			intent.putExtra("paymentType", getIntent().getStringExtra("paymentType"));
	    			Bundle b = new Bundle();
	    			b.putSerializable("billingItemBundle", bItem);
	    			intent.putExtra("billingItem", b);
	    		}else if(getIntent().getStringExtra("processType").equals(getResources().getString(R.string.PAY_SUBMIT_QUICK_PAYMENT))){
	    			intentName = "HowMuch";
	    			intent.setClassName(ns, ns+"."+intentName);
	    			intent.putExtra("accountID", getIntent().getIntExtra("accountID", 0));
	    			intent.putExtra("quickPinHowMuchPlan", "Payment Plan");
	    			intent.putExtra("processType", getIntent().getStringExtra("processType"));
	    			intent.putExtra("paymentType", getIntent().getStringExtra("paymentType"));
	    			Bundle b = new Bundle();
	    			b.putSerializable("billingItemBundle", bItem);
	    			intent.putExtra("billingItem", b);
	    		}else{
	    			intentName = "CreditCard";
	    			intent.setClassName(ns, ns+"."+intentName);
	    			intent.putExtra("accountID", getIntent().getIntExtra("accountID", 0));
	    			intent.putExtra("quickPinHowMuchPlan", "Credit Card");
	    			intent.putExtra("processType", getIntent().getStringExtra("processType"));
	    			intent.putExtra("paymentType", getIntent().getStringExtra("paymentType"));
	    			Bundle b = new Bundle();
	    			b.putSerializable("billingItemBundle", bItem);
	    			intent.putExtra("billingItem", b);
	    		}

	    		Log.d(tag, "QUICKPIN Pin saved");
	    		//Goof alert: intent name must match  real java file name
	    		startActivityForResult(intent, App.MAIN_MENU_CODE);
	    	}
	    }
	};
	
	/**
	 * One listener serves both buttons: only the positive one calls resetAccount, and Cancel
	 * leaves the pin and billing data untouched.
	 */
	public void resetAccountDialog(){
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		            //Yes button clicked
		        	Log.d(tag, "Resetting Account");
		        	resetAccount();
		            break;
		
		        case DialogInterface.BUTTON_NEGATIVE:
		            //No button clicked
		            break;
		        }
		    }
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("This will reset your information. If you have a saved card or a recurring billing plan, they will be removed from our system. Are you sure you would like to reset your pin?").setPositiveButton("Yes, Reset", dialogClickListener)
		    .setNegativeButton("Cancel", dialogClickListener).show();
	}
	
	/**
	 * Reached only after the user confirms in resetAccountDialog.
	 */
	public void resetAccount(){
		// Asks that the soft keyboard stay hidden for this window.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		InfoDB idb = new InfoDB(getApplicationContext());
		idb.open();
		idb.setSetting("finished", 0);
		idb.setSetting("processing", 0);
		idb.close();
		
		Intent intent = new Intent();
		String ns = getApplicationContext().getPackageName();
		String intentName = "BillPaymentProcessing";
		intent.setClassName(ns, ns+"."+intentName);
		intent.putExtra("accountID", getIntent().getIntExtra("accountID", 0));
		intent.putExtra("processing", "Resetting your information.");
		intent.putExtra("paymentType", getIntent().getStringExtra("paymentType"));
		// The reset process type replaces whatever processType this screen was started with, while
		// paymentType and the billing item are forwarded unchanged.
		intent.putExtra("processType", getResources().getString(R.string.PAY_SUBMIT_RESET));
		Bundle b = new Bundle();
		b.putSerializable("billingItemBundle", bItem);
		intent.putExtra("billingItem", b);
		// Started for MAIN_MENU_CODE like the other children, so its MAIN_MENU_RESULT also closes
		// this screen.
		startActivityForResult(intent, App.MAIN_MENU_CODE);
	}
}
