/*
 * Stores aligner settings for each account and arch in the aligner table. The selection array and
 * the COL_ constants work together: a constant is used directly as a cursor index and also as an
 * index into selection to name the column when writing. A row is first created by addAligner with
 * only account and arch set. Its remaining fields are then written by saveAlignerSettings, which
 * matches on the id that addAligner returned.
 */
package com.zentarel.dental.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zentarel.dental.items.AlignerItem;

import java.util.ArrayList;

public class AlignerDB extends Database {
	/**
	 * This projection is shared by every query. Each COL_ constant is a position in this array, so
	 * the two must change together.
	 */
	public static final String[] selection = new String[]{"id", "current_aligner", "next_change_date", "alert_time", "change_interval", "total_aligners", "account_id", "arch", "start_date", "base_date"};
	
	/**
	 * These constants serve both as cursor column indexes and, through selection, as column names
	 * for ContentValues keys.
	 */
	public final int COL_ID=0,COL_CURRENT_ALIGNER=1,COL_NEXT_CHANGE=2,COL_ALERT_TIME=3,COL_CHANGE_INTERVAL=4,COL_TOTAL_ALIGNERS=5,COL_ACCOUNT_ID=6, 
			COL_ARCH=7, COL_START=8, COL_BASE=9;
	
		
	public AlignerDB(Context ctx){
		super(ctx);
	}
	
	/**
	 * Rows come back ordered by arch ascending. An account with no aligners gives an empty list.
	 */
	public ArrayList<AlignerItem> selectAlignersForAccount(int accountID){
		Cursor c=null;
		ArrayList<AlignerItem> aligners = new ArrayList<AlignerItem>();
		
		c = db.query("aligner", selection, 
					"account_id"+"="+accountID, null, null, null, "arch"+" asc");
		
		if(c != null){
			while(c.moveToNext()){
				AlignerItem aligner = new AlignerItem();
					aligner.accountID = c.getInt(COL_ACCOUNT_ID);
					aligner.alertTime = c.getInt(COL_ALERT_TIME);
					aligner.alignerID = c.getInt(COL_ID);
					aligner.arch = c.getInt(COL_ARCH);
					aligner.changeInterval = c.getInt(COL_CHANGE_INTERVAL);
					aligner.currentAligner = c.getInt(COL_CURRENT_ALIGNER);
					// nextChange and startDate are stored and read as plain ints.
					aligner.nextChange = c.getInt(COL_NEXT_CHANGE);
					aligner.startDate = c.getInt(COL_START);
					aligner.totalAligners = c.getInt(COL_TOTAL_ALIGNERS);
					aligners.add(aligner);
			}
			c.close();
		}		

		return aligners;
	}
	
	/**
	 * Returns null when no row has this id. The loop keeps the last row read.
	 */
	public AlignerItem selectAlignerWithID(int alignerID){
		Cursor c=null;
		AlignerItem aligner = null;
		
		c = db.query("aligner", selection, 
					"id"+"="+alignerID, 
					null, null, null, null);
		
		if(c != null){
			while(c.moveToNext()){
				aligner = new AlignerItem();
					aligner.accountID = c.getInt(COL_ACCOUNT_ID);
					aligner.alertTime = c.getInt(COL_ALERT_TIME);
					aligner.alignerID = c.getInt(COL_ID);
					aligner.arch = c.getInt(COL_ARCH);
					aligner.changeInterval = c.getInt(COL_CHANGE_INTERVAL);
					aligner.currentAligner = c.getInt(COL_CURRENT_ALIGNER);
					aligner.nextChange = c.getInt(COL_NEXT_CHANGE);
					aligner.startDate = c.getInt(COL_START);
					aligner.totalAligners = c.getInt(COL_TOTAL_ALIGNERS);
			}
			c.close();
		}

		return aligner;
	}
	
