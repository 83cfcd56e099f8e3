/*
 * Manages appointments per account in the appointment table, keyed by apt_id, with times held as
 * ints. Each appointment's reminders sit in appointment_reminder and link back through apt_id.
 * Template reminders are read from the reminder table. Appointment reads share one six-column
 * projection, mapped by position into AptItem. setReminders replaces an appointment's reminder set
 * as a whole.
 */
package com.zentarel.dental.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zentarel.dental.items.AptItem;
import com.zentarel.dental.items.AptReminderItem;
import com.zentarel.dental.items.ReminderItem;

import java.util.ArrayList;

public class AppointmentDB extends Database {
	private final String tag = AppointmentDB.class.getSimpleName();
	  
	  public AppointmentDB(Context ctx){
		  super(ctx);
	  }
	  
	/**
	 * Creates an appointment with only a time and an account. Note and treatment fields come later
	 * through updateApt. Returns the new apt_id.
	 */
	public int addApt(int accountID, int dtime){
		ContentValues vs = new ContentValues();
		vs.put("apt_time", dtime);
		vs.put("account_id", accountID);
		return (int) db.insert("appointment", null, vs);
	}
	
	/**
	 * Sorted by apt_time descending, so the newest appointment comes first.
	 */
	public ArrayList<AptItem> getAllApts(int accountID){
		Cursor c=null;
		ArrayList<AptItem> list = new ArrayList<AptItem>();
		  
		  c = db.query("appointment", new String[]{"apt_id", "apt_time", "note", "treatment_name", "treatment_id", "account_id"}, 
				  "account_id"+"="+accountID, null, null, null,"apt_time"+" desc");
		  
		  if(c!=null){
			  while(c.moveToNext()){
				   list.add(new AptItem(c.getInt(0), c.getInt(1), c.getString(2), c.getString(3),
						   c.getInt(4),c.getInt(5)));
			  }
			  c.close();
		  }
		  return list;
	}
	
	/**
	 * Keeps only times strictly after dTime. For example, with dTime 1000, apt_time 1001 is kept
	 * and 1000 is dropped. Newest first.
	 */
	public ArrayList<AptItem> getAllAptsByTime(int accountID, int dTime){
		Cursor c=null;
		ArrayList<AptItem> list = new ArrayList<AptItem>();
		  
		  c = db.query("appointment", new String[]{"apt_id", "apt_time", "note", "treatment_name", "treatment_id", "account_id"}, 
				  "account_id"+"="+accountID + " and " + "apt_time"+">"+dTime, null, null, null,"apt_time"+" desc");
		  
		  if(c!=null){
			  while(c.moveToNext()){
				   list.add(new AptItem(c.getInt(0), c.getInt(1), c.getString(2), c.getString(3),
						   c.getInt(4),c.getInt(5)));
			  }
			  c.close();
		  }
		  return list;
	}
	
	/**
	 * Same time filter as above, but across every account.
	 */
	public ArrayList<AptItem> getAllAptsByTime(int dTime){
		Cursor c=null;
		ArrayList<AptItem> list = new ArrayList<AptItem>();
		  
		  c = db.query("appointment", new String[]{"apt_id", "apt_time", "note", "treatment_name", "treatment_id", "account_id"}, 
				  "apt_time"+">"+dTime, null, null, null,"apt_time"+" desc");
		  
		  if(c!=null){
			  while(c.moveToNext()){
				   list.add(new AptItem(c.getInt(0), c.getInt(1), c.getString(2), c.getString(3),
						   c.getInt(4),c.getInt(5)));
			  }
			  c.close();
		  }
		  return list;
	}
	  
	/**
	 * Uses a distinct query on apt_id and returns null when no appointment has that id.
	 */
	public AptItem getApt(int aptID){
		Cursor c=null;
		AptItem item = null;
		c = db.query(true, "appointment", new String[]{"apt_id", "apt_time", "note", "treatment_name", "treatment_id", "account_id"}, 
				"apt_id"+"="+aptID, null, null, null,null, null);
		
		if(c!=null){
			while(c.moveToNext()){
	  		  item = new AptItem(c.getInt(0), c.getInt(1), c.getString(2), c.getString(3),
			   		c.getInt(4),c.getInt(5));
			}
			c.close();
		}
		
		return item;
	}
	  
public void deleteApt(long aptID){
		db.delete("appointment", "apt_id"+"="+aptID, null);
	}
	
	/**
	 * Deletes appointments of every account whose time is strictly earlier than new_apt; one at
	 * exactly new_apt remains.
	 */
	public void deletePastApt(int new_apt){
		db.delete("appointment", "apt_time" +" <"+String.valueOf(new_apt), null);
	}
	
	public void deleteAll(){
		db.delete("appointment", null, null);
	}
	
	/**
	 * Removes only the reminders; the appointment row itself stays.
	 */
	public void deleteAptReminders(int aptID){
		db.delete("appointment_reminder", "apt_id" + "=" + aptID, null);
	}
	
	public ArrayList<AptReminderItem> getAptReminders(int aptID){
		Cursor c=null;
		ArrayList<AptReminderItem> list = new ArrayList<AptReminderItem>();
		  
		  c = db.query("appointment_reminder", new String[]{"apt_reminder_id", "apt_id", "name", "value", "dim"}, 
				  "apt_id"+"="+aptID, null, null, null,null);
		  
		  if(c!=null){
			  while(c.moveToNext()){
				   list.add(new AptReminderItem(c.getInt(0), c.getInt(1), c.getString(2), c.getInt(3),
						   c.getString(4)));
			  }
			  c.close();
		  }
		  return list;
	}
	
	/**
	 * True when at least one row changed, so false means no appointment has that id.
	 */
	public boolean updateAptTime(int aptID, int dtime){
		ContentValues args = new ContentValues();
		args.put("apt_time", dtime);
		return db.update("appointment", args, "apt_id"+"="+aptID, null)>0;
	}
	
	public boolean updateApt(int aptID, int dtime, String Notes, String Treatment, int treatmentID){
		ContentValues args = new ContentValues();
		args.put("apt_time", dtime);
		args.put("note", Notes);
		args.put("treatment_name", Treatment);
		args.put("treatment_id", treatmentID);
		return db.update("appointment", args, "apt_id"+"="+aptID, null)>0;
	}
	
	/**
	 * Existing reminders for apt_id are deleted first and then one row is inserted per item, so an
	 * empty list just clears them. Always returns true, whatever the inserts do.
	 */
	public boolean setReminders(int apt_id, ArrayList<ReminderItem> rems){
		deleteAptReminders(apt_id);
		
		for(int i=0;i<rems.size();i++){
			ReminderItem rem = rems.get(i);
			
			ContentValues args = new ContentValues();
			args.put("apt_id", apt_id);
			args.put("name", rem.getName());
			args.put("value", rem.getValue());
			args.put("dim", rem.getDim());
			
			db.insert("appointment_reminder", null, args);
		}
		
		return true;
	}
	
	/**
	 * Reads template reminders in reminder_id order. These items carry name, value and dim but no
	 * appointment id, which setReminders supplies when storing them.
	 */
	public ArrayList<ReminderItem> getReminders(){
		Cursor c=null;
		ArrayList<ReminderItem> list = new ArrayList<ReminderItem>();
		  
		  c = db.query("reminder", new String[]{"name", "value", "dim"}, 
				  null, null, null, null, "reminder_id");
		  
		  if(c!=null){
			  while(c.moveToNext()){
				   list.add(new ReminderItem(c.getString(0), c.getInt(1), c.getString(2)));
			  }
			  c.close();
		  }
		  return list;
	}
}
