/*
 * Lays out the main menu two entries per row. Each MenuItemCollection fills a left and a right
 * cell with a title and an icon, and both cells are tagged with the row index so the MobileDentist
 * activity's listeners can find the collection. Titles replace "{dentist_name}" with the client's
 * display name. Icons come from a matching file in the private "menu" directory, else from a
 * drawable chosen by item value and client type.
 */
package com.zentarel.dental.adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentarel.dental.MobileDentist;
import com.zentarel.dental.R;
import com.zentarel.dental.data.ClientDB;
import com.zentarel.dental.data.NameFilter;
import com.zentarel.dental.items.ClientItem;
import com.zentarel.dental.items.MenuItem;
import com.zentarel.dental.items.MenuItemCollection;

import java.io.File;
import java.util.ArrayList;

public class MenuItemAdapter extends ArrayAdapter<MenuItemCollection>{
	public String tag = MenuItemAdapter.class.getSimpleName();
	MobileDentist context;
	private String clientName = "";
	private ClientItem clientInfo;
	private ArrayList<MenuItemCollection> menuCollections;
	
	public MenuItemAdapter(MobileDentist context, ArrayList<MenuItemCollection> menu) {
		super(context, R.layout.main_ortho_item, menu);
		this.context = context;
		menuCollections = menu;
		
		// The client record is read once and used for every row's titles and icon type.
		ClientDB cdb = new ClientDB(context);
		cdb.open();
		clientInfo = cdb.getClient();
		cdb.close();
	}
	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		MenuItemCollection item = getItem(index);
		// inflate a new row view
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = li.inflate(R.layout.main_ortho_item, null);
		LinearLayout mLeft = (LinearLayout) row.findViewById(R.id.menuLeft);
		LinearLayout mRight = (LinearLayout) row.findViewById(R.id.menuRight);
		// Both cells carry the row index; the left and right listeners read this tag to look up
		// the collection.
		mLeft.setTag(index);
		mRight.setTag(index);
		mLeft.setOnClickListener(context.menuItemListenerLeft);
		mRight.setOnClickListener(context.menuItemListenerRight);

		// Position 0 is the left cell and 1 the right, matching the loop index i below.
		ArrayList<TextView> texts = new ArrayList<TextView>();
		ArrayList<ImageView> images = new ArrayList<ImageView>();
		texts.add((TextView)row.findViewById(R.id.menuTitle1));
		texts.add((TextView)row.findViewById(R.id.menuTitle2));
		images.add((ImageView)row.findViewById(R.id.icon1));
		images.add((ImageView)row.findViewById(R.id.icon2));
		
		File cDir;
		cDir = context.getDir("menu", Context.MODE_PRIVATE);

		for(int i = 0; i < item.getItems().size(); i++) {
			// A fixed default name is used whenever the client's display name is empty.
			String dispName = "My Kids Dentist";
			if(!clientInfo.getDisplayName().equals("")) {
				dispName = clientInfo.getDisplayName(); 
			}
			texts.get(i).setText(item.getItems().get(i).getName().replace("{dentist_name}", dispName));
			
			String fileName = item.getItems().get(i).getValue();
			Log.d(tag,"FileName: " + fileName);
			// Items valued "links" share one base name, so their menu id is appended to find a
			// distinct file, for example "links_7".
			if(fileName.equals("links")) {
				fileName = fileName+"_"+item.getItems().get(i).getMenuID();
				Log.d(tag,"ListFileName1: "+ fileName);
			} else {
				Log.d(tag,"Filename not equal to links");
			}
			
			NameFilter filter = new NameFilter(fileName);
			File files[] = cDir.listFiles(filter);
			if(files.length > 0) {			
				BitmapDrawable drbl = new BitmapDrawable(context.getResources(), files[0].getAbsolutePath());
				images.get(i).setImageDrawable(drbl);  
			} else {
				// With no client record, the ortho type is used for the type-specific lookup.
				int typeID = ClientItem.CLIENT_TYPE_ORTHO;
				if(clientInfo != null) {
					typeID = clientInfo.getTypeID();
				}
				// getIdentifier returns 0 when no drawable has that name. A type-specific drawable
				// named value + "_" + type id, such as "photos_2", takes precedence over the plain
				// value name.
				int defaultRid = context.getResources().getIdentifier(item.getItems().get(i).getValue(), "drawable", context.getPackageName());
				int typeRid = context.getResources().getIdentifier(item.getItems().get(i).getValue()+"_"+typeID, "drawable", context.getPackageName());
				if(typeRid > 0) {
					images.get(i).setImageResource(typeRid);
				}
				else {
					images.get(i).setImageResource(defaultRid);
				}
			}
		}
		
		// A collection with one item or none hides the right cell so it shows nothing and cannot
		// be tapped.
		if(item.getItems().size() <= 1) {
			LinearLayout right = (LinearLayout) row.findViewById(R.id.menuRight);
			right.setVisibility(View.GONE);
		}
		return row;
	}
}
