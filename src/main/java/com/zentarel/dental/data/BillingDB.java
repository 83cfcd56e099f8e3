/*
 * Keeps billing details in the billing table, used as a single record. getBilling reads the first
 * row into a BillingItem. saveBilling decides between update and insert from the item's billingID.
 */
package com.zentarel.dental.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zentarel.dental.items.BillingItem;

public class BillingDB extends Database {
	public BillingDB(Context ctx) {
		super(ctx);
	}
	
	/**
	 * Never returns null: with no row, or a null cursor, the caller gets a BillingItem with
	 * default fields. The limit of 1 means only the first row is read.
	 */
	public BillingItem getBilling() {
		Cursor c = null;
		BillingItem ret = new BillingItem();
		
		c = db.query("billing",	
				new String[] { 
						"billing_id", 
						"billing_key", 
						"first_name",
						"last_name",
						"address",
						"zip",
						"phone",
						"email",
						"cards",
						"last_amount",
						"last_comments",
						"pin",
						"quick_notes",
						"plan_notes"
				}, null, null, null, null, null, "1");
		
		if(c != null) {
			ret = new BillingItem();
			while(c.moveToNext()) {
				ret.billingID = c.getInt(0);
				ret.billingKey = c.getString(1);
				ret.firstName = c.getString(2);
				ret.lastName = c.getString(3);
				ret.address = c.getString(4);
				ret.zip = c.getString(5);
				ret.phone = c.getString(6);
				ret.email = c.getString(7);
				ret.cards = c.getString(8);
				ret.lastAmount = c.getString(9);
				ret.lastComments = c.getString(10);
				ret.pin = c.getInt(11);
				ret.quickNotes = c.getString(12);
				ret.planNotes = c.getString(13);
			}
		
			c.close();
		}
		
		return ret;
	}
	
	/**
	 * A positive billingID updates that row and returns the same id. Zero or below inserts and
	 * returns the id from db.insert. The item's own billingID is not changed, so callers must keep
	 * the return value to update that record later.
	 */
	public long saveBilling(BillingItem item) {
		long retID = item.billingID;

		ContentValues vs = new ContentValues();
		vs.put("billing_key", item.billingKey);
		vs.put("first_name", item.firstName);
		vs.put("last_name", item.lastName);
		vs.put("address", item.address);
		vs.put("zip", item.zip);
		vs.put("phone", item.phone);
		vs.put("email", item.email);
		vs.put("cards", item.cards);
		vs.put("last_amount", item.lastAmount);
		vs.put("last_comments", item.lastComments);
		vs.put("pin", item.pin);
		vs.put("quick_notes", item.quickNotes);
		vs.put("plan_notes", item.planNotes);
		
		if(item.billingID > 0)
			db.update("billing", vs, "billing_id" + "=" + item.billingID, null);
		else
			retID = db.insert("billing", null, vs);
		
		return retID;
	}

}
