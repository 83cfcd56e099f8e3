package com.zentarel.dental;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zentarel.dental.data.AccountDB;
import com.zentarel.dental.data.ClientDB;
import com.zentarel.dental.data.FeedbackDB;
import com.zentarel.dental.data.InfoDB;
import com.zentarel.dental.data.JSONClient;
import com.zentarel.dental.items.AccountItem;
import com.zentarel.dental.items.ClientItem;
import com.zentarel.dental.items.FeedbackItem;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Sends all feedback answers as one email request through JSONClient. It runs synchronously, on
 * the worker thread of FeedbackProcessing, and returns false when the e-mail was not sent.
 */
public class FeedbackService {

	private final String tag = FeedbackService.class.getSimpleName();
	
	private ArrayList<FeedbackItem> feedbackItems;
	private ArrayList<String> answerList;
	private Context ctx;
	
	public FeedbackService() {
		// Get the ambient context
		ctx = DentalAnywhereApplication.getAppContext();
	}	
	
	protected boolean go(Intent intent){

		// Make sure we're not already running
		InfoDB idb = new InfoDB(ctx);
		idb.open();
		int processing = idb.getSetting("processing");
		idb.close();
		
		Log.d(tag, "processing: " + processing);
		// A "processing" value above zero (a send already made) makes this return without sending.
		// FeedbackEnd sets it back to 0 before each send.
		if ( processing > 0 ) return true;
		idb = new InfoDB(ctx);
		idb.open();
		idb.setSetting("processing", 1);
		idb.close();
		
		
		
		ClientDB cdb = new ClientDB(ctx);
		cdb.open();
		ClientItem clientInfo = cdb.getClient();
		cdb.close();
		
		int accountID = intent.getIntExtra("accountID", 0);
		AccountDB adb = new AccountDB(ctx);
		AccountItem myAccount;
		adb.open();
		// An accountID of 0 or below falls back to the no-argument getAccount().
		if (accountID > 0) {
			myAccount = adb.getAccount(accountID);
		} else {
			myAccount = adb.getAccount();
		}
		adb.getAccount();
		adb.close();
		
		JSONObject packet = JSONClient.getPacket("Emails","SendEmail");		
		JSONObject p = new JSONObject();			
		
		try {
			FeedbackDB fdb = new FeedbackDB(ctx);
			fdb.open();
			feedbackItems = fdb.getFeedbackByMenuId(intent.getIntExtra("menuID", 0));
			fdb.close();
			answerList = intent.getStringArrayListExtra("feedbackAnswerList");	
			
			String body = "";
			// Answers are paired with the menu's items by position, so answerList needs at least
			// one entry per item in priority order. A shorter or null list throws, and the catch
			// below ends the send as failed.
			for ( int i = 0; i < feedbackItems.size(); i++ ) {
				FeedbackItem item = feedbackItems.get(i);
				String resp = answerList.get(i);
				body += item.getQuestion() + "\n" + "Response: " + resp + "\n\n";
			}					
			
			@SuppressWarnings("unused")
			String requestAptSchedule = intent.getStringExtra("requestAptSchedule");
			
//*************** SEND EMAIL ***********************************//			
            //ToEmail, ToName, ToPhone, fromEmail, FromName, FromPhone, Key, subject, body	            
            p.put("ToEmail", clientInfo.getAppointmentEmail());
            p.put("ToName", clientInfo.getCompanyName());
            p.put("ToPhone", "");
            
            //Self
            p.put("FromEmail", myAccount.getEmail());
            p.put("FromName", myAccount.getName());
            p.put("FromPhone", myAccount.getPhone());
            
            p.put("Key", myAccount.getKey());
            p.put("Subject", "Feedback");
            p.put("Data", body);
            p.put("EmailType", 2);
            
            packet.put("Param", p);
            JSONClient client = new JSONClient(ctx);
            // This call blocks until the reply arrives. A failed send replies IsSuccess false.
            JSONObject results = client.Com(packet); 	
            
            Log.d(tag, "results: " + results);       
            return results.getBoolean("IsSuccess");
		} catch (Exception e) {
			return false;
		}
	}
}
