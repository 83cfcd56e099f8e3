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
 * Last screen after feedback is sent. Every way out returns 102, so each screen below finishes in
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
		// 102 from a child started with request 101 is passed up, and this screen finishes.
		if(requestCode == 101 && resultCode == 102){
			setResult(102);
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
		
		// 102 is set up front, so the back button returns the same result as the Main Menu button.
		setResult(102);
		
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
			setResult(102);
			finish();
		}
	};
}
