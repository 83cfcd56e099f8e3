/*
 * Sends one referral: it posts the recipient, the sender's account details and a recommend message
 * to the server as a JSON packet, texts the same message to the recipient's phone if one is given,
 * and records any points the server awards. go runs synchronously on the caller's thread and uses
 * the processing setting in InfoDB as a gate, setting it to 1 on entry; among the code here, only
 * ReferralFind's send button sets it back to 0.
 */
package com.zentarel.dental;

import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.text.Html;
import android.util.Log;

import com.zentarel.dental.data.AccountDB;
import com.zentarel.dental.data.ClientDB;
import com.zentarel.dental.data.EmailDB;
import com.zentarel.dental.data.InfoDB;
import com.zentarel.dental.data.JSONClient;
import com.zentarel.dental.items.AccountItem;
import com.zentarel.dental.items.EmailItem;
import com.zentarel.dental.items.RewardHandler;

import java.util.ArrayList;

import org.json.JSONObject;

public class ReferralService {
	
	private final String tag = ReferralService.class.getSimpleName();
	/**
	 * Uses the application context because this class is not a Context itself.
	 */
	private Context ctx = DentalAnywhereApplication.getAppContext();
	
	protected void go(Intent intent) {
		
		// once you begin processing, verify that you can begin again
		InfoDB idb = new InfoDB(ctx);
		idb.open();
		int processing = idb.getSetting("processing");
		idb.close();
		Log.d(tag, "processing: " + processing);
		if ( processing <= 0 ) { 
			// set that you are processing so that this service 
			// can't get called twice at the same time.
			InfoDB processingDb = new InfoDB(ctx);
			processingDb.open();
			processingDb.setSetting("processing", 1);
			processingDb.close();
			
			// open and close the client database
			ClientDB cdb = new ClientDB(ctx);
			cdb.open();
			cdb.close();

            // get user
            int accountID = intent.getIntExtra("accountID",0);
            AccountDB adb = new AccountDB(ctx);
            adb.open();
            AccountItem myAccount;
            // An id of 0, the default when the extra is missing, falls back to adb.getAccount()
            // without an id.
            if ( accountID > 0 ) {
                myAccount = adb.getAccount(accountID);
            } else {
                myAccount = adb.getAccount();
            }
            adb.close();
			
	        JSONObject packet = JSONClient.getPacket("Emails", "SendEmail");
	        
        	JSONObject p = new JSONObject();
	        try {
	        	String toName = intent.getStringExtra("referName");
	        	String toEmail = intent.getStringExtra("referEmail");
	        	String toPhone = intent.getStringExtra("referPhone");
	        	
	        	EmailDB edb = new EmailDB(ctx);
				edb.open();
				EmailItem item = edb.getRecommend();
				edb.close();
	        	
	        	// Html.fromHtml(...).toString() reduces the stored HTML body to plain text, which
	        	// serves as both the email Data and the SMS text.
	        	String body = Html.fromHtml(item.getBody()).toString();

	        	
		        p.put("ToEmail", toEmail);
		        p.put("ToName", toName);
		        p.put("ToPhone", toPhone);
		        p.put("FromEmail", myAccount.getEmail());
		        p.put("FromName", myAccount.getName());
		        p.put("FromPhone", myAccount.getPhone());
		        p.put("Key", myAccount.getKey());
		        p.put("Subject", item.getSubject());
		        p.put("Data", body);
	            p.put("EmailType", 0);
		        packet.put("Param", p);
		        
		        JSONClient client = new JSONClient(ctx);
	            JSONObject results = client.Com(packet);
	            Log.d(tag,"results: "+results);
	            
	            // send as text message
	            try {
	            	// The text is sent after the server call whatever its outcome, and a failure
	            	// here is swallowed so the reward handling below still runs.
	            	SmsManager sms = SmsManager.getDefault();
		            if (sms != null && !toPhone.equals("")) {
		            	// divideMessage splits text longer than one SMS into parts sent as one
		            	// multipart message; no sent or delivery intents are given, so no outcome
		            	// is reported.
		            	ArrayList<String> messageList = sms.divideMessage(body);
		            	sms.sendMultipartTextMessage(toPhone, null, messageList, null, null);
		            }
	            } catch (Exception e) {}
	            
	            Log.d("Referral Service","sent email");
	            if ( results.getBoolean("IsSuccess") ) {
	            	Log.d("Referral Service","is success");
                    JSONObject data = results.getJSONObject("Data");
                    int points_earned = data.getInt("PointsAwarded");
                    int balance = data.getInt("PointBalance");
                    Log.d("Referral Service","points: "+points_earned);
                    Log.d("Referral Service","balance: "+balance);
                    RewardHandler rh = new RewardHandler(ctx);
                    // Only a positive award is recorded; setShowReferAward stores the amount
                    // ReferralResults later shows, and the new balance is saved with it.
                    if ( points_earned > 0 ) {
                        rh.setAccount(myAccount.getEmail());
                        rh.setShowReferAward(points_earned);
                        rh.setPoints(balance);
                    }
	            }
	        } catch (Exception e) {
	        	// Any failure in building, sending or parsing ends here and is only logged; the
	        	// processing flag stays at 1.
	        	Log.e(tag, "send: " + e.getMessage());
	        }
		}
	}

}
