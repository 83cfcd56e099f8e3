/*
 * Reads and updates rows of the form table, mapping form_id, name, source, completed and sent into
 * FormsItem fields. Forms whose source begins with "userInfo" are handled apart from the others.
 * getUserForm returns such a row, while getValidForms and countValidForms exclude them and also
 * require visible=1. getForms lists every visible row, userInfo ones included. The update methods
 * match rows by source prefix, so one call can change several rows.
 */
package com.zentarel.dental.data;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.zentarel.dental.items.FormsItem;

import java.util.ArrayList;

public class FormDB extends Database {

	public FormDB(Context ctx) {
		super(ctx);
	}
	
	/**
	 * Counts the visible forms whose source does not start with "userInfo", as getValidForms lists them.
	 * The count query yields one row, so the loop reads it once. Returns 0 when no cursor comes
	 * back.
	 */
	public int countValidForms() {
		int count = 0;
		Cursor c = db.rawQuery("select count(*) from form where visible=1 and source not like 'userInfo%'",  null);
		
		
		if (c!= null) {
			
			while (c.moveToNext()) {
				
				count = c.getInt(0);
				
			}
			c.close();
			
		}
		
		return count;
	}
	
	/**
	 * Sets completed on every row whose source starts with name. For example, "med" also matches
	 * "medical". The trailing % is appended here, so callers pass a bare prefix.
	 */
	public void updateCompleted(int val, String name) {
		Log.d(tag, "updateCompleted: update form set completed=" + val + " where source like '" + name +"%'");
		db.execSQL("update form set completed=? where source like ?", new Object[] {val, name + "%"});
		
	}
	/**
	 * Uses the same prefix matching as updateCompleted, but writes the sent column as a long.
	 */
	public void updateSent(long val, String name) {
		db.execSQL("update form set sent=? where source like ?", new Object[] {val, name + "%"});
		
		
	}
	
	
	
	/**
	 * Returns the last row whose source starts with userInfo, whatever its visible flag, or null
	 * when no such row exists.
	 */
	public FormsItem getUserForm() {
		
		Cursor c = db.query("form", new String[] {"form_id", "name", "source", "completed", "sent"} , "source like 'userInfo%'", null, null, null, null, null);
		
		FormsItem item = null;
		
		if (c!= null) {
			
			while (c.moveToNext()) {
				item = new FormsItem();
				item.formID = c.getInt(0);
				item.name = c.getString(1);
				item.source = c.getString(2);
				item.completed = c.getInt(3);
				item.sent = c.getInt(4);
			}
			c.close();
			
		}
		
		return item;
	}
	
	/**
	 * Returns the row with this form_id regardless of visibility, or null when it is absent.
	 */
	public FormsItem getForm(int formID) {
		
		Cursor c = db.query("form", new String[] {"form_id", "name", "source", "completed", "sent"} , "form_id="+ formID, null, null, null, null, null);
		
		FormsItem item = null;
		
		if (c!= null) {
			
			while (c.moveToNext()) {
				item = new FormsItem();
				item.formID = c.getInt(0);
				item.name = c.getString(1);
				item.source = c.getString(2);
				item.completed = c.getInt(3);
				item.sent = c.getInt(4);
			}
			c.close();
			
		}
		
		return item;
	}
	
	
	/**
	 * Lists visible forms ordered by priority, including the userInfo form. Returns an empty list
	 * when nothing matches or no cursor comes back.
	 */
	public ArrayList<FormsItem> getForms() {
		ArrayList<FormsItem> items = new ArrayList<FormsItem>();
		
		
		Cursor c = db.query("form", new String[] {"form_id", "name", "source","completed", "sent"} , "visible=1", null, null, null, "priority", null);
		
		
		if (c!= null) {
			
			while (c.moveToNext()) {
				FormsItem item = new FormsItem();
				item.formID = c.getInt(0);
				item.name = c.getString(1);
				item.source = c.getString(2);
				item.completed = c.getInt(3);
				item.sent = c.getInt(4);
				
				items.add(item);
				
			}
			c.close();
			
		}
		
		
		return items;
	}
	
	/**
	 * Uses the same filter as countValidForms, so that count equals this list's size. The order
	 * matches getForms.
	 */
	public ArrayList<FormsItem> getValidForms() {
		ArrayList<FormsItem> items = new ArrayList<FormsItem>();
		
		
		Cursor c = db.query("form", new String[] {"form_id", "name", "source", "completed" , "sent"} , "visible=1 and source not like 'userInfo%'", null, null, null, "priority", null);
		
		
		if (c!= null) {
			
			while (c.moveToNext()) {
				FormsItem item = new FormsItem();
				item.formID = c.getInt(0);
				item.name = c.getString(1);
				item.source = c.getString(2);
				item.completed = c.getInt(3);
				item.sent = c.getInt(4);
				
				items.add(item);
				
			}
			c.close();
			
		}
		
		
		return items;
	}

}
