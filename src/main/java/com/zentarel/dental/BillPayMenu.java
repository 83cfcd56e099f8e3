/*
 * Builds the list of bill payment options from the client record and the stored billing record,
 * and opens the matching payment screen when one is tapped. One Time Payment is always listed.
 * Quick Pay is listed when the client allows it, as a setup entry until the billing key contains
 * "quickpay". The payment plan is listed when the client allows it, as a view entry once the key
 * contains "planpay". A tap saves the chosen type into the billing record and starts the next
 * screen for a result. FINISH_RESULT and MAIN_MENU_RESULT from that screen are passed back to this
 * screen's caller.
 */
package com.zentarel.dental;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zentarel.dental.adapters.BillPaySelectAdapter;
import com.zentarel.dental.data.BillingDB;
import com.zentarel.dental.data.ClientDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.BillingItem;
import com.zentarel.dental.items.ClientItem;
import com.zentarel.dental.items.MenuItem;

import java.util.ArrayList;

public class BillPayMenu extends MainActivity {
	/**
	 * The list view, its option items and the billing record loaded in onCreate are shared with
	 * the click listener, which changes billItem and saves it.
	 */
	ListView lv;
	ArrayList<MenuItem> list = new ArrayList<MenuItem>();
	BillingItem billItem;
		
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(tag,"request code: "+requestCode+", result code: "+resultCode);
        // FINISH_RESULT closes this menu whatever the request code was; MAIN_MENU_RESULT only
        // counts for a MAIN_MENU_CODE request.
        if (resultCode == App.FINISH_RESULT) {
            setResult(App.FINISH_RESULT);
            finish();
        } else if (requestCode == App.MAIN_MENU_CODE) {
        	if (resultCode == App.MAIN_MENU_RESULT) {
	        	setResult(App.MAIN_MENU_RESULT);
	        	finish();
        	}
        }
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
  /** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		this.setLayoutResource(R.layout.item_list_screen);
		super.onCreate(savedInstanceState);
		int accountID = getIntent().getIntExtra("accountID",0);
        trackPage(MobileDentist.currentPath+"/BillPay/BillPayMenu");
		Log.d(tag, "BillPayMenu AccID: "+accountID);
		refreshAccount(accountID);
		ClientDB cdb = new ClientDB(getApplicationContext());
        cdb.open();
        ClientItem client = cdb.getClient();
        cdb.close();
		
		BillingDB bdb = new BillingDB(getApplicationContext());
		bdb.open();
		billItem = bdb.getBilling();
        Log.d(tag, "Cards: "+billItem.cards);
		bdb.close();
		
		MenuItem oneTime = new MenuItem();
		oneTime.name = "One Time Payment";
		oneTime.value = "single";
		oneTime.content = "Make a one-time payment.";
		list.add(oneTime);
		
		// The billing key is searched as a substring, so any key text containing "quickpay" makes
		// this a plain Quick Pay entry.
		if (client.quickPay > 0) {
			MenuItem quick = new MenuItem();
			quick.name = "Quick Pay";
			quick.value = "quickpay";
			quick.content = "Just enter an amount and submit your payment.";
			if (!billItem.billingKey.contains("quickpay")) {
				quick.name = "Setup Quick Pay";
				quick.value = "quickpaySetup";
				quick.content = "Securely store your credit card and easily make payments.";
			}
			list.add(quick);
		}
		Log.d(tag, "BillPayMenu clientpayplan: "+client.payPlan+" billingkey: "+billItem.billingKey);
		if (client.payPlan > 0) {
			MenuItem plan = new MenuItem();
			plan.name = "Setup Payment Plan";
			plan.value = "setupPlanpay";
			plan.content = "Setup an amount to pay every month for a specified number of months.";
			// A key containing "planpay" switches the entry from setting up a plan to viewing the
			// current one.
			if (billItem.billingKey.contains("planpay")) {
				plan.name = "View Payment Plan";
				plan.value = "planpay";
				plan.content = "View your current payment plan.";
			}
			list.add(plan);
		}
		
		
		
		lv = (ListView) findViewById(R.id.item_list);
		// The header is added as not selectable, so it cannot be tapped; ListView then wraps the
		// adapter, so position 0 is the header and position 1 is One Time Payment.
		lv.addHeaderView(getLayoutView(R.layout.bill_pay_select_header),null,false);
		lv.setOnItemClickListener(selectBillPayListener);
		lv.setAdapter(new BillPaySelectAdapter(this, list));
        // Returns RESULT_OK unless a later result from onActivityResult replaces it.
        setResult(Activity.RESULT_OK);
	}
	
	public AdapterView.OnItemClickListener selectBillPayListener =
		new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The wrapped adapter returned by lv.getAdapter() takes the header into account,
				// so position maps straight to the tapped option.
				MenuItem menuItem =	(MenuItem) lv.getAdapter().getItem(position);
				String positionValue = menuItem.value;
				String ns = getApplicationContext().getPackageName();
				
				Intent intent = new Intent();
				BillingDB bdb = new BillingDB(getApplicationContext());
				bdb.open();
				
				// The chosen type is written to the database before the next screen starts.
				billItem.paymentType = positionValue;
				
				bdb.saveBilling(billItem);
				bdb.close();
				Log.d(tag, "BILLPAYMENU POSITION_VALUE: "+positionValue);
				Log.d(tag, "BILLPAYMENU PAYMENT_TYPE: "+billItem.paymentType);
				Log.d(tag, "BILLPAYMENU BILLING_KEY: "+billItem.billingKey);
				// A one-time payment goes to BillPaySplash until the billing key contains
				// "single", and to HowMuch after that; only the splash route forwards this
				// screen's leftTitle, htmlContent and menuID extras.
				if (positionValue.equals("single")) {
					if (!billItem.billingKey.contains("single")) {
						String intentName = "BillPaySplash";
						intent.setClassName(
								ns,
								ns+"."+intentName);
						Bundle b = new Bundle();
						// The billing item is put into a Bundle as a Serializable under
						// "billingItemBundle", and that Bundle goes in as the "billingItem" extra,
						// so the receiving screen has to unwrap both keys.
						b.putSerializable("billingItemBundle", billItem);
						intent.putExtra("billingItem", b);
						intent.putExtra("leftTitle",getIntent().getStringExtra("leftTitle"));
						intent.putExtra("htmlContent",getIntent().getStringExtra("htmlContent"));
						intent.putExtra("menuID",getIntent().getIntExtra("menuID",0));
						intent.putExtra("processType", getResources().getString(R.string.PAY_SUBMIT_PAYMENT));
						intent.putExtra("paymentType",positionValue);
					} else {
						String intentName = "HowMuch";
						intent.setClassName(
								ns,
								ns+"."+intentName);
						Bundle b = new Bundle();
						b.putSerializable("billingItemBundle", billItem);
						intent.putExtra("billingItem", b);
						intent.putExtra("accountID",getIntent().getIntExtra("accountID",0));
						intent.putExtra("processType", getResources().getString(R.string.PAY_SUBMIT_PAYMENT));
						intent.putExtra("paymentType",positionValue);
					}
				} else if (positionValue.equals("quickpay")) {
					// Both Quick Pay and viewing the plan go to QuickPin; only the title and
					// processType differ between them, so they lead to different requests.
					String intentName = "QuickPin";
					intent.setClassName(
							ns,
							ns+"."+intentName);
					Bundle b = new Bundle();
					b.putSerializable("billingItemBundle", billItem);
					intent.putExtra("billingItem", b);
					intent.putExtra("accountID",getIntent().getIntExtra("accountID",0));
					intent.putExtra("quickPinTitle", "Enter a 4-digit pin");
					intent.putExtra("processType", getResources().getString(R.string.PAY_SUBMIT_QUICK_PAYMENT));
					intent.putExtra("paymentType",positionValue);
				} else if (positionValue.equals("quickpaySetup")) {
					String intentName = "QuickPayStart";
					intent.setClassName(
							ns,
							ns+"."+intentName);
					Bundle b = new Bundle();
					b.putSerializable("billingItemBundle", billItem);
					intent.putExtra("billingItem", b);
					intent.putExtra("accountID",getIntent().getIntExtra("accountID",0));
					intent.putExtra("leftTitle", "Begin");
					intent.putExtra("htmlContent", "<h2>"+getResources().getString(R.string.QUICK_PAY_START_TITLE)+"</h2>"+getResources().getString(R.string.QUICK_PAY_START_CONTENT));
					intent.putExtra("paymentType",positionValue);
				} else if (positionValue.equals("planpay")) {
					String intentName = "QuickPin";
					intent.setClassName(
							ns,
							ns+"."+intentName);
					Bundle b = new Bundle();
					b.putSerializable("billingItemBundle", billItem);
					intent.putExtra("billingItem",b);
					intent.putExtra("accountID",getIntent().getIntExtra("accountID",0));
					intent.putExtra("quickPinTitle", "Enter your 4-digit pin");
					intent.putExtra("processType", getResources().getString(R.string.PAY_REQUEST_PLAN_PAYMENT));
					intent.putExtra("paymentType",positionValue);
				} else if (positionValue.equals("setupPlanpay")) {
					String intentName = "PlanPayStart";
					intent.setClassName(
							ns,
							ns+"."+intentName);
					Bundle b = new Bundle();
					b.putSerializable("billingItemBundle", billItem);
					intent.putExtra("billingItem", b);
					intent.putExtra("accountID",getIntent().getIntExtra("accountID",0));
					intent.putExtra("leftTitle", "Begin");
					intent.putExtra("htmlContent", "<h2>"+getResources().getString(R.string.PLAN_PAY_START_TITLE)+"</h2>"+getResources().getString(R.string.PLAN_PAY_START_CONTENT));
					intent.putExtra("paymentType",positionValue);
				}
				// Each value the option list can hold sets a target class above; MAIN_MENU_CODE
				// lets onActivityResult pass MAIN_MENU_RESULT back up the chain.
				startActivityForResult(intent,App.MAIN_MENU_CODE);
			}
		};
		
}
