/*
 * Reads rows of the feedback table through the inherited db handle and turns each one into a
 * FeedbackItem built from feedback_id, question, type and priority, in that column order. Lists
 * come back ordered by priority. The single-item lookups keep the last row the cursor yields and
 * return null when nothing matches. No method here writes to the table.
 */
package com.zentarel.dental.data;

import android.content.Context;
import android.database.Cursor;

import com.zentarel.dental.items.FeedbackItem;

import java.util.ArrayList;

public class FeedbackDB extends Database {

	public FeedbackDB(Context ctx ) {
		super(ctx);
	}
	
	
	/**
	 * Returns every feedback row in ascending priority order, or an empty list (never null) when
	 * the table is empty or no cursor comes back.
	 */
	public ArrayList<FeedbackItem> getFeedback() {
		ArrayList<FeedbackItem> items = new ArrayList<FeedbackItem>();
		
		
		Cursor c = db.query("feedback", new String[] {"feedback_id", "question", "type", "priority"}, null, null, null, null, "priority");
		if (c!= null) {
			while (c.moveToNext()) {
				
			
				// Column indexes follow the projection above: 0 is the id, 1 the question, 2 the
				// type and 3 the priority.
				items.add(new FeedbackItem(c.getInt(0), c.getString(1), c.getString(2), c.getInt(3)));
				
			}
			c.close();
		}
		
		
		return items;
	}
	
	
	public FeedbackItem getFeedbackById(int id) {
		FeedbackItem item = null;
		// The id is embedded as a quoted literal. The loop overwrites item on each row, so if
		// several rows matched, the one with the largest priority value would be returned.
		Cursor c = db.query("feedback", new String[] {"feedback_id", "question", "type", "priority"}, "feedback_id='" + id + "'", null, null, null, "priority");
		if (c!= null) {
			while (c.moveToNext()) {
				item = new FeedbackItem(c.getInt(0), c.getString(1), c.getString(2), c.getInt(3));
				
			}
			c.close();
		}
		return item;
	}
	
	public ArrayList<FeedbackItem> getFeedbackByMenuId(int  id) {
		ArrayList<FeedbackItem> items = new ArrayList<FeedbackItem>();
		
		
		// Filters on menu_id, which is not in the projection, so the returned items carry no menu
		// id.
		Cursor c = db.query("feedback", new String[] {"feedback_id", "question", "type", "priority"}, "menu_id='" + id + "'", null, null, null, "priority");
		if (c!= null) {
			while (c.moveToNext()) {
				items.add(new FeedbackItem(c.getInt(0), c.getString(1), c.getString(2), c.getInt(3)));
				
			}
			c.close();
		}
		return items;
	}
	
	
	/**
	 * Returns the menu's single row with the smallest priority strictly greater than the given one,
	 * or null when no row of the menu has a higher priority.
	 */
	public FeedbackItem getNextFeedback(int  priority, int menuID) {
		FeedbackItem item = null;
		// With select *, the constructor below reads columns 0 to 3 by position, so the table's
		// column order must begin feedback_id, question, type, priority for the fields to line up.
		Cursor c = db.rawQuery("select * from feedback where priority > " + priority + " and menu_id=? order by priority limit 1", new String[] {String.valueOf(menuID)});
		
		if (c!= null) {
			while (c.moveToNext()) {
				item = new FeedbackItem(c.getInt(0), c.getString(1), c.getString(2), c.getInt(3));
				
			}
			c.close();
		}
		
		return item;
		
		
	}
	
	
	
	
	
	
	
	
}
