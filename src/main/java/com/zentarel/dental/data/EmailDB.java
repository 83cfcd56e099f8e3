package com.zentarel.dental.data;

import android.content.Context;
import android.database.Cursor;

import com.zentarel.dental.items.EmailItem;

import java.util.ArrayList;

/**
 * The practice's e-mail templates. The row whose value is "recommend" is the referral template;
 * the others are the subjects offered when writing to the office.
 */
public class EmailDB extends Database {
	
	private static final String RECOMMEND = "recommend";
	private static final String[] COLUMNS = { "subject", "body" };
	
	public EmailDB(Context ctx) {
		super(ctx);
	}
	
	public ArrayList<EmailItem> getSubjects() {
		ArrayList<EmailItem> emails = new ArrayList<EmailItem>();
		
		Cursor c = db.query("email", COLUMNS, "value!=?", new String[] {RECOMMEND}, null, null, "priority");
		
		if (c != null) {
			while (c.moveToNext()) {
				emails.add(getEmailItem(c));
			}
			c.close();
		}
		
		return emails;
	}
	
	public EmailItem getRecommend() {
		EmailItem email = null;
		
		Cursor c = db.query("email", COLUMNS, "value=?", new String[] {RECOMMEND}, null, null, "priority");
		
		if (c != null) {
			if (c.moveToNext())
				email = getEmailItem(c);
			c.close();
		}
		
		return email;
	}
	
	private EmailItem getEmailItem(Cursor c) {
		return new EmailItem(c.getString(0), c.getString(1));
	}
}
