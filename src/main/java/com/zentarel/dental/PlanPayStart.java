/*
 * Shows an HTML splash with up to two buttons, and the left button starts a plan payment through
 * the QuickPin screen. onCreate fills the buttons and the WebView from intent extras and hides
 * buttons whose titles are missing or whose phone links the device cannot dial. leftListener loads
 * the billing item, marks it as a plan payment and saves it. It then picks which QuickPin request
 * to send by whether the billing key already names a plan payment. A main-menu result from
 * QuickPin closes this screen and is passed to its caller.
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

public class PlanPayStart extends MainActivity {
	public static final String tag = PlanPayStart.class.getSimpleName();

	/**
	 * Set by leftListener each time it runs, from the intent's bundle when one is present and
	 * otherwise from BillingDB. It is then saved and forwarded to QuickPin.
	 */
	BillingItem billItem;
	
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a main-menu result closes this screen; any other result, including finish, leaves
		// it open.
		Log.d(tag, "request code: " + requestCode);
		if (requestCode == App.MAIN_MENU_CODE
				&& resultCode == App.MAIN_MENU_RESULT) {
			setResult(App.MAIN_MENU_RESULT);
			Log.d(tag, "BillPaySplash being killed.");
			finish();
		}
	}

	public final View.OnClickListener continueListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		}
	};
	public final View.OnClickListener leftListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent;
			Intent intent_pin;
			Intent intent_nopin;
			// Falls back to the already loaded account when the intent carries no accountID.
			int accountID = getIntent().getIntExtra("accountID", myAccount.getID());
			PlanPayStart.this.refreshAccount(accountID);
			BillingDB bdb = new BillingDB(getApplicationContext());
			bdb.open();			
			
			Bundle extraBIBundle = getIntent().getBundleExtra("billingItem");
			
			// A billing item passed in by the previous screen takes precedence over the one stored
			// in BillingDB.
			if(extraBIBundle!=null){
				billItem = (BillingItem) extraBIBundle.getSerializable("billingItemBundle");
			}else{
				billItem = bdb.getBilling();
			}
			
			// The item is stored as a plan payment with a zero last amount before QuickPin opens,
			// so the database copy and the bundled copy hold the same values.
			billItem.paymentType = "planpay";
			billItem.lastAmount ="0";
			bdb.saveBilling(billItem);
			bdb.close();
			
			intent = new Intent();
			String ns = PlanPayStart.this.getApplicationContext().getPackageName();
			
			// A billing key without "planpay" sends PAY_SUBMIT_PLAN_PAYMENT. A key that already
			// contains it, such as "planpay-1", takes the else branch and sends
			// PAY_REQUEST_PLAN_PAYMENT instead.
			if(!billItem.billingKey.contains("planpay")){				
				// Only the title depends on the pin: a positive pin shows "Enter Pin", while zero
				// or less shows the request for a 4-digit pin.
				if(billItem.pin>0){
	    			String intName = "QuickPin";
					intent_pin = new Intent();
					// The target class name is the package name plus ".QuickPin", so that activity
					// has to sit directly in the app's root package.
					intent_pin.setClassName(ns, ns + "." + intName);
					intent_pin.putExtra("accountID", accountID);
					intent_pin.putExtra("quickPinTitle", "Enter Pin");
					intent_pin.putExtra("quickPinContent", "You will enter this pin whenever you return to make a quick payment.");
					intent_pin.putExtra("processType", PlanPayStart.this.getResources()
							.getString(R.string.PAY_SUBMIT_PLAN_PAYMENT));
					intent_pin.putExtra("paymentType",getIntent().getStringExtra("paymentType"));
					
					Bundle b = new Bundle();
					b.putSerializable("billingItemBundle",billItem);
					intent_pin.putExtra("billingItem", b);					
					
					intent=intent_pin;
				}else{
					String intName = "QuickPin";
					intent_nopin = new Intent();
					intent_nopin.setClassName(ns, ns + "." + intName);
					intent_nopin.putExtra("accountID", accountID);
					intent_nopin.putExtra("quickPinTitle", "Enter your 4-digit pin");
					intent_nopin.putExtra("quickPinContent", "You will enter this pin whenever you return to make a quick payment.");
					intent_nopin.putExtra("processType", PlanPayStart.this.getResources()
							.getString(R.string.PAY_SUBMIT_PLAN_PAYMENT));
					intent_nopin.putExtra("paymentType",getIntent().getStringExtra("paymentType"));
					
					Bundle b = new Bundle();
					b.putSerializable("billingItemBundle",billItem);
					intent_nopin.putExtra("billingItem", b);	
					
					intent = intent_nopin;
				}
				// Using MAIN_MENU_CODE lets onActivityResult recognise a main-menu result coming
				// back from QuickPin.
				startActivityForResult(intent, App.MAIN_MENU_CODE);
			}else{
				String intName = "QuickPin";
				intent = new Intent();
				intent.setClassName(ns, ns + "." + intName);
				intent.putExtra("accountID", accountID);	
				intent.putExtra("quickPinTitle", "Enter your 4-digit pin");
				intent.putExtra("quickPinContent", "You will enter this pin whenever you return to make a quick payment.");
				intent.putExtra("processType", PlanPayStart.this.getResources()
					.getString(R.string.PAY_REQUEST_PLAN_PAYMENT));
				intent.putExtra("paymentType",getIntent().getStringExtra("paymentType"));
				
				Bundle b = new Bundle();
				b.putSerializable("billingItemBundle",billItem);
				intent.putExtra("billingItem", b);	
					
				startActivityForResult(intent, App.MAIN_MENU_CODE);
			}			
		}
	};
	public final View.OnClickListener rightListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setLayoutResource(R.layout.bill_pay_splash_screen);
		super.onCreate(savedInstanceState);

		trackPage(MobileDentist.currentPath+"/PlanPay/Start");

		// This is the result reported if the user leaves before QuickPin returns a main-menu
		// result.
		setResult(App.FINISH_RESULT);

		Intent intent = this.getIntent();
		int accountID = intent.getIntExtra("accountID", 0);
		this.refreshAccount(accountID);

		Button btn = (Button) findViewById(R.id.btnLeft);
		btn.setOnClickListener(leftListener);

		String leftTitle = getIntent().getStringExtra("leftTitle");
		String leftContent = getIntent().getStringExtra("leftContent");
		btn.setText(leftTitle);

		// hide phone if it doesn't exist
		if (leftContent != null && leftContent.indexOf("tel") > -1) {
			// A button whose content contains "tel" is hidden when the device reports no phone
			// type. Otherwise a button is hidden only when its title is null.
			TelephonyManager tele = (TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE);
			boolean phoneExists = tele.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
			if (phoneExists == false || leftContent.equals(""))
				btn.setVisibility(View.GONE);
		} else if (leftTitle == null) {
			btn.setVisibility(View.GONE);
		}

		String rightTitle = getIntent().getStringExtra("rightTitle");
		String rightContent = getIntent().getStringExtra("rightContent");
		btn = (Button) findViewById(R.id.btnRight);
		btn.setOnClickListener(rightListener);
		btn.setText(rightTitle);

		// hide phone if it doesn't exist
		Log.d(tag, "right title: " + rightTitle + ", right content: "
				+ rightContent);
		Log.d(tag, "fall through: "+(rightContent != null && rightContent.indexOf("tel") > -1));
		// The right button follows the same rule as the left one.
		if (rightContent != null && rightContent.indexOf("tel") > -1) {
			TelephonyManager tele = (TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE);
			boolean phoneExists = tele.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
			if (phoneExists == false || rightContent.equals(""))
				btn.setVisibility(View.GONE);
		} else if (rightTitle == null) {
			btn.setVisibility(View.GONE);
		}

		WebView web = (WebView) findViewById(R.id.billPaySplash);
		String content = getIntent().getStringExtra("htmlContent");
		Log.d(tag, "content: " + content);
		web.loadDataWithBaseURL("", content, null, "UTF-8", null);

		LinearLayout btnMenu = (LinearLayout) findViewById(R.id.btnMenu);
		// The whole button bar is removed only when neither title was supplied.
		if (leftTitle == null && rightTitle == null)
			btnMenu.setVisibility(View.GONE);

	}

}
