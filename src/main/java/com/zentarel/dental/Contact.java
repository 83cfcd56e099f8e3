/*
 * Lists the stored contacts and, when one is tapped, builds an HTML page for that contact and
 * opens it in WebContent. Contacts are read from ContactDB and shown through ContactItemAdapter.
 * The page shows the name, title, email, phone and body text, plus a photo when a matching file
 * exists in the app's private "contacts" directory. Call and email buttons are set up through
 * extras. The current account ID is restored across state saves and passed on to the page.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zentarel.dental.adapters.ContactItemAdapter;
import com.zentarel.dental.data.ContactDB;
import com.zentarel.dental.data.NameFilter;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.ContactItem;

import java.io.File;
import java.util.ArrayList;

public class Contact extends MainActivity {

	private ArrayList<ContactItem> contacts;
	private final String tag = Contact.class.getName();
	
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt("accountID", myAccount.getID());
	}
	
	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		
		int accountID = inState.getInt("accountID");
		refreshAccount(accountID);
	}

	/**
	 * Reads the contact from the list's own adapter by position, so the item always matches the
	 * row shown.
	 */
	public final AdapterView.OnItemClickListener contactMenuListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
        {
        	ListView contactMenu = (ListView) findViewById(R.id.contact_list);
        	ContactItem contact = (ContactItem) contactMenu.getAdapter().getItem(position);
        	
        	String style = "<style>body{font-size:16px;font-family:Arial;color:#000000;padding:10px;line-height:22px;} h3{padding-bottom:5px;margin-bottom:0px;color:#1462b5;} .imageHolder{display:block;width:290px;text-align:center;} img{max-width:290px;max-height:200px;} div{font-weight:bold;font-size:14px;}</style>";
        	
    	    // Image files are matched by a name filter built from "contact_mo_" plus the contact
    	    // ID. Only the first match is embedded, and an empty string leaves the page without an
    	    // image.
    	    File cDir = getDir("contacts", MODE_PRIVATE);
    	    NameFilter filter = new NameFilter("contact_mo_"+contact.getContactID());
    	    File[] files = cDir.listFiles(filter);
    	    String cImage = "";
    	    
    	    Log.d(tag, "files: "+files.length);
    	    
    	    if(files.length > 0) {
    	    	cImage = "<div class='imageHolder'><img src='file://"+files[0].getPath()+"' /></div>";
    	    }
    	    
        	String content = "<html><head><title>Dental Anywhere</title>"+style+"<body>";
        	// Values are joined into the markup as they are, with five trailing breaks for extra
        	// space at the bottom of the page.
        	content += cImage+"<h3>"+contact.getName()+"</h3><div>"+contact.getTitle()+"</div><div>"+contact.getEmail()+"</div><div>"+contact.getPhone()+"</div><p></p>"+contact.getContent()+"<br><br><br><br><br>";
        	content += "</body></html>";
        	
	        Intent i = new Intent();
	        i.setClassName(getApplicationContext().getPackageName(), WebContent.class.getName());
	        
	        i.putExtra("leftTitle", getResources().getString(R.string.call));
	        // The left button dials through the standard dial action with a "tel:" URI built from
	        // the contact's phone. The right button names the SendEmail activity class instead of
	        // an action.
	        i.putExtra("leftAction", "android.intent.action.DIAL");
	        i.putExtra("leftContent", "tel:"+contact.getPhone());
	        i.putExtra("rightTitle", getResources().getString(R.string.email));
	        i.putExtra("rightAction", SendEmail.class.getName());
	        
	        i.putExtra("contentID", contact.getContactID());
	        i.putExtra("accountID", myAccount.getID());
	        i.putExtra("htmlContent", content);
	        
	        // Uses the main-menu request code, matching the code the other screens use to open
	        // child screens.
	        startActivityForResult(i, App.MAIN_MENU_CODE);
    	}
	};
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	setLayoutResource(R.layout.contact_screen);
    	
        super.onCreate(savedInstanceState);
                
        int accountID = getIntent().getIntExtra("accountID", 0);
        refreshAccount(accountID);
        
        ContactDB cdb = new ContactDB(this);
        cdb.open();
        contacts = cdb.getContacts();
        cdb.close();
        
		ListView contactMenu = (ListView) findViewById(R.id.contact_list);
		contactMenu.setOnItemClickListener(contactMenuListener);
		
		fillData();
    }
    
    /**
     * Reloads contacts from the database on each call and replaces the list adapter, so the list
     * shows the current stored rows.
     */
    public void fillData() {
    	ContactDB cdb = new ContactDB(this);
        cdb.open();
        contacts = cdb.getContacts();
        cdb.close();
        
		ListView contactMenu = (ListView) findViewById(R.id.contact_list);
		contactMenu.setAdapter(new ContactItemAdapter(this, contacts));
    }
}
