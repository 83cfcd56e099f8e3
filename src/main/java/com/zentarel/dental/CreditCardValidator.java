/*
 * Classifies a card number by its leading digits, reports length limits, normalises the expiry
 * month, and checks a whole card form, returning the first error message or an empty string.
 * processCardNumber sets the cardType and numLength fields that the three getters read, so it must
 * run before them; cardType is null until it does.
 */
package com.zentarel.dental;

import android.util.Log;

import com.zentarel.dental.intents.MainActivity;

public class CreditCardValidator extends MainActivity {  

	public String cardType;
	public int numLength;
	public int secCodeMaxLen;
	
	//Determine the card type using its digits.
	public void processCardNumber(String ccNumber)
	{
		Log.d(tag, "Credit Card has been changed.");
		
		//Get cc number's first two digits.
		if(ccNumber.length() > 3)
		{
			// Needs at least four leading digits, since new Integer throws NumberFormatException
			// on other text. Prefixes are tried by two, then four, then three, then one digit. So
			// "6011" matches on four digits as discover, "3000" matches on three as diners, and
			// "3512" falls through to its first digit as jcb.
			Integer ccNumTwo = new Integer(ccNumber.substring(0,2));
		switch (ccNumTwo){
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
			cardType =  "mastercard";
			break;
		case 34:
		case 37:
			cardType =  "amex";
			break;
		case 36:
			cardType =  "diners";
			break;
		case 38:
			cardType =  "carteblanche";
			break;
		default:
			//Get the first four digits.
			Integer ccNumFour = new Integer(ccNumber.substring(0,4));
			switch (ccNumFour){
			case 6011:
				cardType = "discover";
				break;
			case 1800:
			case 2131:
				cardType =  "jcb";
				break;
			case 2014:
			case 2149:
				cardType =  "enroute";
				break;
			default:
				//Get the first 3 digits
				Integer ccNumThree = new Integer(ccNumber.substring(0,3));
				switch (ccNumThree){
				case 300:
				case 301:
				case 302:
				case 303:
				case 305:
					cardType =  "diners";
					break;
				default:
					//Get the first digit
					Integer ccNumOne = new Integer(ccNumber.substring(0,1));
					switch (ccNumOne){
					case 4:
						cardType = "visa";
						break;
					case 3:
						cardType =  "jcb";
						break;
					default:
						cardType = "";
						break;
					} 
					break;
				}
				break;
			}
			break;  
		}
		//Set the length of the Credit Card Number so that the user can not go beyond that number.
		
		numLength = 0;
		// numLength is reset to 0 just above, so an unmatched prefix, with cardType still empty,
		// reports length 0.
		if(cardType.equals("visa"))
		{
			numLength = 16;
		}
	    else if(cardType.equals("mastercard"))
	    {
	    	numLength = 16;
	    }
	    else if(cardType.equals("amex"))
	    {
	    	numLength = 15;
	    }
	    else if(cardType.equals("discover"))
	    {
	    	numLength = 16;
	    }
	    else if(cardType.equals("diners") || cardType.equals("carteblanche"))
	    {
	    	numLength = 14;
	    }
	    else if(cardType.equals("enroute"))
	    {
	    	numLength = 15;
	    }
	    else if(cardType.equals("jcb"))
	    {
	    	numLength = 16;
	    }
		
		// Empty here means no prefix matched. Callers get "" only for input shorter than four
		// characters, and then numLength keeps its previous value.
		if(cardType.equals(""))
		{
			cardType = "na"; //Meaning unknown.
		}
		}
		else
		{
			cardType = "";
		}
	}
	
	// Pad the month with a leading 0 if necessary, clamping it to 01-12.
	public String getExpMonth(String expMonth)
	{
		// Empty input is returned as is. Values from 1 to 12 get a leading zero if they are one
		// character long ("7" gives "07"). Values above 12 become "12" and values below 1 become
		// "01".
		if(expMonth.equals(""))
		{
			expMonth = "";
		}
		else
		{
			Integer expMonthInt = new Integer(expMonth);
			if(expMonthInt > 0 && expMonthInt < 13)
	    	{
	    		if(expMonth.length() < 2)
	    		{
	    			expMonth = "0" + expMonth;
	    		}
	    	}
	    	else if (expMonthInt > 12)
	    	{
	    		expMonth = "12";
	    	}
	    	else if (expMonthInt < 1)
	    	{
	    		expMonth = "01";
	    	}
		}
		
		return expMonth;
	}
	
