/*
 * Holds the schema and a single static SQLiteOpenHelper shared by all subclasses. open() creates
 * the helper on first use, or replaces it when called with a different application context, and
 * gives the instance a writable database; close() releases this instance's hold. The schema is
 * built once, when the file is first created: the tables in SCHEMA order, the main account row,
 * then one row per name in VERSIONS.
 */
package com.zentarel.dental.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base of every *DB class. All instances share one helper, so one connection serves every thread.
 * open() and close() are counted: the connection is closed only when no instance holds it open.
 */
public class Database {
	private static final String DATABASE_NAME = "dental.db";
	/**
	 * SQLiteOpenHelper compares this with the number stored in the file and calls onUpgrade when
	 * this one is higher.
	 */
	private static final int DATABASE_VERSION = 1;
	
	private static final String[] SCHEMA = {
		"CREATE TABLE account (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT DEFAULT '', email TEXT DEFAULT '', phone TEXT DEFAULT '', access_key TEXT DEFAULT '#', terms_agreement INTEGER DEFAULT 0, location_selected INTEGER DEFAULT 0, age_type INTEGER DEFAULT 1, location_id INTEGER DEFAULT 0, last_name TEXT DEFAULT '', device_token TEXT DEFAULT '', external_id INTEGER DEFAULT 0, push_quickfill INTEGER DEFAULT 1, push_specials INTEGER DEFAULT 1)",
		"CREATE TABLE appointment (apt_id INTEGER PRIMARY KEY AUTOINCREMENT, apt_time INTEGER DEFAULT 0, note TEXT, treatment_name TEXT, treatment_id INTEGER DEFAULT 0, account_id INTEGER DEFAULT 0)",
		"CREATE TABLE appointment_reminder (apt_reminder_id INTEGER PRIMARY KEY AUTOINCREMENT, apt_id INTEGER, name TEXT, value INTEGER, dim TEXT)",
		"CREATE TABLE reminder (reminder_id INTEGER, name TEXT, value INTEGER, dim TEXT)",
		"CREATE TABLE apt_treatment (apt_treatment_id INTEGER PRIMARY KEY AUTOINCREMENT, apt_id INTEGER DEFAULT 0, apt_time INTEGER DEFAULT 0, name TEXT, account_id INTEGER DEFAULT 0)",
		"CREATE TABLE apt_treatment_note (apt_treatment_note_id INTEGER PRIMARY KEY AUTOINCREMENT, apt_treatment_id INTEGER, name TEXT, content TEXT)",
		"CREATE TABLE treatment (treatment_id INTEGER, name TEXT)",
		"CREATE TABLE note_type (note_type_id INTEGER, value TEXT, name TEXT, priority INTEGER DEFAULT 0)",
		"CREATE TABLE treatment_note (note_id INTEGER, treatment_id INTEGER, note_type_id INTEGER, name TEXT, content TEXT)",
		"CREATE TABLE aligner (id INTEGER PRIMARY KEY AUTOINCREMENT, current_aligner INTEGER DEFAULT 0, next_change_date INTEGER DEFAULT 0, alert_time INTEGER DEFAULT 0, change_interval INTEGER DEFAULT 0, total_aligners INTEGER DEFAULT 0, account_id INTEGER DEFAULT 0, arch INTEGER DEFAULT 0, start_date INTEGER DEFAULT 0, base_date INTEGER DEFAULT 0)",
		"CREATE TABLE billing (billing_id INTEGER PRIMARY KEY AUTOINCREMENT, billing_key TEXT DEFAULT '', first_name TEXT, last_name TEXT, address TEXT, zip TEXT, phone TEXT, email TEXT, cards TEXT, last_amount TEXT, last_comments TEXT, pin INTEGER DEFAULT 0, quick_notes TEXT, plan_notes TEXT)",
		// FeedbackDB reads "select *" by position, so these four columns come first and in this order
		"CREATE TABLE feedback (feedback_id INTEGER, question TEXT, type TEXT, priority INTEGER DEFAULT 0, menu_id INTEGER DEFAULT 0)",
		"CREATE TABLE form (form_id INTEGER, name TEXT, package TEXT, source TEXT, priority INTEGER DEFAULT 0, visible INTEGER DEFAULT 0, completed INTEGER DEFAULT 0, sent INTEGER DEFAULT 0)",
		"CREATE TABLE content (value TEXT, content TEXT)",
		"CREATE TABLE appointment_settings (name TEXT, value INTEGER)",
		"CREATE TABLE facebook (id INTEGER, title TEXT, content TEXT, priority INTEGER DEFAULT 0, file_ext TEXT DEFAULT '', link TEXT DEFAULT '')",
		"CREATE TABLE special (id INTEGER, title TEXT, content TEXT, priority INTEGER DEFAULT 0, file_ext TEXT DEFAULT '')",
		"CREATE TABLE education (id INTEGER, title TEXT, content TEXT, priority INTEGER DEFAULT 0, file_ext TEXT DEFAULT '')",
		"CREATE TABLE doctor (id INTEGER, title TEXT, content TEXT, priority INTEGER DEFAULT 0, file_ext TEXT DEFAULT '')",
		"CREATE TABLE social (id INTEGER, title TEXT, content TEXT, priority INTEGER DEFAULT 0, file_ext TEXT DEFAULT '')",
		"CREATE TABLE links (id INTEGER, title TEXT, content TEXT, priority INTEGER DEFAULT 0, file_ext TEXT DEFAULT '', menu_id INTEGER DEFAULT 0)",
		"CREATE TABLE quickfill (quickfill_id INTEGER, message TEXT, rec_time INTEGER)",
		"CREATE TABLE user_special (special_id INTEGER, message TEXT, rec_time INTEGER)",
		"CREATE TABLE main_menu (name TEXT, value TEXT, priority INTEGER DEFAULT 0, type TEXT, menu_id INTEGER DEFAULT 0, content TEXT DEFAULT '', quick_access INTEGER DEFAULT 0, quick_title TEXT DEFAULT '', file_ext TEXT DEFAULT '')",
		"CREATE TABLE teeth (tooth_number INTEGER)",
		"CREATE TABLE pain_type (pain_type_id INTEGER, name TEXT, content TEXT, selected INTEGER DEFAULT 0)",
		"CREATE TABLE client (client_id INTEGER, name TEXT, support_email TEXT, emergency_email TEXT, appointment_email TEXT, emergency_phone TEXT, emergency_sms TEXT, company_name TEXT, address TEXT, city TEXT, state TEXT, zip TEXT, website TEXT, update_interval INTEGER DEFAULT 0, file_ext TEXT, hours TEXT, support_phone TEXT, display_name TEXT, type_id INTEGER DEFAULT 0, home_ext TEXT DEFAULT '', quick_pay INTEGER DEFAULT 0, pay_plan INTEGER DEFAULT 0)",
		"CREATE TABLE location (location_id INTEGER, name TEXT, content TEXT, address TEXT, city TEXT, state TEXT, zip TEXT, file_ext TEXT, priority INTEGER DEFAULT 0, appointment_email TEXT, emergency_email TEXT, support_email TEXT, support_phone TEXT, emergency_phone TEXT, sms TEXT, website TEXT)",
		"CREATE TABLE contact (contact_id INTEGER, name TEXT, title TEXT, phone TEXT, email TEXT, content TEXT, file_ext TEXT, priority INTEGER DEFAULT 0)",
		"CREATE TABLE email (email_id INTEGER, value TEXT, subject TEXT, body TEXT, priority INTEGER DEFAULT 0)",
		"CREATE TABLE version (name TEXT, value TEXT DEFAULT '')",
		"CREATE TABLE provider_state (state_code TEXT, state_name TEXT)",
		"CREATE TABLE provider (provider_id INTEGER, name TEXT, address TEXT, city TEXT, state_code TEXT, zip TEXT, phone TEXT, longitude TEXT, latitude TEXT)",
		// the main account; "#" means no dentist key yet
		"INSERT INTO account (id, access_key) VALUES (1, '#')"
	};
	
