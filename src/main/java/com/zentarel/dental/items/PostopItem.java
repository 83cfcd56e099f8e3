package com.zentarel.dental.items;

/**
 * A post-op instruction, shown by its name.
 */
public class PostopItem {
	private String name = "";
	
	public PostopItem(String name) {
		this.name = name;
	}
	
	public String getName() { return name; }
}
