/*
 * Pain option with fixed ID, name and content plus a selection flag that starts false and changes
 * only through select and unselect.
 */
package com.zentarel.dental.items;

public class PainType {

	private int painID = 0;
	private String name = "";
	private String content = "";
	private boolean selected = false;
	
	public PainType(int PainID, String Name, String Content) {
		this.painID = PainID;
		this.name = Name;
		this.content = Content;
	}

	public int getPainID() {
		return painID;
	}

	public String getName() {
		return name;
	}

	public String getContent() {
		return content;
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
