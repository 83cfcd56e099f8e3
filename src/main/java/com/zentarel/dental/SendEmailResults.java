/*
 * Shows the email-sent message. On Continue it closes with FINISH_EMAIL, which SendEmailProcessing
 * and SendEmail each turn into FINISH_RESULT, so the whole send chain closes. The account ID is
 * taken from the intent and kept across recreation, and a main-menu result from a child screen is
 * passed on.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zentarel.dental.intents.MainActivity;

public class SendEmailResults extends MainActivity {

	public static final String tag = SendEmailResults.class.getSimpleName();
		
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
	  	super.onSaveInstanceState(savedInstanceState);

	  	// Save UI state changes to the savedInstanceState.
	  	// This bundle will be passed to onCreate or onRestoreInstanceState if the process is
	  	// killed and restarted.
	  	
	  	savedInstanceState.putInt("accountID", myAccount.getID());
	  	savedInstanceState.putInt("stateChanged", 1);
	  	
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	  	super.onRestoreInstanceState(savedInstanceState);

	  	// Restore UI state from the savedInstanceState.
	  	// This bundle has also been passed to onCreate.
	  	
	  	int accountID = savedInstanceState.getInt("accountID");
	  	
	  	refreshAccount(accountID);
	  	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only the main-menu pair is passed on here; unlike the screens above, this screen does
		// not pass on a FINISH_RESULT from a child.
		if( (requestCode == App.MAIN_MENU_CODE) && (resultCode == App.MAIN_MENU_RESULT) ) {

			setResult(App.MAIN_MENU_RESULT);
			finish();
			
		}
		
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	setLayoutResource(R.layout.email_results_screen);
    	
        super.onCreate(savedInstanceState);
        
		int accountID = getIntent().getIntExtra("accountID",0);
		refreshAccount(accountID); 
        
		Button btn = ((Button)findViewById(R.id.btnContinue));
		btn.setOnClickListener(continueListener);	
  
		TextView txt = (TextView)findViewById(R.id.resultText);
		
		// Here getContent takes two resource IDs, a key and a fallback, instead of strings.
		String txtEmailSent		= getContent(R.string.KEY_EMAIL_SENT_CONTENT,R.string.EMAIL_SENT_CONTENT);
			
		txt.setText(txtEmailSent);
		
    }
    
	public final View.OnClickListener continueListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
					
			// FINISH_EMAIL marks a completed send; the screens above translate it into
			// FINISH_RESULT as they close.
			setResult(App.FINISH_EMAIL);
			finish();
  			
		}
		
	};
	
}
