package com.zentarel.dental;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentarel.dental.intents.MainActivity;

/**
 * Form start screen. It only loads the account, in onCreate and again on every resume.
 */
public class FormProcessing extends MainActivity {
	public static final String tag = FormProcessing.class.getSimpleName();
	
	Button btnReset; 
	Button btnNext;

	EditText inpPass;
	EditText inpRePass;
	
	TextView intro;
	TextView introTitle;
	TextView lblPass;
	TextView lblPassBottomContent;
	
	LinearLayout passHolder;
	LinearLayout repassHolder;
	
	String userpass = "";

	
	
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
		// FINISH_RESULT is passed up whatever the request code, so it takes priority over the request checks
		// below.
		if(resultCode == App.FINISH_RESULT){
			setResult(App.FINISH_RESULT);
			finish();
		}
		else if(requestCode == 200){
			//Processing screen
		}
		else if(requestCode == App.MAIN_MENU_CODE && resultCode == App.MAIN_MENU_RESULT){
			// This finishes on MAIN_MENU_RESULT without calling setResult, so the caller gets whatever result
			// was last set, or RESULT_CANCELED if none was.
			finish();
		}
	}	
	
	/**
	 * Refresh the page on resume
	 */
	@Override
	protected void onResume() {
		super.onResume();
		//Get account ID and refresh
		int accountID = getIntent().getIntExtra("accountID", 0);	
		// The account ID is read from the launching intent each time, defaulting to 0.
		refreshAccount(accountID);
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setLayoutResource(R.layout.forms_init);
		super.onCreate(savedInstanceState);

		//Get account ID and refresh
		int accountID = getIntent().getIntExtra("accountID", 0);	
		refreshAccount(accountID);
					
		

	}//End on create
	
	
	//*****************************************************
	//Helper methods
	//*****************************************************		
	
	private void submitForm() {
		
	}
	//*****************************************************
	//Listeners
	//*****************************************************				
	
	public final View.OnClickListener nextListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
					
		}
	};
}
