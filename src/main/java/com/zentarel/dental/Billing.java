/*
 * Billing-address form. onCreate fills the fields from the billing item in the "billingItem" extra
 * and shows the payment-notes field only for the submit-payment and submit-quick-payment process
 * types. It also relabels the email field, and locks it for quick-pay or plan-pay records that
 * have a PIN. Next checks the fields in a fixed order, copies the form back into the billing item
 * (creating one if the bundle held none), saves it to BillingDB and opens Review. The card extras
 * are forwarded unchanged. A MAIN_MENU_RESULT from Review is passed back up.
 */
package com.zentarel.dental;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zentarel.dental.data.BillingDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.BillingItem;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Billing extends MainActivity {

	private EditText address, zipCode, email, contactPhoneNumber, paymentNotes;
	private Button btnBillingInfo;
	private TextView emailLabel, paymentNotesLabel;
	/**
	 * Holds the activity itself, because inside the listener "this" is the listener, not a
	 * Context.
	 */
	private Context ctx = this;
	/**
	 * Filled in onCreate for prefilling; the Next listener reads its own copy from the intent.
	 */
	private BillingItem billItem;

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
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent i) {
		Log.d(tag, "request code: " + requestCode);
		if (requestCode == App.MAIN_MENU_CODE && resultCode == App.MAIN_MENU_RESULT) {
			setResult(App.MAIN_MENU_RESULT);
			Log.d(tag, "Billing being killed.");
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setLayoutResource(R.layout.billing_screen);
		super.onCreate(savedInstanceState);

		int accountID = getIntent().getIntExtra("accountID", 0);
		String processType = getIntent().getStringExtra("processType");
		Log.d(tag, "Billing AccID: " + accountID);

		refreshAccount(accountID);

		BillingDB bdb = new BillingDB(getApplicationContext());
		bdb.open();
    
		Bundle extraBIBundle = getIntent().getBundleExtra("billingItem");
		// The lines below dereference billItem, so a bundle holding a billing item with non-null
		// string fields is required here.
		if (extraBIBundle != null)
			billItem = (BillingItem) extraBIBundle.getSerializable("billingItemBundle");
    	
    	emailLabel = (TextView) findViewById(R.id.billing_screen_email_label);
    	paymentNotesLabel = (TextView) findViewById(R.id.billing_screen_paymentnotes_label);
		address = (EditText) findViewById(R.id.inp_Address);
    	zipCode = (EditText) findViewById(R.id.inp_Zip_Code);
    	email = (EditText) findViewById(R.id.inp_email);
		contactPhoneNumber = (EditText) findViewById(R.id.inp_Contact_Phone_Number);
		paymentNotes = (EditText) findViewById(R.id.inp_Payment_Notes);
    	
    	address.setText(billItem.address.toString());
    	zipCode.setText(billItem.zip.toString());
    	email.setText(billItem.email.toString());
    	contactPhoneNumber.setText(billItem.phone.toString());
    	paymentNotes.setText(billItem.lastComments.toString());
    	
		// Hidden by default and shown again just below only for the two submit-payment process
		// types.
		paymentNotes.setVisibility(View.GONE);
    	paymentNotesLabel.setVisibility(View.GONE);
    	
		bdb.close();

		// The "processType" extra must be non-null, or equals throws.
		if (processType.equals(getResources().getString(R.string.PAY_SUBMIT_PAYMENT)) || processType.equals(getResources().getString(R.string.PAY_SUBMIT_QUICK_PAYMENT))) {
			paymentNotes.setVisibility(View.VISIBLE);
			paymentNotesLabel.setVisibility(View.VISIBLE);
		}

		if (processType.equals(getResources().getString(R.string.PAY_SUBMIT_SAVE_CARD))) {
			emailLabel.setText("Email (to setup your account)");
		}
			
		// For example, a record with pin above 0 and a billingKey containing "planpay" gets the
		// reset-PIN label and a read-only email field.
		if (billItem.pin > 0 && (billItem.billingKey.contains("quickpay") || billItem.billingKey.contains("planpay"))) {
			emailLabel.setText("Account Email (reset pin to change)");
			email.setEnabled(false);
		}

		btnBillingInfo = (Button) findViewById(R.id.btn_Billing_Next);
		btnBillingInfo.setOnClickListener(nextListener);
	}

	public final OnClickListener nextListener = new OnClickListener() {
		public void onClick(View v) {
			String validBillingInfo = "";
			
			if (address.getText().toString().equals("")) {
				validBillingInfo = "Please enter an address.";
				showAlert(validBillingInfo);
			} else if (zipCode.getText().toString().equals("")) {
				validBillingInfo = "Please enter a zipCode.";
				showAlert(validBillingInfo);
			} else if (email.getText().toString().equals("")) {
				validBillingInfo = "Please enter an email.";
				showAlert(validBillingInfo);
			} else if (!isValidEmail(email.getText().toString())) {
				validBillingInfo = "Please enter a valid email.";
				showAlert(validBillingInfo);
			} else if (contactPhoneNumber.getText().toString().equals("")) {
				validBillingInfo = "Please enter a contact phone number.";
				showAlert(validBillingInfo);
			} else if (validBillingInfo.equals("")){

				BillingDB bdb = new BillingDB(getApplicationContext());
				bdb.open();
            
				Bundle extraBIBundle = getIntent().getBundleExtra("billingItem");
				// Reads the bundle again from the intent, so a missing "billingItem" extra throws
				// here.
				BillingItem billItem = (BillingItem) extraBIBundle.getSerializable("billingItemBundle");
            
				// A new item gets only the form's five fields; every other field keeps
				// BillingItem's defaults.
				if (billItem == null) {
					billItem = new BillingItem();
					billItem.address = address.getText().toString();
					billItem.zip = zipCode.getText().toString();
					billItem.email = email.getText().toString();
					billItem.phone = contactPhoneNumber.getText().toString();
					billItem.lastComments = paymentNotes.getText().toString();
                
					Log.d(tag, "Comments: " + paymentNotes.getText().toString());
					Log.d(tag, "BiComments: " + billItem.lastComments);
				
					// Either branch saves, so BillPaymentService later reads these address,
					// comment and contact values from the database.
					bdb.saveBilling(billItem);
				} else {
					billItem.address = address.getText().toString();
					billItem.zip = zipCode.getText().toString();
					billItem.email = email.getText().toString();
					billItem.phone = contactPhoneNumber.getText().toString();
					billItem.lastComments = paymentNotes.getText().toString();
            
					Log.d(tag, "Comments: " + paymentNotes.getText().toString());
					Log.d(tag, "BiComments: " + billItem.lastComments);
				
					bdb.saveBilling(billItem);
				}
            
				bdb.close();
            
				Intent intent = new Intent(ctx,	Review.class);
				intent.putExtra("creditCardNumber", getIntent().getStringExtra("creditCardNumber"));
				intent.putExtra("expirationDate", getIntent().getStringExtra("expirationDate"));
				intent.putExtra("securityCode", getIntent().getStringExtra("securityCode"));
				
				intent.putExtra("accountID", myAccount.getID());
				intent.putExtra("processType", getIntent().getStringExtra("processType"));
				intent.putExtra("paymentType", getIntent().getStringExtra("paymentType"));
				
				// The updated item goes back under the same keys so Review reads it the way this
				// screen did.
				Bundle b = new Bundle();
				b.putSerializable("billingItemBundle", billItem);
				intent.putExtra("billingItem", b);
				startActivityForResult(intent, App.MAIN_MENU_CODE);
			}
		}
	};
	
	private boolean validateEmail(String email) {
		Pattern p = Pattern.compile(".+@.+\\.[a-z]+");
		Matcher m = p.matcher(email);
		boolean matchFound = m.matches();
	 
		boolean vEmail = false;
		if (matchFound) {
			vEmail = true;
		}
		
		return vEmail;
	}
	
	private boolean isValidEmail(String email) {
		String emailRegex = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}";
		Pattern pattern = Pattern.compile(emailRegex);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}
}
