/*
 * Reads and writes the account table through the inherited db handle. Each read maps a fixed
 * 15-column projection into AccountItem by position. updateAccount either updates by id or
 * inserts, and always copies the access key and agreement to every row. deleteMember also clears
 * that account's rows in appointment and apt_treatment.
 */
package com.zentarel.dental.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zentarel.dental.items.AccountItem;

import java.util.ArrayList;

public class AccountDB extends Database {
	private final String tag = AccountDB.class.getSimpleName(); 
	
	public AccountDB(Context ctx) {
		super(ctx);
	}
	
	/**
	 * Filters on id with a limit of 1 and returns null when no row matches. The projection is read
	 * by position, so the getInt and getString indexes below must move with any change to the
	 * column list.
	 */
	public AccountItem getAccount(int ID) {
		Cursor c = null;
		AccountItem ret = null;
		
		c = db.query("account",	
				new String[] { 
						"id", 
						"name",
						"email",
						"phone",
						"access_key",
						"terms_agreement",
						"location_selected",
						"age_type",
						"location_id",
						"name",
						"last_name",
						"device_token",
						"external_id",
						"push_quickfill",
						"push_specials"
				}, "id"+"="+ID, null, null, null, null, "1");
		
		if(c != null) {
			while(c.moveToNext()) {
				// Indexes 5 and 6 hold 0 or 1 and become booleans by comparing with 1. Index 9
				// reads the second occurrence of name in the projection.
				ret = new AccountItem(
						c.getInt(0),
						c.getString(1), 
						c.getString(2), 
						c.getString(3), 
						c.getString(4), 
						c.getInt(5)==1, 
						c.getInt(6)==1,
						c.getInt(7),
						c.getInt(8),
						c.getString(9),
						c.getString(10),
						c.getString(11),
						c.getInt(12),
						c.getInt(13),
						c.getInt(14)
						);
			}
		
			c.close();
		}
		
		return ret;
	}
	
	/**
	 * Orders by id with a limit of 1, so it returns the row with the lowest id, or null on an
	 * empty table.
	 */
	public AccountItem getAccount() {
		Cursor c = null;
		AccountItem ret = null;
		
		c = db.query("account",	
				new String[] { 
						"id", 
						"name",
						"email",
						"phone",
						"access_key",
						"terms_agreement",
						"location_selected",
						"age_type",
						"location_id",
						"name",
						"last_name",
						"device_token",
						"external_id",
						"push_quickfill",
						"push_specials"
				}, null, null, null, null, "id", "1");
		
		if(c != null) {
			while(c.moveToNext()) {
				ret = new AccountItem(
						c.getInt(0),
						c.getString(1), 
						c.getString(2), 
						c.getString(3), 
						c.getString(4), 
						c.getInt(5)==1, 
						c.getInt(6)==1,
						c.getInt(7),
						c.getInt(8),
						c.getString(9),
						c.getString(10),
						c.getString(11),
						c.getInt(12),
						c.getInt(13),
						c.getInt(14)
						);		
			}
		
			c.close();
		}
		
		return ret;
	}
	
	/**
	 * Orders by name; an empty table yields an empty list, not null.
	 */
	public ArrayList<AccountItem> getAllAccounts() {
		Cursor c = null;
		ArrayList<AccountItem> list = new ArrayList<AccountItem>();
		AccountItem Item = null;
		
		c = db.query("account",	
				new String[] { 
						"id", 
						"name", 
						"email",
						"phone",
						"access_key",
						"terms_agreement",
						"location_selected",
						"age_type",
						"location_id",
						"name",
						"last_name",
						"device_token",
						"external_id",
						"push_quickfill",
						"push_specials"
				}, null, null, null, null, "name", null);
		
		if(c != null) {
			while(c.moveToNext()) {
				Item = new AccountItem(
						c.getInt(0),
						c.getString(1), 
						c.getString(2), 
						c.getString(3), 
						c.getString(4), 
						c.getInt(5)==1, 
						c.getInt(6)==1,
						c.getInt(7),
						c.getInt(8),
						c.getString(9),
						c.getString(10),
						c.getString(11),
						c.getInt(12),
						c.getInt(13),
						c.getInt(14)
						);
				list.add(Item);
			}
		
			c.close();
		}
		
		return list;
	}
	
	/**
	 * Has no where clause, so the location id is written to every account row.
	 */
	public void updateLocationID(int LocationID) {
		ContentValues vs = new ContentValues();
		vs.put("location_id", LocationID);
		db.update("account", vs, null, null);
	}
	
	/**
	 * A positive id updates that row and returns the same id. Zero or below inserts and returns
	 * the id from db.insert, cast to int. For example, id 3 rewrites row 3 and then sets key and
	 * agreement on all rows, while id 0 adds a row and returns its new id.
	 */
	public int updateAccount(AccountItem item) {
		int accID=item.getID();
		ContentValues vs = new ContentValues();
		vs.put("name", item.getName());
		vs.put("email", item.getEmail());
		vs.put("phone", item.getPhone());
		vs.put("access_key", item.getKey());
		vs.put("terms_agreement", item.getAgreement()?1:0);
		vs.put("location_selected", item.getLocationSelected()?1:0);
		vs.put("age_type", item.getAgeType());
		vs.put("last_name", item.getLastName());
		vs.put("device_token", item.getDeviceToken());
		vs.put("external_id", item.getExternalID());
		vs.put("push_quickfill", item.pushQuickfill);
		vs.put("push_specials", item.pushSpecials);
		
		if(item.getID() > 0) { 
			db.update("account", vs, "id" + "=" + accID, null);
			// key and agreement are shared by every account
			ContentValues vs2 = new ContentValues();
			vs2.put("access_key", item.getKey());
			vs2.put("terms_agreement", item.getAgreement()?1:0);
			db.update("account", vs2, null, null);
		} else {
			accID = (int) db.insert("account", null, vs);
		}
		
		return accID;
	}
	
	/**
	 * Deletes the account row and every appointment and apt_treatment row whose account_id
	 * matches.
	 */
	public void deleteMember(int accountID){
		db.delete("account", "id"+"="+accountID, null);
		db.delete("appointment", "account_id" +"="+accountID, null);
		db.delete("apt_treatment", "account_id" +"="+accountID, null);
	}
	
	/**
	 * Uses the same count query as count() and is true once at least one row exists.
	 */
	public boolean hasAccount() {
		Cursor c = null;
		int num = 0;
		
		c = db.rawQuery("select count(*) from account", null);
		
		if(c != null) {
			// The count query yields a single row. If the cursor is null, num stays 0.
			while(c.moveToNext()) 
				num = c.getInt(0);
			
			c.close();
		}
		
		return num > 0;
	}
	
	public int count() {
		Cursor c = null;
		int num = 0;
		
		c = db.rawQuery("select count(*) from account", null);
		
		if(c != null) {
			while(c.moveToNext()) 
				num = c.getInt(0);
			
			c.close();
		}
		
		return num;
	}
}
