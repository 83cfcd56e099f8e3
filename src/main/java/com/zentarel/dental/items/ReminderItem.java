/*
 * Reminder option made of a name, an int value and a String dim, plus a selection flag that starts
 * unselected and changes only through select and unselect.
 */
package com.zentarel.dental.items;

public class ReminderItem {
	
	private String name = "";
	/**
	 * The 2 is overwritten by the constructor, which is the only way to create the object.
	 */
	private int value = 2;
	private String dim = "";
	private boolean selected = false;
	
	public ReminderItem(String Name, int Val, String Dim) {
		this.name = Name;
		this.value = Val;
		this.dim = Dim;
	}

	public String getName() {
		return name;
	}

	public int getValue() {
		return value;
	}

	public String getDim() {
		return dim;
	}
	
	public void select() {
		selected = true;
	}
	
	public void unselect() {
		selected = false;
	}
	
	public boolean isSelected() {
		return selected;
	}
}
