/*
 * A plain holder for one stored account's details. Public fields are filled by a single
 * constructor and read through matching getters, though callers can also change the fields
 * directly.
 */
package com.zentarel.dental.items;

public class AccountItem {
	public int accountID = 0;
	public String name;
	public String email;
	public String phone;
	public String key;
	public boolean locationSelected;
	public int ageType;
	public boolean agreement;
	public int locationID;
	public String firstName;
	public String lastName;
	public String deviceToken;
	public int externalID;
	public int pushQuickfill;
	public int pushSpecials;
	public int allowGPS;
	
	/**
	 * Arguments map by position: location goes to locationSelected, pID to externalID, qf_pull to
	 * pushQuickfill and spcl_pull to pushSpecials. allowGPS has no parameter and stays 0.
	 */
	public AccountItem(int id, String n, String em, String p, String k, boolean agree, boolean location, int ageType, int locID, String fname, String lname, String token, int pID, int qf_pull, int spcl_pull ){
		this.accountID = id;
		this.name = n;
		this.email = em;
		this.phone = p;
		this.key = k;
		this.agreement = agree;
		this.locationSelected = location;
		this.ageType = ageType;
		
		this.locationID = locID;
		this.firstName = fname;
		this.lastName = lname;
		this.deviceToken = token;
		this.externalID = pID;
		
		pushQuickfill = qf_pull;
		pushSpecials = spcl_pull;
	}
	
	public int getID(){
		return accountID;
		
	}
	
	public int getLocationID(){
		return locationID;
		
	}
	
	public String getName(){
		return name;
	}
	
	public String getEmail(){
		return email;
	}
	
	public String getPhone(){
		return phone;
	}
	
	public String getKey(){
		return key;
		
	}
	
	public boolean getAgreement(){
		return agreement;
	}
	
	public boolean getLocationSelected(){
		return locationSelected;
	}
	
	public int getAgeType(){
		return ageType;
	}
	
	public String getFirstName(){
		return firstName;
	}
	
	public String getLastName(){
		return lastName;
	}
	
	public String getDeviceToken(){
		return deviceToken;
	}
	
	public int getExternalID(){
		return externalID;
	}
	
	public int getPushQuickfill(){
		return pushQuickfill;
	}
	
	public int getPushSpecials(){
		return pushSpecials;
	}
}
