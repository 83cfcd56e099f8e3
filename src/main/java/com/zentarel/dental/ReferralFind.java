/*
 * Lets the user pick a device contact as the recipient of a referral, shows the chosen name, phone
 * and email in a web view, and hands them on to the edit or send screens. Contact data goes from
 * the picker result through processFind into phoneList, emailList and nameList, and from there
 * into myName, myNumber and myEmail. Choice dialogs are chained when a contact has several numbers
 * or addresses. The referFind intent extra is the switch that makes onResume open the picker;
 * onCreate sets it by default and onActivityResult sets it again after a return from the edit
 * screen. Result codes from the screens started here are passed back up so the whole referral
 * stack closes together.
 */
package com.zentarel.dental;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.zentarel.dental.data.ClientDB;
import com.zentarel.dental.data.InfoDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.ClientItem;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class ReferralFind extends MainActivity {
	
	public static final String tag = ReferralFind.class.getSimpleName();
	
	/**
	 * Ids passed to createDialog to choose which list of candidates it shows.
	 */
	public static final int DIALOG_CHOOSE_PHONE = 1;
	public static final int DIALOG_CHOOSE_EMAIL = 2;
	public static final int DIALOG_CHOOSE_NAME = 3;
	/**
	 * Request code for the contact picker; onActivityResult tests it only after the edit-screen
	 * result codes have been checked.
	 */
	public static final int PICK_CONTACT = 1;
	
	// for when contact is selected
	public ArrayList<Pair> phoneList;
	/**
	 * Each Pair holds a type label as first and the value as second; all three lists are rebuilt
	 * from scratch on every successful pick.
	 */
	public ArrayList<Pair> emailList;
	/**
	 * nameList holds at most one entry, with an empty label, because processFind adds a name only
	 * while the list is empty.
	 */
	public ArrayList<Pair> nameList;
	
	/**
	 * Kept non-null: onCreate turns missing extras into empty strings and onActivityResult copies
	 * only non-null values, so renderContact and the send check use them directly.
	 */
	public String myName = "";
	public String myEmail = "";
	public String myNumber = "";

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
		outState.putInt("accountID", myAccount.getID());
		outState.putInt("stateChanged", 1);
		outState.putString("phone", myNumber);
		outState.putString("email", myEmail);
		outState.putString("name", myName);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle inState) {
    	super.onRestoreInstanceState(inState);
		int accountID = inState.getInt("accountID");
		// Reloads myAccount, whose id the edit and send buttons put into their intents.
		refreshAccount(accountID);
		myName = inState.getString("name");
		myNumber = inState.getString("phone");
		myEmail = inState.getString("email");
		renderContact();
    }
	
	/**
	 * Branch order matters: the resultCode tests for returns from the edit screen run before the
	 * PICK_CONTACT requestCode test, and FINISH_REFERRAL is handled before the main-menu check.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.d(tag, "code: " + requestCode);
		Log.d(tag, "data: " + data);
		// Return from the edit screen: its extras overwrite only the fields it supplies, leaving
		// the others as they were.
		if ( resultCode == App.REFERRAL_SHOULD_FIND || resultCode == App.REFERRAL_SHOULD_CONFIRM) {
			String email = data.getStringExtra("referEmail");
			String name = data.getStringExtra("referName");
			String phone = data.getStringExtra("referPhone");
			if (email != null) { myEmail = email; }
			if (name != null) { myName = name; }
			if (phone != null) { myNumber = phone; }
			renderContact();
			
			// Re-arming referFind makes the following onResume, which Android runs after
			// onActivityResult, open the contact picker again.
			if (resultCode == App.REFERRAL_SHOULD_FIND) {
				getIntent().putExtra("referFind", true);
			}
			// Clearing didEditReferral makes the next Edit press start ReferralEdit rather than
			// return a result.
			getIntent().putExtra("didEditReferral", false);
		} else if (requestCode == PICK_CONTACT) {
			if (resultCode == RESULT_OK) {
				// A new pick discards the previous recipient entirely before processFind fills in
				// the new one.
				phoneList = new ArrayList<Pair>();
				emailList = new ArrayList<Pair>();
				nameList = new ArrayList<Pair>();
				myName = "";
				myNumber = "";
				myEmail = "";
				Uri contactData = data.getData();
				processFind(contactData);
			} else {
				// user hit back
				finish();
			}
		} else if (resultCode == App.FINISH_REFERRAL) {
			// ReferralProcessing and ReferralResults return FINISH_REFERRAL, so this screen closes
			// as well and passes the same code to its caller.
			setResult(App.FINISH_REFERRAL);
			finish();
		} else if (requestCode == App.MAIN_MENU_CODE) {
			if (resultCode == App.MAIN_MENU_RESULT) {
				// Passes the main-menu request up so each screen in the referral chain finishes in
				// turn.
				setResult(App.MAIN_MENU_RESULT);
				finish();
			}
		}
	}	
	
	/**
	 * Reads the picked contact's id and phone flag, queries its phone rows and then its email rows
	 * by that id, and fills the three lists. A value is stored directly only when there is exactly
	 * one candidate; for example a contact with two phones and one email gets myEmail set here,
	 * myNumber left empty, and the phone dialog opened.
	 */
	private void processFind(Uri contactData) {
		Cursor cursor = getContentResolver().query(contactData, null, null, null, null);
		if (cursor.moveToFirst()) {
			String contactID = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
			String hasPhone = cursor.getString(cursor.getColumnIndex(
					ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER));
			// HAS_PHONE_NUMBER is read as a string and parsed; a contact without a phone skips the
			// phone query, so nameList stays empty and myName stays blank.
			if (Integer.valueOf(hasPhone) > 0) {
				Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
						null, 
						ContactsContract.Data.CONTACT_ID + " = ?", 
						new String[] { contactID }, 
						null);
				while(phones.moveToNext()) {
					int type = Integer.valueOf(
							phones.getString(phones.getColumnIndex(
									ContactsContract.CommonDataKinds.Phone.TYPE)));
					// getTypeLabel turns the numeric type into a readable label such as Mobile;
					// the third argument is the text used for a custom type.
					String label = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(
									getResources(), type, "Phone");
					Pair<String,String> pPhone = new Pair<String, String>(
                            label,
							phones.getString(phones.getColumnIndex(
									ContactsContract.CommonDataKinds.Phone.NUMBER)));
					phoneList.add(pPhone);
					if (nameList.size() == 0) {
						// the name doesn't change based on the number
						Pair<String,String> pName = new Pair<String, String>(
                                "",
								phones.getString(phones.getColumnIndex(
										ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
						nameList.add(pName);
					}
				}
				// With several numbers myNumber stays empty until onSelectPhone stores the user's
				// choice.
				if (phoneList.size() == 1) {
					myNumber = phoneList.get(0).second.toString();
				}
				if (nameList.size() > 0) {
					myName = nameList.get(0).second.toString();
				}
				phones.close();
			}
			
			// Emails are queried whether or not the contact has a phone.
			Cursor emails = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					null,
					ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
					new String[] { contactID },
					null);
			while(emails.moveToNext()) {
				int type = Integer.valueOf(
						emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE)));
				String label = (String) ContactsContract.CommonDataKinds.Email.getTypeLabel(
						getResources(), type, "Email");
				Pair<String,String> pEmail = new Pair<String, String>(
                        label,
						emails.getString(emails.getColumnIndex(
								ContactsContract.CommonDataKinds.Email.DATA)));
				emailList.add(pEmail);
			}
			emails.close();
			if (emailList.size() == 1) {
				myEmail = emailList.get(0).second.toString();
			}
			// Only one dialog opens here; the phone dialog's callback opens the email dialog next
			// when emailList also has more than one entry, so the user answers at most two dialogs
			// before renderContact.
			if (phoneList.size() > 1) {
				createDialog(DIALOG_CHOOSE_PHONE);
			} else if (emailList.size() > 1) {
				createDialog(DIALOG_CHOOSE_EMAIL);
			} else {
				renderContact();
			}
		}
		cursor.close();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(tag, "onResume");
		// The flag is consumed before the picker starts, so coming back to this screen does not
		// reopen the picker unless onCreate or onActivityResult sets it again.
		boolean shouldFind = getIntent().getBooleanExtra("referFind", false);
		if ( shouldFind ) {
			getIntent().putExtra("referFind", false);
			Intent pickIntent = new Intent(Intent.ACTION_PICK);
			pickIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
			startActivityForResult(pickIntent, PICK_CONTACT);
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	setLayoutResource(R.layout.referral_find_screen);
    	super.onCreate(savedInstanceState);
    	setActionBarTitle(R.string.title_refer);
        trackPage(MobileDentist.currentPath + "/Refer/Start");

        if ( !getIntent().hasExtra("referFind") ) {
        	// by default find a contact when arriving at this page
        	getIntent().putExtra("referFind", true);
        }
        
        // get user
        int accountID = getIntent().getIntExtra("accountID",0);
        refreshAccount(accountID);
        
        // data structures for found contacts
        phoneList = new ArrayList<Pair>();
        emailList = new ArrayList<Pair>();
        nameList = new ArrayList<Pair>();

        // setup buttons
        Button leftButton = (Button)findViewById(R.id.btnLeft);
        // The left button opens the contact picker, the middle one the edit screen and the right
        // one sends the referral.
        leftButton.setOnClickListener(findListener);
        Button middleButton = (Button)findViewById(R.id.btnMiddle);
        middleButton.setOnClickListener(editListener);
        Button rightButton = (Button)findViewById(R.id.btnRight);
        rightButton.setOnClickListener(sendListener);


        // Extras from the caller prefill the recipient, e.g. when this screen is opened with
        // values already entered.
        myEmail = getIntent().getStringExtra("referEmail");
		myName = getIntent().getStringExtra("referName");
		myNumber = getIntent().getStringExtra("referPhone");
		if (myEmail == null) { myEmail = ""; }
		if (myName == null) { myName = ""; }
		if (myNumber == null) { myNumber = ""; }
        renderContact();
    }
    
    /**
     * Rebuilds the whole page on each call from the client record and the three contact fields, so
     * every change to those fields is followed by a call here.
     */
    public void renderContact() {
        // show client information
    	ClientDB cdb = new ClientDB(getApplicationContext());
	    cdb.open();
	    ClientItem client = cdb.getClient();
	    cdb.close();
    	
    	// populate content
    	String content = "<html><head><title>Dental Anywhere</title><style>";
	    	content += getString(R.string.WEB_HEADING);
		    content += getString(R.string.WEB_SUBHEADING);
		    content += getString(R.string.WEB_CONTENT);
		    content += "</style></head><body>";

        // The referral text is fetched with a key and a default string, and its {dentist_name}
        // placeholder is replaced with the client's display name.
        String txtReferral = getContent(
                getResources().getString(R.string.KEY_REFERRAL_NOTIFICATION_TITLE),
                getResources().getString(R.string.REFERRAL_NOTIFICATION_TITLE) );
	    // add confirmation text
	    content += "<h2>" + getResources().getString(R.string.referral_confirm) + "</h2>"
                + "<i>" + txtReferral.replace("{dentist_name}", client.getDisplayName()) + "</i>"
                + "<p></p>";
	    // add contact text
	    content += "<b>" + getResources().getString(R.string.name_w_colon) + " </b>" + myName
	    		+ "<p></p><b>" + getResources().getString(R.string.phone_w_colon) + " </b>" + myNumber
	    		+ "<p></p><b>" + getResources().getString(R.string.email_w_colon) + " </b>" + myEmail
	    		+ "<br><br><br><br><br>";

        // end referral content
	    content += "</body>";

	    WebView web = (WebView)findViewById(R.id.webContent);
	    // An empty base URL and a null MIME type, which WebView treats as text/html, load the
	    // built string as the page.
	    web.loadDataWithBaseURL("", content, null, "UTF-8", null);
    }
    
	/**
	 * Builds a single-choice list for the given id; -1 means no row starts selected, and tapping a
	 * row calls the matching callback with that row's index.
	 */
	protected void createDialog(int id) {
		AlertDialog.Builder abuilder = new AlertDialog.Builder(this);
		CharSequence[] selection;
		switch(id) {
			case DIALOG_CHOOSE_PHONE:
				abuilder.setTitle("Choose the correct phone number.");
				selection = new CharSequence[phoneList.size()];
				for (int i=0;i<phoneList.size();i++) {
					// Each row shows the type label and the value on two lines, e.g. the label
					// Mobile above the number.
					selection[i] = phoneList.get(i).first.toString() + "\r\n" +
											phoneList.get(i).second.toString();
				}
				abuilder.setSingleChoiceItems(selection, -1, onSelectPhone);
	        break;
			case DIALOG_CHOOSE_EMAIL:
				abuilder.setTitle("Choose the correct email address.");
				selection = new CharSequence[emailList.size()];
				for (int i=0;i<emailList.size();i++) {
					selection[i] = emailList.get(i).first.toString() + "\r\n" +
												emailList.get(i).second.toString();
				}
				abuilder.setSingleChoiceItems(selection, -1, onSelectEmail);
	        break;
			case DIALOG_CHOOSE_NAME:
				abuilder.setTitle("Choose the correct name.");
				selection = new CharSequence[nameList.size()];
				for (int i=0;i<nameList.size();i++) {
					selection[i] = nameList.get(i).second.toString();
				}
				abuilder.setSingleChoiceItems(selection, -1, onSelectName);
	        break;
		}
		AlertDialog alert = abuilder.create();
		alert.show();
	}
	
	
    public final View.OnClickListener continueListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    	}    	
    };
    
    public final View.OnClickListener findListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		// Same picker request as onResume, so its result also goes through the PICK_CONTACT
    		// branch of onActivityResult.
    		Intent intent = new Intent(Intent.ACTION_PICK);
    		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
    		startActivityForResult(intent, PICK_CONTACT);
    	}
    };
	
    public final View.OnClickListener editListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		// edit existing information
    		Intent i = new Intent();
    		i.putExtra("accountID", myAccount.getID());
    		i.putExtra("referName", myName);
    		i.putExtra("referEmail", myEmail);
    		i.putExtra("referPhone", myNumber);
    		// When the launching intent carries didEditReferral true, the values go back to the
    		// caller as a REFERRAL_SHOULD_EDIT result and this screen closes; otherwise
    		// ReferralEdit is started with MAIN_MENU_CODE and its result code is read in
    		// onActivityResult.
    		boolean didEditReferral = getIntent().getBooleanExtra("didEditReferral", false);
    		if (didEditReferral) {
    			i.putExtra("didFindReferral",false);
    			setResult(App.REFERRAL_SHOULD_EDIT,i);
    			finish();
    		} else {
    			i.setClassName(getApplicationContext().getPackageName(), ReferralEdit.class.getName());
    			i.putExtra("didFindReferral", true);
    			startActivityForResult(i,App.MAIN_MENU_CODE);
    		}
    	} 
    }; 
    
    public final View.OnClickListener sendListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		// At least one of email or phone is required; a name alone cannot be sent.
    		if ( myEmail.equals("") && myNumber.equals("") ) {
    			showAlert("Please provide an email address or a phone number to send this referral to.");
    		} else {
	    		Intent i = new Intent();
	    		i.setClassName(getApplicationContext().getPackageName(), ReferralProcessing.class.getName());
	    		i.putExtra("accountID", myAccount.getID());
	    		i.putExtra("referName", myName);
	    		i.putExtra("referEmail", myEmail);
	    		i.putExtra("referPhone", myNumber);
	    		
	    		// set processing settings to false
	    		InfoDB idb = new InfoDB(getApplicationContext());
	    		idb.open();
	    		// Clearing both flags lets ReferralService.go run again and lets
	    		// ReferralProcessing open the results screen once for this send.
	    		idb.setSetting("processing", 0);
	    		idb.setSetting("finished", 0);
	    		idb.close();
	    		
	    		// send email/text
	    		startActivityForResult(i, App.MAIN_MENU_CODE);
    		}
    	} 
    }; 
	
	// CALLBACK store number on dialog select
	public final 
	DialogInterface.OnClickListener onSelectPhone = new 
			DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is the row index; it matches phoneList order because createDialog built the
			// rows from that list.
			myNumber = phoneList.get(which).second.toString();
			dialog.dismiss();
			// Chains to the email dialog when the contact also has several addresses.
			if (emailList.size() > 1) {
				createDialog(DIALOG_CHOOSE_EMAIL);
			} else {
				renderContact();
			}
		}
	};
	
	// CALLBACK store email on dialog select
	public final 
	DialogInterface.OnClickListener onSelectEmail = new 
			DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			myEmail = emailList.get(which).second.toString();
			dialog.dismiss();
			renderContact();
		}
	};
	
	// CALLBACK store name on dialog select
	public final 
	DialogInterface.OnClickListener onSelectName = new 
			DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			myName = nameList.get(which).second.toString();
			dialog.dismiss();
			renderContact();
		}
	};

}
