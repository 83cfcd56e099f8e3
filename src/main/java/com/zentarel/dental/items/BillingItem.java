/*
 * A Serializable bag of billing, card and payment-plan fields, all public and mutable, with
 * empty-string or zero defaults.
 */
package com.zentarel.dental.items;

import java.io.Serializable;

public class BillingItem implements Serializable{
	
	/**
	 * Fixed so serialized instances stay compatible across builds while this value is unchanged.
	 */
	private static final long serialVersionUID = -414026484516599976L;
	
	// id
	public int billingID = 0;
	
	// keys
	public String billingKey = "";
	
	// input
	public String firstName = "";
	public String lastName = "";
	public String address = "";
	public String zip = "";
	public String phone = "";
	public String email = "";
	
	// card information
	public String cards = "";
	public String cardNumber = "";
	public String cardCode = "";
	public String cardExp = "";
	
	// payment information
	public String lastAmount = "";
	public String lastComments = "";
	
	// new payments
	public String paymentType = "";
	/**
	 * Kept as a string; it defaults to "0", unlike the other empty-string fields.
	 */
	public String amount = "0";
	public String comments = "";
	
	// payment plan
	public String quickNotes = "";
	public String planNotes = "";
	public int pin = 0;
	public int numberOfPayments = 0;
	public String startDate = "";
	public String endDate = "";
	
	// billing status
	public String status = "";
	public String payments = "";
}
