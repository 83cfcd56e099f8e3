/*
 * Collects the amount owed and a monthly payment, then shows how many months the plan takes and
 * the month and year it ends. The amount field, the four monthly buttons and the custom monthly
 * field all write into the shared fields total and monthly and then call updateCalculation, which
 * recomputes the labels. When the launching intent carries a billing item bundle, each successful
 * calculation also writes the plan into billItem. The next button checks the inputs and passes the
 * billing item on to the CreditCard screen. When that screen returns with the main-menu result,
 * this screen finishes too.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.BillingItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class HowMuchPlan extends MainActivity {

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the account ID is kept; onRestoreInstanceState reloads the account from it with
        // refreshAccount.
        savedInstanceState.putInt("accountID", myAccount.getID());
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        int accountID = savedInstanceState.getInt("accountID");
        refreshAccount(accountID);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(tag, "request code: " + requestCode);
        // When the screen started from the next button reports the main-menu result, that result
        // is passed up and this screen closes, so the whole chain of screens closes back to the
        // menu.
        if (requestCode == App.MAIN_MENU_CODE && resultCode == App.MAIN_MENU_RESULT) {
            setResult(App.MAIN_MENU_RESULT);
            Log.d(tag, "HowMuch being killed.");
            this.finish();

        }
    }

    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	this.setLayoutResource(R.layout.how_much_plan_screen);
        super.onCreate(savedInstanceState);
               
        // An intent without the extra gives account ID 0.
        int accountID = getIntent().getIntExtra("accountID", 0);
        refreshAccount(accountID);

        btnHowMuchNext = (Button) findViewById(R.id.btn_how_much_plan_next);
        btnHowMuchNext.setOnClickListener(nextListener);
        
        howmuch = (EditText) findViewById(R.id.inp_how_Much);
        
        payOffDate = (TextView) findViewById(R.id.pay_off_date);
        totalPayments = (TextView) findViewById(R.id.total_payments);
        inpCustomMonthly = (EditText) findViewById(R.id.inp_custom_monthly);
        
        btnFifty = (Button) findViewById(R.id.btn_amount_to_pay_50);
        btnFifty.setOnClickListener(paymentMonthlyAmountListener);
        btnFifty.setBackgroundResource(R.drawable.btn_pay_monthly);
        
        btnHundred = (Button) findViewById(R.id.btn_amount_to_pay_100);
        btnHundred.setOnClickListener(paymentMonthlyAmountListener);
        btnHundred.setBackgroundResource(R.drawable.btn_pay_monthly);
        
        btnHundredFifty = (Button) findViewById(R.id.btn_amount_to_pay_150);
        btnHundredFifty.setOnClickListener(paymentMonthlyAmountListener);
        btnHundredFifty.setBackgroundResource(R.drawable.btn_pay_monthly);

        btnOther = (Button) findViewById(R.id.btn_amount_to_pay_other);
        btnOther.setOnClickListener(paymentMonthlyAmountListener);
        btnOther.setBackgroundResource(R.drawable.btn_pay_monthly);

        // The starting state matches the 50 button shown as selected below, so the first
        // calculation uses a monthly of 50.
        total = 0;
        monthly = 50;
        
        btnFifty.setSelected(true);
		btnFifty.setTextColor(Color.parseColor("#ffffff"));
		btnHundred.setSelected(false);
		btnHundredFifty.setSelected(false);
		btnOther.setSelected(false);
		btnHundred.setTextColor(Color.parseColor("#007aff"));
		btnHundredFifty.setTextColor(Color.parseColor("#007aff"));
		btnOther.setTextColor(Color.parseColor("#007aff"));
		customMonthly = (LinearLayout) findViewById(R.id.other_custom_monthly);
		// The custom monthly row and its minimum note appear only when the Other button is chosen.
		customMonthly.setVisibility(View.GONE);
		TextView minimumText = (TextView)findViewById(R.id.minimum_txt);
		minimumText.setVisibility(View.GONE);
		// The amount field is still empty here, so this sets the pay-off label to an empty string
		// and the payment count to "0".
		updateCalculation();

        howmuch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit to the amount owed recomputes the plan with the current monthly
				// value.
				updateCalculation();				
			}
        	
        });

        inpCustomMonthly.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				Log.d(tag, "Custom Monthly Input: " + s.toString());
				// Text with no digits, such as an empty field, sets monthly to 0.
				// updateCalculation then clears the results instead of dividing by zero.
				if (!Util.getOnlyDigits(s.toString()).equals("")) {
		            // Everything except digits and dots is dropped before parsing, so "$75.50"
		            // becomes 75.5.
		            monthly = Double.parseDouble(removeAllMiscCharacters(s.toString()));
				}
				else {
					monthly = 0;
				}
				updateCalculation();
			}       	
        });

    }

    protected void onResume() {
        super.onResume();


    }

    public String removeAllMiscCharacters(String currencyAmount) {
        // Only digits and decimal points survive; for example "$1,250.00" becomes "1250.00".
        return currencyAmount.replaceAll("[^\\d.]", "");
    }

    /**
     * Reads the amount owed from the field on every call, and uses whatever monthly the last
     * button or custom edit set. Both values must be above zero to produce a plan; otherwise the
     * labels are reset.
     */
    private void updateCalculation() {
    	howmuch = (EditText) findViewById(R.id.inp_how_Much);
    	if (!Util.getOnlyDigits(howmuch.getText().toString()).equals("")) {
            total = Double.parseDouble(removeAllMiscCharacters(howmuch.getText().toString()));
    	}
    	else {
    		total = 0;
    	}

		Log.d(tag, "UpdateCalc Total: " + total + " Monthly: " + monthly);
		if (total > 0 && monthly > 0) {
			Calendar cal = Calendar.getInstance(); // creates calendar
			// The plan starts two days from now, and the month count is added on top of that start
			// date.
			cal.add(Calendar.DATE, 2); // DAY: 2 for current time + 2 days
			Date startDate = new Date(cal.getTimeInMillis());

			// A remainder takes one more month, e.g. 1250 / 100 gives 13 months.
			int months = (int) Math.ceil(total / monthly);
			// For example, with total 1000 and monthly 150, 1000 / 150 is about 6.67, which rounds
			// up to 7. The end date is then 7 months after the start date.
			cal.add(Calendar.MONTH, months); // Add the number of total months
												// that are required to pay off
												// the bill to the current date
			Date endDate = new Date(cal.getTimeInMillis());

			SimpleDateFormat dateFormat = new SimpleDateFormat("M/dd/yyyy",
					Locale.getDefault());
			String startdate = dateFormat.format(startDate);
			String enddate = dateFormat.format(endDate);

			Log.d(tag, "Total Payment: " + total + " Months: " + months
					+ " Monthly: " + monthly + " Start Date: " + startdate
					+ " End Date: " + enddate);

			payOffDate = (TextView) findViewById(R.id.pay_off_date);
			totalPayments = (TextView) findViewById(R.id.total_payments);
			// cal now holds the end date, so the label shows the end month's full name followed by
			// its four-digit year.
			payOffDate.setText(new SimpleDateFormat("MMMM", Locale.getDefault()).format(cal.getTime()) +
	        		 " " + new SimpleDateFormat("yyyy", Locale.getDefault()).format(cal.getTime()));
			totalPayments.setText(String.valueOf(months));
			
			// With no billing item bundle in the intent, billItem is not touched and keeps its
			// earlier value.
			Bundle extraBIBundle = getIntent().getBundleExtra("billingItem");

			if (extraBIBundle != null) {
				// a billing item was passed in; update it with the plan
				billItem = (BillingItem) extraBIBundle
						.getSerializable("billingItemBundle");

				// Each call takes the item from the intent's bundle again and overwrites these
				// plan fields, so the last calculation before Next is what gets sent on.
				billItem.endDate = enddate;
				billItem.startDate = startdate;
				billItem.numberOfPayments = months;
				// The amount fields hold the monthly amount as text from String.valueOf, so 100
				// becomes "100.0".
				billItem.amount = String.valueOf(monthly);
				billItem.lastAmount = String.valueOf(monthly);

			}

		}
		else {
            // This branch runs when the amount owed or the monthly amount is zero.
            payOffDate = (TextView) findViewById(R.id.pay_off_date);
            totalPayments = (TextView) findViewById(R.id.total_payments);
            payOffDate.setText("");
    		totalPayments.setText("0");
		}
    	
    }

    /**
     * The checks run in order, and only the first one that fails shows its alert. For example,
     * with 40 owed and the 50 button selected, the monthly check passes and the third check
     * rejects the plan because 40 is less than 50.
     */
    public final View.OnClickListener nextListener = new View.OnClickListener() {

    public void onClick(View v) {

        String m = howmuch.getText().toString();
        String amountToPay = removeAllMiscCharacters(m);

        // The digit check comes first, so an amount with no digits shows the alert without being
        // parsed.
        if (Util.getOnlyDigits(m).equals("") || !(Double.parseDouble(amountToPay) > 0)) {
            showAlert("You must enter an amount greater than $0.00 for the amount owed.");
            Log.d(tag, "You must enter an amount greater than $0.00 for the amount owed.");
        }
        else if (monthly < 50) {
        	showAlert("You must enter an amount of $50 or more for the monthly amount.");
        	Log.d(tag, "You must enter an amount of $50 or more for the monthly amount.");
        }
        else if (Double.parseDouble(amountToPay) < monthly) {
        	showAlert("You must enter an amount greater than the monthly amount.");
        	Log.d(tag, "You must enter an amount greater than the monthly amount.");
        }
        else {
            //This creates an explicit intent
            Intent intent = new Intent();
            String ns = getApplicationContext().getPackageName();
            String intentName = "CreditCard";
            // The target class is found by name inside the app's own package, so the CreditCard
            // activity must sit directly in that package.
            intent.setClassName(ns, ns + "." + intentName );
            // The account, process type and payment type are taken from this screen's launching
            // intent and passed on unchanged.
            intent.putExtra("accountID", getIntent().getIntExtra("accountID", 0));
            intent.putExtra("processType", getIntent().getStringExtra("processType"));
            intent.putExtra("paymentType", getIntent().getStringExtra("paymentType"));

            //create bundle for billing item and pass it to next activity
            Bundle b = new Bundle();
            b.putSerializable("billingItemBundle", billItem);
            intent.putExtra("billingItem", b);

            // The request code MAIN_MENU_CODE lets onActivityResult see the main-menu result when
            // the next screen returns.
            startActivityForResult(intent, App.MAIN_MENU_CODE);
        }
        }

    };
    
    
    /**
     * total is the parsed amount owed. monthly is the chosen monthly payment, and 0 means no
     * usable monthly amount yet.
     */
    double total;
    double monthly;

    Button btnHowMuchNext;

    EditText howmuch;
    
    Button btnFifty;
    Button btnHundred;
    Button btnHundredFifty;
    Button btnOther;
    
    TextView payOffDate;
    TextView totalPayments;
    TextView minimumText;
    EditText inpCustomMonthly;
    LinearLayout customMonthly;
    
    /**
     * This is set only in updateCalculation, from the launching intent's billing item bundle. Next
     * sends it to the CreditCard screen.
     */
    BillingItem billItem;
    
    /**
     * Every case sets monthly, marks only the clicked button as selected with white text, turns
     * the other three blue, shows or hides the custom row, and then recalculates.
     */
    public final View.OnClickListener paymentMonthlyAmountListener = new View.OnClickListener() {
    	public void onClick(View v) {
		    switch (v.getId()) {
		        case R.id.btn_amount_to_pay_50: {
		        	Log.d(tag, "50 Monthly Payment Selected");
		        	monthly = 50;
		        	Log.d(tag, "Monthly: " + monthly);
					btnFifty.setSelected(true);
					btnFifty.setTextColor(Color.parseColor("#ffffff"));
					btnHundred.setSelected(false);
					btnHundredFifty.setSelected(false);
					btnOther.setSelected(false);
					btnHundred.setTextColor(Color.parseColor("#007aff"));
					btnHundredFifty.setTextColor(Color.parseColor("#007aff"));
					btnOther.setTextColor(Color.parseColor("#007aff"));
					customMonthly = (LinearLayout) findViewById(R.id.other_custom_monthly);
					customMonthly.setVisibility(View.GONE);
					TextView minimumText = (TextView)findViewById(R.id.minimum_txt);
					minimumText.setVisibility(View.GONE);
		        	updateCalculation();		            
		            break;
		        }
		        case R.id.btn_amount_to_pay_100: {
		        	Log.d(tag, "100 Monthly Payment Selected");
		        	monthly = 100;
		        	Log.d(tag, "Monthly: " + monthly);
					btnHundred.setSelected(true);
					btnHundred.setTextColor(Color.parseColor("#ffffff"));
					btnFifty.setSelected(false);
					btnHundredFifty.setSelected(false);
					btnOther.setSelected(false);
					btnFifty.setTextColor(Color.parseColor("#007aff"));
					btnHundredFifty.setTextColor(Color.parseColor("#007aff"));
					btnOther.setTextColor(Color.parseColor("#007aff"));
					customMonthly = (LinearLayout) findViewById(R.id.other_custom_monthly);
					customMonthly.setVisibility(View.GONE);
					TextView minimumText = (TextView)findViewById(R.id.minimum_txt);
					minimumText.setVisibility(View.GONE);
		        	updateCalculation();		       
		        	break;
		        }
		        case R.id.btn_amount_to_pay_150: {
		        	Log.d(tag, "150 Monthly Payment Selected");
		        	monthly = 150;
		        	Log.d(tag, "Monthly: " + monthly);
					btnHundredFifty.setSelected(true);
					btnHundredFifty.setTextColor(Color.parseColor("#ffffff"));
					btnFifty.setSelected(false);
					btnHundred.setSelected(false);
					btnOther.setSelected(false);
					btnFifty.setTextColor(Color.parseColor("#007aff"));
					btnHundred.setTextColor(Color.parseColor("#007aff"));
					btnOther.setTextColor(Color.parseColor("#007aff"));
					customMonthly = (LinearLayout) findViewById(R.id.other_custom_monthly);
					customMonthly.setVisibility(View.GONE);
					TextView minimumText = (TextView)findViewById(R.id.minimum_txt);
					minimumText.setVisibility(View.GONE);
		        	updateCalculation();	
		        	break;
		        }
		        case R.id.btn_amount_to_pay_other: {
		        	Log.d(tag, "Other Monthly Payment Selected");
		        	// Other starts with no monthly amount until the user types one. Clearing the
		        	// custom field also fires its text watcher, which sets monthly to 0 and
		        	// recalculates.
		        	monthly = 0;
		        	inpCustomMonthly.setText("");
					btnOther.setSelected(true);
					btnOther.setTextColor(Color.parseColor("#ffffff"));
					btnFifty.setSelected(false);
					btnHundred.setSelected(false);
					btnHundredFifty.setSelected(false);
					btnFifty.setTextColor(Color.parseColor("#007aff"));
					btnHundred.setTextColor(Color.parseColor("#007aff"));
					btnHundredFifty.setTextColor(Color.parseColor("#007aff"));
					customMonthly = (LinearLayout) findViewById(R.id.other_custom_monthly);
					customMonthly.setVisibility(View.VISIBLE);
					TextView minimumText = (TextView)findViewById(R.id.minimum_txt);
					minimumText.setVisibility(View.VISIBLE);
		        	updateCalculation(); 
		            break;
		        }
		    }
		}
    };

}
