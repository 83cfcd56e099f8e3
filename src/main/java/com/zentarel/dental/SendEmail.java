/*
 * Lets the user write a message, pick a subject from the stored list and send it through
 * SendEmailProcessing. onCreate fills the subject spinner from EmailDB. The send button checks the
 * comment, the network and the account, then resets the processing and finished flags in InfoDB
 * and starts the processing screen. SendEmailService and SendEmailProcessing test those flags, so
 * this reset lets each new send go through once. When the chain below reports a finished email or
 * a finish result, this screen also closes with a finish result.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.zentarel.dental.data.ClientDB;
import com.zentarel.dental.data.EmailDB;
import com.zentarel.dental.data.InfoDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.ClientItem;
import com.zentarel.dental.items.EmailItem;

import java.util.ArrayList;

public class SendEmail extends MainActivity {
	
	public static final String tag = SendEmail.class.getSimpleName();
		
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
	  	super.onSaveInstanceState(savedInstanceState);

	  	// Save UI state changes to the savedInstanceState.
	  	// This bundle will be passed to onCreate or onRestoreInstanceState if the process is
	  	// killed and restarted.
	  	
	  	savedInstanceState.putInt("accountID", myAccount.getID());
	  	savedInstanceState.putInt("stateChanged", 1);
	  	
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	  	super.onRestoreInstanceState(savedInstanceState);

	  	// Restore UI state from the savedInstanceState.
	  	// This bundle has also been passed to onCreate.
	  	
	  	int accountID = savedInstanceState.getInt("accountID");
	  	
	  	refreshAccount(accountID);
	  	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// FINISH_EMAIL, set by SendEmailResults, is turned into FINISH_RESULT here, so screens
		// above only need to test one code.
		if ( (resultCode == App.FINISH_RESULT) || (resultCode == App.FINISH_EMAIL) ) {
			
			setResult(App.FINISH_RESULT);
			finish();
			
		} else if( (requestCode == App.MAIN_MENU_CODE) && (resultCode == App.MAIN_MENU_RESULT) ) {

			setResult(App.MAIN_MENU_RESULT);
			finish();
			
		}
		
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	setLayoutResource(R.layout.email_screen);
    	
        super.onCreate(savedInstanceState);
        
		int accountID = getIntent().getIntExtra("accountID",0);
		refreshAccount(accountID); 
        
		Button btn = ((Button)findViewById(R.id.btnSend));
		btn.setOnClickListener(continueListener);
        
		EmailDB edb = new EmailDB(this);
		edb.open();
		ArrayList<EmailItem> items = edb.getSubjects();
		edb.close();
		
    	Spinner selectSubject = (Spinner)findViewById(R.id.selectSubject); 
    	// The spinner holds only the subject strings, in the order getSubjects returns them; the
    	// selected text itself is what gets sent later.
    	ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<CharSequence>(this,android.R.layout.simple_spinner_item);
		for(int i = 0; i < items.size(); i++) {
			spinnerAdapter.add(items.get(i).getSubject());
		}
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		selectSubject.setAdapter(spinnerAdapter);
        
    }
    
	public final View.OnClickListener continueListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

			// ClientDB.getClient supplies the display name that fills the no-account warning.
			ClientDB cdb = new ClientDB(getApplicationContext());
			cdb.open();
			ClientItem clientInfo = cdb.getClient();
			cdb.close();
			
			EditText tedit = (EditText)findViewById(R.id.inpComments);
			String comments = tedit.getText().toString();		
			
			Spinner selectSubject = (Spinner)findViewById(R.id.selectSubject);
			String subject = selectSubject.getSelectedItem().toString();
				
			// Both messages come from getContent, given a key string and a fallback string. They
			// are built before the checks, whether or not they are shown.
			String txtNoNet = getContent(getResources().getString(R.string.KEY_ERROR_NETWORK),getResources().getString(R.string.ERROR_NETWORK));
			String txtNoAccount = getContent(getResources().getString(R.string.KEY_WARNING_NO_ACCOUNT),getResources().getString(R.string.WARNING_NO_ACCOUNT));
			// Puts the client's display name in place of the {dentist_name} placeholder in the
			// warning.
			txtNoAccount = txtNoAccount.replace("{dentist_name}",clientInfo.getDisplayName());
			
			// The checks run in order and stop at the first failure: an empty comment, then no
			// connection, then an account whose key is "#". Sending starts only after all three
			// pass.
			if( comments.equals("") ) {
				
				showAlert( getResources().getString(R.string.alert_provide_comments) );
				
			} else if (!isConnected()) {
				
				showAlert( txtNoNet );
				
			} else if ( myAccount.getKey().equals("#") ) {
			
				showAlert( txtNoAccount );
				
			} else {

				InfoDB idb = new InfoDB(getApplicationContext());
				idb.open();
				// Both flags go back to 0 so that this send is not skipped: SendEmailService.go
				// sends only while processing is 0 or less, and SendEmailProcessing.finishTask
				// opens the results screen only while finished is 0 or less.
				idb.setSetting("processing",0);
				idb.setSetting("finished",0);
				idb.close();
				
				Intent i = new Intent();
				i.setClassName(getApplicationContext().getPackageName(), SendEmailProcessing.class.getName());
				i.putExtra("accountID", myAccount.getID());
				i.putExtra("emailSubject", subject);
				i.putExtra("emailBody", comments);
				// contentID is forwarded from this screen's intent, or 0 if absent;
				// SendEmailService reads it as the contact ID of the recipient.
				i.putExtra("contentID", getIntent().getIntExtra("contentID",0));
				// Started with MAIN_MENU_CODE, so a main-menu result from further down is passed
				// on by onActivityResult.
				startActivityForResult(i,App.MAIN_MENU_CODE);
				
			}
			
		}
		
	};
	
}