	/**
	 * Matches both account_id and arch. It returns null when there is no match, and keeps the last
	 * cursor row if several match.
	 */
	public AlignerItem selectAlignerWithAccountID(int accountID, int arch){
		Cursor c=null;
		AlignerItem aligner = null;
		
		c = db.query("aligner", selection, 
					"account_id"+"="+accountID + " and " + "arch" + "=" + arch, 
					null, null, null, null);
		
		if(c != null){
			while(c.moveToNext()){
				aligner = new AlignerItem();
					aligner.accountID = c.getInt(COL_ACCOUNT_ID);
					aligner.alertTime = c.getInt(COL_ALERT_TIME);
					aligner.alignerID = c.getInt(COL_ID);
					aligner.arch = c.getInt(COL_ARCH);
					aligner.changeInterval = c.getInt(COL_CHANGE_INTERVAL);
					aligner.currentAligner = c.getInt(COL_CURRENT_ALIGNER);
					aligner.nextChange = c.getInt(COL_NEXT_CHANGE);
					aligner.startDate = c.getInt(COL_START);
					aligner.totalAligners = c.getInt(COL_TOTAL_ALIGNERS);
			}
			c.close();
		}

		return aligner;
	}
	/**
	 * Reads every aligner with no ordering, so callers get the table's natural order.
	 */
	public ArrayList<AlignerItem> selectAllAligners(){
		Cursor c=null;
		ArrayList<AlignerItem> aligners = new ArrayList<AlignerItem>();
		
		c = db.query("aligner", selection, 
					null, null, null, null, null);
		
		if(c != null){
			while(c.moveToNext()){
				AlignerItem aligner = new AlignerItem();
					aligner.accountID = c.getInt(COL_ACCOUNT_ID);
					aligner.alertTime = c.getInt(COL_ALERT_TIME);
					aligner.alignerID = c.getInt(COL_ID);
					aligner.arch = c.getInt(COL_ARCH);
					aligner.changeInterval = c.getInt(COL_CHANGE_INTERVAL);
					aligner.currentAligner = c.getInt(COL_CURRENT_ALIGNER);
					aligner.nextChange = c.getInt(COL_NEXT_CHANGE);
					aligner.startDate = c.getInt(COL_START);
					aligner.totalAligners = c.getInt(COL_TOTAL_ALIGNERS);
					aligners.add(aligner);
			}
			c.close();
		}
		
		return aligners;
	}
	
	/**
	 * Overwrites all the mapped columns of the row whose id equals alignerID. If no row has that
	 * id, nothing changes, so the row must already exist through addAligner.
	 */
	public void saveAlignerSettings(AlignerItem aligner){
		ContentValues cv = new ContentValues();
		cv.put(selection[COL_ACCOUNT_ID], aligner.accountID);
		cv.put(selection[COL_ALERT_TIME], aligner.alertTime);
		cv.put(selection[COL_ARCH], aligner.arch);
		cv.put(selection[COL_CHANGE_INTERVAL], aligner.changeInterval);
		cv.put(selection[COL_CURRENT_ALIGNER], aligner.currentAligner);
		// The id is written back with its own value, so the row key stays the same.
		cv.put(selection[COL_ID], aligner.alignerID);
		cv.put(selection[COL_NEXT_CHANGE], aligner.nextChange);
		cv.put(selection[COL_START], aligner.startDate);
		cv.put(selection[COL_TOTAL_ALIGNERS], aligner.totalAligners);
		
		db.update("aligner", cv, "id" + "=" + aligner.alignerID, null);
	}
	
	/**
	 * Inserts a row holding only account_id and arch, leaving other columns to the table's
	 * defaults. It returns the new row id, cast to int, for later saveAlignerSettings calls.
	 */
	public int addAligner(int accountID, int arch){
		ContentValues cv = new ContentValues();
		cv.put(selection[COL_ACCOUNT_ID], accountID);
		cv.put(selection[COL_ARCH], arch);
	
		return (int) db.insert("aligner", null, cv);
	}
	
	public void deleteAlignerWithID(int alignerID){
		db.delete("aligner", "id"+"="+alignerID, null);
	}
	
	/**
	 * Removes all of the account's aligners, across every arch.
	 */
	public void deleteAlignersWithAccountID(int accountID){
		db.delete("aligner", "account_id"+"="+accountID, null);
	}
	
	public int countAligners(){
		Cursor c=null;
		int num=0;
		
		c = db.rawQuery("select count(*) from aligner", null);
		
		if(c!=null){
			while(c.moveToNext())
				num = c.getInt(0);
			c.close();
		}
				
		return num;
	}
}
