package com.zentarel.dental;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.zentarel.dental.data.AccountDB;
import com.zentarel.dental.data.ClientDB;
import com.zentarel.dental.data.InfoDB;
import com.zentarel.dental.data.JSONClient;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.AccountItem;
import com.zentarel.dental.items.EmailHelper;
import com.zentarel.dental.items.LocationItem;
import com.zentarel.dental.items.RewardHandler;

import org.json.JSONObject;

/**
 * Screen shown while the appointment request is sent. The send runs off the UI thread, and
 * RequestAptResults is opened once it returns.
 */
public class RequestAptProcessing extends MainActivity {
	public static final String tag = RequestAptProcessing.class.getSimpleName();
	private Intent updateIntent;
	
	public void finishTask(){
		// The "finished" setting gates the redirect, so the results page opens once per send.
		// RequestAptTreatment resets it before starting this screen.
		InfoDB idb = new InfoDB(getApplicationContext());
		idb.open();
		int finished = idb.getSetting("finished");
		idb.close();
		
		Log.d(tag, "finished: " + finished);
		//Only redirect once!
		if(finished <= 0){
			InfoDB idbSet = new InfoDB(getApplicationContext());
			idbSet.open();
			idbSet.setSetting("finished", 1);
			idbSet.close();

			Intent i = new Intent();
			String ns = getApplicationContext().getPackageName();	
			i.setClassName(ns, RequestAptResults.class.getName());
			i.putExtra("accountID", myAccount.getID());
			startActivityForResult(i, App.MAIN_MENU_CODE);			
		}
		
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putInt("accountID", myAccount.getID());
		outState.putInt("stateChanged", 1);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle inState){
		super.onRestoreInstanceState(inState);
		int accountID = inState.getInt("accountID");
		
		refreshAccount(accountID);
	} 	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == App.FINISH_REQUEST_APT){
			setResult(App.FINISH_REQUEST_APT);
			finish();
		}
		else if(requestCode == App.MAIN_MENU_CODE && resultCode == App.MAIN_MENU_RESULT){
			setResult(App.MAIN_MENU_RESULT);
			finish();
		}		
		
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setLayoutResource(R.layout.processing_screen);
		super.onCreate(savedInstanceState);
		
		setActionBarTitle(R.string.title_request_appointment);
		
		// Leaving before the results page reports 53, which each appointment screen passes up.
		setResult(App.FINISH_REQUEST_APT);

		int accountID = getIntent().getIntExtra("accountID", 0);	
		
		refreshAccount(accountID);
		
		TextView txt = (TextView) findViewById(R.id.processingText);
		txt.setText(getResources().getString(R.string.request_being_sent));
		
		// requestAptSchedule is null on the "next available" path.
		updateIntent = new Intent(RequestAptProcessing.class.getName());	
		updateIntent.putExtra("accountID", myAccount.getID());
		updateIntent.putExtra("requestAptSchedule", getIntent().getStringExtra("requestAptSchedule"));
		updateIntent.putExtra("treatmentName", getIntent().getStringExtra("treatmentName"));	
		
		BackgroundTask bt = new BackgroundTask();
		bt.execute();	//Start executing the background task!
	}//End on create
	
	
	private class BackgroundTask extends AsyncTask<Void, String, String>{

		@Override
		protected void onPostExecute(String result) {	
			super.onPostExecute(result);
			Log.e(tag, "on Post Execute!!!");
			finishTask();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			Log.e(tag, "do In Background!!!");
			sendRequest(updateIntent);
			return null;
		}
	}
	
	/**
	 * Runs on the background thread. Sends the request email to the practice's appointment
	 * address and stores any points the server awards for it, as ReferralService does.
	 */
	private void sendRequest(Intent intent) {
		InfoDB idb = new InfoDB(getApplicationContext());
		idb.open();
		int processing = idb.getSetting("processing");
		idb.close();
		
		Log.d(tag, "processing: " + processing);
		
		if (processing <= 0) {
			InfoDB processingDb = new InfoDB(getApplicationContext());
			processingDb.open();
			processingDb.setSetting("processing", 1);
			processingDb.close();
			
			int accountID = intent.getIntExtra("accountID", 0);
			AccountDB adb = new AccountDB(getApplicationContext());
			adb.open();
			AccountItem account;
			if (accountID > 0) {
				account = adb.getAccount(accountID);
			} else {
				account = adb.getAccount();
			}
			adb.close();
			
			try {
				String body = getEmailBody(account, intent.getStringExtra("treatmentName"), intent.getStringExtra("requestAptSchedule"));
				
				// EmailHelper sets the subject, the appointment address, the sender and EmailType 3
				// for this type.
				EmailHelper helper = new EmailHelper(EmailHelper.TYPE_APPOINTMENT_REQUEST, account, body);
				
				// The account's own location overrides the practice address when it has one.
				if (account.getLocationID() > 0) {
					ClientDB cdb = new ClientDB(getApplicationContext());
					cdb.open();
					LocationItem location = cdb.getLocation(account.getLocationID());
					cdb.close();
					if (location != null && location.getAptEmail() != null && !location.getAptEmail().equals("")) {
						helper.setToEmail(location.getAptEmail());
					}
				}
				
				JSONObject packet = JSONClient.getPacket("Emails", "SendEmail");
				JSONObject p = helper.getJSON();
				packet.put("Param", p);
				
				JSONClient client = new JSONClient(getApplicationContext());
				JSONObject results = client.Com(packet);
				Log.d(tag, "results: " + results);
				
				// A reward is stored only on server success with points above 0.
				// RequestAptResults later shows that pending award.
				if (results.getBoolean("IsSuccess")) {
					JSONObject data = results.getJSONObject("Data");
					int points_earned = data.getInt("PointsAwarded");
					int balance = data.getInt("PointBalance");
					Log.d(tag, "points: " + points_earned + ", balance: " + balance);
					RewardHandler rh = new RewardHandler(getApplicationContext());
					if (points_earned > 0) {
						rh.setAccount(helper.getFromEmail());
						rh.setShowAptRequestAward(points_earned);
						rh.setPoints(balance);
					}
				}
			} catch (Exception e) {
				Log.e(tag, "send: " + e.getMessage());
			}
		}
	}
	
	private String getEmailBody(AccountItem account, String treatmentName, String schedule) {
		String e = "";
		
		e += getResources().getString(R.string.treatment) + ": ";
		e += (treatmentName == null ? "" : treatmentName) + "\n\n";
		
		e += getResources().getString(R.string.schedule_w_colon) + "\n";
		if (schedule == null || schedule.equals("")) {
			e += getResources().getString(R.string.request_next_available);
		} else {
			e += schedule;
		}
		e += "\n\n";
		
		e += getResources().getString(R.string.name_w_colon) + " ";
		e += account.getName() + " " + account.getLastName() + "\n";
		e += getResources().getString(R.string.phone_w_colon) + " ";
		e += account.getPhone() + "\n";
		e += getResources().getString(R.string.email_w_colon) + " ";
		e += account.getEmail();
		
		return e;
	}
	
}
