package com.zentarel.dental;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zentarel.dental.data.AccountDB;
import com.zentarel.dental.data.ClientDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.ClientItem;
import com.zentarel.dental.items.RewardHandler;

/**
 * Last screen after an appointment request (RequestAptProcessing) or a payment
 * (PaymentProcessing) is sent. It needs no extra but accountID. The main-menu button returns 102,
 * so each screen below finishes in turn, and any pending appointment-request award is shown.
 */
public class RequestAptResults extends MainActivity {
	public static final String tag = RequestAptResults.class.getSimpleName();
	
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
		if(requestCode == App.MAIN_MENU_CODE && resultCode == App.MAIN_MENU_RESULT){
			setResult(App.MAIN_MENU_RESULT);
			finish();
		}		
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setLayoutResource(R.layout.request_apt_results_screen);
		super.onCreate(savedInstanceState);
		
		setActionBarTitle(R.string.title_request_appointment);

		int accountID = getIntent().getIntExtra("accountID", 0);	
		refreshAccount(accountID);
		
		// Back reports 53, which closes the processing screen and returns to the choice screen.
		setResult(App.FINISH_REQUEST_APT);
		
		Button btn = (Button) findViewById(R.id.btnContinue);
		btn.setText(getResources().getString(R.string.main_menu));
		btn.setOnClickListener(continueListener);
		
		ClientDB cdb = new ClientDB(getApplicationContext());
		cdb.open();
		ClientItem client = cdb.getClient();
		cdb.close();
		
		String txtRequest = getContent(R.string.KEY_REQUEST_APT_COMPLETE_CONTENT, R.string.REQUEST_APT_COMPLETE_CONTENT);
		txtRequest = txtRequest.replace("{dentist_name}", client.getDisplayName());

		TextView txt = (TextView) findViewById(R.id.resultText);
		txt.setText(Html.fromHtml(txtRequest, null, null), TextView.BufferType.SPANNABLE);
		
		showRewardSuccessIfNecessary();
	}//End on create
	
	public final View.OnClickListener continueListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			trackPage(MobileDentist.currentPath + "/RequestApt/Success");
			setResult(App.MAIN_MENU_RESULT);
			finish();
		}
	};
	
	/**
	 * Opens RewardSuccessActivity when an appointment-request award is pending, then clears it so
	 * it shows once.
	 */
	private void showRewardSuccessIfNecessary() {
		RewardHandler rh = new RewardHandler(this);
		// The award is stored under the main account, which sends the request for a member too.
		AccountDB adb = new AccountDB(this);
		adb.open();
		rh.setAccount(adb.getAccount().getEmail());
		adb.close();
		int points = rh.getShowAptRequestAward();
		Log.d(tag, "the points: " + points);
		if (points > 0) {
			Intent i = new Intent(this, RewardSuccessActivity.class);
			i.putExtra("points_earned", points);
			startActivity(i);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			rh.setDidShowAptRequestAward();
		}
	}
}
