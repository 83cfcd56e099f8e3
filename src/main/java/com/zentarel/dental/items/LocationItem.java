/*
 * Immutable record of a practice location: name, content, address parts, separate appointment,
 * emergency and support contacts, SMS, website, file extension and priority. Every value is set
 * once by the constructor and read through getters.
 */
package com.zentarel.dental.items;

public class LocationItem {
	
	private int locationID = 0;
	private String name = "";
	private String content = "";
	private String address = "";
	private String city = "";
	private String state = "";
	private String zip = "";
	private String aptEmail = "";
	private String emergencyEmail = "";
	private String supportEmail = "";
	private String supportPhone = "";
	private String emergencyPhone = "";
	private String sms = "";
	private String website = "";
	private String fileExt = "";
	private int priority = 0;
	
	/**
	 * Arguments are positional and all but the first and last are Strings. Swapping two of them,
	 * such as AptEmail and EmergEmail, compiles without error but stores each email under the
	 * wrong getter.
	 */
	public LocationItem(int LocationID, String Name, String Content, String Address, String City, String State, String Zip, String AptEmail, String EmergEmail, String SupportEmail, String SupportPhone, String EmergPhone, String Sms, String Website, String FileExt, int Priority) {
		this.locationID = LocationID;
		this.name = Name;
		this.content = Content;
		this.address = Address;
		this.city = City;
		this.state = State;
		this.zip = Zip;
		this.aptEmail = AptEmail;
		this.emergencyEmail = EmergEmail;
		this.supportEmail = SupportEmail;
		this.supportPhone = SupportPhone;
		this.emergencyPhone = EmergPhone;
		this.sms = Sms;
		this.website = Website;
		this.fileExt = FileExt;
		this.priority = Priority;
	}

	public int getLocationID() {
		return locationID;
	}

	public String getName() {
		return name;
	}

	public String getContent() {
		return content;
	}

	public String getAddress() {
		return address;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getZip() {
		return zip;
	}

	public String getAptEmail() {
		return aptEmail;
	}

	public String getEmergencyEmail() {
		return emergencyEmail;
	}

	public String getSupportEmail() {
		return supportEmail;
	}

	public String getSupportPhone() {
		return supportPhone;
	}
	
	public String getEmergencyPhone() {
		return emergencyPhone;
	}
	
	public String getSms() {
		return sms;
	}

	public String getWebsite() {
		return website;
	}

	public String getFileExt() {
		return fileExt;
	}

	public int getPriority() {
		return priority;
	}
}
