/*
 * A reminder option tied to an appointment by aptID. Its selected flag is the only state that
 * changes after construction.
 */
package com.zentarel.dental.items;

public class AptReminderItem {

	private int aptReminderID;
	private int aptID;
	
	private String name = "";
	/**
	 * These defaults are always overwritten by the constructor. selected starts false and changes
	 * only through select and unselect.
	 */
	private int value = 2;
	private String dim = "";
	private boolean selected = false;
	
	public AptReminderItem( int aptRemID, int aptID, String name, int val, String dim ){
		this.aptReminderID = aptRemID;
		this.aptID = aptID;
		
		this.name = name;
		this.value = val;
		this.dim = dim;
	}
	
	public int getAptReminderID(){return this.aptReminderID;}
	
	public int getAptID(){return this.aptID;}
	
	public String getName(){return this.name;}
	
	public int getValue(){return this.value;}
	
	public String getDim(){return this.dim;}
	
	public void select(){
		this.selected = true;
	}
	
	public void unselect(){
		this.selected = false;
	}
	
	public boolean isSelected(){
		return selected;
	}
	
}
