/*
 * Read-only queries on the client, location and version tables, each turning cursor rows into item
 * objects by column position. The inherited db field is assigned by open(), so a caller opens the
 * instance before any query and closes it after. Single-row lookups return null when nothing
 * matches, except getClient and getVersion, which return a default item instead.
 */
package com.zentarel.dental.data;

import android.content.Context;
import android.database.Cursor;

import com.zentarel.dental.items.ClientItem;
import com.zentarel.dental.items.LocationItem;
import com.zentarel.dental.items.VersionItem;

import java.util.ArrayList;

public class ClientDB extends Database {
	
	/**
	 * getLocationItem reads by index in this list, so file_ext sits at 14 and priority, read as an
	 * int, at 15, unlike their places in the table; change this list and getLocationItem together.
	 */
	private static final String[] LOCATION_COLUMNS = { "location_id", "name", "content", "address", "city", "state", "zip",
		"appointment_email", "emergency_email", "support_email", "support_phone", "emergency_phone", "sms", "website", "file_ext", "priority" };
	
	public ClientDB(Context ctx) {
		super(ctx);
	}
	
	/**
	 * The first client row; before the first update stores one, a client whose strings are all "".
	 */
	public ClientItem getClient() {
		ClientItem client = null;
		
		// The last argument is the LIMIT, so at most one row is read; with no ORDER BY, which row
		// comes first is left to SQLite.
		Cursor c = db.query("client", new String[] {"client_id", "name", "support_email", "emergency_email", "appointment_email",
				"emergency_phone", "emergency_sms", "company_name", "address", "city", "state", "zip", "website", "update_interval",
				"file_ext", "hours", "support_phone", "display_name", "home_ext", "type_id", "quick_pay", "pay_plan"},
				null, null, null, null, null, "1");
		
		if (c != null) {
			if (c.moveToNext()) {
				// Positions 0, 13, 19, 20 and 21 are the integer columns client_id,
				// update_interval, type_id, quick_pay and pay_plan; the constructor's arguments
				// follow the column list above exactly.
				client = new ClientItem(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5),
						c.getString(6), c.getString(7), c.getString(8), c.getString(9), c.getString(10), c.getString(11), c.getString(12),
						c.getInt(13), c.getString(14), c.getString(15), c.getString(16), c.getString(17), c.getString(18), c.getInt(19),
						c.getInt(20), c.getInt(21));
			}
			c.close();
		}
		
		if (client == null)
			client = new ClientItem(0);
		
		return client;
	}
	
	/**
	 * Every client row, for the choice when a key matches several practices.
	 */
	public ArrayList<ClientItem> getClientSelection() {
		ArrayList<ClientItem> clients = new ArrayList<ClientItem>();
		
		// Only seven columns are read, in the order the seven-argument constructor takes them.
		Cursor c = db.query("client", new String[] {"client_id", "name", "address", "city", "state", "zip", "file_ext"}, null, null, null, null, null);
		
		if (c != null) {
			while (c.moveToNext()) {
				clients.add(new ClientItem(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6)));
			}
			c.close();
		}
		
		return clients;
	}
	
	public ArrayList<LocationItem> getLocations() {
		ArrayList<LocationItem> locations = new ArrayList<LocationItem>();
		
		// Sorted by priority ascending, so lower numbers come first; rows of equal priority come
		// back in no set order.
		Cursor c = db.query("location", LOCATION_COLUMNS, null, null, null, null, "priority");
		
		if (c != null) {
			while (c.moveToNext()) {
				locations.add(getLocationItem(c));
			}
			c.close();
		}
		
		return locations;
	}
	
	public LocationItem getLocation(int locationID) {
		LocationItem location = null;
		
		Cursor c = db.query("location", LOCATION_COLUMNS, "location_id=?", new String[] {String.valueOf(locationID)}, null, null, null);
		
		if (c != null) {
			if (c.moveToNext())
				location = getLocationItem(c);
			c.close();
		}
		
		return location;
	}
	
	private LocationItem getLocationItem(Cursor c) {
		return new LocationItem(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6),
				c.getString(7), c.getString(8), c.getString(9), c.getString(10), c.getString(11), c.getString(12), c.getString(13),
				c.getString(14), c.getInt(15));
	}
	
	public ArrayList<VersionItem> getVersions() {
		ArrayList<VersionItem> versions = new ArrayList<VersionItem>();
		
		Cursor c = db.query("version", new String[] {"name", "value"}, null, null, null, null, null);
		
		if (c != null) {
			while (c.moveToNext()) {
				versions.add(new VersionItem(c.getString(0), c.getString(1)));
			}
			c.close();
		}
		
		return versions;
	}
	
	/**
	 * A name with no row comes back with the value "", which asks the server for everything.
	 */
	public VersionItem getVersion(String name) {
		VersionItem version = new VersionItem(name, "");
		
		Cursor c = db.query("version", new String[] {"name", "value"}, "name=?", new String[] {name}, null, null, null);
		
		if (c != null) {
			if (c.moveToNext())
				version = new VersionItem(c.getString(0), c.getString(1));
			c.close();
		}
		
		return version;
	}
}
