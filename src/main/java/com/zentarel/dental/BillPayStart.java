/*
 * Routes the user into bill pay without showing anything itself. onCreate reads the "quickPayKey"
 * and "payPlanKey" extras. When both are 0 or absent, it opens BillPaySplash set up for a single
 * payment, with the stored billing record attached. Otherwise it opens BillPayMenu, passing the
 * title, HTML and menu ID along. The child is started for result, and a returned MAIN_MENU_RESULT
 * is passed up the stack.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zentarel.dental.data.BillingDB;
import com.zentarel.dental.intents.MainActivity;

public class BillPayStart extends MainActivity {
	
    public static final String tag = BillPayStart.class.getSimpleName();
	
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
			if (requestCode == App.MAIN_MENU_CODE && resultCode == App.MAIN_MENU_RESULT) {
				setResult(App.MAIN_MENU_RESULT);
				finish();
			}
		}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setLayoutResource(R.layout.bill_pay_splash_screen);
		super.onCreate(savedInstanceState);
		
		trackPage(MobileDentist.currentPath + "/BillPay/Start");
		// The caller gets FINISH_RESULT unless a child returns MAIN_MENU_RESULT, which
		// onActivityResult then passes up.
		setResult(App.FINISH_RESULT);
		
		int accountID = getIntent().getIntExtra("accountID", 0);
		
		refreshAccount(accountID);
		Intent intent = new Intent();
		String ns = getApplicationContext().getPackageName();
		
		// A missing key reads as 0, so a caller that passes neither key gets the splash path.
		int qPay = getIntent().getIntExtra("quickPayKey", 0);
		int pPay = getIntent().getIntExtra("payPlanKey", 0);
		String intentName = "";

		// For example, quickPayKey 0 and payPlanKey 7 skip this branch and open BillPayMenu.
		if (qPay == 0 && pPay == 0) {
			intentName = "BillPaySplash";
			
			intent.putExtra("accountID", accountID);
			intent.setClassName(ns, ns + "." + intentName);
			intent.putExtra("leftTitle", getIntent().getStringExtra("leftTitle"));
			intent.putExtra("htmlContent", getIntent().getStringExtra("htmlContent"));
			intent.putExtra("menuID", getIntent().getIntExtra("menuID", 0));
			// Later screens compare processType against these string resources, so it comes from
			// R.string rather than a literal.
			intent.putExtra("processType", getResources().getString(R.string.PAY_SUBMIT_PAYMENT));
			intent.putExtra("paymentType", "single");
			// The billing record is read and the database closed before the record is wrapped
			// under "billingItemBundle", the key BillPaySplash and Billing read back.
			BillingDB bdb = new BillingDB(getApplicationContext());
			bdb.open();
			Bundle b = new Bundle();
			b.putSerializable("billingItemBundle", bdb.getBilling());
			bdb.close();
			intent.putExtra("billingItem", b);
		} else {
			intentName = "BillPayMenu";
			intent.putExtra("accountID", accountID);
			intent.setClassName(ns, ns + "." + intentName);
			intent.putExtra("leftTitle", getIntent().getStringExtra("leftTitle"));
			intent.putExtra("htmlContent", getIntent().getStringExtra("htmlContent"));
			intent.putExtra("menuID", getIntent().getIntExtra("menuID", 0));
		}
			
		// This activity stays under the child and closes only when onActivityResult sees
		// MAIN_MENU_RESULT.
		startActivityForResult(intent, App.MAIN_MENU_CODE);
	}
	
	
}
