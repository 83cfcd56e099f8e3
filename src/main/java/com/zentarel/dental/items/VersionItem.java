package com.zentarel.dental.items;

/**
 * The version of one server list; "" asks the server for the whole list.
 */
public class VersionItem {
	private String name = "";
	private String value = "";
	
	public VersionItem(String name, String value) {
		this.name = name;
		this.value = value;
	}
	
	public String getName() { return name; }
	public String getValue() { return value; }
}