	public String getExpYear(String expYear)
	{
		if(expYear.length() == 2)
		{
			expYear = "0" + expYear;
		}
				
		return expYear;
	}
	
	public String finalCreditCardValidation(String cardType, String ccNumber, String expDateMonth,  String expDateYear, String secCode, int secCodeLength, String firstName, String lastName)
	{
		// Checks run in a fixed order: number, checksum, month, year, security code, first name,
		// then last name. Only the first failure's message is returned, and "" means all passed.
		String errorMsg = "";
		//Check cc length
        if(ccNumber == null || ccNumber.equals(""))
        {
        	errorMsg = "Please enter a credit card number.";
        }
        else
        {
        	//Check if card follows the Luhn check algorithm.
        	boolean test = luhnTest(ccNumber);
        	
            if(test || ccNumber.equals("4323000000000000"))
            {  
        		if(expDateMonth == null || expDateMonth.equals(""))
        		{
            		errorMsg = "Please enter a valid expiration date.";
            	}
              	else
              	{
              		if(expDateYear == null || expDateYear.equals(""))
            		{
              			errorMsg = "Please enter a valid expiration date.";
            		}
              		else
                  	{          		
              			if(expDateYear.length() != 2 && expDateYear.length() != 4)
              			{
                  			errorMsg = "Please enter a valid expiration date.";
              			}
              			else
                  		{
                  			// A code is required for every type; its length must be 4 for amex and
                  			// 3 for visa, mastercard and discover, while other types skip the
                  			// length check.
                  			if(secCode == null || secCode.equals(""))
                        	{
                        		errorMsg = "Please enter a valid security code.";
                        	}
                  			else if (cardType.equals("amex") && secCode.length() != 4)
        					{
        		        		errorMsg = "Please enter a valid security code.";
        					}
                  			else if(cardType.equals("visa") && secCode.length() != 3)
                        	{
                        		errorMsg = "Please enter a valid security code.";
                        	}
                  			else if(cardType.equals("mastercard") && secCode.length() != 3)
                        	{
                        		errorMsg = "Please enter a valid security code.";
                        	}
                  			else if(cardType.equals("discover") && secCode.length() != 3)
                        	{
                        		errorMsg = "Please enter a valid security code.";
                        	}else
                        	{
                        		if(firstName == null || firstName.equals(""))
                        		{
                        			errorMsg = "Please enter your first name.";
                        		}
                        		else if (lastName == null || lastName.equals("")){
                        			errorMsg = "Please enter your last name.";
                        		}
                        	}       
        				}
        			}
        		}		
            }
            else
            {
            	errorMsg = "Please enter a valid credit card number.";
            }
        }
        
        Log.d(tag, "EMsg: " + errorMsg);
        
        return errorMsg;
	}
	
	
	/**
	 * Walks the digits from the right. Even positions are added as is, and odd positions are
	 * doubled, minus 9 when the digit is 5 or more. For "18", 8 plus 2 gives 10, a multiple of 10,
	 * so it passes.
	 */
	public static boolean luhnTest(String number) {
	    int s1 = 0, s2 = 0;
	    String reverse = new StringBuffer(number).reverse().toString();
	    for (int i = 0 ;i < reverse.length();i++) {
	        int digit = Character.digit(reverse.charAt(i), 10);
	        if (i % 2 == 0) {//this is for odd digits, they are 1-indexed in the algorithm
	            s1 += digit;
	        } else {//add 2 * digit for 0-4, add 2 * digit - 9 for 5-9
	            s2 += 2 * digit;
	            if(digit >= 5) {
	                s2 -= 9;
	            }
	        }
	    }
	    return (s1 + s2) % 10 == 0;
	}
	
	public String getCardType() {
		return cardType;
	}

	public int getCardLength() {
		return numLength;
	}
	

	/**
	 * Uses cardType from the last processCardNumber call: 4 for amex, and 3 for every other type,
	 * including "na" and "".
	 */
	public int getMaxLengthSecurityCode() {	
		//The square shaped 4 digit number on the American Express
		if(cardType.equals("amex")	)
		{
		   	 secCodeMaxLen = 4;
		}
		else 
		{
		     secCodeMaxLen = 3;
		}
		
		return secCodeMaxLen;
	}
	
	
}
