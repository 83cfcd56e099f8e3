/*
 * Runs payment requests carried by an Intent. go reads the process type and account id, returns
 * early while the InfoDB processing setting is above 0 and otherwise sets it to 1, loads the
 * client and account records, then calls one private handler chosen by matching the type against
 * PAY_ string resources. Each handler reads the current client from ClientDB and a serialized
 * BillingItem from the intent, sends a Payments request built with JSONClient.getPacket and a
 * Param object through ComSecure, and most of them save the BillingItem through
 * BillingDB.saveBilling. Every handler except the card lookup reports its outcome by rewriting
 * info/paymentsuccess.txt as a true or false line, a title and a message, and the two lookups
 * start the Review activity with the updated item when the reply has Data. The billing key records
 * payment kinds as tokens such as quickpay, and planpay, that several handlers append and plan
 * cancellation removes.
 */
package com.zentarel.dental;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.SQLException;
import android.os.Bundle;
import android.util.Log;

import com.zentarel.dental.data.AccountDB;
import com.zentarel.dental.data.BillingDB;
import com.zentarel.dental.data.ClientDB;
import com.zentarel.dental.data.InfoDB;
import com.zentarel.dental.data.JSONClient;
import com.zentarel.dental.items.BillingItem;
import com.zentarel.dental.items.ClientItem;

