package com.zentarel.dental;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zentarel.dental.data.InfoDB;
import com.zentarel.dental.intents.MainActivity;

/**
 * Last screen after feedback is sent. Every way out returns MAIN_MENU_RESULT, so each screen below finishes in
 * turn.
 */
public class FeedbackResults extends MainActivity
{
	public static final String tag = FeedbackResults.class.getSimpleName();
	
	//*****************************************************
	//Essential methods/handlers
	//*****************************************************				
	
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
		// MAIN_MENU_RESULT from a child started with MAIN_MENU_CODE is passed up, and this screen finishes.
		if(requestCode == App.MAIN_MENU_CODE && resultCode == App.MAIN_MENU_RESULT){
			setResult(App.MAIN_MENU_RESULT);
			finish();
		}		
		
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setLayoutResource(R.layout.request_apt_results_screen);
		super.onCreate(savedInstanceState);

		//Get account ID and refresh
		int accountID = getIntent().getIntExtra("accountID", 0);	
		refreshAccount(accountID);
		
		// MAIN_MENU_RESULT is set up front, so the back button returns the same result as the Main Menu button.
		setResult(App.MAIN_MENU_RESULT);
		
		Button btn = (Button) findViewById(R.id.btnContinue);
		btn.setText("Main Menu");
		btn.setOnClickListener(continueListener);
		
		// Both arguments are string resources. The returned text is parsed as HTML before display.
		String txtRequest = getContent(getResources().getString(R.string.KEY_FEEDBACK_COMPLETE_CONTENT), getResources().getString(R.string.FEEDBACK_COMPLETE_CONTENT));

		TextView txt = (TextView) findViewById(R.id.resultText);
		txt.setText(Html.fromHtml(txtRequest, null, null), TextView.BufferType.SPANNABLE);
		
		InfoDB idb = new InfoDB(getApplicationContext());
		idb.open();
		// The processing value is only logged here.
		int processing = idb.getSetting("processing");
		idb.close();
		
		Log.d(tag, "processing: " + processing);

	}//End on create
	
	//*****************************************************
	//Listeners
	//*****************************************************				

	public final View.OnClickListener continueListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			setResult(App.MAIN_MENU_RESULT);
			finish();
		}
	};
}
