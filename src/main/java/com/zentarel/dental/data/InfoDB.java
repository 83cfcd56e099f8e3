/*
 * Gives access to several tables: keyed text in content, integer settings in appointment_settings,
 * counts and lists of special-style rows, and push messages kept in two tables, user_special and
 * quickfill. The upsert methods first count the matching rows and then either update or insert, so
 * they expect each id to appear at most once in its table. getPushMessages merges both message
 * tables into one list, sorted newest first, and tags each item with 1 for user_special or 2 for
 * quickfill.
 */
package com.zentarel.dental.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.zentarel.dental.items.MessageItem;
import com.zentarel.dental.items.SpecialItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class InfoDB extends Database {

	public InfoDB(Context ctx) {
		super(ctx);
		
	}
	
	/**
	 * Returns the content of the row whose value column equals keyName. If several rows match, the
	 * last one read wins. defaultText is returned when none match or no cursor comes back.
	 */
	public String getContent(String keyName, String defaultText) {
		
		String txt = defaultText;
		
		Cursor c = db.query("content", new String[] {"content"}, "value=?", new String[] {keyName}, null, null, null);
		
		if (c!=null) {
			
			while (c.moveToNext()) {
				txt = c.getString(0);
			}
			
			c.close();
			
		}
		
		return txt;
	}
	
	
	/**
	 * Returns -1 when no row has this name or no cursor comes back. Otherwise it returns the value
	 * of the last matching row.
	 */
	public int getSetting(String settingName) {
		int value= 0;
		int count = 0;
		
		
		Cursor c = db.query("appointment_settings", new String[] {"value"} , "name=?", new String[] {settingName}, null, null,null);
		
		
		if (c!= null) {
			
			while (c.moveToNext()) {
				value = c.getInt(0);
				count++;
			}
			c.close();
			if (count == 0)	//will mean settingname hasn't been set
				return -1;
			
		} else
			return -1;
		
		return value;
	}
	
	/**
	 * Calls getSetting first. A negative result leads to inserting a new row that includes the
	 * name; anything else updates every row with that name. For example, the first setSetting("x",
	 * 5) inserts a row, and a later setSetting("x", 7) changes it to 7.
	 */
	public void setSetting(String settingName, int value) {
		
		int current = getSetting(settingName);
		
		ContentValues vals = new ContentValues();
		vals.put("value", value);
		
		if (current < 0) {
			//add
			vals.put("name", settingName);
			db.insert("appointment_settings", null, vals);
		} else {

		db.update("appointment_settings", vals, "name=?",  new String[] {settingName});
		}
		
	}
	
	/**
	 * Counts treatment_note rows with note_type_id 6, returning 0 when no cursor comes back.
	 */
	public int countTreatmentDescriptions() {
		int count = 0;
		Cursor c = db.rawQuery("select count(*) from treatment_note where note_type_id=6",  null);
	
		
		if (c!= null) {
			
			while (c.moveToNext()) {
				
				count = c.getInt(0);
				
			}
			c.close();
			
		}
		
		return count;
		
	}
	
	
	
	/**
	 * Returns the row count of whichever table the caller names, or 0 if no cursor is returned.
	 */
	public int countSpecials(String table) {
		int count = 0;
		Cursor c = db.rawQuery("select count(*) from " + table,  null);
		
		
		
		if (c!= null) {
			
			while (c.moveToNext()) {
				
				count = c.getInt(0);
				
			}
			c.close();
			
		}
		
		return count;
		
	}
	
	
	//getting all the facebook posts and getting their content
	public ArrayList<SpecialItem> getFacebook() {
		ArrayList<SpecialItem> items = new ArrayList<SpecialItem>();
		Cursor c = db.query("facebook", new String[] {"id", "title", "content", "file_ext", "link"} , null, null, null, null,"priority");

		if (c!= null) {
			
			while (c.moveToNext()) {
				
				items.add(new SpecialItem(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)));
				
				Log.d(tag, "facebook title: " + c.getString(1));
				
			}
			c.close();
			
		}
		
		return items;
		
	}
	
	/**
	 * orderPriority chooses the sort column: true sorts by priority, false sorts alphabetically by
	 * title. The named table must have the columns id, title, content and file_ext, plus the
	 * chosen sort column.
	 */
	public ArrayList<SpecialItem> getSpecials(String table, boolean orderPriority) {
		String priority="title";
		if (orderPriority)
			priority = "priority";
		
		ArrayList<SpecialItem> items = new ArrayList<SpecialItem>();
		Cursor c = db.query(table, new String[] {"id", "title", "content", "file_ext"} , null, null, null, null,priority);

		if (c!= null) {
			
			while (c.moveToNext()) {
				
				items.add(new SpecialItem(c.getInt(0), c.getString(1), c.getString(2), c.getString(3)));
				
			}
			c.close();
			
		}
		
		return items;
		
	}
	
	
	

	/**
	 * Lists the links for one menu, ordered by priority, without the link column that getFacebook
	 * reads.
	 */
	public ArrayList<SpecialItem> getLinks(int menuID) {
		ArrayList<SpecialItem> items = new ArrayList<SpecialItem>();
		Cursor c = db.query("links", new String[] {"id", "title", "content", "file_ext"} , "menu_id =" + menuID, null, null, null,"priority");

		if (c!= null) {
			
			while (c.moveToNext()) {
				
				items.add(new SpecialItem(c.getInt(0), c.getString(1), c.getString(2), c.getString(3)));
				
			}
			c.close();
			
		}
		
		return items;
		
	}
	
	public void deleteQuickFill(int quickfillID ) {
		db.delete("quickfill", "quickfill_id=" + quickfillID, null);
	}
	
	public void deletePushSpecial(int specialID) {
		
		db.delete("user_special", "special_id=" + specialID, null);
	}
	
	
	/**
	 * Builds one list from both message tables. The per-query asc and desc orders are discarded by
	 * the sort below, which orders by postTime.
	 */
	public ArrayList<MessageItem> getPushMessages() {
		
		ArrayList<MessageItem> messages = new ArrayList<MessageItem>();;
		
		Cursor c = db.query("user_special", new String[] {"special_id", "message", "rec_time"} , null, null, null, null,"rec_time asc");
		
		
		if (c!= null) {
			
			while (c.moveToNext()) {
				// The last argument marks the source: 1 for user_special, 2 for quickfill. It
				// tells which table, and so which delete method, the leading id belongs to.
				MessageItem item = new MessageItem(c.getInt(0), c.getString(1), c.getLong(2),1);
				
				messages.add(item);
				
			}
			c.close();
		
		}
		
		
		Cursor d = db.query("quickfill", new String[] {"quickfill_id", "message", "rec_time"} , null, null, null, null,"rec_time desc");
		
		
		if (d!= null) {
			
			while (d.moveToNext()) {
				Log.d(tag, "QFID2:" + d.getInt(0));
				MessageItem item = new MessageItem(d.getInt(0), d.getString(1), d.getLong(2),2);
				
				messages.add(item);
				
			}
			d.close();
		
		}
		
		
		
		
		
		
		
		// Sorts ascending by postTime and then reverses the list, giving newest first. For
		// example, times 100, 300, 200 end up as 300, 200, 100.
		Collections.sort(messages, new Comparator<MessageItem>() {
			public int compare(MessageItem m1, MessageItem m2) {

				return m1.postTime>m2.postTime?1:m1.postTime<m2.postTime?-1:0;

			}
		});
		
		Collections.reverse(messages);
		
		return messages;
	}
	
	/**
	 * Counts the rows with this special_id. If any exist, it updates their message and rec_time;
	 * otherwise it inserts a new row with the id added.
	 */
	public void updateOrAddPushMessage(int specialID, String txt, long recTime) {
		 
		Cursor c = db.rawQuery("select count(*) from user_special where special_id=" + specialID,  null);
		int count = 0;

		if (c!= null) {
			
			while (c.moveToNext()) {
				count = c.getInt(0);
			}
			
			c.close();
			
		}
		
		Log.d(tag, "Counted Specials: " + count);
		
		ContentValues vals = new ContentValues();
		vals.put("message", txt);
		vals.put("rec_time", recTime);
		if (count > 0) {
			
			db.update("user_special", vals, "special_id=" + specialID, null);
			
		} else {
			//add
			vals.put("special_id", specialID);
			db.insert("user_special", null, vals);
			
		}
		
	}
	
	/**
	 * Applies the same update-or-insert steps as updateOrAddPushMessage to the quickfill table,
	 * keyed by quickfill_id.
	 */
	public void updateOrAddQuickFill(int quickfillID, String txt, long recTime) {
		 
		Cursor c = db.rawQuery("select count(*) from quickfill where quickfill_id=" + quickfillID,  null);
		int count = 0;

		if (c!= null) {
			
			while (c.moveToNext()) {
				count = c.getInt(0);
			}
			
			c.close();
			
		}
		
		Log.d(tag, "Counted Specials: " + count);
		
		ContentValues vals = new ContentValues();
		vals.put("message", txt);
		vals.put("rec_time", recTime);
		if (count > 0) {
			
			db.update("quickfill", vals, "quickfill_id=" + quickfillID, null);
			
		} else {
			//add
			vals.put("quickfill_id", quickfillID);
			db.insert("quickfill", null, vals);
			
		}
		
	}
	
	
	/**
	 * Deletes quickfill rows whose rec_time is strictly earlier than time, so time must use the
	 * same unit as the stored rec_time values.
	 */
	public void deleteOldQuickfill(long time) {
		db.delete("quickfill", "rec_time<" + time, null);
		
	}
	
	/**
	 * Applies the same strict cutoff to user_special rows.
	 */
	public void deleteOldPush(long time) {
		db.delete("user_special", "rec_time<" + time,null);
		
	}
	
	
	
	
	
	
	
	
	
	
}
