/*
 * Plain record of a form, with public fields and int flags for completed and sent that default to
 * 0.
 */
package com.zentarel.dental.items;

public class FormsItem {
	
	public int formID = 0;
	public String name = "";
	public String formPackage = "";
	public String source = "";
	
	public int completed = 0;
	public int sent = 0;
}
