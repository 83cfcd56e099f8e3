/*
 * Shows a bill-pay splash page: HTML from the "htmlContent" extra fills a WebView, and up to two
 * buttons take their titles from extras and are hidden when untitled or when their content
 * mentions "tel" on a device that cannot place calls. Only the left button does anything. It
 * forwards the account, process type, payment type and billing bundle to the "HowMuch" screen,
 * started for result. When a child screen returns MAIN_MENU_RESULT, this activity passes that
 * result on and finishes. The account ID is saved and restored across instance state so the
 * account can be reloaded.
 */
package com.zentarel.dental;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.BillingItem;

public class BillPaySplash extends MainActivity {
	
    public static final String tag = LinkContent.class.getSimpleName();
    /**
     * Set from the incoming billing bundle each time the left button is pressed.
     */
    BillingItem billItem;
	
	public final OnClickListener continueListener = new OnClickListener() {
		public void onClick(View v) {
		}
	};
	public final OnClickListener leftListener = new OnClickListener() {
		public void onClick(View v) {
			
			// GET ACCOUNT ID
			int accountID = getIntent().getIntExtra("accountID", myAccount.getID());
			refreshAccount(accountID);
			
			Intent intent = new Intent();
			String ns = getApplicationContext().getPackageName();
			
			String intentName = "HowMuch";
			
			// The target is named by the app's package name plus ".HowMuch", so the class must sit
			// at that path.
			intent.setClassName(ns, ns + "." + intentName);
			intent.putExtra("accountID", accountID);
			intent.putExtra("processType", getIntent().getStringExtra("processType"));
			intent.putExtra("paymentType", getIntent().getStringExtra("paymentType"));
			// The caller must supply a "billingItem" bundle; the same bundle object is passed on,
			// so the next screen reads it under the same "billingItemBundle" key.
			Bundle extraBIBundle = getIntent().getBundleExtra("billingItem");
			billItem = (BillingItem) extraBIBundle.getSerializable("billingItemBundle");
			intent.putExtra("billingItem", extraBIBundle);
			// MAIN_MENU_CODE lets onActivityResult recognise the return from this child.
			startActivityForResult(intent, App.MAIN_MENU_CODE);
		}
	};
	public final OnClickListener rightListener = new OnClickListener() {
		public void onClick(View v) {
		}
	};
 
	  @Override
	  public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	    // save account id!
	    savedInstanceState.putInt("accountID", myAccount.getID());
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
			Log.d(tag, "request code: " + requestCode);
			// Any other request or result code is ignored and this screen stays open.
			if (requestCode == App.MAIN_MENU_CODE && resultCode == App.MAIN_MENU_RESULT) {
				setResult(App.MAIN_MENU_RESULT);
				Log.d(tag, "BillPaySplash being killed.");
				finish();
			}
		}
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout resource is set ahead of super.onCreate, the same order every activity in
		// these files uses.
		setLayoutResource(R.layout.bill_pay_splash_screen);
		super.onCreate(savedInstanceState);
		
		trackPage(MobileDentist.currentPath + "/BillPay/Start");
		// FINISH_RESULT is what the caller gets if the user backs out; onActivityResult replaces
		// it with MAIN_MENU_RESULT when one comes back.
		setResult(App.FINISH_RESULT);
		
		int accountID = getIntent().getIntExtra("accountID", 0);
		
		refreshAccount(accountID);
		
		Button btn = (Button) findViewById(R.id.btnLeft);
		btn.setOnClickListener(leftListener);
		String leftTitle = getIntent().getStringExtra("leftTitle");
		String leftContent = getIntent().getStringExtra("leftContent");
		btn.setText(leftTitle);
		
		// hide phone links on devices that cannot place calls
		if (leftContent != null && leftContent.indexOf("tel") > -1) {
			final TelephonyManager tele = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		    boolean isPhoneEnabled = true;
			if(tele.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
		        isPhoneEnabled = false;
		    }
			
			if (!isPhoneEnabled || leftContent.equals(""))
				btn.setVisibility(View.GONE);
		} else {
			// Without phone content, the button is hidden only when it has no title.
			if (leftTitle == null)
				btn.setVisibility(View.GONE);
		}
		
		String rightTitle = getIntent().getStringExtra("rightTitle");
		String rightContent = getIntent().getStringExtra("rightContent");
		
		btn = (Button) findViewById(R.id.btnRight);
		btn.setOnClickListener(rightListener);
		btn.setText(rightTitle);
		
		Log.d(tag, "right title: " + rightTitle + ", right content: " + rightContent);
		Log.d(tag, "fall through: " + (rightContent != null && rightContent.indexOf("tel") > -1));
		// Same rule as the left button: on a device reporting PHONE_TYPE_NONE, right content
		// containing "tel" hides the button.
		if (rightContent != null && rightContent.indexOf("tel") > -1) {
			TelephonyManager tele = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		    boolean isPhoneEnabled = true;
			if(tele.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
		        isPhoneEnabled = false;
		    }
			
			if (!isPhoneEnabled || rightContent.equals("")) {
				
				btn.setVisibility(View.GONE);
			}
		} else if (rightTitle == null) {
			btn.setVisibility(View.GONE);
		}
		

		WebView web = (WebView) findViewById(R.id.billPaySplash);
		
		String content = getIntent().getStringExtra("htmlContent");
		Log.d(tag, "content: " + content);
		// A null MIME type makes WebView treat the data as text/html, and the empty base URL gives
		// the page no origin for relative links.
		web.loadDataWithBaseURL("", content, null, "UTF-8", null);
		
		LinearLayout btnMenu = (LinearLayout) findViewById(R.id.btnMenu);
		
		// The whole button bar goes only when both titles are null; a button hidden by the phone
		// check still leaves the bar showing.
		if (leftTitle == null && rightTitle == null)
			btnMenu.setVisibility(View.GONE);
	}
	
	
}
