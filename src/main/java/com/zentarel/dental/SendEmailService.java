/*
 * Sends one email through JSONClient, guarded by the InfoDB processing flag so that a send already
 * begun is not repeated. go sets the flag, then loads the sender account and the recipient
 * contact. It then builds a SendEmail packet whose Param object holds both parties, the account
 * key, the subject and a body that begins with the sender's name and phone. It returns the
 * server's IsSuccess value.
 */
package com.zentarel.dental;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zentarel.dental.data.AccountDB;
import com.zentarel.dental.data.ClientDB;
import com.zentarel.dental.data.ContactDB;
import com.zentarel.dental.data.InfoDB;
import com.zentarel.dental.data.JSONClient;
import com.zentarel.dental.items.AccountItem;
import com.zentarel.dental.items.ContactItem;

import org.json.JSONObject;

/**
 * This is a plain class, not an Android Service. go() runs synchronously on the calling thread,
 * which is the AsyncTask's worker thread. It returns false when the email was not sent.
 */
public class SendEmailService {
	
    private final String tag = SendEmailService.class.getSimpleName();

    /**
     * Taken from the application class, so no activity context is held.
     */
    private Context ctx = DentalAnywhereApplication.getAppContext();

    protected boolean go(Intent intent) {
    	
		InfoDB idb = new InfoDB(ctx);
		idb.open();
		int processing = idb.getSetting("processing");
		idb.close();
		
		Log.d(tag,"processing: " + processing);
    	
    	// When processing is already above 0, nothing is sent and true is returned, which the
    	// caller treats as success.
    	if( processing <= 0 ) {
    		
    		InfoDB idb2 = new InfoDB(ctx);
    		idb2.open();
    		idb2.setSetting("processing",1);
    		idb2.close();
  
   			ClientDB cdb = new ClientDB(ctx);
   			cdb.open();
   			cdb.close();
   			
   			int accountID = intent.getIntExtra("accountID",0);
   	      	
   	      	AccountDB adb = new AccountDB(ctx);
   	    	adb.open();
   	    	AccountItem myAccount = null;
   	    	// An ID above 0 picks that account; 0, the default when no extra was passed, falls
   	    	// back to getAccount().
   	    	if(accountID > 0) {
   	    		myAccount = adb.getAccount(accountID);
   	    	} else {
   	    		myAccount = adb.getAccount();
   	    	}
   	    	adb.close();
   	    	
   			// The contentID extra is used as the contact ID of the recipient.
   			int contactID = intent.getIntExtra("contentID",0);
   			
   			ContactDB condb = new ContactDB(ctx);
   			condb.open();
   			ContactItem contact = condb.getContact(contactID);
   			condb.close();
   			
			JSONObject packet = JSONClient.getPacket("Emails","SendEmail");

			JSONObject p = new JSONObject();
			
			// Any exception in this block, such as a JSONException, a failed request, or a null
			// account or contact, makes go return false.
			try {
				
				p.put("ToEmail",contact.getEmail());
	        	p.put("ToName",contact.getName());
	        	p.put("ToPhone","");
	        	p.put("FromEmail",myAccount.getEmail());
	        	p.put("FromName",myAccount.getName());
	        	p.put("FromPhone",myAccount.getPhone());
	        	p.put("Key",myAccount.getKey());
	        	p.put("Subject",intent.getStringExtra("emailSubject")); 
	        	// The body starts with a From line: name N, phone P and body B give "From: N (P)",
	        	// then a blank line, then B.
	        	p.put("Data","From: " + myAccount.getName() + " (" + myAccount.getPhone() + ")\n\n" + intent.getStringExtra("emailBody")  );
	        	p.put("EmailType",2);

	        	packet.put("Param",p);

				JSONClient client = new JSONClient(ctx);
				// A reply without an IsSuccess boolean throws here and so also gives false.
				return client.Com(packet).getBoolean("IsSuccess");

			} catch (Exception e) { return false; }
			
    	}
	    return true;
    }
    
}
