/*
 * An immutable note with a name and content, linked to its treatment by aptTreatmentID and exposed
 * only through getters.
 */
package com.zentarel.dental.items;

//AptTreatmentNote
public class AptTreatmentNote {

	private int aptTreatmentNoteID = 0;
	private int aptTreatmentID = 0;
	
	private String name = "";
	private String content = "";
	
	public AptTreatmentNote( int aptTreatmentNoteID, int aptTreatmentID, String name, String content){
		this.aptTreatmentNoteID = aptTreatmentNoteID;
		this.aptTreatmentID = aptTreatmentID;
		this.name = name;
		this.content = content;
	}
	
	public int getAptTreatmentNoteID(){return this.aptTreatmentNoteID;}
	
	public int getAptTreatmentID(){return this.aptTreatmentID;}
	
	public String getName(){return this.name;}
	
	public String getContent(){return this.content;}
	
}
