/*
 * Reads the main_menu table into MenuItem objects, always ordered by priority. The options-based
 * queries exclude rows whose value equals any given string. They build one "value!=?" clause per
 * option and bind the options as arguments. The ortho variant then groups the results in pairs
 * into MenuItemCollection objects. The other getters return only name and value, filtered by fixed
 * conditions.
 */
package com.zentarel.dental.data;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.zentarel.dental.items.MenuItem;
import com.zentarel.dental.items.MenuItemCollection;

import java.util.ArrayList;

public class MenuDB extends Database {


	public MenuDB(Context ctx ) {
		super(ctx);
	}
	
	/**
	 * For options ["a","b"] the query becomes "... where value!=? and value!=? order by priority"
	 * with args {"a","b"}. An empty list adds no where clause and passes an empty args array.
	 */
	public ArrayList<MenuItem> getMenuItemsWithOptions(ArrayList<String> options) {
		
		String query = "select name, value, file_ext, content, menu_id, quick_access, quick_title from main_menu";
		String[] args = new String[options.size()];
		
		if (options.size() > 0) {
			query +=  " where ";
			String addition = " and ";
			for (int i=0; i<options.size(); i++) {
				// The last clause gets no trailing " and ", so the condition ends cleanly before
				// the order by.
				if (i == options.size() - 1) {
					addition = "";
				}
				
				query += "value!=?"+ addition;
				args[i] = options.get(i).toString();
			}
			
		}
		query += " order by priority";
		
		Log.d(tag, "getMenuItemsWithOptions MenuDB Query: " + query);
		
		ArrayList<MenuItem> items = new ArrayList<MenuItem>();
		Cursor c = db.rawQuery(query, args);
		
		if (c!= null) {
			while (c.moveToNext()) {
				
				Log.d(tag, "MenuDB Name:" + c.getString(0));
				
				// Columns are read by position from the select list: name, value, file_ext,
				// content, menu_id, quick_access, quick_title.
				items.add(new MenuItem(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4), c.getInt(5), c.getString(6)));
				
			}
			c.close();
		}
		
		
		return items;
		
	}
	
	
	public ArrayList<MenuItem> getMenuItems() {
		
		Cursor c = db.query("main_menu", new String[] {"name", "value"} , null, null, null, null, "priority");
		
		
		ArrayList<MenuItem> items = new ArrayList<MenuItem>();
		if (c!= null) {
			while (c.moveToNext()) {
				items.add(new MenuItem(c.getString(0), c.getString(1)));
			}
			c.close();
		}
		
		
		return items;
	}
	
	
	
/**
 * Runs the same query as getMenuItemsWithOptions, then packs the results two per collection. For
 * example, five rows give collections of 2, 2 and 1 items.
 */
public ArrayList<MenuItemCollection> getOrthoMenuItemsWithOptions(ArrayList<String> options) {
		
		String query = "select name, value, file_ext, content, menu_id, quick_access, quick_title from main_menu";
		String[] args = new String[options.size()];
		
		if (options.size() > 0) {
			query +=  " where ";
			String addition = " and ";
			for (int i=0; i<options.size(); i++) {
				if (i == options.size() - 1) {
					addition = "";
				}
				
				query += "value!=?"+ addition;
				args[i] = options.get(i).toString();
			}
			
		}
		query += " order by priority";
		
		Log.d(tag, "getOrthoMenuItemsWithOptions MenuDB Query: " + query);
		
		ArrayList<MenuItemCollection> items = new ArrayList<MenuItemCollection>();
		// Starts with one empty collection so the loop always has a last collection to fill.
		items.add(new MenuItemCollection());
		Cursor c = db.rawQuery(query, args);
		
		if (c!= null) {
			while (c.moveToNext()) {
				MenuItem mi = new MenuItem(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4), c.getInt(5), c.getString(6));
				items.get(items.size()-1).getItems().add(mi);
				
				// two menu items per collection
				if (items.get(items.size() - 1).getItems().size() == 2) {
					// A full collection immediately gets an empty successor, so an even row count
					// leaves an empty collection at the end.
					items.add(new MenuItemCollection());
				}
				
				
			}
			
			// Drops that trailing empty collection. With zero rows this also drops the initial
			// one, so the list comes back empty. If no cursor comes back at all, the single empty
			// collection is returned.
			if (items.get(items.size()-1).getItems().size() == 0) {
				items.remove(items.size() - 1);
			}
			c.close();
		}
		
		
		return items;
		
	}


/**
 * Always excludes the about row. The pain_center row is excluded only when includePainCenter is
 * false.
 */
public ArrayList<MenuItem> getMenuItems(boolean includePainCenter) {
	
	String extra = "";
	if (!includePainCenter)
		extra = " and value != 'pain_center'";
	

	Cursor c = db.query("main_menu", new String[] {"name", "value"} , "value != 'about'" + extra, null, null, null, "priority");
	
	
	ArrayList<MenuItem> items = new ArrayList<MenuItem>();
	if (c!= null) {
		while (c.moveToNext()) {
			items.add(new MenuItem(c.getString(0), c.getString(1)));
		}
		c.close();
	}
	
	
	return items;
}

public ArrayList<MenuItem> getDefaultMenuItems() {
	
	// Returns only rows whose type is 'unlocked', by name and value.
	Cursor c = db.query("main_menu", new String[] {"name", "value"} , "type='unlocked'", null, null, null, "priority");
	
	
	ArrayList<MenuItem> items = new ArrayList<MenuItem>();
	if (c!= null) {
		while (c.moveToNext()) {
			items.add(new MenuItem(c.getString(0), c.getString(1)));
		}
		c.close();
	}
	
	
	return items;
	
}

public ArrayList<MenuItem> getQuickAccessItems() {
	
	// The final "3" is the row limit, so at most three quick-access items are returned, those with
	// the lowest priority values first.
	Cursor c = db.query("main_menu", new String[] {"name", "value"} , "quick_access=1", null, null, null, "priority", "3");
	
	
	ArrayList<MenuItem> items = new ArrayList<MenuItem>();
	if (c!= null) {
		while (c.moveToNext()) {
			items.add(new MenuItem(c.getString(0), c.getString(1)));
		}
		c.close();
	}
	
	
	return items;
	
}


}
