/*
 * Shows a quick-pay splash screen with an HTML body and up to two buttons, all taken from the
 * launching intent's extras. Tapping the left button loads the billing item, from an incoming
 * bundle when present and otherwise from BillingDB. It marks the item as a quick payment with a
 * zero amount, saves it, and starts QuickPin in either pin set-up or pin entry mode. Children are
 * started with App.MAIN_MENU_CODE, so a returning MAIN_MENU_RESULT is passed up with setResult and
 * this screen finishes. That lets the whole chain of screens close together.
 */
package com.zentarel.dental;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zentarel.dental.data.BillingDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.BillingItem;

public class QuickPayStart extends MainActivity{

	public static final String tag = QuickPayStart.class.getSimpleName();
	
	BillingItem billItem;
	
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
		
		int accountID        = inState.getInt( "accountID" );
		refreshAccount(accountID);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(tag, "request code: "+requestCode);
		   // A MAIN_MENU_RESULT from the QuickPin started by leftListener is forwarded to this
		   // screen's caller before finishing, so each screen in the chain closes in turn; any
		   // other result leaves this screen open.
		   if(requestCode == App.MAIN_MENU_CODE) {  // Identify activity
		     if(resultCode == App.MAIN_MENU_RESULT) {
		           setResult(App.MAIN_MENU_RESULT);
		           Log.d(tag, "BillPaySplash being killed.");
		           finish();
		     }
		   }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate; the findViewById lookups below expect ids from this layout.
		setLayoutResource(R.layout.bill_pay_splash_screen);
		super.onCreate(savedInstanceState);
		
		this.trackPage(MobileDentist.currentPath+"/QuickPay/Start");
		
		// Default result the caller receives when the user leaves this screen; only the
		// MAIN_MENU_RESULT path in onActivityResult replaces it.
		setResult(App.FINISH_RESULT);
		
		int accountID = getIntent().getIntExtra("accountID", 0);
		refreshAccount(accountID);
		
		Button btn;
		
		btn        = (Button)findViewById(R.id.btnLeft);
		btn.setOnClickListener(leftListener);
		//Do left button
		String leftTitle   = getIntent().getStringExtra("leftTitle");
		String leftContent = getIntent().getStringExtra("leftContent");
		btn.setText(leftTitle);
		// Content containing "tel" anywhere, such as a tel: URI, hides the button on a device
		// whose phone type is PHONE_TYPE_NONE; any other content hides it only when no title was
		// supplied.
		if(leftContent != null && leftContent.indexOf("tel") > -1){
			TelephonyManager tele = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			boolean canPhone      = (tele.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)?false:true;
			if(!canPhone || leftContent.equals("")){
				btn.setVisibility(Button.GONE);
			}
		}else{
			if(leftTitle == null){
				btn.setVisibility(Button.GONE);
			}
		}
		
		//Do right button
		String rightTitle   = getIntent().getStringExtra("rightTitle");
		String rightContent = getIntent().getStringExtra("rightContent");
		btn                 = (Button)findViewById(R.id.btnRight);
		btn.setOnClickListener(rightListener);
		btn.setText(rightTitle);
		Log.d(tag, "right title: "+rightTitle+", right content: "+rightContent);
		Log.d(tag, "fall through: "+(rightContent != null && rightContent.indexOf("tel") > -1));
		// Same visibility rule as the left button: hidden on a device with no phone radio for
		// "tel" content, otherwise hidden only when rightTitle is null.
		if(rightContent != null && rightContent.indexOf("tel") > -1){
			TelephonyManager tele = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			boolean canPhone      = (tele.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)?false:true;
			if(!canPhone || rightContent.equals("")){
				btn.setVisibility(Button.GONE);
			}
		}else{
			if(rightTitle == null){
				btn.setVisibility(Button.GONE);
			}
		}
		
		//Do web view
		WebView web = (WebView)findViewById(R.id.billPaySplash);
		String content = getIntent().getStringExtra("htmlContent");
		Log.d(tag, "content: "+content);
		web.loadDataWithBaseURL("", content, null, "UTF-8", null);
		
		// The whole button bar is hidden only when both titles are missing; a single missing title
		// hides just that button.
		LinearLayout btnMenu = (LinearLayout)findViewById(R.id.btnMenu);
		//If we have no buttons, hide the button menu
		if(leftTitle == null && rightTitle == null){
			btnMenu.setVisibility(View.GONE);
		}
	}
	
	public final View.OnClickListener leftListener = new View.OnClickListener(){
		public void onClick(View v){
			// Unlike onCreate, which falls back to 0, this falls back to the account already
			// loaded when the intent carries no account id.
			int accountID = getIntent().getIntExtra("accountID", myAccount.getID());
			refreshAccount(accountID);
			BillingDB bdb = new BillingDB(getApplicationContext());
			bdb.open();
			//Check for changed billing item
			Bundle extraBIBundle = getIntent().getBundleExtra("billingItem");
			//If we have a bundle coming in pull it out and set local.  Otherwise, search from db
			if (extraBIBundle!=null) {
				billItem   = (BillingItem)extraBIBundle.getSerializable("billingItemBundle");
			}else{
				billItem   = bdb.getBilling();
			}
			// Both fields are written to the database before QuickPin starts, so the stored item
			// is already flagged as a quick payment even if the pin step is abandoned.
			billItem.paymentType = "quickpay";
			//Set payment amount to 0
			billItem.lastAmount = "0";
			bdb.saveBilling(billItem);
			bdb.close();
			Intent intent = new Intent();
			String ns = getApplicationContext().getPackageName();
			String intentName;
			//If user needs to have a pin saved
			if(!billItem.billingKey.contains("quickpay")){
				intentName = "QuickPin";
				intent.setClassName(ns, ns+"."+intentName);
				intent.putExtra("accountID", accountID);
				intent.putExtra("quickPinTitle", "Enter a 4-digit pin to secure your payment information");
				intent.putExtra("quickPinContent", "You will enter this pin whenever you return to make a quick payment.");
				intent.putExtra("processType", getResources().getString(R.string.PAY_SUBMIT_SAVE_CARD));
				intent.putExtra("paymentType", getIntent().getStringExtra("paymentType"));
				Bundle b = new Bundle();
				b.putSerializable("billingItemBundle", billItem);
				intent.putExtra("billingItem", b);
				startActivityForResult(intent, App.MAIN_MENU_CODE);
			//If user already has a pin ask them for it to make payment
			}else{
				intentName = "QuickPin";
				intent.setClassName(ns, ns+"."+intentName);
				intent.putExtra("accountID", accountID);
				intent.putExtra("quickPinTitle", "Enter Pin");
				intent.putExtra("processType", getResources().getString(R.string.PAY_SUBMIT_QUICK_PAYMENT));
				intent.putExtra("paymentType", getIntent().getStringExtra("paymentType"));
				Bundle b = new Bundle();
				b.putSerializable("billingItemBundle", billItem);
				intent.putExtra("billingItem", b);
				startActivityForResult(intent, App.MAIN_MENU_CODE);
			}
	    }
	};
	
	public final View.OnClickListener continueListener = new View.OnClickListener(){
		public void onClick(View v){

	    }
	};
	
	public final View.OnClickListener rightListener = new View.OnClickListener(){
		public void onClick(View v){
			
	    }
	};
}
