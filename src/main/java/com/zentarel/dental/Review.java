/*
 * Builds a read-only HTML summary of a payment, saved card or payment plan, and lets the user
 * confirm it, which hands the data on to the BillPaymentProcessing screen. onCreate reads the
 * "processType" extra to choose button labels and listeners. It then takes the practice's name and
 * address from ClientDB, and the payer, card and amount details from the BillingItem serialized in
 * the "billingItem" bundle, and assembles one HTML page for the WebView. leftListener and the
 * plan-cancel dialog both clear the "finished" and "processing" settings and start the processing
 * screen for a result. htmlText escapes the text values put into the page, and maskText hides all
 * but the last card digits.
 */
package com.zentarel.dental;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zentarel.dental.data.BillingDB;
import com.zentarel.dental.data.ClientDB;
import com.zentarel.dental.data.InfoDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.BillingItem;
import com.zentarel.dental.items.ClientItem;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Review extends MainActivity 
{

	/**
	 * Log messages from this screen are tagged with LinkContent's simple name.
	 */
	public static final String tag = LinkContent.class.getSimpleName();
	/**
	 * Set in onCreate from the "billingItem" bundle extra; every payer, amount and plan value in
	 * the page is read from it.
	 */
	BillingItem bi;
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		// Saved so onRestoreInstanceState can reload myAccount through refreshAccount after
		// recreation.
		outState.putInt("accountID", myAccount.getID());
	}

	@Override
	public void onRestoreInstanceState(Bundle inState) 
	{
		super.onRestoreInstanceState(inState);
		int accountID = inState.getInt("accountID");
		refreshAccount(accountID);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(tag, "request code: " + requestCode);
		// Only a main-menu result from a screen started here with MAIN_MENU_CODE is forwarded; any
		// other result leaves this screen open.
		if (requestCode == App.MAIN_MENU_CODE && resultCode == App.MAIN_MENU_RESULT) 
		{
            setResult(App.MAIN_MENU_RESULT);
            Log.d(tag, "Review being killed.");
            finish();
        } 
	}
	
	@Override
    public void onResume() 
    {
       	super.onResume();
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	setLayoutResource(R.layout.review_screen);
        super.onCreate(savedInstanceState);
        // FINISH_RESULT is what the caller receives unless a later setResult replaces it, as
        // onActivityResult does for the main-menu case.
        this.setResult(App.FINISH_RESULT);

        
        int accountID = getIntent().getIntExtra("accountID", 0);
        // processType selects both the buttons and the HTML sections below. It is compared against
        // string resources by calling equals on it, so the caller must supply it.
        String processType = getIntent().getStringExtra("processType");
        refreshAccount(accountID);        
        
        Button btn = (Button)findViewById(R.id.btnLeft);
        btn.setOnClickListener(leftListener);
        String leftTitle = getIntent().getStringExtra("leftTitle");
        String leftContent = getIntent().getStringExtra("leftContent");
        // btnBack refers to the same btnRight view that is set up below as the right button.
        Button btnBack = (Button)findViewById(R.id.btnRight);
        
        // The left label follows the process type: "Save Card", "Submit Payment" for the three
        // submit types, or "Cancel Plan" for an existing plan being viewed, which also swaps in
        // cancelPlanListener so the button opens the confirmation dialog. Any other type shows
        // "Back".
        if(processType.equals(getResources().getString(R.string.PAY_SUBMIT_SAVE_CARD)))
        	btn.setText("Save Card");
        else if(processType.equals(getResources().getString(R.string.PAY_SUBMIT_QUICK_PAYMENT)) || processType.equals(getResources().getString(R.string.PAY_SUBMIT_PAYMENT)) || processType.equals(getResources().getString(R.string.PAY_SUBMIT_PLAN_PAYMENT)))
            btn.setText("Submit Payment");
        else if(processType.equals(getResources().getString(R.string.PAY_REQUEST_PLAN_PAYMENT)))
        {
        	btn.setText("Cancel Plan");
        	btn.setOnClickListener(cancelPlanListener);
        }
        else
        	btn.setText("Back");
        
        // Content containing "tel" triggers a telephony check, and a phone type of PHONE_TYPE_NONE
        // marks a device that cannot place calls. The button is then made visible only for such a
        // device or for empty content; otherwise the layout's visibility stays.
        if(leftContent != null && leftContent.indexOf("tel") > -1)
        {
        	TelephonyManager tele = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        	boolean telephonyEnabled = true;
        	//check for wifi only device.
        	if(tele.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        		 telephonyEnabled = false;
        	 
           	if(telephonyEnabled == false || (leftContent.equals(""))) btn.setVisibility(View.VISIBLE);
        }
        else if(leftTitle == null)
           	btn.setVisibility(View.VISIBLE);
            
        
        String rightTitle = getIntent().getStringExtra("rightTitle");
        String rightContent = getIntent().getStringExtra("rightContent"); 
        btn = (Button)findViewById(R.id.btnRight);
        btn.setOnClickListener(rightListener);
        btn.setText(rightTitle);
        Log.d(tag, "right title: " + rightTitle + ", right content: " + rightContent);
        Log.d(tag, "fall through: " + (rightContent != null && rightContent.indexOf("tel") > -1) + "");
        if(rightContent != null && rightContent.indexOf("tel") > -1)
        {
        	TelephonyManager tele = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        	boolean telephonyEnabled = true;
        	//check for wifi only device.
        	if(tele.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        		 telephonyEnabled = false;
        	 
           	// The right button is hidden when calling is unavailable or its content is empty, or
           	// when no right title was given at all.
           	if(telephonyEnabled == false || (rightContent.equals(""))) btn.setVisibility(View.GONE);
        }
        else if(rightTitle == null)
           	btn.setVisibility(View.GONE);
        
        // For a plan being viewed, this replaces the right button's listener and label set above,
        // because btnBack is that same view.
        if (processType.equals(getResources().getString(R.string.PAY_REQUEST_PLAN_PAYMENT))) 
        {
        	btnBack.setVisibility(View.VISIBLE);
        	btnBack.setOnClickListener(backListener);
        	btnBack.setText("Back");
        }
        
        WebView web = (WebView)findViewById(R.id.billPayReview);
        
        // Inline stylesheet for the page head; the lone "." joins with the next piece to form the
        // .newsImage class rule.
        String css = "body{font-family:Helvetica;font-size:16px;color:black;background-color:#ffffff;}" +
        "." +
        "newsImage{width: 100%;text-align: center;}" +
        "img{max-width:300px;}" +
        "h2{color:#1462b5;}";
		
        ClientDB cdb = new ClientDB(getApplicationContext());
        cdb.open();
        ClientItem citem = cdb.getClient();
        // Each client field is escaped before insertion; htmlText returns null for a null field,
        // and string concatenation then renders it as the text "null".
        String dentist = "<b>" + htmlText(citem.getName()) + "</b><br>" + htmlText(citem.getAddress()) + "<br>" + htmlText(citem.getCity()) + "," + htmlText(citem.getState()) + " " + htmlText(citem.getZip());
        cdb.close();
        
        BillingDB bdb = new BillingDB(getApplicationContext());
        bdb.open();
        String ccNumFromIntent = getIntent().getStringExtra("creditCardNumber");
        String ccExpDateFromIntent = getIntent().getStringExtra("expirationDate");
        String ccSecurityCodeFromIntent = getIntent().getStringExtra("securityCode");

        
        // When the bundle is present, the card number and expiry stored in the billing item
        // replace the values from the separate string extras.
        Bundle extraBIBundle = getIntent().getBundleExtra("billingItem");
        if (extraBIBundle != null) 
        {
        	bi = (BillingItem) extraBIBundle.getSerializable("billingItemBundle");
        	ccNumFromIntent = bi.cardNumber;
    		ccExpDateFromIntent = bi.cardExp;
		}
        bdb.close();
		Log.d(tag, "Review Comments: " + bi.lastComments);
		Log.d(tag, "Review Amount: " + bi.lastAmount + " " + bi.lastAmount);
		// The default amount section shows the escaped amount and the card number masked to its
		// last four characters; for example, "4111111111111111" becomes "************1111".
		String amountStr = "<span style='color:#990000'><b>Amount:</b> $" + htmlText(bi.lastAmount) + "</span><br><b>Card Number</b>: " + htmlText(maskText(ccNumFromIntent, 4));
        
		// An amount that parses to zero drops the section. parseFloat throws NumberFormatException
		// on text that is not a plain number, such as "$5.00".
		if(Float.parseFloat(bi.lastAmount) == 0)
			amountStr = "";
		Log.d(tag, "ccNumFromIntent " + maskText(ccNumFromIntent, 4));
        String comments = htmlText(bi.lastComments);
        Log.d(tag, "REVIEW ProcessType: " + processType);
        // Quick payments show quickNotes instead of lastComments and rebuild the amount section,
        // so it appears even when the amount is zero.
        if(processType.equals(getResources().getString(R.string.PAY_SUBMIT_QUICK_PAYMENT)))
        	{
        	comments = htmlText(bi.quickNotes);
        	amountStr = "<span style='color:#990000'><b>Amount:</b> $" + htmlText(bi.lastAmount) + "</span><br><b>Card Number</b>: " + htmlText(maskText(ccNumFromIntent, 4));
        	}
        
        if(comments.equals(""))
    		comments = "<i>No Notes</i>";
        
        String commentsStr = "";
        //if save card... do not include comments, just card number and exp date
        if(!processType.equals(getResources().getString(R.string.PAY_SUBMIT_SAVE_CARD)))
        	commentsStr = "<h2>Notes</h2>" + comments;	
        else
        	amountStr = "<b>Card Number</b>: " + htmlText(maskText(ccNumFromIntent, 4)) + "<br><b>Exp. Date</b>: " + htmlText(ccExpDateFromIntent); 
        
        //if payment plan, include start date, end date, payments, amount.
        if(processType.equals(getResources().getString(R.string.PAY_SUBMIT_PLAN_PAYMENT)))
        {
        	// A new plan shows no notes section; its amount section lists the monthly amount,
        	// start and end dates and the total number of payments.
        	commentsStr = "";
        	amountStr = "<span style='color:#990000'><b>Monthly Amount:</b> $" + htmlText(bi.lastAmount) + "</span><br><b>Start Date:</b> " + htmlText(bi.startDate) + "<br><b>End Date:</b> " + htmlText(bi.endDate) + "<br><b>Total Payments:</b> " + bi.numberOfPayments + "<br>";
        	
        	
        }
        
        //if current payment plan to show....
        if(processType.equals(getResources().getString(R.string.PAY_REQUEST_PLAN_PAYMENT)))
        {
        	commentsStr = "<h2>Status</h2>" + htmlText(bi.status);	
        	String startDate = bi.startDate;
            String endDate = bi.endDate;
            // Starts at the plan's total and drops by one for each successful history entry; for
            // example, 12 payments with 3 successes shows 9 remaining.
            int remainingPayments = bi.numberOfPayments;
            String history = "<table width='300'>" +
            					"<tr class='tableHeader'>" +
            						"<td width='80' align='center' style='color:#ffffff;background-color:#1462b5;'>Date</td>" +
            						"<td width='80' align='center' style='color:#ffffff;background-color:#1462b5;'>Amount</td>" +
            						"<td width='60' align='center' style='color:#ffffff;background-color:#1462b5;'>Payment</td>" +
            						"<td align='center' style='color:#ffffff;background-color:#1462b5;'>Status</td>" +
            					"</tr>";
            
            JSONArray paymentHistory = null;
    		
			try {
				// bi.payments must be JSON array text whose elements are objects with Amount,
				// TransactionTime, PaymentNumber and Success keys.
				paymentHistory = new JSONArray(bi.payments);
			} catch (JSONException e) 
			{
				e.printStackTrace();
			}
    		
    		// An empty array adds one row spanning all four columns in place of payment rows.
    		if (paymentHistory.length() > 0) 
    		{
    			for (int i = 0; i < paymentHistory.length(); i++) 
    			{
    				JSONObject paymentItem = null;
					try {
						paymentItem = (JSONObject)paymentHistory.get(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// A row missing any of the keys throws JSONException inside this try, so that
					// row is left out and the loop moves on to the next one.
					try {
						String amount = paymentItem.getString("Amount");
						String transTime = paymentItem.getString("TransactionTime");
						int payNumber = paymentItem.getInt("PaymentNumber");
						boolean success = false;
						// Only a Success value whose string form is exactly "1" counts as a
						// success; getString also turns a numeric 1 into "1", and any other value
						// shows as Fail.
						if(paymentItem.getString("Success").equals("1"))
							success = true;
						String status = "<span style='color:green;font-weight:bold'>Success</span>"; 
						if(!success)
							status = "<span style='color:red;font-weight: bold'>Fail</span>";
						
						if(success) remainingPayments--;
						history = history + "<tr class='tableItem'><td style='font-size:14px;'>" + htmlText(transTime) + "</td><td align='right' style='font-size:14px;'>$" + htmlText(amount) + "</td><td align='center' style='font-size:14px;'>" + payNumber + "</td><td align='center' style='font-size:14px;'>" + status + "</td></tr>";
					} 
    				catch (JSONException e) 
    				{
						e.printStackTrace();
					}
    			}
	        }
    		else
                history = history + "<tr class='tableItem'><td colspan='4'>No payments have been recorded.</td></tr>";
    		
    		history += "</table>";
        	
        	// The plan view's amount section also carries the remaining count and the history
        	// table built above.
        	amountStr = "<span style='color:#990000'><b>Monthly Amount:</b> $" + htmlText(bi.lastAmount) + "</span><br><b>Start Date:</b> " + htmlText(startDate) + "<br><b>End Date:</b> " + htmlText(endDate) + "<br><b>Total Payments:</b> " + bi.numberOfPayments + "<br><b>Remaining Payments:</b> " + remainingPayments + "<br><h2>Payments</h2>" + history;
        
        }
        
        // Sections follow a fixed order: the payee from ClientDB, the payer from bi, the amount
        // section chosen above, then the notes or status section.
        String contentBody = "<h2>Payment To</h2>" + dentist + "<h2>Payment From</h2><b>" + htmlText(bi.firstName) + " " + htmlText(bi.lastName) + "</b><br>" + htmlText(bi.address) + "<p></p><b>Zip Code:</b> " + htmlText(bi.zip) + "<br><b>Email:</b> " + htmlText(bi.email) + "<br><b>Phone:</b> " + htmlText(bi.phone) + "<p></p><h2>Payment Information</h2>" + amountStr + "<p></p>" + commentsStr;
        String content = "<html><head><title>Dental Anywhere</title><style>" + css + "</style><body>" + contentBody + "<br><br><br><br><br></body></html>";
		Log.d(tag, "content: " + content);
		// loadDataWithBaseURL treats the null MIME type as text/html, and the page is decoded as
		// UTF-8.
		web.loadDataWithBaseURL("", content, null, "UTF-8", null);
		
		LinearLayout btnMenu = (LinearLayout)findViewById(R.id.btnMenu);
		// The button bar is forced visible only when neither title extra was supplied.
		if(leftTitle == null && rightTitle == null)
			btnMenu.setVisibility(View.VISIBLE);

		
    }
    
    public final View.OnClickListener continueListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) 
		{
			
		}
	};
	
    
    /**
     * Attached only in the existing-plan view, where onCreate puts it on the left button in place
     * of leftListener.
     */
    public final View.OnClickListener cancelPlanListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) 
		{
			cancelPlanDialog();
		}
	};
	
	public final View.OnClickListener leftListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) 
		{
			Log.d(tag, "LeftListner Clicked");
			InfoDB idb = new InfoDB(getApplicationContext());
			idb.open();
			idb.setSetting("finished", 0);
			idb.setSetting("processing", 0);
			idb.close();
			
			Intent intent = new Intent();
		    String ns = getApplicationContext().getPackageName();
			String intentName = "BillPaymentProcessing";
			intent.setClassName(ns, ns + "." + intentName);
			intent.putExtra("processing", "Processing payment.");
			BillingItem bi = (BillingItem) getIntent().getBundleExtra("billingItem").getSerializable("billingItemBundle");
			// Quick payments take the card number and expiry from the billing item; every other
			// type passes on the string extras this screen received.
			if(getIntent().getStringExtra("processType").equals(getResources().getString(R.string.PAY_SUBMIT_QUICK_PAYMENT)))
			{
				
				intent.putExtra("creditCardNumber", bi.cardNumber);
				intent.putExtra("expirationDate", bi.cardExp);
				
				Log.d(tag, "REVIEW CC: " + (bi.cardNumber != null ? maskText(bi.cardNumber, 4) : null) + " ExpDate: " + bi.cardExp);
			}
			else
			{
				intent.putExtra("creditCardNumber", getIntent().getStringExtra("creditCardNumber"));
				intent.putExtra("expirationDate", getIntent().getStringExtra("expirationDate"));
				
			}
			intent.putExtra("securityCode", getIntent().getStringExtra("securityCode"));
			intent.putExtra("paymentType", getIntent().getStringExtra("paymentType"));
			intent.putExtra("accountID", myAccount.getID());
			 
			Log.d(tag, "REVIEW PROCESS_TYPE: " + getIntent().getStringExtra("processType"));
            intent.putExtra("processType", getIntent().getStringExtra("processType"));
            Bundle b = new Bundle();
            // The billing item is wrapped again under the same keys, so the processing screen
            // reads it the same way this screen did.
            b.putSerializable("billingItemBundle", bi);
            intent.putExtra("billingItem", b);
			// Started with MAIN_MENU_CODE so that a main-menu result from the processing screen
			// reaches onActivityResult and closes this screen too.
			startActivityForResult(intent, App.MAIN_MENU_CODE);
			
		}
	};
	
	public final View.OnClickListener rightListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) 
		{
			Log.d(tag, "RightListner Clicked");
			
		}
	};
	
	public final View.OnClickListener backListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) 
		{
			Log.d(tag, "BackListner Clicked");
			// Closing without a new setResult leaves the FINISH_RESULT set in onCreate as the
			// caller's result.
			finish();
			
		}
	};
	
	public void cancelPlanDialog()
	{
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// Only the positive button acts. It clears the settings and starts the processing
				// screen with the cancel-plan process type instead of the incoming one. The
				// negative button just lets the dialog close.
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Log.d(tag, "Cancelling Plan");
					
					InfoDB idb = new InfoDB(getApplicationContext());
					idb.open();
					idb.setSetting("finished", 0);
					idb.setSetting("processing", 0);
					idb.close();
					
					Intent intent = new Intent();
				    String ns = getApplicationContext().getPackageName();
					String intentName = "BillPaymentProcessing";
					intent.setClassName(ns, ns + "." + intentName);
					intent.putExtra("processing", "Cancelling plan payment.");
					BillingItem bi = (BillingItem) getIntent().getBundleExtra("billingItem").getSerializable("billingItemBundle");
					
					intent.putExtra("accountID", myAccount.getID());
					 
					Log.d(tag, "REVIEW PROCESS_TYPE: " + getIntent().getStringExtra("processType"));
		            intent.putExtra("processType", getResources().getString(R.string.PAY_CANCEL_PLAN_PAYMENT));
		            Bundle b = new Bundle();
		            b.putSerializable("billingItemBundle", bi);
		            intent.putExtra("billingItem", b);
					startActivityForResult(intent, App.MAIN_MENU_CODE);
					
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
				
			}
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to cancel this payment plan?")
			.setPositiveButton("Yes, Cancel", dialogClickListener)
			.setNegativeButton("No, Don't Cancel", dialogClickListener).show();
		
	}
	
	/**
	 * Strips every character except digits and dots, then formats positive values with grouping
	 * and two decimals; for example, "$1234.5" gives "1,234.50" and "0.5" gives ".50". A minus
	 * sign is stripped too, so "-5" gives "5.00". Zero, null, or text with two dots all return
	 * "0.00".
	 */
	public String formatNumber(String currencyAmount)
	{
		String formattedAmount = "0.00";
        try
        {
        	currencyAmount = currencyAmount.replaceAll("[^\\.0123456789]","");
            double curAmount = Double.parseDouble(currencyAmount);
            if(curAmount > 0)
            {
                String pattern = "###,###.00";
                DecimalFormat myFormatter = new DecimalFormat(pattern);
                formattedAmount = myFormatter.format(curAmount);
            }
            else
                formattedAmount = "0.00";
        }
        catch(Exception e)
        {
        	Log.d(tag, "Error: Currency Amount is null");
        	formattedAmount = "0.00";
        }
        return formattedAmount;
	}
	
	private String htmlText(String txt)
	{
		// Escapes HTML special characters such as < and & so billing and client text cannot change
		// the page's markup; null passes through.
		return txt == null ? null : TextUtils.htmlEncode(txt);
	}
	
	/**
	 * Replaces each character before the last end characters with an asterisk; for example,
	 * "12345678" with end 4 gives "****5678". When txt is no longer than end, toIndex is zero or
	 * negative and the text comes back unchanged. txt must not be null, since its length is read
	 * first.
	 */
	private String maskText(String txt, int end)
	{
		String mask = "";
		
		Log.d(tag, "Txt length: " + txt.length());
		
		int toIndex = txt.length() - end; // Mask all but the last 'end' characters
		for (int i = 0; i < txt.length(); i++) 
		{
			
		    if (i < toIndex) // Beginning of text
		    {
		    	 mask += "*";
		    }
		    else 
		    {
		        // Leave characters after your toIndex number the same
		    	mask += txt.charAt(i);
		    }
		   
		}
		
		return mask;
	}
}
