/*
 * Reads office contacts from the contact table by position, through one shared column list; open()
 * must run first because it assigns the db field these queries use.
 */
package com.zentarel.dental.data;

import android.content.Context;
import android.database.Cursor;

import com.zentarel.dental.items.ContactItem;

import java.util.ArrayList;

public class ContactDB extends Database {
	
	/**
	 * file_ext and priority are not read; priority is used only to order getContacts.
	 */
	private static final String[] COLUMNS = { "contact_id", "name", "title", "phone", "email", "content" };
	
	public ContactDB(Context ctx) {
		super(ctx);
	}
	
	public ArrayList<ContactItem> getContacts() {
		ArrayList<ContactItem> contacts = new ArrayList<ContactItem>();
		
		Cursor c = db.query("contact", COLUMNS, null, null, null, null, "priority");
		
		if (c != null) {
			while (c.moveToNext()) {
				contacts.add(getContactItem(c));
			}
			c.close();
		}
		
		return contacts;
	}
	
	public ContactItem getContact(int contactID) {
		ContactItem contact = null;
		
		// The ID is passed as a bound string argument; no matching row gives null.
		Cursor c = db.query("contact", COLUMNS, "contact_id=?", new String[] {String.valueOf(contactID)}, null, null, null);
		
		if (c != null) {
			if (c.moveToNext())
				contact = getContactItem(c);
			c.close();
		}
		
		return contact;
	}
	
	private ContactItem getContactItem(Cursor c) {
		return new ContactItem(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5));
	}
}
