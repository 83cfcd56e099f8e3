/*
 * Copies server data, already parsed as JSON, into local tables through the db handle and tag that
 * UpdateDB inherits from Database. Most methods take an array and run the same steps: delete every
 * row of one table, then walk the array, map named JSON keys onto column names in a ContentValues,
 * and insert one row per record. A record that lacks a key, or holds a non-numeric value for an
 * int column, throws JSONException. That record is logged and skipped, and the remaining records
 * are still inserted. updateClient takes a single object and deletes only when asked, and
 * updateVersions rewrites existing version rows by name instead of replacing the table.
 */
package com.zentarel.dental.data;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The db and tag used by every method below are not declared here; they come from Database.
 */
public class UpdateDB extends Database {

	private Context context;

	public UpdateDB(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * With clear false the existing client rows are kept and this record is added alongside them.
	 * Every key is read before the insert, so a missing key or a non-numeric ClientID,
	 * UpdateInterval or PracticeTypeID throws and no row is inserted. With clear true the delete
	 * runs only after every key was read, so such a record leaves the stored rows as they were.
	 */
	public void updateClient(JSONObject client, boolean clear) {
		Log.d(tag, "updating client");
		try {

			ContentValues values = new ContentValues();
			values.put("client_id", client.getInt("ClientID"));
			values.put("name", client.getString("Name"));
			values.put("support_email", client.getString("SupportEmail"));
			values.put("emergency_email", client.getString("EmergencyEmail"));
			values.put("appointment_email", client.getString("AppointmentEmail"));
			values.put("emergency_phone", client.getString("EmergencyPhone"));

			// EmergencySms is read here for the log before it is put below, so a missing key
			// throws at this point; either way the whole client record is dropped, as the method
			// comment says.
			Log.d(tag, "UpdateDB Client SMS " + client.getString("EmergencySms"));

			values.put("emergency_sms", client.getString("EmergencySms"));
			values.put("company_name", client.getString("CompanyName"));
			values.put("address", client.getString("Address"));
			values.put("city", client.getString("City"));
			values.put("state", client.getString("State"));
			values.put("zip", client.getString("Zip"));
			values.put("website", client.getString("Website"));
			values.put("update_interval", client.getInt("UpdateInterval"));
			values.put("file_ext", client.getString("LogoExt"));
			values.put("hours", client.getString("Hours"));
			values.put("support_phone", client.getString("SupportPhone"));
			values.put("display_name", client.getString("DisplayName"));
			values.put("type_id", client.getInt("PracticeTypeID"));
			values.put("home_ext", client.getString("HomeExt"));

			values.put("quick_pay", client.getString("QuickPayEnabled"));
			values.put("pay_plan", client.getString("PayPlanEnabled"));

			// Only reached when every key above was present and the three numeric fields parsed.
			// clear old
			if (clear)
				db.delete("client", null, null);
			db.insert("client", null, values);
		} catch (JSONException ex) {
			Log.d(tag, ex.toString());
		}
	}

	public void updateFeedback(JSONArray feedback, String table) {
		// The delete runs before the loop and outside the try, so the table is emptied even when
		// the array is empty or every record fails; an empty array leaves an empty table.
		db.delete(table, null, null);
		Log.d(tag, "updating " + table);
		JSONObject feedbackContent;
		for (int i = 0; i < feedback.length(); i++) {
			try {
				// getJSONObject throws when element i is not an object, and the catch below turns
				// that into one skipped row while the loop goes on to i+1.
				feedbackContent = feedback.getJSONObject(i);
				ContentValues values = new ContentValues();
				values.put("feedback_id", feedbackContent.getInt("FeedbackID"));
				values.put("question", feedbackContent.getString("Question"));
				values.put("type", feedbackContent.getString("Type"));
				values.put("priority", feedbackContent.getString("Priority"));
				values.put("menu_id", feedbackContent.getString("MenuID"));

				db.insert(table, null, values);
			} catch (JSONException ex) {
				Log.d(tag, ex.toString());
			}
		}
	}

	/**
	 * Specials records are keyed by SpecialID.
	 */
	public void updateSpecials(JSONArray specials, String table) {
		// The whole table is replaced on each call; with three records where the second lacks
		// ImageExt, rows for the first and third are stored and the second is only logged.
		db.delete(table, null, null);
		Log.d(tag, "updating " + table);
		JSONObject specialsContent;
		for (int i = 0; i < specials.length(); i++) {
			try {
				specialsContent = specials.getJSONObject(i);
				ContentValues values = new ContentValues();
				values.put("id", specialsContent.getInt("SpecialID"));
				values.put("title", specialsContent.getString("Title"));
				values.put("content", specialsContent.getString("Content"));
				values.put("priority", specialsContent.getString("Priority"));
				values.put("file_ext", specialsContent.getString("ImageExt"));

				db.insert(table, null, values);
			} catch (JSONException ex) {
				Log.d(tag, ex.toString());
			}
		}
	}

	/**
	 * Links read the same SpecialID, Title, Content, Priority and ImageExt keys as specials, plus
	 * MenuID, so a link record without MenuID is dropped even if the rest is complete.
	 */
	public void updateLinks(JSONArray links, String table) {
		db.delete(table, null, null);
		Log.d(tag, "updating " + table);
		JSONObject specialsContent;
		for (int i = 0; i < links.length(); i++) {
			try {
				specialsContent = links.getJSONObject(i);
				ContentValues values = new ContentValues();
				values.put("id", specialsContent.getInt("SpecialID"));
				values.put("title", specialsContent.getString("Title"));
				values.put("content", specialsContent.getString("Content"));
				values.put("priority", specialsContent.getString("Priority"));
				values.put("file_ext", specialsContent.getString("ImageExt"));
				values.put("menu_id", specialsContent.getString("MenuID"));

				db.insert(table, null, values);
			} catch (JSONException ex) {
				Log.d(tag, "Error in updateLinks: " + ex.toString());
			}
		}
	}

	/**
	 * Posts read the specials keys plus Link; a post missing Link, or with a non-numeric
	 * SpecialID, is logged and left out.
	 */
	public void updateFacebook(JSONArray posts, String table) {
		db.delete(table, null, null);
		Log.d(tag, "updating " + table);
		JSONObject specialsContent;
		for (int i = 0; i < posts.length(); i++) {
			try {
				specialsContent = posts.getJSONObject(i);
				ContentValues values = new ContentValues();
				values.put("id", specialsContent.getInt("SpecialID"));
				values.put("title", specialsContent.getString("Title"));
				values.put("content", specialsContent.getString("Content"));
				values.put("priority", specialsContent.getString("Priority"));
				values.put("file_ext", specialsContent.getString("ImageExt"));
				values.put("link", specialsContent.getString("Link"));

				db.insert(table, null, values);
			} catch (JSONException ex) {
				Log.d(tag, ex.toString());
			}
		}
	}

	public void updateContacts(JSONArray contacts) {
		// Contacts are replaced wholesale like the other lists; ContactID is the only field read
		// with getInt, so it is the only one that fails on a non-numeric value.
		db.delete("contact", null, null);

		Log.d(tag, "updating contacts");
		for (int i = 0; i < contacts.length(); i++) {
			try {
				JSONObject record = contacts.getJSONObject(i);

				ContentValues values = new ContentValues();
				values.put("contact_id", record.getInt("ContactID"));
				values.put("name", record.getString("Name"));
				values.put("title", record.getString("Title"));
				values.put("phone", record.getString("Phone"));
				values.put("email", record.getString("Email"));
				values.put("content", record.getString("Content"));
				values.put("file_ext", record.getString("ImageExt"));
				values.put("priority", record.getString("Priority"));

				db.insert("contact", null, values);
			} catch (JSONException ex) {
				Log.d(tag, ex.toString());
			}
		}
	}

	public void updateLocations(JSONArray locations) {
		// The location table is cleared first, so locations absent from this array disappear
		// locally.
		db.delete("location", null, null);

		Log.d(tag, "updating locations");
		for (int i = 0; i < locations.length(); i++) {
			try {
				JSONObject record = locations.getJSONObject(i);

				ContentValues values = new ContentValues();
				values.put("location_id", record.getInt("LocationID"));
				values.put("name", record.getString("Name"));
				values.put("content", record.getString("Content"));
				values.put("address", record.getString("Address"));
				values.put("city", record.getString("City"));
				values.put("state", record.getString("State"));
				values.put("zip", record.getString("Zip"));
				values.put("file_ext", record.getString("ImageExt"));
				values.put("priority", record.getString("Priority"));

				values.put("appointment_email", record.getString("AppointmentEmail"));
				values.put("emergency_email", record.getString("EmergencyEmail"));
				values.put("support_email", record.getString("SupportEmail"));
				values.put("support_phone", record.getString("SupportPhone"));
				values.put("emergency_phone", record.getString("EmergencyPhone"));
				values.put("sms", record.getString("SMS"));
				values.put("website", record.getString("Website"));

				// rowId is whatever insert returns, and it is logged next to the SMS value.
				long rowId = db.insert("location", null, values);

				// SMS was already read for the put above, so this second read sees the same value
				// and cannot throw a new error for this record.
				Log.d(tag, "UpdateDB LocID: " + rowId + " SMS: " + record.getString("SMS"));
			} catch (JSONException ex) {
				Log.d(tag, ex.toString());
			}
		}
	}

	public void updateContent(JSONArray contentList) {
		// Content rows carry no id column, only value and content pairs, and each record becomes
		// its own row; unlike the other methods, this one logs nothing before the loop.
		db.delete("content", null, null);
		for (int i = 0; i < contentList.length(); i++) {
			try {
				JSONObject record = contentList.getJSONObject(i);

				ContentValues values = new ContentValues();
				values.put("value", record.getString("ContentValue"));
				values.put("content", record.getString("Content"));
				db.insert("content", null, values);
			} catch (JSONException ex) {
				Log.d(tag, ex.toString());
			}
		}
	}

	public void updateMenu(JSONArray menuList) {
		db.delete("main_menu", null, null);
		Log.d(tag, "updating main menu");
		for (int i = 0; i < menuList.length(); i++) {
			try {
				JSONObject record = menuList.getJSONObject(i);

				ContentValues values = new ContentValues();
				values.put("name", record.getString("Name"));
				values.put("value", record.getString("Value"));
				// Priority is read with getInt here, unlike most tables where it is a string, so
				// "Priority":3 is stored as an integer while "Priority":"high" makes the whole
				// menu item fail and be skipped.
				values.put("priority", record.getInt("Priority"));
				// The JSON key Category fills the column named type.
				values.put("type", record.getString("Category"));
				values.put("menu_id", record.getString("MenuID"));
				values.put("content", record.getString("Content"));
				values.put("quick_access", record.getString("QuickAccess"));
				values.put("quick_title", record.getString("QuickTitle"));

				Log.d(tag, "UpdateDB Name: " + record.getString("Name"));

				db.insert("main_menu", null, values);
			} catch (JSONException ex) {
				Log.d(tag, ex.toString());
			}
		}
	}

	public void updateEmails(JSONArray emails) {
		// The email table is rebuilt from the array; EmailID must be numeric or that record is
		// dropped.
		db.delete("email", null, null);
		Log.d(tag, "updating emails");
		for (int i = 0; i < emails.length(); i++) {
			try {
				JSONObject record = emails.getJSONObject(i);

				ContentValues values = new ContentValues();
				values.put("email_id", record.getInt("EmailID"));
				values.put("value", record.getString("Value"));
				values.put("subject", record.getString("Subject"));
				values.put("body", record.getString("Body"));
				values.put("priority", record.getString("Priority"));

				db.insert("email", null, values);
			} catch (JSONException ex) {
				Log.d(tag, ex.toString());
			}
		}
	}

	public void updatePainTypes(JSONArray painTypes) {
		// Pain types are replaced wholesale; a record needs a numeric PainTypeID plus Name and
		// Content to be stored.
		db.delete("pain_type", null, null);
		Log.d(tag, "updating pains");
		for (int i = 0; i < painTypes.length(); i++) {
			try {
				JSONObject record = painTypes.getJSONObject(i);

				ContentValues values = new ContentValues();
				values.put("pain_type_id", record.getInt("PainTypeID"));
				values.put("name", record.getString("Name"));
				values.put("content", record.getString("Content"));

				db.insert("pain_type", null, values);
			} catch (JSONException ex) {
				Log.d(tag, ex.toString());
			}
		}
	}

	public void updateTreatments(JSONArray treatments) {
		// Only the numeric TreatmentID and Name are kept per treatment.
		db.delete("treatment", null, null);
		Log.d(tag, "updating treatments");
		for (int i = 0; i < treatments.length(); i++) {
			try {
				JSONObject record = treatments.getJSONObject(i);

				ContentValues values = new ContentValues();
				values.put("treatment_id", record.getInt("TreatmentID"));
				values.put("name", record.getString("Name"));

				db.insert("treatment", null, values);
			} catch (JSONException ex) {
				Log.d(tag, ex.toString());
			}
		}
	}

	public void updateNoteTypes(JSONArray types) {
		// Both NoteTypeID and Priority go through getInt, so a non-numeric value in either drops
		// that note type.
		db.delete("note_type", null, null);
		Log.d(tag, "updating note_types");
		for (int i = 0; i < types.length(); i++) {
			try {
				JSONObject record = types.getJSONObject(i);

				ContentValues values = new ContentValues();
				values.put("note_type_id", record.getInt("NoteTypeID"));
				values.put("value", record.getString("Value"));
				values.put("name", record.getString("Name"));
				values.put("priority", record.getInt("Priority"));

				db.insert("note_type", null, values);
			} catch (JSONException ex) {
				Log.d(tag, ex.toString());
			}
		}
	}

	public void updateTreatmentNotes(JSONArray notes) {
		// The three ids are all read with getInt; nothing here checks that treatment_id or
		// note_type_id match rows stored by updateTreatments or updateNoteTypes.
		db.delete("treatment_note", null, null);
		Log.d(tag, "updating treatment_notes");
		for (int i = 0; i < notes.length(); i++) {
			try {
				JSONObject record = notes.getJSONObject(i);

				ContentValues values = new ContentValues();
				values.put("note_id", record.getInt("NoteID"));
				values.put("treatment_id", record.getInt("TreatmentID"));
				values.put("note_type_id", record.getInt("NoteTypeID"));
				values.put("name", record.getString("Name"));
				values.put("content", record.getString("Content"));

				db.insert("treatment_note", null, values);
			} catch (JSONException ex) {
				Log.d(tag, ex.toString());
			}
		}
	}

	public void updateStates(JSONArray states) {
		// States have no numeric field, so only a missing key or a non-object element drops a row.
		db.delete("provider_state", null, null);

		Log.d(tag, "updating states");
		for (int i = 0; i < states.length(); i++) {
			try {
				JSONObject record = states.getJSONObject(i);

				ContentValues values = new ContentValues();
				values.put("state_code", record.getString("StateCode"));
				values.put("state_name", record.getString("StateName"));

				db.insert("provider_state", null, values);
			} catch (JSONException ex) {
				Log.d(tag, ex.toString());
			}
		}
	}

	public void updateProviders(JSONArray providers) {
		db.delete("provider", null, null);

		Log.d(tag, "updating providers");
		for (int i = 0; i < providers.length(); i++) {
			try {
				JSONObject record = providers.getJSONObject(i);

				ContentValues values = new ContentValues();
				values.put("provider_id", record.getInt("ProviderID"));
				values.put("name", record.getString("Name"));
				values.put("address", record.getString("Address"));
				values.put("city", record.getString("City"));
				values.put("state_code", record.getString("StateCode"));
				values.put("zip", record.getString("Zip"));
				values.put("phone", record.getString("Phone"));
				// Longitude and latitude are stored as the strings received; no numeric parsing
				// happens, so a malformed coordinate is not rejected here.
				values.put("longitude", record.getString("Longitude"));
				values.put("latitude", record.getString("Latitude"));

				db.insert("provider", null, values);
			} catch (JSONException ex) {
				Log.d(tag, ex.toString());
			}
		}
	}

	public void updateReminders(JSONArray reminders) {
		db.delete("reminder", null, null);

		Log.d(tag, "updating reminders");
		for (int i = 0; i < reminders.length(); i++) {
			try {
				JSONObject record = reminders.getJSONObject(i);

				ContentValues values = new ContentValues();
				// Value is read as an int and Dim as a string, so a reminder with a non-numeric
				// Value is skipped.
				values.put("reminder_id", record.getInt("ReminderID"));
				values.put("name", record.getString("Name"));
				values.put("value", record.getInt("Value"));
				values.put("dim", record.getString("Dim"));

				db.insert("reminder", null, values);
			} catch (JSONException ex) {
				Log.d(tag, ex.toString());
			}
		}
	}

	public void updateForms(JSONArray formList) {
		// The form table is cleared, then refilled with one row per valid record; Visible and
		// Priority are kept as strings.
		db.delete("form", null, null);
		Log.d(tag, "updating formList");
		for (int i = 0; i < formList.length(); i++) {
			try {
				JSONObject info = formList.getJSONObject(i);

				ContentValues values = new ContentValues();
				values.put("form_id", info.getInt("FormID"));
				values.put("name", info.getString("Name"));
				values.put("package", info.getString("Package"));
				values.put("source", info.getString("Source"));
				values.put("priority", info.getString("Priority"));
				values.put("visible", info.getString("Visible"));
				db.insert("form", null, values);

			} catch (JSONException ex) {
				Log.d(tag, "Updating FormList Exception: " + ex.toString());
			}
		}
	}

	public void updateVersions(JSONObject versions) {
		// Walks every key of the object, and no order of keys is relied on, since each key touches
		// only the rows with its own name.
		Iterator keys = versions.keys();
		Log.d(tag, "updating versions");
		while (keys.hasNext()) {
			String key = keys.next().toString();
			try {
				ContentValues values = new ContentValues();
				// A value that getString cannot return throws for that key alone; the catch logs
				// it and the loop moves to the next key.
				values.put("value", versions.getString(key));
				// This updates rows whose name equals the key and never inserts, so a key with no
				// matching row changes nothing, and rows whose names are absent from the object
				// keep their old values; for example {"menu":"5"} sets value to "5" only on the
				// row named menu.
				db.update("version", values, "name=?",
						new String[] { key });
			} catch (JSONException ex) {
				Log.d(tag, ex.toString());
			}
		}
	}

}
