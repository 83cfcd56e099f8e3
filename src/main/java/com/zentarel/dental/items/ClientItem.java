/*
 * A mutable holder for one client practice's contact, address, display and feature settings. All
 * fields are public, with "" or 0 defaults that any constructor leaves in place for the values it
 * does not take.
 */
package com.zentarel.dental.items;

public class ClientItem {
	
	/**
	 * The codes 1 to 7 that typeID is compared against; 0 is the default when no type is given.
	 */
	public static final int CLIENT_TYPE_GENERAL = 1;
	public static final int CLIENT_TYPE_ORTHO = 2;
	public static final int CLIENT_TYPE_PEDO = 3;
	public static final int CLIENT_TYPE_ORAL_SURGEON = 4;
	public static final int CLIENT_TYPE_PERIODONTIC = 5;
	public static final int CLIENT_TYPE_HALLOWEEN = 6;
	public static final int CLIENT_TYPE_MED_SPA = 7;
	
	
	// client id
	public int clientID = 0;
	
	public String name = "";
	public String supportEmail = "";
	public String emergencyEmail = "";
	public String aptEmail = "";
	public String emergencyPhone = "";
	public String emergencySms = "";
	public String companyName = "";
	public String address = "";
	public String city = "";
	public String state = "";
	public String zip = "";
	public String website = "";
	public int updateInterval = 0;
	public String fileExt = "";
	public String hours = "";
	public String supportPhone = "";
	public String displayName = "";
	public String homeExt = "";
	
	public int typeID = 0;
	
	public int quickPay = 0;
	public int payPlan = 0;
	
	/**
	 * Sets only the id, leaving every other field at its default.
	 */
	public ClientItem(int clientID){
		this.clientID = clientID;
	}
	
	/**
	 * Sets the id, name, address parts and fileExt; the emails, phones, typeID, quickPay and
	 * payPlan keep their defaults.
	 */
	public ClientItem(int clientID, String name, String address, String city, String state, String zip, String fileExt){
		this.clientID = clientID;
		this.name = name;
		this.address = address;
		this.city = city;
		this.zip = zip;
		this.state = state;
		this.fileExt = fileExt;
	}
	
	/**
	 * Parameters map by position: supEmail to supportEmail, emEmail to emergencyEmail, emPhone to
	 * emergencyPhone, and emSms to emergencySms. company goes to companyName, interval to
	 * updateInterval, phone to supportPhone, and display to displayName. quickPay and payPlan stay
	 * 0.
	 */
	public ClientItem(int clientID, String name, String supEmail, String emEmail, String aptEmail, String emPhone, String emSms, String company, String address, String city, String state, String zip, String website, int interval, String fileExt, String hours, String phone, String display, String homeExt, int typeID ){
		this.clientID = clientID;
		this.name = name;
		this.supportEmail = supEmail;
		this.emergencyEmail = emEmail;
		this.aptEmail = aptEmail;
		this.emergencyPhone = emPhone;
		this.emergencySms = emSms;
		this.companyName = company;
		this.address = address;
		this.city = city;
		this.state = state;
		this.zip = zip;

		this.website = website;
		this.updateInterval = interval;
		this.fileExt = fileExt;
		this.hours = hours;
		this.supportPhone = phone;
		this.displayName = display;
		this.homeExt = homeExt;
		this.typeID = typeID;
	}
	
	/**
	 * Same as the twenty-argument form, and also sets quickPay and payPlan from the last two
	 * arguments.
	 */
	public ClientItem(int clientID, String name, String supEmail, String emEmail, String aptEmail, String emPhone, String emSms, String company, 
			String address, String city, String state, String zip, String website, 
			int interval, String fileExt, String hours, String phone, String display, String homeExt, int typeID, int quickPay, int payPlan ){
		this.clientID = clientID;
		this.name = name;
		this.supportEmail = supEmail;
		this.emergencyEmail = emEmail;
		this.aptEmail = aptEmail;
		this.emergencyPhone = emPhone;
		this.emergencySms = emSms;
		this.companyName = company;
		this.address = address;
		this.city = city;
		this.state = state;
		this.zip = zip;

		this.website = website;
		this.updateInterval = interval;
		this.fileExt = fileExt;
		this.hours = hours;
		this.supportPhone = phone;
		this.displayName = display;
		this.homeExt = homeExt;
		this.typeID = typeID;
		this.quickPay = quickPay;
		this.payPlan = payPlan;
	}
	
	public int getClientID() { return this.clientID; }
	public String getName() { return this.name; }  
	public String getSupportEmail() { return this.supportEmail; }
	public String getEmergencyEmail() { return this.emergencyEmail; } 
	/**
	 * Returns aptEmail under the longer name used by callers.
	 */
	public String getAppointmentEmail() { return this.aptEmail; } 
	public String getEmergencyPhone() { return this.emergencyPhone; } 
	public String getEmergencySms() { return this.emergencySms; } 
	public String getCompanyName() { return this.companyName; }
	public String getAddress() { return this.address; }
	public String getCity() { return this.city; } 
	public String getState() { return this.state; } 
	public String getZip() { return this.zip; }
	public String getWebsite() { return this.website; }
	public int getUpdateInterval() { return this.updateInterval; } 
	public String getFileExt() { return this.fileExt; } 
	public String getHours() { return this.hours; }
	public String getSupportPhone() { return this.supportPhone; }
	public String getDisplayName() { return displayName; }
	public String getHomeExt() { return homeExt; }
	/**
	 * Compare against the CLIENT_TYPE constants; 0 means no type was set.
	 */
	public int getTypeID() { return typeID; }
}
