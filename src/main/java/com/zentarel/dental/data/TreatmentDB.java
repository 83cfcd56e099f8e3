/*
 * Stores per-account appointment treatments in "apt_treatment" and their free-text notes in
 * "apt_treatment_note". It also reads a catalogue of treatments with typed notes from "treatment",
 * "treatment_note" and "note_type". Every read runs a query on the inherited db handle, copies
 * each cursor row into an item object and closes the cursor. Both bulk deletes first select their
 * rows and then remove each one through deleteAptTreatment, which clears the notes before the
 * treatment row. Several readers attach notes by calling getAptTreatmentNotes once per treatment
 * row.
 */
package com.zentarel.dental.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zentarel.dental.items.AptTreatmentItem;
import com.zentarel.dental.items.AptTreatmentNote;
import com.zentarel.dental.items.TreatmentItem;
import com.zentarel.dental.items.TreatmentNote;

import java.util.ArrayList;

public class TreatmentDB extends Database {
	
	private final String tag = TreatmentDB.class.getSimpleName();
	
	public TreatmentDB(Context ctx) {
		super(ctx);
	}
	
	/**
	 * Stores apt_time as 0 and sets no apt_id. Because getAptTreatmentsByTime requires apt_time >
	 * 0, it never returns such rows, and deleteOldAptTreatments leaves them in place.
	 */
	public long addAptTreatment(int accountID, String name) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("apt_time", 0);
 		cv.put("account_id", accountID);
 		return db.insert("apt_treatment", null, cv);
	}

	/**
	 * Returns the new row ID, or -1 if the insert fails.
	 */
	public long addAptTreatment(int accountID, String name, int treatmentTime, int aptID) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("apt_time", treatmentTime);
		cv.put("apt_id", aptID);
 		cv.put("account_id", accountID);
 		return db.insert("apt_treatment", null, cv);
	}
	
	/**
	 * Deletes each of the account's treatments whose apt_time is above 0 and below datetime, one
	 * by one, so their notes go with them. For example, datetime 500 removes rows timed 1 to 499
	 * but keeps rows timed 0 or 500.
	 */
	public void deleteOldAptTreatments(int accountID, int datetime) {
 		ArrayList<AptTreatmentItem> tList = getAptTreatmentsByTime(accountID, datetime);
 		for (int i = 0; i < tList.size(); i++) {
 			AptTreatmentItem ati = tList.get(i);
 			deleteAptTreatment(ati.getAptTreatmentID());
 		}
 	}
	
	/**
	 * Removes at most one treatment, because getAptTreatmentsByApt yields a single item even when
	 * several rows share the appointment.
	 */
	public void deleteAptTreatmentByApt(int aptID) {
		AptTreatmentItem ati = getAptTreatmentsByApt(aptID);
		if (ati != null) {
			deleteAptTreatment(ati.getAptTreatmentID());
		}
	}
	
	/**
	 * Notes are deleted first so that no note row is left pointing at a removed treatment.
	 */
	public void deleteAptTreatment(int aptTreatmentID) {
 		db.delete("apt_treatment_note", "apt_treatment_id" + "=" + aptTreatmentID, null);
 		db.delete("apt_treatment", "apt_treatment_id" + "=" + aptTreatmentID, null);
 	}
	
	/**
	 * The loop overwrites rTreatment on each row, so with several matches the last one in name
	 * order is returned. Returns null when nothing matches.
	 */
	public AptTreatmentItem getAptTreatmentsByApt(int aptID) {
		Cursor cu = null;
		AptTreatmentItem rTreatment = null;
		cu = db.query("apt_treatment", new String[] {
			"apt_treatment_id",
			"apt_id",
			"apt_time",
			"name",
			"account_id"
		},
			"apt_id" + "=" + aptID, null, null, null, "name");
		if (cu != null) { 
			while (cu.moveToNext()) {
				rTreatment = new AptTreatmentItem(cu.getInt(0), cu.getInt(1), cu.getInt(2), cu.getString(3), cu.getInt(4));
			}
			cu.close();
		}
		return rTreatment;
	}
	
 	/**
 	 * Returns all of the account's treatments sorted by name, including those with apt_time 0.
 	 */
 	public ArrayList<AptTreatmentItem> getAptTreatments(int accountID) {
 		Cursor cu = null;
 		cu = db.query("apt_treatment", new String[] {
 			"apt_treatment_id",
 			"apt_id",
 			"apt_time",
 			"name",
 			"account_id"
 		},
 			"account_id" + "=" + accountID, null, null, null, "name");
 		ArrayList<AptTreatmentItem> rList = new ArrayList<AptTreatmentItem>();
 		if (cu != null) { 
 			while (cu.moveToNext()) {
 				rList.add(new AptTreatmentItem(cu.getInt(0), cu.getInt(1), cu.getInt(2), cu.getString(3), cu.getInt(4)));
 			}
 			cu.close();
 		}
 		return rList;
 	}
 	
 	/**
 	 * Both bounds are strict and rows come back oldest first. For example, treatmentTime 100
 	 * matches apt_time values from 1 to 99.
 	 */
 	public ArrayList<AptTreatmentItem> getAptTreatmentsByTime(int accountID, int treatmentTime) {
 		Cursor cu = null;
 		cu = db.query("apt_treatment", new String[] {
 			"apt_treatment_id",
			"apt_id",
			"apt_time",
 			"name",
 			"account_id"
 		},
 			"account_id" + "=" + accountID + " and " + "apt_time" + "<" + treatmentTime + " and " + "apt_time" + ">0", null, null, null, "apt_time");
 		ArrayList<AptTreatmentItem> rList = new ArrayList<AptTreatmentItem>();
 		if (cu != null) { 
 			while (cu.moveToNext()) {
 				rList.add(new AptTreatmentItem(cu.getInt(0), cu.getInt(1), cu.getInt(2), cu.getString(3), cu.getInt(4)));
 			}
 			cu.close();
 		}
 		return rList;
 	}
 	
 	/**
 	 * There is no lower bound, so this returns past and time-0 treatments along with those due
 	 * within the next week. Results are newest first, each with its notes.
 	 */
 	public ArrayList<AptTreatmentItem> getAptTreatmentsAndNotes(int accountID, int currentTime) {
 		Cursor cu = null;
 		// 7*24*60*60 = 604800, one week counted in seconds; for example, currentTime 1000 gives
 		// endTime 605800.
 		int endTime = currentTime + 7*24*60*60; // Plus 1 week
 		cu = db.query("apt_treatment", new String[] {
 			"apt_treatment_id",
 			"apt_id",
 			"apt_time",
 			"name",
 			"account_id"
 		},
 			"account_id" + "=" + accountID + " and " + "apt_time" + "<" + endTime, null, null, null, "apt_time" + " desc");
 		ArrayList<AptTreatmentItem> rList = new ArrayList<AptTreatmentItem>();
 		if (cu != null) { 
 			while (cu.moveToNext()) {
 				// Each row triggers a separate note query while this cursor is still open.
 				int treatmentID = cu.getInt(0);
 				rList.add(new AptTreatmentItem(
 					treatmentID,
 					cu.getInt(1),
 					cu.getInt(2),
 					cu.getString(3),
 					getAptTreatmentNotes(treatmentID),
 					cu.getInt(4)
 				));
 			}
 			cu.close();
 		}
 		return rList;
 	}
 	
 	/**
 	 * Although it returns a list, this filters on a single appointment ID. It builds the same item
 	 * shape as getAptTreatmentsAndNotes, with no time window.
 	 */
 	public ArrayList<AptTreatmentItem> getAptTreatmentAndNotes(int aptID) {
 		Cursor cu = null;
 		cu = db.query("apt_treatment", new String[] {
 			"apt_treatment_id",
 			"apt_id",
 			"apt_time",
 			"name",
 			"account_id"
 		},
 			"apt_id" + "=" + aptID, null, null, null, "apt_time" + " desc");
 		ArrayList<AptTreatmentItem> rList = new ArrayList<AptTreatmentItem>();
 		if (cu != null) { 
 			while (cu.moveToNext()) {
 				int treatmentID = cu.getInt(0);
 				rList.add(new AptTreatmentItem(
 					treatmentID,
 					cu.getInt(1),
 					cu.getInt(2),
 					cu.getString(3),
 					getAptTreatmentNotes(treatmentID),
 					cu.getInt(4)
 				));
 			}
 			cu.close();
 		}
 		return rList;
 	}
 	
 	/**
 	 * Only the name changes; time, appointment and account stay as stored.
 	 */
 	public void updateTreatment(int treatmentID, String name) {
 		ContentValues cv = new ContentValues();
		cv.put("name", name);
 		db.update("apt_treatment", cv, "apt_treatment_id" + "=" + treatmentID, null);
 	}
	
 	/**
 	 * The row ID from insert is narrowed to int, and -1 still signals a failed insert.
 	 */
 	public int addAptTreatmentNote(int aptTreatmentID, String name, String content) {
		ContentValues cv = new ContentValues();
		cv.put("apt_treatment_id", aptTreatmentID);
		cv.put("name", name);
		cv.put("content", content);
		return (int) db.insert("apt_treatment_note", null, cv);
 	}

 	public void deleteAptTreatmentNote(int aptTreatmentNoteID) {
		db.delete("apt_treatment_note", "apt_treatment_note_id" + "=" + aptTreatmentNoteID, null);
 	}
 	
 	/**
 	 * Returns null when no note has this ID.
 	 */
 	public AptTreatmentNote getAptTreatmentNote(int treatmentNoteID) {
		Cursor cu = null;
		AptTreatmentNote note = null;
		cu = db.query("apt_treatment_note", new String[] {
			"apt_treatment_note_id",
			"apt_treatment_id",
			"name",
			"content"
		},
			"apt_treatment_note_id" + "=" + treatmentNoteID, null, null, null, null);
		if (cu != null) {
			while (cu.moveToNext()) {
				note = new AptTreatmentNote(cu.getInt(0), cu.getInt(1), cu.getString(2), cu.getString(3));
			}
			cu.close();
		}
 		return note;
 	}
 	
 	/**
 	 * Sorting on apt_treatment_id, which is also the filter column, makes every row tie, so SQLite
 	 * decides the order of the notes.
 	 */
 	public ArrayList<AptTreatmentNote> getAptTreatmentNotes(int aptTreatmentID) {
		Cursor cu = null;
		ArrayList<AptTreatmentNote> notes = new ArrayList<AptTreatmentNote>();
		cu = db.query("apt_treatment_note", new String[] {
			"apt_treatment_note_id",
			"apt_treatment_id",
			"name",
			"content"
		},
			"apt_treatment_id" + "=" + aptTreatmentID, null, null, null, "apt_treatment_id");
		if (cu != null) {
			while (cu.moveToNext()) {
				notes.add(new AptTreatmentNote(cu.getInt(0), cu.getInt(1), cu.getString(2), cu.getString(3)));
			}
			cu.close();
		}
 		return notes;
 	}

 	public void updateAptTreatmentNote(int treatmentNoteID, String name, String content) {
 		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("content", content);
 		db.update("apt_treatment_note", cv, "apt_treatment_note_id" + "=" + treatmentNoteID, null);
 	}
 	
 	public ArrayList<TreatmentItem> getTreatments() {
 		Cursor cu = null;
 		cu = db.query("treatment", new String[] {
 			"treatment_id",
 			"name"
 		},
 			null, null, null, null, "name");
 		ArrayList<TreatmentItem> rList = new ArrayList<TreatmentItem>();
 		if (cu != null) {
 			while (cu.moveToNext()) {
 				 rList.add(new TreatmentItem(cu.getInt(0), cu.getString(1)));
 			}
 			cu.close();
 		}
 		return rList;
 	}
 	
	/**
	 * Picks the type-1 note for the treatment. The where condition on note_type keeps only rows
	 * with a matching type. When none is found, it returns a placeholder with zero IDs and empty
	 * strings. The type name is passed as empty even though the query selects it.
	 */
	public TreatmentNote getAptNote(int treatmentID) {
		String sql = "select treatment_note.note_id, " 
			+ "treatment_note.treatment_id, " 
			+ "treatment_note.note_type_id, " 
			+ "note_type.name, " 
			+ "treatment_note.content" 
			+ " from treatment_note"
			+ " left join note_type on note_type.note_type_id" 
			+ "=treatment_note.note_type_id where note_type" 
			+ ".note_type_id=1 and treatment_note.treatment_id=" + treatmentID;
		Cursor cu = db.rawQuery(sql, null);
 		TreatmentNote rNote = new TreatmentNote(0, 0, 0, "", "");
 		if (cu != null) {
 			while (cu.moveToNext()) {
 				rNote = new TreatmentNote(cu.getInt(0), cu.getInt(1), cu.getInt(2), "", cu.getString(4));
 			}
 			cu.close();
 		}
 		return rNote;
 	}
 	
 	/**
 	 * Keeps note types below 6, ordered by note_type.priority. Rows with no matching note_type get
 	 * a null priority, which SQLite sorts first in ascending order.
 	 */
 	public ArrayList<TreatmentNote> getCareNotes(int treatmentID) {
 		String sql = "select treatment_note.note_id, " 
 			+ "treatment_note.treatment_id, " 
 			+ "treatment_note.note_type_id, " 
 			+ "note_type.name, " 
 			+ "treatment_note.content" 
 			+ " from treatment_note"
 			+ " left join note_type on note_type.note_type_id" 
 			+ "=treatment_note.note_type_id where treatment_note" 
 			+ ".note_type_id < 6 and treatment_note.treatment_id" 
 			+ "=" + treatmentID + " order by note_type.priority";
 		Cursor cu = db.rawQuery(sql, null);
 		ArrayList<TreatmentNote> rList = new ArrayList<TreatmentNote>();
 		if (cu != null) {
 			while (cu.moveToNext()) {
 				 rList.add(new TreatmentNote(cu.getInt(0), cu.getInt(1), cu.getInt(2), cu.getString(3), cu.getString(4)));
 			}
 			cu.close();
 		}
 		return rList;
 	}
 	
 	/**
 	 * Type 6 is the one type left out of getCareNotes; "==" is SQLite's equality operator. With
 	 * several matches the last row wins, and the result is null when none match.
 	 */
 	public TreatmentNote getDescription(int treatmentID) {
 		String sql = "select treatment_note.note_id, " 
 			+ "treatment_note.treatment_id, " 
 			+ "treatment_note.note_type_id, " 
 			+ "note_type.name, " 
 			+ "treatment_note.content" 
 			+ " from treatment_note"
 			+ " left join note_type on note_type.note_type_id" 
 			+ "=treatment_note.note_type_id where treatment_note" 
 			+ ".note_type_id == 6 and treatment_note.treatment_id" 
 			+ "=" + treatmentID + " order by note_type.priority";
 		Cursor cu = db.rawQuery(sql, null);
 		TreatmentNote rDescription = null;
 		if (cu != null) {
 			while (cu.moveToNext()) {
 				rDescription = new TreatmentNote(cu.getInt(0), cu.getInt(1), cu.getInt(2), cu.getString(3), cu.getString(4));
 			}
 			cu.close();
 		}
 		return rDescription;
 	}
	
}
