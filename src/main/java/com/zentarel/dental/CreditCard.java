/*
 * Collects a card number, expiry, security code and cardholder name for a billing item, checks
 * them with a CreditCardValidator, and on success forwards them to the Billing activity. onCreate
 * loads the billing item from the launching intent's bundle or from BillingDB, prefills the name
 * fields, hides the logos of card kinds the item does not accept, and installs the listeners. As
 * the number is typed, the validator classifies it and the screen swaps the card image and sets
 * length limits on the number and security-code fields. The save button runs the full validation,
 * stores the names, and starts Billing for a result, so a main-menu result can close this screen
 * too.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentarel.dental.data.AccountDB;
import com.zentarel.dental.data.BillingDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.AccountItem;
import com.zentarel.dental.items.BillingItem;

import java.util.HashMap;
import java.util.Map;

public class CreditCard extends MainActivity {
	
	Button btnSaveCCInfo;
	EditText creditCardNumber;
	EditText firstName;
	EditText lastName;
	EditText expDateMonth;
	EditText expDateYear;
	EditText secCode;
	ImageView acceptedVisa;
	ImageView acceptedMasterCard;
	ImageView acceptedAmex;
	ImageView acceptedDiscover;
	ImageView cardImage;
	/**
	 * Last type string reported by the validator; it stays empty until the number field is first
	 * edited, and the save check receives it as is.
	 */
	String cardType="";
	String cardNumberText="";
	String expMonthText="";
	String expYearText="";
	String secCodeText="";
	/**
	 * Card kinds the billing item accepts; each logo stays visible only if its kind appears as a
	 * substring of this text.
	 */
	String cardsAccepted;
	/**
	 * Maps the validator's type strings to card drawables; only the five keys added in onCreate
	 * exist, and the watcher looks up only those keys.
	 */
	Map<String, Integer> map = new HashMap<String, Integer>();
	CreditCardValidator ccv;
	BillingDB bdb;
	BillingItem bi;
	/**
	 * Security-code limit recorded whenever a number is classified into one of the five imaged
	 * types; otherwise it keeps its previous value, which starts at 0.
	 */
	int secCodeMLength;
	String fn;
	String ln;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("accountID", myAccount.getID());
	}
	
	@Override
	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState); 
		int accountID = inState.getInt("accountID");
		refreshAccount(accountID);
	}
	
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data){
		 Log.d(tag, "request code: " + requestCode);
	 	
			if(requestCode == App.MAIN_MENU_CODE)
			{
				if(resultCode == App.MAIN_MENU_RESULT)
				{
					setResult(App.MAIN_MENU_RESULT);
					Log.d(tag, "CreditCard being killed.");
					this.finish();			
				}
			}
	 }
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		setLayoutResource(R.layout.credit_card_screen);
	    super.onCreate(savedInstanceState);
	    
	    // Falls back to 0 when the launching intent carries no account ID.
	    int accountID = getIntent().getIntExtra("accountID", 0);
	    refreshAccount(accountID);  
	    
	    bdb = new BillingDB(this.getApplicationContext());
	    bdb.open();
	    
	    // The nested key pair matches what nextListener writes when it starts Billing, so an item
	    // sent under these keys is used directly; without it the stored billing record is read.
	    Bundle extraBIBundle = getIntent().getBundleExtra("billingItem");
		
		if(extraBIBundle != null)
		{
			bi = (BillingItem) extraBIBundle.getSerializable("billingItemBundle");
		}
		else
		{
			bi = bdb.getBilling();
		}
	     
	    AccountDB adb = new AccountDB(this);
	    adb.open();
	    AccountItem mainAccount = adb.getAccount();
	    adb.close();
	    
	    Log.d(tag, "Cards Accepted: " + bi.cards);
	    	    	  
	    cardsAccepted = bi.cards;
	    
	    Log.d(tag, "Cards Accepted: " + bi.cards + " " + cardsAccepted);
	    
	    ccv = new CreditCardValidator();
	    
	    //For quick image access.
		map.put("visa", R.drawable.visa);
		map.put("mastercard", R.drawable.mastercard);
		map.put("amex", R.drawable.amex);
		map.put("discover", R.drawable.discover);
		map.put("na", R.drawable.na);
	    
	    btnSaveCCInfo = (Button) findViewById(R.id.btn_CC_Save);

	    creditCardNumber = (EditText) findViewById( R.id.inp_Credit_Card_Number );
	    cardImage = (ImageView) findViewById(R.id.card_Image);
	    cardImage.setVisibility(View.INVISIBLE);
	    expDateMonth = (EditText) findViewById( R.id.inp_Exp_Date_Month );
	    expDateYear = (EditText) findViewById( R.id.inp_Exp_Date_Year );	  
	    secCode = (EditText) findViewById( R.id.inp_Security_Code );
	    firstName = (EditText) findViewById(R.id.inp_First_Name);
	    lastName = (EditText) findViewById(R.id.inp_Last_Name);
        
        String[] nameArr;
     
	    //if the firstName and lastName fields are empty (not set earlier in activities), then populate them
	    if(bi.firstName.equals("") && bi.lastName.equals("")){
	    	if(!myAccount.getName().equals("")){
		    	//Split the full name into first and last name
		    	nameArr = myAccount.getName().split(" ");
		    	
		    	// Set before the switch so that a name of five or more words still gets a first
		    	// and last name, namely its first two words.
		    	fn = nameArr[0];
		    	if (nameArr.length > 1){
		    		ln = nameArr[1];
		    	}
		    	
		    	// The name is split on single spaces. One word gives a first name only, and two
		    	// give first and last. Three use the first and last words, unless the first
		    	// contains a dot, in which case the middle word becomes the first name. Four skip
		    	// the first word. For example, "Dr. X Y" yields X and Y, and "A B C D" yields B
		    	// and D.
		    	switch(nameArr.length){
		    	case 1:
		    		fn = nameArr[0];
		    		break;
		    	case 2:
		    		fn = nameArr[0];
		    		ln = nameArr[nameArr.length -1];
		    		break;
		    	case 3: 
		    		fn = nameArr[0];
		    		ln = nameArr[nameArr.length -1];
		    		if (nameArr[0].indexOf(".") > -1) {
		    			fn = nameArr[1];		//with a prefix, use next name as first name
		    		}
		    		break;
		    	case 4:
		    		fn = nameArr[1];
		    		ln = nameArr[nameArr.length -1];
		    	}
	    	}
	    }
	    else{
		   fn = bi.firstName;
	       ln = bi.lastName;
	    }
               
        firstName.setText(fn);
        lastName.setText(ln);
        
        // Closed only after bi has been read from it; the save handler opens its own BillingDB.
        bdb.close();
        
	    //Set the next focus of the CC number to the expiration date.
	    creditCardNumber.setNextFocusDownId(R.id.inp_Exp_Date_Month);
	    //Set the next focus of the Exp Date month to the Exp Date year.
	    expDateMonth.setNextFocusDownId(R.id.inp_Exp_Date_Year);
	    expDateYear.setNextFocusDownId(R.id.inp_Security_Code);
	    secCode.setNextFocusDownId(R.id.inp_First_Name);
	    firstName.setNextFocusDownId(R.id.inp_Last_Name);
	    
        acceptedVisa = (ImageView) findViewById(R.id.cards_Accepted_Visa);
	    acceptedMasterCard = (ImageView) findViewById(R.id.cards_Accepted_MasterCard);
	    acceptedAmex = (ImageView) findViewById(R.id.cards_Accepted_Amex);
	    acceptedDiscover = (ImageView) findViewById(R.id.cards_Accepted_Discover); 
	    
        // indexOf is a plain, case-sensitive substring test, so any text containing "visa"
        // anywhere keeps that logo.
        if(cardsAccepted.indexOf("visa") <= -1)
        {
        acceptedVisa.setVisibility(View.GONE);
        }
	    
        if(cardsAccepted.indexOf("mastercard") <= -1)
        {
        acceptedMasterCard.setVisibility(View.GONE);
        }
	    
        if(cardsAccepted.indexOf("amex") <= -1)
        {
        acceptedAmex.setVisibility(View.GONE);
        }
	    
        if(cardsAccepted.indexOf("discover") <= -1)
        {
        acceptedDiscover.setVisibility(View.GONE);
        }
  	  
	    //Watch the credit card field and when a change to the text has been made, evaluate the CC numbers.
        creditCardNumber.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            // Runs on every change to the number and reclassifies it from scratch; setFilters
            // replaces any earlier filter, so the limits always follow the latest type.
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
                //Now attempt to determine the card type and then the max length of the card.
            	ccv.processCardNumber(creditCardNumber.getText().toString());
            	
            	// Types the validator can return but that are not listed below, such as "diners"
            	// or "jcb", go to the last branch. So does the empty string returned for fewer
            	// than four characters. That branch hides the image and resets the limits to 16
            	// and 3.
            	cardType = ccv.getCardType();
            	
            	Log.d(tag, "Card Type:  " + cardType );
            	
            	if (cardType.equals("visa")){
            		cardImage.setVisibility(View.VISIBLE);
            		cardImage.setImageResource(map.get("visa"));
            		// getCardLength and getMaxLengthSecurityCode read the fields set by the
            		// processCardNumber call above, giving 16 and 3 here and 15 and 4 for amex.
            		creditCardNumber.setFilters(new InputFilter[] {new InputFilter.LengthFilter(ccv.getCardLength())});
                	secCode.setFilters(new InputFilter[] {new InputFilter.LengthFilter(ccv.getMaxLengthSecurityCode())});
                	cardNumberText = creditCardNumber.getText().toString();
                	secCodeMLength = ccv.getMaxLengthSecurityCode();
                }
            	else if (cardType.equals("mastercard")){
            		cardImage.setVisibility(View.VISIBLE);
            		cardImage.setImageResource(map.get("mastercard"));
            		creditCardNumber.setFilters(new InputFilter[] {new InputFilter.LengthFilter(ccv.getCardLength())});
                	secCode.setFilters(new InputFilter[] {new InputFilter.LengthFilter(ccv.getMaxLengthSecurityCode())});
                	cardNumberText = creditCardNumber.getText().toString();
                	secCodeMLength = ccv.getMaxLengthSecurityCode();
            	}
            	else if (cardType.equals("amex")){
            		cardImage.setVisibility(View.VISIBLE);
            		cardImage.setImageResource(map.get("amex"));
            		creditCardNumber.setFilters(new InputFilter[] {new InputFilter.LengthFilter(ccv.getCardLength())});
                	secCode.setFilters(new InputFilter[] {new InputFilter.LengthFilter(ccv.getMaxLengthSecurityCode())});
                	cardNumberText = creditCardNumber.getText().toString();
                	secCodeMLength = ccv.getMaxLengthSecurityCode();
            	}
            	else if (cardType.equals("discover")){
            		cardImage.setVisibility(View.VISIBLE);
            		cardImage.setImageResource(map.get("discover"));
            		creditCardNumber.setFilters(new InputFilter[] {new InputFilter.LengthFilter(ccv.getCardLength())});
                	secCode.setFilters(new InputFilter[] {new InputFilter.LengthFilter(ccv.getMaxLengthSecurityCode())});
                	cardNumberText = creditCardNumber.getText().toString();
                	secCodeMLength = ccv.getMaxLengthSecurityCode();
            	}
            	else if (cardType.equals("na")){
            		cardImage.setVisibility(View.VISIBLE);
            		cardImage.setImageResource(map.get("na"));
            		secCode.setFilters(new InputFilter[] {new InputFilter.LengthFilter(ccv.getMaxLengthSecurityCode())});
            		// An unmatched prefix has length 0 in the validator, so a fixed 16 is used
            		// here; a zero-length filter would block any typing.
            		creditCardNumber.setFilters(new InputFilter[] {new InputFilter.LengthFilter(16)}); //default to 16 digits
                	cardNumberText = creditCardNumber.getText().toString();
                	secCodeMLength = ccv.getMaxLengthSecurityCode();
            	}
            	else{
            		cardImage.setVisibility(View.INVISIBLE);
            		creditCardNumber.setFilters(new InputFilter[] {new InputFilter.LengthFilter(16)}); //default to 16 digits            	
            		secCode.setFilters(new InputFilter[] {new InputFilter.LengthFilter(3)}); //default to 3 digits
            	}
            	Log.d(tag, "Cards Accepted:  " + cardsAccepted);
            }
        });
        
        expDateMonth.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        	public void onFocusChange(View v, boolean hasFocus) {
        		if (!hasFocus) {
        			Log.d(tag, "ExpDateMonth has lost focus");
        	        // When focus leaves the month, the month is normalised in place, so "3"
        	        // becomes "03" and "15" becomes "12". The second call sees the already
        	        // normalised text and returns it unchanged.
        	        expDateMonth.setText(ccv.getExpMonth(expDateMonth.getText().toString()));
        			expMonthText = ccv.getExpMonth(expDateMonth.getText().toString());
        		}
        		
        	}
        });
       
        expDateYear.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        	public void onFocusChange(View v, boolean hasFocus) {
        		if (!hasFocus) {
        			Log.d(tag, "ExpDateYear has lost focus");
        			// The year is kept as typed; its length is checked only when the user saves.
        			expYearText = expDateYear.getText().toString();
        		}       		
        	}
        });
        
        // Returning false leaves the editor action unhandled, so the keyboard's default behaviour,
        // such as moving to the next focus target, still applies.
        creditCardNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {       
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        	return false;
	        }
        });
        
        expDateMonth.setOnEditorActionListener(new TextView.OnEditorActionListener() {       
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        	return false;
	        }
        });
        
        expDateYear.setOnEditorActionListener(new TextView.OnEditorActionListener() {       
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        	return false;
	        }
        });
     
        btnSaveCCInfo.setOnClickListener(nextListener);

    }
	
	//If the validation is correct move on, otherwise show an alert.
	public final View.OnClickListener nextListener = new View.OnClickListener(){
	    @Override
	    public void onClick(View v) {
	    	// The month is normalised again because save can be tapped while the month field still
	    	// has focus, before its focus-loss handler has run.
	    	expDateMonth.setText(ccv.getExpMonth(expDateMonth.getText().toString()));
			expMonthText = ccv.getExpMonth(expDateMonth.getText().toString());
			
			Log.d(tag, "CCTYPE: " + cardType);
			
			// An empty string means every check passed; otherwise it holds the message for the
			// first failed check, which is shown in the alert below.
			String testCCValid = ccv.finalCreditCardValidation(cardType, creditCardNumber.getText().toString(), expDateMonth.getText().toString(), expDateYear.getText().toString(), secCode.getText().toString(), secCodeMLength,firstName.getText().toString(), lastName.getText().toString());
			
			Log.d(tag,"testCCValid= " + testCCValid);
			if(testCCValid.equals(""))
			{
				Log.d(tag, "Successful validation.");
				
				//Set and save the first and last names in the database as well
				BillingDB bdb = new BillingDB(getApplicationContext());
			    bdb.open();
			    
			    //If a billing wasn't previously set, create a new item.
				if(bi == null)
				{			
					bi = new BillingItem();
					bi.firstName = firstName.getText().toString();
					bi.lastName = lastName.getText().toString();
					bdb.saveBilling(bi);
				}
				else
				{
					bi.firstName = firstName.getText().toString();
					bi.lastName = lastName.getText().toString();
					bdb.saveBilling(bi);
				}
								
				bdb.close();
	    				
				// Cause BillingItem object to now hold those items.
				bi.cardNumber = creditCardNumber.getText().toString();
				// The card details are set on bi only after saveBilling has run, so they reach
				// Billing with the serialized item and the extras. The expiry is the month, a
				// slash, then the year as typed.
				bi.cardExp = expDateMonth.getText().toString() + "/" + expDateYear.getText().toString();
				bi.cardCode = secCode.getText().toString();
				
				Intent i = new Intent();
				
				String packageName = getApplicationContext().getPackageName();
				String classPath = "Billing";
				// Targets the class named Billing in the application's own package, built as the
				// package name plus ".Billing".
				i.setClassName(packageName, packageName+"."+classPath);
				i.putExtra("creditCardNumber", creditCardNumber.getText().toString());
				i.putExtra("expirationDate", expDateMonth.getText().toString() + "/" + expDateYear.getText().toString());
				i.putExtra("securityCode", secCode.getText().toString());
				i.putExtra("accountID", myAccount.getID());
				// processType and paymentType are passed on from the intent that opened this
				// screen, and are null if it had none.
				i.putExtra("processType", getIntent().getStringExtra("processType"));
				i.putExtra("paymentType", getIntent().getStringExtra("paymentType"));

				Bundle b = new Bundle();
				b.putSerializable("billingItemBundle", bi);
				i.putExtra("billingItem", b);
				
				// Started with MAIN_MENU_CODE so that onActivityResult can finish this screen when
				// Billing reports App.MAIN_MENU_RESULT.
				startActivityForResult(i, App.MAIN_MENU_CODE);
			}
			else{
				Log.d(tag, "Error in validation.");
				showAlert(testCCValid, 2);
				Log.d(tag, "CC Failure Reason: " + testCCValid);
			}
			
	    }
	};	
}
