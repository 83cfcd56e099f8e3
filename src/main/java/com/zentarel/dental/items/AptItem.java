/*
 * An appointment record whose values are fixed at construction and exposed only through getters,
 * linking an appointment to its treatment and account ids.
 */
package com.zentarel.dental.items;

public class AptItem {
	
	private int aptID;
	private int aptTime;
	private String notes;
	private String treatmentName;
	private int aptTreatmentID;
	private int accountID = 0;
	
	// constructor for appointments table
	public AptItem(int id, int dateTime, String notes, String treatmentName, int aptTreatmentID, int accountID){
		this.accountID = accountID;
		this.aptID = id;
		// The appointment time arrives as the int dateTime and is stored as aptTime.
		this.aptTime = dateTime;
		this.notes = notes;
		this.treatmentName = treatmentName;
		this.aptTreatmentID = aptTreatmentID;
	}
	
	public int getAccountID(){return this.accountID;}
	
	public int getAptID(){return this.aptID;}
	
	public int getAptTime(){return this.aptTime;}
	
	public String getNotes(){return this.notes;}
	
	public String getTreatmentName(){return this.treatmentName;}
	
	public int getAptTreatmentID(){return this.aptTreatmentID;}
	
}
