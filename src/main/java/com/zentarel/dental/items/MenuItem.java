/*
 * Menu entry with public fields, filled by a chain of constructors that each set a longer leading
 * run of them. Fields a constructor does not take stay null for Strings and 0 for ints. For
 * example, the two-argument form leaves fileExt, content and quickTitle null and menuID and
 * quickAccess 0.
 */
package com.zentarel.dental.items;

public class MenuItem {
	public String name;
	public String value;
	public String fileExt;
	public String content;
	public int menuID;
	public int quickAccess;
	public String quickTitle;
	
	/**
	 * Leaves every field at its default and relies on direct assignment to the public fields.
	 */
	public MenuItem() { }
	
	public MenuItem(String name, String value){
		this.name = name;
		this.value = value;
	}
	
	public MenuItem(String name, String value, String content){
		this.name = name;
		this.value = value;
		this.content = content;
	}
	
	public MenuItem(String name, String value, String fileExt, String content, int menuID){
		this.name = name;
		this.value = value;
		this.fileExt = fileExt;
		this.content = content;
		this.menuID = menuID;
	}
	
	public MenuItem(String name, String value, String fileExt, String content, int menuID, int quickAccess){
		this.name = name;
		this.value = value;
		this.fileExt = fileExt;
		this.content = content;
		this.menuID = menuID;
		this.quickAccess = quickAccess;
	}
	
	/**
	 * The only constructor that sets quickTitle; the others leave it null.
	 */
	public MenuItem(String name, String value, String fileExt, String content, int menuID, int quickAccess, String quickTitle){
		this.name = name;
		this.value = value;
		this.fileExt = fileExt;
		this.content = content;
		this.menuID = menuID;
		this.quickAccess = quickAccess;
		this.quickTitle = quickTitle;
	}
	
	public String getValue(){
		return this.value;
	}
	
	public String getName(){
		return this.name;
	}
	
	public String getFileExt(){
		return this.fileExt;
	}
	
	public String getContent(){
		return this.content;
	}
	
	public int getMenuID() {
		return menuID;
	}

	public int getQuickAccess() {
		return quickAccess;
	}
	
	public String getQuickTitle() {
		return quickTitle;
	}
}
