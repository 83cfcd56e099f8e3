/*
 * Reads and edits two tables through the inherited db handle: "teeth", which holds one row per
 * chosen tooth number, and "pain_type", whose rows carry a 0/1 "selected" flag. Teeth are added,
 * removed or wiped row by row. Pain types are read either in full or filtered to those flagged 1.
 * The flag is set for a single row or reset for every row at once.
 */
package com.zentarel.dental.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zentarel.dental.items.PainType;

import java.util.ArrayList;

public class PainDB extends Database {
	
	public PainDB(Context ctx) {
		super(ctx);
	}

	public void clearTeeth() {
		db.delete("teeth", null, null);
	}
	
	/**
	 * Returns the new row ID, or -1 if the insert fails.
	 */
	public long insertTooth(int tooth) {
		ContentValues cv = new ContentValues();
 		cv.put("tooth_number", tooth);
 		return db.insert("teeth", null, cv);
	}
	
	/**
	 * Removes every row holding this tooth number, so any duplicates go together.
	 */
	public void removeTooth(int tooth) {
		db.delete("teeth", "tooth_number" + "=" + tooth, null);
	}
	
	/**
	 * Rows come back sorted by tooth number ascending; the list is empty when nothing is stored.
	 */
	public ArrayList<Integer> getSelectedTeeth() {
		ArrayList<Integer> tList = new ArrayList<Integer>();
		Cursor cu = null;
		cu = db.query("teeth", new String[] {
			"tooth_number"
		},
			null, null, null, null, "tooth_number");
		if (cu != null) { 
			while (cu.moveToNext()) {
				tList.add(Integer.valueOf(cu.getInt(0)));
			}
			cu.close();
		}
		return tList;
	}
	
	public ArrayList<PainType> getPainTypes() {
		Cursor cu = null;
		ArrayList<PainType> rList = new ArrayList<PainType>();
		cu = db.query("pain_type", new String[] {
			"pain_type_id",
			"name",
			"content"
		},
			null, null, null, null, "name");
		if (cu != null) { 
			while (cu.moveToNext()) {
				rList.add(new PainType(cu.getInt(0), cu.getString(1), cu.getString(2)));
			}
			cu.close();
		}
		return rList;
	}

	public ArrayList<PainType> getSelectedPainTypes() {
		Cursor cu = null;
		ArrayList<PainType> rList = new ArrayList<PainType>();
		cu = db.query("pain_type", new String[] {
			"pain_type_id",
			"name",
			"content"
		},
			"selected" + "=1", null, null, null, "name");
		if (cu != null) { 
			while (cu.moveToNext()) {
				rList.add(new PainType(cu.getInt(0), cu.getString(1), cu.getString(2)));
			}
			cu.close();
		}
		return rList;
	}
	
	/**
	 * Maps the boolean to 1 or 0 and returns the count of rows updated, so a result of 0 means no
	 * pain type has that ID.
	 */
	public long selectPainType(int painTypeID, boolean selected) {
		ContentValues cv = new ContentValues();
		int sel = 1;
		if (!selected) { sel = 0; }
		cv.put("selected", sel);
		return db.update("pain_type", cv, "pain_type_id" + "=" + painTypeID, null);
	}
	
	/**
	 * Unlike selectPainType, this resets the flag on all rows in one statement.
	 */
	public void clearPainTypeSelection() {
		String sql = "update " + "pain_type" + " set " + "selected" + "=0";
		db.execSQL(sql);
	}
	
}
