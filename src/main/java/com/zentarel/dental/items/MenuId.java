/*
 * getMenuId returns 1 for every input and never reads its argument.
 */
package com.zentarel.dental.items;

public class MenuId {
	public int getMenuId(String value){
		return 1;
	}
}