import java.io.File;
import java.io.PrintWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentService
{
	private final String tag = PaymentService.class.getSimpleName();
	/**
	 * Application context read once when the object is built; every database helper, string
	 * resource, the private info directory and each activity launch in this class goes through it.
	 */
	private Context ctx = DentalAnywhereApplication.getAppContext();
	
	/**
	 * Set from the intent at the start of go and kept on the object; handlers read processType
	 * again from the intent, while accountID is forwarded to the Review activity by the two lookup
	 * handlers.
	 */
	private String processType = "";
	private int accountID = 0;
	
	/**
	 * Entry point for one request. The intent must carry extras, since getExtras() returns null
	 * otherwise and the first line throws, and it must carry a processType string, which the
	 * dispatch below calls equals on.
	 */
	protected void go(Intent requestIntent) 
	{		
		this.processType = requestIntent.getExtras().getString("processType");
		this.accountID = requestIntent.getExtras().getInt("accountID", 0);
		InfoDB idb = new InfoDB(ctx);
		idb.open();
		// getSetting returns an int; any value above 0 counts as busy, so 0 or a negative value
		// lets the request through.
		int processing = idb.getSetting("processing");
		idb.close();
		
		Log.d(tag, "PAYMENTSERVICE Process Type: " + processType);
		Log.d(tag, "processing: " + processing);
		// Another request is already being processed
		if (processing > 0)
		{
			return;
		}
		
		// Marks the service busy before any database or network work. While the setting stays
		// above 0, each later go call returns at the guard without dispatching its request.
		InfoDB idb2 = new InfoDB(ctx);
		idb2.open();
		idb2.setSetting("processing", 1);
		idb2.close();
		
		
		ClientDB cdb = new ClientDB(ctx);
		cdb.open();
		cdb.getClient();
		cdb.close();
		
		// Same extra as accountID, defaulting to 0 when absent. A positive id selects that account
		// in AccountDB; 0 or a negative id falls back to the no-argument lookup.
		int accountIdPost = requestIntent.getIntExtra("accountID", 0);
		
		AccountDB adb = new AccountDB(ctx);
		adb.open();
		if (accountIdPost > 0)
		{
			adb.getAccount(accountIdPost);
		}
		else
		{
			adb.getAccount();
		}	
		
		adb.getAccount();
		adb.close();
				
		
		// Dispatch compares the raw processType extra with each PAY_ string resource in turn and
		// calls the first handler that matches. A type matching none of them leaves the method
		// after the busy mark and the lookups above, with no handler run and no result file
		// written.
		if (requestIntent.getStringExtra("processType").equals(ctx.getResources().getString(R.string.PAY_SUBMIT_PAYMENT)))
		{
			Log.d(tag, "PAYMENT SERVICE: PAY_SUBMIT_PAYMENT");
			// Card number, expiry and security code travel as separate string extras and are
			// passed straight through; PAY_SUBMIT_SAVE_CARD and PAY_SUBMIT_PLAN_PAYMENT take the
			// same three extras.
			submitSinglePayment(requestIntent, requestIntent.getStringExtra("creditCardNumber"), requestIntent.getStringExtra("expirationDate"), requestIntent.getStringExtra("securityCode"));
		}
		else if (requestIntent.getStringExtra("processType").equals(ctx.getResources().getString(R.string.PAY_SUBMIT_SAVE_CARD)))
		{
			Log.d(tag, "PAYMENT SERVICE: PAY_SUBMIT_SAVE_CARD");
			submitSaveCard(requestIntent, requestIntent.getStringExtra("creditCardNumber"), requestIntent.getStringExtra("expirationDate"), requestIntent.getStringExtra("securityCode"));
		}
		else if (requestIntent.getStringExtra("processType").equals(ctx.getResources().getString(R.string.PAY_REQUEST_PAYMENT)))
		{
			Log.d(tag, "PAYMENT SERVICE: PAY_REQUEST_PAYMENT");
			requestPaymentInfo(requestIntent);
		}
		else if (requestIntent.getStringExtra("processType").equals(ctx.getResources().getString(R.string.PAY_SUBMIT_QUICK_PAYMENT)))
		{
			Log.d(tag, "PAYMENT SERVICE: PAY_SUBMIT_QUICK_PAYMENT");
			submitQuickPayment(requestIntent);
		}
		else if (requestIntent.getStringExtra("processType").equals(ctx.getResources().getString(R.string.PAY_REQUEST_PLAN_PAYMENT)))
		{
			Log.d(tag, "PAYMENT SERVICE: PAY_REQUEST_PLAN_PAYMENT");
			requestPlanPayment(requestIntent);
		}
		else if (requestIntent.getStringExtra("processType").equals(ctx.getResources().getString(R.string.PAY_SUBMIT_PLAN_PAYMENT)))
		{
			Log.d(tag, "PAYMENT SERVICE: PAY_SUBMIT_PLAN_PAYMENT");
			submitPlanPayment(requestIntent, requestIntent.getStringExtra("creditCardNumber"), requestIntent.getStringExtra("expirationDate"), requestIntent.getStringExtra("securityCode"));
		}
		else if (requestIntent.getStringExtra("processType").equals(ctx.getResources().getString(R.string.PAY_REQUEST_VALID_PIN)))
		{
			Log.d(tag, "PAYMENT SERVICE: PAY_REQUEST_VALID_PIN");
			requestPinValidation(requestIntent);
		}
		else if (requestIntent.getStringExtra("processType").equals(ctx.getResources().getString(R.string.PAY_SUBMIT_RESET)))
		{
			Log.d(tag, "PAYMENT SERVICE: PAY_SUBMIT_RESET");
			submitResetPin(requestIntent);
		}
		else if (requestIntent.getStringExtra("processType").equals(ctx.getResources().getString(R.string.PAY_CANCEL_PLAN_PAYMENT)))
		{
			Log.d(tag, "PAYMENT SERVICE: PAY_CANCEL_PLAN_PAYMENT");
			submitCancelPlan(requestIntent);
		}
	}
	
	/**
	 * Charges a card entered in the request. The BillingItem comes from the intent, not from
	 * BillingDB, so the caller's copy is what gets sent and later saved. The reply counts as a
	 * success when the text of Message before its first colon is exactly SUCCESS; as long as
	 * nothing throws, the item is saved and paymentsuccess.txt is rewritten with the outcome
	 * either way.
	 */
	private void submitSinglePayment(Intent requestIntent, String CreditCardNumber, String ExpDate, String SecCode)
	{		
		ClientDB cdb = new ClientDB(ctx);
		cdb.open();
		ClientItem clientInfo = cdb.getClient();	
		cdb.close();	
		
		BillingDB bdb = new BillingDB(ctx);		
		// The intent must hold a Bundle under billingItem with a BillingItem under
		// billingItemBundle; a missing bundle makes this line throw a NullPointerException before
		// any request is built, and nothing in this method catches it.
		Bundle extraBIBundle = requestIntent.getBundleExtra("billingItem");	
		BillingItem bItem = (BillingItem) extraBIBundle.getSerializable("billingItemBundle");		
		
		bdb.open();
		bdb.close();
		
		Log.d(tag, "PAYMENTSERVICE SUBMITSINGLEPAY AMOUNT: " + bItem.amount + " " + bItem.lastAmount + " " + requestIntent.getStringExtra("paymentType") + " " + bItem.firstName);
		
		// Envelope for the Payments service's ProcessPayment call, shared with the quick and plan
		// payment handlers; the parameter object p is attached under Param once filled.
		JSONObject packet = JSONClient.getPacket("Payments", "ProcessPayment");
		
		JSONObject p = new JSONObject();
		
		try
		{
			p.put("ClientID", clientInfo.getClientID());
			p.put("BillingKey", bItem.billingKey);
			p.put("CardNumber", CreditCardNumber);
			p.put("ExpDate", ExpDate);
			p.put("CardCode", SecCode);
			// The charged amount is lastAmount; amount appears only in the log line above.
			p.put("Amount", bItem.lastAmount);
			p.put("Description", "Payment made from Dental Anywhere Mobile App");
			p.put("Comments", bItem.lastComments);
			p.put("FirstName", bItem.firstName);
			p.put("LastName", bItem.lastName);
			p.put("Address", bItem.address);
			p.put("Zip", bItem.zip);
			p.put("Email", bItem.email);
			p.put("Phone", bItem.phone);
			p.put("PaymentType", "single");
			
			packet.put("Param", p);
		
			JSONClient client = new JSONClient(ctx);
			client.setIsSecure(true);
			JSONObject results = client.ComSecure(packet);
			Log.d(tag, "results received: " + (results != null));
			
			boolean success = false;
			
			// The test is on packet, not results, so a null reply still enters this block:
			// results.getString then throws, the inner catch logs it, and success stays false.
			if(packet != null)
			{
				try
				{
					// Success is read from the prefix of Message. For example a Message of
					// SUCCESS:Approved splits into SUCCESS and Approved, and the first part
					// matches; a Message without a colon is compared whole.
					String arResp = results.getString("Message");
					String[] respMsg = arResp.split(":");
					Log.d(tag, "PaymentService Response BPS: " + respMsg[0]);
					if (respMsg[0].equals("SUCCESS"))
					{
						success = true;
					}
					
					
				}
				catch (Exception e)
				{
					Log.d(tag, "PaymentService Respond Message is null.");
				}
				
				
				bdb.open();
				Log.d(tag, "payment type: " + bItem.paymentType + " key: " + bItem.billingKey);
					// The billing item is saved here whatever the reply said. The paymentType
					// extra is appended to the key only when the key does not already contain it,
					// so a repeat payment does not grow the key, and here no comma follows it. A
					// missing paymentType extra makes contains throw, which the outer catch takes
					// before any result file is written.
					if (bItem.billingKey.contains(requestIntent.getStringExtra("paymentType")) == false)
					{
						bItem.billingKey = bItem.billingKey + requestIntent.getStringExtra("paymentType");
					}
					
					
					Log.d("key 2:", bItem.billingKey);
					bdb.saveBilling(bItem);
				bdb.close();

				
			}
					
			if (success)
			{
				try
				{
					// getDir creates the app-private "info" directory if needed. PrintWriter(File)
					// truncates the file, so only the latest outcome survives in it.
					File d = ctx.getDir("info", Context.MODE_PRIVATE);
					
					File f = new File(d.getAbsolutePath() + "/paymentsuccess.txt");
					if (!f.exists())
					{
						f.createNewFile();
						Log.d(tag, "File " + d.getAbsolutePath() + "/paymentsuccess.txt was created.");
					}
					String transID = "";
					// isNull is true both for a missing Data key and for JSON null; in either case
					// the transaction number stays empty and the message ends with Transaction #:
					// and nothing after it.
					if (!results.isNull("Data")) {
						transID = results.getString("Data");
						Log.d(tag, "PAYMENTSERVICE TRANSACTION_ID: " + transID);
					}
					PrintWriter writer = new PrintWriter(f);
					writer.println("true");
					writer.println("Payment Successful");
					writer.println("Your payment has been processed. Look for your email receipt for payment confirmation.<br>Transaction #: " + transID);
					writer.close();
				}
				catch (Exception ex)
				{
					Log.d(tag, "EXCEPTION WHILE UPDATING: " + ex.getMessage());
				}
			}
			else
			{
				try
				{
					File d = ctx.getDir("info", Context.MODE_PRIVATE);
					
					File f = new File(d.getAbsolutePath() + "/paymentsuccess.txt");
					if (!f.exists())
					{
						f.createNewFile();
						Log.d(tag, "File " + d.getAbsolutePath() + "/paymentsuccess.txt was created.");
					}
					
					// The failure text is fixed and carries nothing from the reply.
					PrintWriter writer = new PrintWriter(f);
					writer.println("false");
					writer.println("Payment Results");
					writer.println("Your payment has not been processed.");
					writer.close();
				}
				catch (Exception ex)
				{
					Log.d(tag, "EXCEPTION WHILE UPDATING: " + ex.getMessage());
				}
				
				Log.d(tag, "Message was not a success.");
			}
		}
		catch (Exception e)
		{
			// Any exception thrown before a result file is written, such as from the network call
			// or the key update, ends here with only a log line, so paymentsuccess.txt keeps
			// whatever an earlier request left in it.
			Log.d(tag, "PaymentService Exception: " + e.getMessage());
		}
		
	}
	
	/**
	 * Stores card details on the server for later payments. Unlike submitSinglePayment, it sends
	 * the pin as UserPass and no amount, and it updates the local billing key and saves the item
	 * only when the reply reports success. On failure the outcome file carries the server's own
	 * text.
	 */
	private void submitSaveCard(Intent requestIntent, String CreditCardNumber, String ExpDate, String SecCode)
	{
		ClientDB cdb = new ClientDB(ctx);
		cdb.open();
		ClientItem clientInfo = cdb.getClient();	
		cdb.close();
		
		BillingDB bdb = new BillingDB(ctx);	
		
		bdb.open();
		Bundle extraBIBundle = requestIntent.getBundleExtra("billingItem");	
		BillingItem bItem = (BillingItem) extraBIBundle.getSerializable("billingItemBundle");	
		bdb.close();
		
		JSONObject packet = JSONClient.getPacket("Payments", "SaveCardInfo");
		
		JSONObject p = new JSONObject();
		
		try
		{
			// Expiry date is sent as its second part, a dash, then its first part
			String [] splitSaveCard = ExpDate.split("/");
			// For example 08/27 becomes 27-08. An expiry without a slash leaves one part, so
			// reading splitSaveCard[1] throws, and the empty catch at the end of this method drops
			// it: nothing is sent, saved or written.
			String formattedSaveCardExpDate = splitSaveCard[1] + "-" + splitSaveCard[0];
			
			p.put("ClientID", clientInfo.getClientID());
			p.put("BillingKey", bItem.billingKey);
			p.put("CardNumber", CreditCardNumber);
			Log.d(tag, "SAVE CARD SUBMIT");
			p.put("ExpDate", formattedSaveCardExpDate);
			p.put("CardCode", SecCode);
			p.put("FirstName", bItem.firstName);
			p.put("LastName", bItem.lastName);
			p.put("Address", bItem.address);
			p.put("Zip", bItem.zip);
			p.put("Email", bItem.email);
			p.put("Phone", bItem.phone);
			p.put("UserPass", bItem.pin);
			p.put("PaymentType", requestIntent.getStringExtra("paymentType"));
			
			packet.put("Param", p);
		
			JSONClient client = new JSONClient(ctx);
			client.setIsSecure(true);
			JSONObject results = client.ComSecure(packet);
			Log.d(tag, "results received: " + (results != null));
			
			boolean success = false;
			
			if(packet != null)
			{
				try
				{
					// IsSuccess is read as text and cut at its first colon; only a first part of
					// exactly true counts, so a missing key or a null reply throws, is logged
					// below, and leaves success false.
					String arResp = results.getString("IsSuccess");
					String [] respMsg = arResp.split(":");
					Log.d(tag, "Response BPS: " + respMsg[0]);
					if (respMsg[0].equals("true"))
					{
						success = true;
						
					}
				}
				catch (Exception e)
				{
					Log.d(tag, "Respond Message is null.");
				}
			}
			
			if (success)
			{
				try
				{
					bdb.open();
					Log.d(tag, "payment type: " + bItem.paymentType + " key: " + bItem.billingKey);
						// Same key rule as in submitSinglePayment: the paymentType extra is
						// appended without a comma only if absent, and the save happens only on
						// this success path.
						if (bItem.billingKey.contains(requestIntent.getStringExtra("paymentType")) == false)
						{
							bItem.billingKey = bItem.billingKey + requestIntent.getStringExtra("paymentType");
						}
						
						
						Log.d("key 2:", bItem.billingKey);
						bdb.saveBilling(bItem);
					bdb.close();
					
					File d = ctx.getDir("info", Context.MODE_PRIVATE);
					
					File f = new File(d.getAbsolutePath() + "/paymentsuccess.txt");
					if (!f.exists())
					{
						f.createNewFile();
						Log.d(tag, "File " + d.getAbsolutePath() + "/paymentsuccess.txt was created.");
					}
					
					PrintWriter writer = new PrintWriter(f);
					writer.println("true");
					writer.println("Card Saved!");
					writer.println("Your information was successfully saved.");
					writer.close();
				}
				catch (Exception ex)
				{
					Log.d(tag, "EXCEPTION WHILE UPDATING: " + ex.getMessage());
				}
			}
			else
			{
				try
				{
					File d = ctx.getDir("info", Context.MODE_PRIVATE);
					
					File f = new File(d.getAbsolutePath() + "/paymentsuccess.txt");
					if (!f.exists())
					{
						f.createNewFile();
						Log.d(tag, "File " + d.getAbsolutePath() + "/paymentsuccess.txt was created.");
					}
					
					String resMsg = "";
					// The failure line comes from the reply. With no reply it is empty; with Data
					// missing or null it is Message; otherwise it is ResponseText when present,
					// and empty when that is missing or null. A missing Message in the second case
					// throws, and the catch below leaves the file's contents unchanged.
					if (results != null) {
						if (results.isNull("Data")) {
							resMsg = results.getString("Message");
						} else if (!results.isNull("ResponseText")) {
							resMsg = results.getString("ResponseText");
						}
					}
					Log.d(tag, "PAYMENTSERVICE resMsg: " + resMsg);
					PrintWriter writer = new PrintWriter(f);
					writer.println("false");
					writer.println("Save Failed");
					writer.println(resMsg);
					writer.close();
				}
				catch (Exception ex)
				{
					Log.d(tag, "EXCEPTION WHILE UPDATING: " + ex.getMessage());
				}
				
				Log.d(tag, "Message was not a success.");
			}
			
			Log.d(tag, "Payment response received: " + (results != null));
		}
		catch (Exception e)
		{			
		}
	}
	
	/**
	 * Fetches the card on file for the client, identified by ClientID, the stored email and pin.
	 * When the reply has a Data object, its card and contact fields overwrite the BillingItem, the
	 * item is saved, and the Review activity is started with that item and processType set to
	 * PAY_SUBMIT_QUICK_PAYMENT. This method writes no result file in any case.
	 */
	private void requestPaymentInfo(Intent requestIntent) {
		
		ClientDB cdb = new ClientDB(ctx);
		cdb.open();
		ClientItem clientInfo = cdb.getClient();	
		cdb.close();
		
		BillingDB bdb = new BillingDB(ctx);		
		bdb.open();
		Bundle extraBIBundle = requestIntent.getBundleExtra("billingItem");	
		BillingItem bItem = (BillingItem) extraBIBundle.getSerializable("billingItemBundle");			
		bdb.close();
		
		JSONObject packet = JSONClient.getPacket("Payments", "GetCardInfo");
		
		JSONObject p = new JSONObject();
		// A failure while filling p leaves Param unset, and the request below is still sent.
		try
		{
			
			p.put("ClientID" , clientInfo.clientID);
			p.put("Email" , bItem.email);
			p.put("UserPass" , bItem.pin);
			
			packet.put("Param", p);
		}
		catch(Exception ex)
		{
		}
		
		JSONClient client = new JSONClient(ctx);
		client.setIsSecure(true);
		JSONObject results = client.ComSecure(packet);
		Log.d(tag, "results received: " + (results != null));
		
		String arResp = "";
		
		String ACTIVITY_PACKAGE = ctx.getPackageName();
		String ACTIVITY_NAME = "Review";
		// Fully qualified class name of the Review activity inside this app's own package, used
		// with setClassName below.
		String nLink = ACTIVITY_PACKAGE + "." + ACTIVITY_NAME;
		Intent intent = new Intent();
		try
		{
			// getJSONObject never returns null: a missing or non-object Data throws JSONException,
			// caught and printed below, so no save and no activity start happen. A null reply
			// throws NullPointerException, which none of these three catches take, so it leaves
			// this method and go.
			if(results.getJSONObject("Data") != null) {
				JSONObject cardInfo = results.getJSONObject("Data");
				
				Log.d(tag, "Data Being Saved in BillingItem");
				
				// Each field is read with getString, so one missing key throws before the save and
				// leaves the BillingItem partly updated in memory only.
				bItem.cardNumber = cardInfo.getString("CardNumber");
				bItem.cardExp = cardInfo.getString("CardExp");
				bItem.firstName = cardInfo.getString("FirstName");
				bItem.lastName = cardInfo.getString("LastName");
				bItem.address = cardInfo.getString("Address");
				bItem.zip = cardInfo.getString("Zip");
				bItem.phone = cardInfo.getString("Phone");
				
				bdb.open();
				bdb.saveBilling(bItem);
				bdb.close();
				
				intent.setClassName(ACTIVITY_PACKAGE, nLink);
				// ctx is the application context, not an activity, and Android requires
				// FLAG_ACTIVITY_NEW_TASK to start an activity from such a context.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The processType given to Review is the quick payment type; if that value comes
				// back to go, it dispatches to submitQuickPayment.
				intent.putExtra("processType", ctx.getResources().getString(R.string.PAY_SUBMIT_QUICK_PAYMENT));
				intent.putExtra("accountID", accountID);
				Bundle b = new Bundle();				
				b.putSerializable("billingItemBundle", bItem);
				intent.putExtra("billingItem", b);
				ctx.startActivity(intent); 
				
			} else if (results != null) { 
				if (results.get("Message") != null) {
					arResp = results.getString("Message");
				}	
				
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} 
			
	}
	
	/**
	 * Pays with the card stored earlier instead of one typed into the request. It sends cardNumber
	 * and cardExp from the BillingItem together with the pin as UserPass and no card code, and
	 * takes PaymentType from the item rather than from an extra. The success test matches
	 * submitSinglePayment, but the billing item is not saved here.
	 */
	private void submitQuickPayment(Intent requestIntent) {
		
		
		ClientDB cdb = new ClientDB(ctx);
		cdb.open();
		ClientItem clientInfo = cdb.getClient();	
		cdb.close();	
		
		BillingDB bdb = new BillingDB(ctx);		
		Bundle extraBIBundle = requestIntent.getBundleExtra("billingItem");	
		BillingItem bItem = (BillingItem) extraBIBundle.getSerializable("billingItemBundle");
		
		bdb.open();
		bdb.close();
		
		Log.d(tag, "PAYMENTSERVICE QUICKPAY BITEM " + " Paymenttype: " + bItem.paymentType);
		
		JSONObject packet = JSONClient.getPacket("Payments", "ProcessPayment");
		
		JSONObject p = new JSONObject();
		
		try
		{
			p.put("ClientID", clientInfo.getClientID());
			p.put("Email", bItem.email);
			p.put("UserPass", bItem.pin);
			p.put("Amount", bItem.lastAmount);
			p.put("Description", "Payment made from Dental Anywhere Mobile App");
			p.put("CardNumber", bItem.cardNumber);
			// cardExp is sent as held in the item, without the slash-to-dash reformatting done for
			// typed expiry dates.
			p.put("ExpDate", bItem.cardExp);
			p.put("BillingKey", bItem.billingKey);
			p.put("Comments", bItem.quickNotes);
			p.put("FirstName", bItem.firstName);
			p.put("LastName", bItem.lastName);
			p.put("Address", bItem.address);
			p.put("Zip", bItem.zip);
			p.put("Phone", bItem.phone);
			
			p.put("PaymentType", bItem.paymentType);
			
			packet.put("Param", p);
		
			JSONClient client = new JSONClient(ctx);
			client.setIsSecure(true);
			JSONObject results = client.ComSecure(packet);
			Log.d(tag, "results received: " + (results != null));
			
			boolean success = false;
			
			if(packet != null)
			{
				try
				{
					// A null reply or a missing Message throws here and is logged, leaving success
					// false and routing to the failure text.
					String arResp = results.getString("Message");
					String[] respMsg = arResp.split(":");
					Log.d(tag, "PaymentService Response BPS: " + respMsg[0]);
					if (respMsg[0].equals("SUCCESS"))
					{
						success = true;
					}
					
					
				}
				catch (Exception e)
				{
					Log.d(tag, "PaymentService Respond Message is null.");
				}
			}
					
			if (success)
			{
				Log.d(tag, "PAYMENTSERIVCE SQP SUCCESS");
				
				
				try
				{
					File d = ctx.getDir("info", Context.MODE_PRIVATE);
					
					File f = new File(d.getAbsolutePath() + "/paymentsuccess.txt");
					if (!f.exists())
					{
						f.createNewFile();
						Log.d(tag, "File " + d.getAbsolutePath() + "/paymentsuccess.txt was created.");
					}
					
					String transID = "";
					if (!results.isNull("Data")) {
						transID = results.getString("Data");
						Log.d(tag, "PAYMENTSERVICE TRANSACTION_ID: " + transID);
					}
					
					PrintWriter writer = new PrintWriter(f);
					writer.println("true");
					writer.println("Payment Successful");
					writer.println("Your payment has been processed. Look for your email receipt for payment confirmation.<br>Transaction #: " + transID);
					writer.close();
				}
				catch (Exception ex)
				{
					Log.d(tag, "EXCEPTION WHILE UPDATING: " + ex.getMessage());
				}
				
			}
			else
			{
				Log.d(tag, "PAYMENTSERIVCE SQP FAILURE");
				
				try
				{
					File d = ctx.getDir("info", Context.MODE_PRIVATE);
					
					File f = new File(d.getAbsolutePath() + "/paymentsuccess.txt");
					if (!f.exists())
					{
						f.createNewFile();
						Log.d(tag, "File " + d.getAbsolutePath() + "/paymentsuccess.txt was created.");
					}
					
					PrintWriter writer = new PrintWriter(f);
					writer.println("false");
					writer.println("Payment Results");
					writer.println("Your payment has not been processed. ");
					writer.close();
				}
				catch (Exception ex)
				{
					Log.d(tag, "EXCEPTION WHILE UPDATING: " + ex.getMessage());
				}
				
				Log.d(tag, "Message was not a success.");
			}
		}
		catch (Exception e)
		{
			// Errors that escape the inner catches, such as from the network call, are logged with
			// a stack trace; no result file is written for them.
			Log.d(tag, "PaymentService Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Looks up the client's payment plan. With a Data object in the reply, the status, dates,
	 * payment count, amount and history are copied into the BillingItem, which is passed to Review
	 * under the original processType; it is not saved to BillingDB here. Without Data the failure
	 * text is written instead.
	 */
	private void requestPlanPayment(Intent requestIntent) {
		
		ClientDB cdb = new ClientDB(ctx);
		cdb.open();
		ClientItem clientInfo = cdb.getClient();	
		cdb.close();
		
		BillingDB bdb = new BillingDB(ctx);		
		bdb.open();
		Bundle extraBIBundle = requestIntent.getBundleExtra("billingItem");	
		BillingItem bItem = (BillingItem) extraBIBundle.getSerializable("billingItemBundle");			
		bdb.close();
		
		JSONObject packet = JSONClient.getPacket("Payments", "GetPlanInfo");
		
		JSONObject p = new JSONObject();
		try
		{
			p.put("ClientID" , clientInfo.clientID);
			p.put("Email" , bItem.email);
			p.put("UserPass" , bItem.pin);
			
			packet.put("Param", p);
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		JSONClient client = new JSONClient(ctx);
		client.setIsSecure(true);
		JSONObject results = client.ComSecure(packet);
		Log.d(tag, "results received: " + (results != null));
		
		String ACTIVITY_PACKAGE = ctx.getPackageName();
		String ACTIVITY_NAME = "Review";
		String nLink = ACTIVITY_PACKAGE + "." + ACTIVITY_NAME;
		Intent intent = new Intent();
		try
		{
			// optJSONObject returns null for a missing or non-object Data, which routes to the
			// failure file; a null reply throws NullPointerException here, which the catches below
			// do not take.
			if(results.optJSONObject("Data") != null) { 
				JSONObject info = results.getJSONObject("Data");
				// The log line reads Status and Payments first, so a reply missing either throws
				// JSONException before any field is copied.
				Log.d(tag, "RequestPlanInfo Data Being Received in BillingItem: Status:" + info.getString("Status") + " Payments:" + info.getInt("Payments"));
				
				bItem.status = info.getString("Status");
				bItem.startDate = info.getString("StartDate");
				bItem.endDate = info.getString("EndDate");
				bItem.numberOfPayments = info.getInt("Payments");
				bItem.amount = info.getString("Amount");
				
				JSONArray history = info.getJSONArray("History");
				// The history array is kept as its JSON text in payments, so whatever shows it has
				// to parse it again.
				bItem.payments = history.toString();
				
				Log.d(tag, "MY HISTORY" + history.toString());
				
				intent.setClassName(ACTIVITY_PACKAGE, nLink);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Log.d(tag, "PAYMENT SERIVCE requestplanpayment: " + requestIntent.getStringExtra("processType"));
				intent.putExtra("processType", requestIntent.getStringExtra("processType"));
				intent.putExtra("accountID", accountID);
				Bundle b = new Bundle();				
				b.putSerializable("billingItemBundle", bItem);
				intent.putExtra("billingItem", b);
				ctx.startActivity(intent); 
				
			} else {
				
				try
				{
					File d1 = ctx.getDir("info", Context.MODE_PRIVATE);
					
					File f = new File(d1.getAbsolutePath() + "/paymentsuccess.txt");
					if (!f.exists())
					{
						f.createNewFile();
						Log.d(tag, "File " + d1.getAbsolutePath() + "/paymentsuccess.txt was created.");
					}
					
					PrintWriter writer = new PrintWriter(f);
					writer.println("false");
					writer.println("Plan Results");
					writer.println("Your plan information could not be retrieved.");
					writer.close();
				}
				catch (Exception ex)
				{
					Log.d(tag, "EXCEPTION WHILE UPDATING: " + ex.getMessage());
				}
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets up a payment plan with a typed card. Months carries numberOfPayments, the expiry is
	 * reformatted as in submitSaveCard, and success needs IsSuccess to be exactly true, with no
	 * colon split. The billing item is saved whenever no exception occurs, but the planpay token
	 * is added only on success.
	 */
	private void submitPlanPayment(Intent requestIntent, String CreditCardNumber, String ExpDate, String SecCode) {
		
		ClientDB cdb = new ClientDB(ctx);
		cdb.open();
		ClientItem clientInfo = cdb.getClient();	
		cdb.close();		
		
		BillingDB bdb = new BillingDB(ctx);		
		Bundle extraBIBundle = requestIntent.getBundleExtra("billingItem");	
		BillingItem bItem = (BillingItem) extraBIBundle.getSerializable("billingItemBundle");		
		
		bdb.open();
		bdb.close();
		
		Log.d(tag, "PAYMENTSERVICE PLANPAY AMOUNT: " + bItem.amount + " " + bItem.lastAmount + " " + requestIntent.getStringExtra("paymentType") + " " + bItem.firstName);
		
		
		JSONObject packet = JSONClient.getPacket("Payments", "ProcessPayment");
		
		JSONObject p = new JSONObject();
		
		try
		{
			// Expiry date is sent as its second part, a dash, then its first part
			String [] splitSaveCard = ExpDate.split("/");
			String formattedSaveCardExpDate = splitSaveCard[1] + "-" + splitSaveCard[0];
			
			p.put("ClientID", clientInfo.getClientID());
			p.put("BillingKey", bItem.billingKey);
			p.put("CardNumber", CreditCardNumber);
			p.put("ExpDate", formattedSaveCardExpDate);
			p.put("CardCode", SecCode);
			p.put("Amount", bItem.lastAmount);
			p.put("Description", "Payment Plan made from Dental Anywhere Mobile App");
			p.put("FirstName", bItem.firstName);
			p.put("LastName", bItem.lastName);
			p.put("Address", bItem.address);
			p.put("Zip", bItem.zip);
			p.put("Email", bItem.email);
			p.put("Phone", bItem.phone);
			
			p.put("Months", bItem.numberOfPayments);
			p.put("UserPass", bItem.pin);
			
			p.put("PaymentType", bItem.paymentType);
			
			packet.put("Param", p);
		
			JSONClient client = new JSONClient(ctx);
			client.setIsSecure(true);
			JSONObject results = client.ComSecure(packet);
			Log.d(tag, "results received: " + (results != null));
			
			boolean success = false;
		
			
			if(packet != null)
			{
				try
				{
					// A null reply or a missing IsSuccess throws here and is logged, leaving
					// success false.
					String dataResult = results.getString("IsSuccess");
					if (dataResult.equals("true"))
					{
						success = true;
					}
					
					
				}
				catch (Exception e)
				{
					Log.d(tag, "PaymentService Respond Message is null.");
				}
				
				
				// This save runs whether or not the plan was accepted, so changes the caller made
				// to the item are stored either way.
				bdb.open();
				Log.d(tag, "payment type: " + bItem.paymentType + " key: " + bItem.billingKey);
					// Tokens end with a comma. Key "quickpay," with type "planpay" becomes
					// "quickpay,planpay,", which is the form submitCancelPlan removes. The token is
					// added only when the plan was set up.
					if (success && bItem.billingKey.contains(bItem.paymentType) == false)
					{
						bItem.billingKey = bItem.billingKey + bItem.paymentType + ",";
					}
					
					
					Log.d("key 2:", bItem.billingKey);
					bdb.saveBilling(bItem);
				bdb.close();

				
			}
					
			if (success)
			{
				try
				{
					File d = ctx.getDir("info", Context.MODE_PRIVATE);
					
					File f = new File(d.getAbsolutePath() + "/paymentsuccess.txt");
					if (!f.exists())
					{
						f.createNewFile();
						Log.d(tag, "File " + d.getAbsolutePath() + "/paymentsuccess.txt was created.");
					}
					
					// The transaction id is only logged; the success text for plans carries no
					// transaction number.
					if (!results.isNull("Data")) {
						String transID = results.getString("Data");
						Log.d(tag, "PAYMENTSERVICE TRANSACTION_ID: " + transID);
					}
					
					PrintWriter writer = new PrintWriter(f);
					writer.println("true");
					writer.println("Payment Successful");
					writer.println("Your payment plan has been processed. Look for your email receipt for confirmation.");
					writer.close();
				}
				catch (Exception ex)
				{
					Log.d(tag, "EXCEPTION WHILE UPDATING: " + ex.getMessage());
				}
			}
			else
			{
				try
				{
					File d = ctx.getDir("info", Context.MODE_PRIVATE);
					
					File f = new File(d.getAbsolutePath() + "/paymentsuccess.txt");
					if (!f.exists())
					{
						f.createNewFile();
						Log.d(tag, "File " + d.getAbsolutePath() + "/paymentsuccess.txt was created.");
					}
					
					PrintWriter writer = new PrintWriter(f);
					writer.println("false");
					writer.println("Payment Results");
					writer.println("Your payment has not been processed.");
					writer.close();
				}
				catch (Exception ex)
				{
					Log.d(tag, "EXCEPTION WHILE UPDATING: " + ex.getMessage());
				}
				
				Log.d(tag, "Message was not a success.");
			}
		}
		catch (Exception e)
		{
			Log.d(tag, "PaymentService Exception: " + e.getMessage());
		}
		
	}

	/**
	 * Checks the client's email and pin with the server. On IsSuccess true with Data present, the
	 * planPay and quickPay flags in Data, sent as numeric strings, decide which tokens join the
	 * billing key before the item is saved and the success text is written. Any other reply, or no
	 * reply, leads to the failure text.
	 */
	private void requestPinValidation(Intent requestIntent) {

		ClientDB cdb = new ClientDB(ctx);
		cdb.open();
		ClientItem clientInfo = cdb.getClient();	
		cdb.close();

		BillingDB bdb = new BillingDB(ctx);		
		bdb.open();
		Bundle extraBIBundle = requestIntent.getBundleExtra("billingItem");	
		BillingItem billItem = (BillingItem) extraBIBundle.getSerializable("billingItemBundle");		

		bdb.close();

		JSONObject packet = JSONClient.getPacket("Payments", "VerifyExistingPin");

		JSONObject p = new JSONObject();

		try
		{
			p.put("ClientID" , clientInfo.clientID);
			p.put("Email" , billItem.email);
			p.put("UserPass" , billItem.pin);
			packet.put("Param", p);
			

			JSONClient client = new JSONClient(ctx);
			client.setIsSecure(true);
			JSONObject results = client.ComSecure(packet);
			Log.d(tag, "results received: " + (results != null));

			boolean success = false;

			Intent intent = new Intent();

			if(results != null)
			{
				try
				{
					// get throws JSONException when Data is missing, which the catch below logs
					// and which leaves success false.
					if (results.get("Data") != null) {
						String dataResult = results.getString("IsSuccess");
						if (dataResult.equals("true")) {
							success = true;

							JSONObject data = results.getJSONObject("Data");
							
							// Only the value 1 adds a token; 0 or any other number leaves the key
							// as it is.
							int planPay = Integer.parseInt(data.getString("planPay"));
							int quickPay = Integer.parseInt(data.getString("quickPay"));
							Log.d(tag, "Verify Pin: PlanPay:" + planPay + " QuickPay:" + quickPay);
							
							 
							bdb.open();
							
							// Remember which payment kinds the server already has on file
							if (quickPay == 1)
							{
								// Tokens are appended without a presence check. For example a key
								// with no tokens and both flags 1 becomes quickpay,planpay, after
								// one call.
								billItem.billingKey = billItem.billingKey + "quickpay,";
							}
							if (planPay == 1) 
							{
								billItem.billingKey = billItem.billingKey + "planpay,";
							}
							
							
							bdb.saveBilling(billItem);
							bdb.close();
							
							
							

							try
							{
								File d = ctx.getDir("info", Context.MODE_PRIVATE);

								File f = new File(d.getAbsolutePath() + "/paymentsuccess.txt");
								if (!f.exists())
								{
									f.createNewFile();
									Log.d(tag, "File " + d.getAbsolutePath() + "/paymentsuccess.txt was created.");
								}

								PrintWriter writer = new PrintWriter(f);
								writer.println("true");
								writer.println("Verification Successful");
								writer.println("Your information was successfully validated and saved.");
								writer.close();
							}
							catch (Exception ex)
							{
								Log.d(tag, "EXCEPTION WHILE UPDATING: " + ex.getMessage());
							}
						} }
				}
				catch (Exception e)
				{
					Log.d(tag, "Respond Message is null.");
				}
				
			}
					
			if (!success)
			{
					try
					{
						File d = ctx.getDir("info", Context.MODE_PRIVATE);

						File f = new File(d.getAbsolutePath() + "/paymentsuccess.txt");
						if (!f.exists())
						{
							f.createNewFile();
							Log.d(tag, "File " + d.getAbsolutePath() + "/paymentsuccess.txt was created.");
						}

						PrintWriter writer = new PrintWriter(f);
						writer.println("false");
						writer.println("Verification Failed");
						writer.println("Your information could not be validated.");
						writer.close();
					}
					catch (Exception ex)
					{
						Log.d(tag, "EXCEPTION WHILE UPDATING: " + ex.getMessage());
					}
						
			}
					ctx.startActivity(intent);


		}
		catch (Exception e)
		{			
		}

	}
	
	/**
	 * Asks the server to remove the stored payment details and plan. When the reply has a Data
	 * object, four integer flags build a two-line result text that is written as a success. After
	 * the call, whatever its outcome, the local BillingItem is blanked and saved, dropping every
	 * billing key token.
	 */
	private void submitResetPin(Intent requestIntent) {
		ClientDB cdb = new ClientDB(ctx);
		cdb.open();
		ClientItem clientInfo = cdb.getClient();	
		cdb.close();
		
		BillingDB bdb = new BillingDB(ctx);		
		bdb.open();
		Bundle extraBIBundle = requestIntent.getBundleExtra("billingItem");	
		BillingItem bItem = (BillingItem) extraBIBundle.getSerializable("billingItemBundle");			
		bdb.close();
		
		JSONObject packet = JSONClient.getPacket("Payments", "ResetInfo");
		
		JSONObject p = new JSONObject();
		try
		{
			p.put("ClientID" , clientInfo.clientID);
			p.put("Email" , bItem.email);
			p.put("UserPass" , bItem.pin);
			
			packet.put("Param", p);
		}
		catch(Exception ex)
		{
		}
		
		JSONClient client = new JSONClient(ctx);
		client.setIsSecure(true);
		JSONObject results = client.ComSecure(packet);
		Log.d(tag, "results received: " + (results != null));
		
		boolean success = false;
		
		try
		{
			// getJSONObject throws JSONException for a missing Data and a null reply throws
			// NullPointerException; the catch below takes both, success stays false, and the
			// failure text is written after the local data is cleared.
			if(results.getJSONObject("Data") != null) { 
				JSONObject info = results.getJSONObject("Data");
				
				int planExists = 0;
				int accountCancelled = 0;
				int planCancelled = 0;
					
				// Each flag is read with getInt, so if any of the four keys is missing the call
				// throws, is caught below, and gives the failure text instead of a partial result.
				int accountExists = info.getInt("PaymentExists");
				
				planExists = info.getInt("PlanExists");
				
				planCancelled = info.getInt("PlanDeleted");
				
				accountCancelled = info.getInt("PaymentDeleted");
				
				
				Log.d(tag, "PAYMENTSERVICE SubmitResetInfo: " + " Account:" + accountExists + " Plan:" + planExists + " PlanCancelled: " + planCancelled + " AccountCancelled: " + accountCancelled);
				
				
				String accountReset = "";
				// Each message needs its exists flag above 0. A cancelled flag of 0 or 1 picks the
				// text, and any other value leaves that line empty. For example, accountExists 1,
				// accountCancelled 1 and planExists 0 give the removal text followed by an empty
				// second line.
				if (accountExists > 0 && accountCancelled == 0) {
					accountReset = "Your payment information could not be removed from our system at this time.";
				} else if (accountExists > 0 && accountCancelled == 1) {
					accountReset = "Your payment information has been removed from our system.";
				}
				
				String planReset = "";
				if (planExists > 0 && planCancelled == 0) {
					planReset = "Your payment plan could not be removed from our system at this time.";
				} else if (planExists > 0 && planCancelled == 1) {
					planReset = "Your payment plan has been removed from our system.";
				}
				
				// The two parts are always joined by a newline, so the account text and the plan
				// text land on separate lines of the file. With both exists flags 1 and both
				// cancelled flags 1 it reads the payment removal text, then the plan removal text.
				String resultText = accountReset + "\n" + planReset;
				
				success = true;
				
				try
				{
					File d = ctx.getDir("info", Context.MODE_PRIVATE);
					
					File f = new File(d.getAbsolutePath() + "/paymentsuccess.txt");
					if (!f.exists())
					{
						f.createNewFile();
						Log.d(tag, "File " + d.getAbsolutePath() + "/paymentsuccess.txt was created.");
					}
					
					PrintWriter writer = new PrintWriter(f);
					writer.println("true");
					writer.println("Account Reset Results");
					writer.println(resultText);
					writer.close();
				}
				catch (Exception ex)
				{
					Log.d(tag, "EXCEPTION WHILE UPDATING: " + ex.getMessage());
				}
				
			} else if (results != null){ 
				if (results.get("Message") != null) {
					String arResp = results.getString("Message");
				}	
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		// Clear the locally stored billing data
		bItem.amount = "0.00";
    	bItem.firstName = "";
    	bItem.lastName = "";
    	bItem.lastAmount = "0.00";
    	bItem.lastComments = "";
    	bItem.email = "";
    	bItem.address = "";
    	bItem.comments = "";
    	bItem.phone = "";
    	bItem.pin = 0;
    	bItem.zip = "";
    	bItem.cardCode = "";
    	bItem.cardExp = "";
    	bItem.cardNumber = "";
    	bItem.billingKey = "";
    	bItem.quickNotes = "";
    	bItem.planNotes = "";
    	
		// This save runs on every path that reaches it, including a failed or absent reply, so the
		// stored item loses its personal and card fields; pin becomes 0 and the key holds no
		// tokens.
		bdb.open();
		bdb.saveBilling(bItem);
		bdb.close();
		
		
		if (!success)
		{
			try
			{
				File d = ctx.getDir("info", Context.MODE_PRIVATE);
				
				File f = new File(d.getAbsolutePath() + "/paymentsuccess.txt");
				if (!f.exists())
				{
					f.createNewFile();
					Log.d(tag, "File " + d.getAbsolutePath() + "/paymentsuccess.txt was created.");
				}
				
				PrintWriter writer = new PrintWriter(f);
				writer.println("false");
				writer.println("Account Reset Failed");
				writer.println("Your account could not be reset at this time. Please contact your dentist to cancel your account.");
				writer.close();
			}
			catch (Exception ex)
			{
				Log.d(tag, "EXCEPTION WHILE UPDATING: " + ex.getMessage());
			}
			
			
			Log.d(tag, "Exception Account reset was not a success.");
		}
	}
	
	/**
	 * Cancels the client's payment plan. A Data value of 1 in the reply removes the planpay, token
	 * from the billing key, saves the item and writes the cancel success text.
	 */
	private void submitCancelPlan(Intent requestIntent) {
		ClientDB cdb = new ClientDB(ctx);
		cdb.open();
		ClientItem clientInfo = cdb.getClient();	
		cdb.close();
		
		BillingDB bdb = new BillingDB(ctx);
		bdb.open();
		Bundle extraBIBundle = requestIntent.getBundleExtra("billingItem");	
		BillingItem bItem = (BillingItem) extraBIBundle.getSerializable("billingItemBundle");
		bdb.close();
		
		JSONObject packet = JSONClient.getPacket("Payments", "CancelPlan");
		
		JSONObject p = new JSONObject();
		
		try
		{
			p.put("ClientID", clientInfo.clientID);
			p.put("Email", bItem.email);
			p.put("UserPass", bItem.pin);
			
			packet.put("Param", p);
			
		}
		catch (Exception e)
		{			
		}
		
		JSONClient client = new JSONClient(ctx);
		client.setIsSecure(true);
		JSONObject results = client.ComSecure(packet);
		Log.d(tag, "results received: " + (results != null));
		
		boolean success = false;
	
		
		try
		{
			// getString never returns null; a missing Data throws JSONException and a null reply
			// throws NullPointerException, both caught below without a file being written here.
			if (results.getString("Data") != null) {
				
				if (results.getString("Data").equals("1")) {
					bdb.open();
					// replace drops every occurrence of the token. For example quickpay,planpay,
					// becomes quickpay, and a key holding planpay, twice loses both.
					bItem.billingKey = bItem.billingKey.replace("planpay,", "");
					bdb.saveBilling(bItem);
					bdb.close();
					
					success = true;
					
					try
					{
						File d = ctx.getDir("info", Context.MODE_PRIVATE);
						
						File f = new File(d.getAbsolutePath() + "/paymentsuccess.txt");
						if (!f.exists())
						{
							f.createNewFile();
							Log.d(tag, "File " + d.getAbsolutePath() + "/paymentsuccess.txt was created.");
						}
						
						PrintWriter writer = new PrintWriter(f);
						writer.println("true");
						writer.println("Payment Plan Canceled");
						writer.println("Your payment plan has been canceled. You can setup a new payment plan at any time.");
						writer.close();
					}
					catch (Exception ex)
					{
						Log.d(tag, "EXCEPTION WHILE UPDATING: " + ex.getMessage());
					}
				}
				
			} else {
				
				try
				{
					File d = ctx.getDir("info", Context.MODE_PRIVATE);
					
					File f = new File(d.getAbsolutePath() + "/paymentsuccess.txt");
					if (!f.exists())
					{
						f.createNewFile();
						Log.d(tag, "File " + d.getAbsolutePath() + "/paymentsuccess.txt was created.");
					}
					
					PrintWriter writer = new PrintWriter(f);
					writer.println("false");
					writer.println("Failed to Cancel Plan");
					writer.println("Your payment plan could not be canceled at this time. Please contact your dentist directly to cancel your payment plan.");
					writer.close();
				}
				catch (Exception ex)
				{
					Log.d(tag, "EXCEPTION WHILE UPDATING: " + ex.getMessage());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
		
		// Any reply other than Data "1", including no reply, ends here and writes the cancel
		// failure text.
		if (!success)
		{
			try
			{
				File d = ctx.getDir("info", Context.MODE_PRIVATE);
				
				File f = new File(d.getAbsolutePath() + "/paymentsuccess.txt");
				if (!f.exists())
				{
					f.createNewFile();
					Log.d(tag, "File " + d.getAbsolutePath() + "/paymentsuccess.txt was created.");
				}
				
				PrintWriter writer = new PrintWriter(f);
				writer.println("false");
				writer.println("Failed to Cancel Plan");
				writer.println("Your payment plan could not be canceled at this time. Please contact your dentist directly to cancel your payment plan.");
				writer.close();
			}
			catch (Exception ex)
			{
				Log.d(tag, "EXCEPTION WHILE UPDATING: " + ex.getMessage());
			}
			
			
			Log.d(tag, "Exception Account reset was not a success.");
		}
	}
	
}
