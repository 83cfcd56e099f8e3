/*
 * Wraps a list of MenuItem built from zero, one or two items, in the order given.
 */
package com.zentarel.dental.items;

import java.util.ArrayList;

public class MenuItemCollection {

	private ArrayList<MenuItem> items = new ArrayList<MenuItem>();
	
	public MenuItemCollection(MenuItem item){
		items.add(item);
	}
	
	public MenuItemCollection(MenuItem item1, MenuItem item2){
		items.add(item1);
		items.add(item2);
	}
	
	public MenuItemCollection(){
		
	}
	
	/**
	 * Returns the backing list itself, so callers can add or remove entries in place.
	 */
	public ArrayList<MenuItem> getItems(){
		return items;
	}
}