	/**
	 * The lists the server versions; updateVersions only updates rows that exist, so each is seeded.
	 */
	private static final String[] VERSIONS = { "client", "contact", "location", "menu", "special", "education", "doctor",
		"social", "links", "facebook", "feedback", "form", "content", "email", "pain_type", "treatment", "note_type",
		"treatment_note", "quickfill", "push_special", "local_update" };
	
	/**
	 * Guards helper and openCount, which are static and so shared by every instance on every
	 * thread.
	 */
	private static final Object lock = new Object();
	private static Helper helper;
	/**
	 * The number of instances currently open; it counts instances, not calls.
	 */
	private static int openCount = 0;
	
	protected SQLiteDatabase db;
	/**
	 * Named after the runtime subclass, e.g. "ClientDB" for a ClientDB instance.
	 */
	protected String tag = getClass().getSimpleName();
	private Context ctx;
	/**
	 * Whether this instance is counted in openCount; it keeps repeated open() or close() calls on
	 * one instance from counting more than once.
	 */
	private boolean opened = false;
	
	public Database(Context ctx) {
		// Keeping the application context makes instances created from different activities
		// compare equal in open(), so the helper is not rebuilt for each activity.
		this.ctx = ctx.getApplicationContext();
	}
	
	public void open() {
		synchronized (lock) {
			// A different application context, as when a new application object is created, closes
			// the old helper and starts a new one with the count reset to zero.
			if (helper == null || helper.ctx != ctx) {
				if (helper != null)
					helper.close();
				helper = new Helper(ctx);
				openCount = 0;
			}
			// getWritableDatabase reuses the helper's connection if one is open; on the first call
			// it creates the file and runs onCreate.
			db = helper.getWritableDatabase();
			// For example, two instances that each call open() twice leave openCount at 2, not 4.
			if (!opened)
				openCount++;
			opened = true;
		}
	}
	
	public void close() {
		synchronized (lock) {
			if (!opened)
				return;
			opened = false;
			// Trace: with A and B open (count 2), A.close() drops the count to 1 and keeps the
			// connection; B.close() drops it to 0 and closes the helper; a later open() reopens it
			// through getWritableDatabase.
			if (--openCount <= 0 && helper != null)
				helper.close();
		}
	}
	
	private static class Helper extends SQLiteOpenHelper {
		/**
		 * The application context this helper was built with, compared in open().
		 */
		private final Context ctx;
		
		Helper(Context ctx) {
			super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
			this.ctx = ctx;
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Statements run in array order; the INSERT at the end needs the account table to
			// exist before it runs.
			for (String sql : SCHEMA)
				db.execSQL(sql);
			// The name is bound as an argument, so each one is inserted as a literal, and every
			// row starts with value ''.
			for (String name : VERSIONS)
				db.execSQL("INSERT INTO version (name, value) VALUES (?, '')", new Object[] { name });
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
