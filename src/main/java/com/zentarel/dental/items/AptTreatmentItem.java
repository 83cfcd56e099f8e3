/*
 * A treatment attached to an appointment, holding its ids, time, name and a list of
 * AptTreatmentNote entries.
 */
package com.zentarel.dental.items;

import java.util.ArrayList;

//AptTreatmentItem
public class AptTreatmentItem {

	private int accountID = 0;
	private int aptTreatmentID = 0;
	private int aptID = 0;
	private int aptTime = 0;
	
	private String name = "";
	public ArrayList<AptTreatmentNote> notes;
	
	public AptTreatmentItem( int aptTreatmentID, int aptID, int aptTime, String name, int accountID ){
		this.accountID = accountID;
		this.aptTreatmentID = aptTreatmentID;
		this.aptID = aptID;
		this.aptTime = aptTime;
		this.name = name;
		// This constructor starts with an empty, non-null notes list.
		notes = new ArrayList<AptTreatmentNote>();
	}
	
	public AptTreatmentItem( int aptTreatmentID, int aptID, int aptTime, String name, ArrayList<AptTreatmentNote> list, int accountID ){
		this.accountID = accountID;
		this.aptTreatmentID = aptTreatmentID;
		this.aptID = aptID;
		this.aptTime = aptTime;
		this.name = name;
		// The given list is stored as the same reference, not copied. Later changes by the caller
		// show up in getNotes, and a null list gives null notes.
		notes = list;
	}
	
	public int getAccountID(){return this.accountID;}
	
	public int getAptTreatmentID(){return this.aptTreatmentID;}
	
	public int getAptID(){return this.aptID;}
	
	public int getAptTime(){return this.aptTime;}
	
	public String getName(){return this.name;}
	
	public ArrayList<AptTreatmentNote> getNotes(){return this.notes;}
	
}
