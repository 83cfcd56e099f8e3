/*
 * go() reads the InfoDB "processing" flag and goes ahead only when it is 0 or less, setting it to
 * 1 first. It then loads the stored client and billing records and builds a
 * "Payments"/"ProcessPayment" JSON packet. Card fields come from the intent; amount, comments and
 * contact fields come from the billing record. The packet is sent through a secure JSONClient. The
 * response counts as a success when the part of its Message before the first colon is "SUCCESS",
 * and only then is paymentsuccess.txt created in the app's private "info" directory. Every failure
 * is caught and logged.
 */
package com.zentarel.dental;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zentarel.dental.data.BillingDB;
import com.zentarel.dental.data.ClientDB;
import com.zentarel.dental.data.InfoDB;
import com.zentarel.dental.data.JSONClient;
import com.zentarel.dental.items.BillingItem;
import com.zentarel.dental.items.ClientItem;

import java.io.File;

import org.json.JSONObject;

// Submits a single card payment to the server and marks success with a file.
public class BillPaymentService {
	private final String tag = BillPaymentService.class.getSimpleName();
	/**
	 * Taken from the application's static accessor, so a caller can create this class and call
	 * go() without supplying a Context.
	 */
	private Context ctx = DentalAnywhereApplication.getAppContext();

	protected void go(Intent intent) {
		boolean success = false;
		
		// If payment is not already processing, process.
		InfoDB idb = new InfoDB(ctx);
		idb.open();
		int processing = idb.getSetting("processing");
		idb.close();
		Log.d(tag, "processing: " + processing);
		// Because the flag is stored as 1 before any network work, an overlapping call reads 1 and
		// skips the whole payment.
		if (processing <= 0) {
			idb = new InfoDB(ctx);
			idb.open();
			idb.setSetting("processing", 1);
			idb.close();
			
			// Get Client Item
			ClientDB cdb = new ClientDB(ctx);
			cdb.open();
			ClientItem clientInfo = cdb.getClient();
			cdb.close();
			
			// Build the payment request packet
			JSONClient jClient;
			// The packet carries the service and method names; the parameters are attached under
			// "Param" once built.
			JSONObject getPacket = JSONClient.getPacket("Payments", "ProcessPayment");
			JSONObject getResults = null;
			JSONObject getParamPacket = new JSONObject();
			
			try {
				BillingDB bdb = new BillingDB(ctx);
				bdb.open();
				
				BillingItem bi = bdb.getBilling();
				bdb.close();
				
				getParamPacket.put("ClientID", clientInfo.getClientID());
				getParamPacket.put("BillingKey", "");
				getParamPacket.put("CardNumber", intent.getStringExtra("creditCardNumber"));
				getParamPacket.put("ExpDate", intent.getStringExtra("expirationDate"));
				getParamPacket.put("CardCode", intent.getStringExtra("securityCode"));
				// Amount and comments come from the saved billing record, not from the intent, so
				// Billing must have saved them earlier.
				getParamPacket.put("Amount", bi.lastAmount);
				getParamPacket.put("Description", "Payment made from Dental Anywhere Mobile App");
				getParamPacket.put("Comments", bi.lastComments);
				
				getParamPacket.put("FirstName", bi.firstName);
				getParamPacket.put("LastName", bi.lastName);
				getParamPacket.put("Address", bi.address);
				getParamPacket.put("Zip", bi.zip);
				getParamPacket.put("Email", bi.email);
				getParamPacket.put("Phone", bi.phone);
				getParamPacket.put("PaymentType", "single");
				
				getPacket.put("Param", getParamPacket);
				jClient = new JSONClient(ctx);
				jClient.setIsSecure(true);
				// Any exception while reading records or sending is caught below and leaves
				// getResults null.
				getResults = jClient.ComSecure(getPacket);
				Log.d(tag, "results: " + getResults);
			} catch (Exception e) { Log.d(tag, "EXCEPTION WHILE SENDING: " + e.getMessage()); }

			try {
				if (getPacket != null) {
					// For example, "SUCCESS:Approved" splits to "SUCCESS". A null response throws
					// here and is caught, which leaves success false.
					String[] respMsg = getResults.getString("Message").split(":");
					Log.d(tag, "Response BPS: " + respMsg[0]);
					if(respMsg[0].equals("SUCCESS")){							
						success = true;
					}
				}
			} catch(Exception e) {
				Log.d(tag, "Respond Message is null.");
			}
				
			if (!success) {
				Log.d(tag, "Message was not a success.");
			} else {
				
				try {
					File d1 = ctx.getDir("info", Context.MODE_PRIVATE);
					File f = new File(d1.getAbsolutePath() + "/" + "paymentsuccess.txt");
					// The file stays empty; only its existence marks the payment as successful.
					if (!f.exists()) {
						f.createNewFile();
					}
					
					Log.d(tag, "File " + d1.getAbsolutePath() + "/" + "paymentsuccess.txt was created.");
					
				} catch (Exception e) {
					Log.d(tag, "EXCEPTION WHILE UPDATING: " + e.getMessage());
				}
			}			
		}
	}
}
