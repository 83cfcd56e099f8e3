/*
 * Ends the Facebook posting flow: shows a title and text from getContent, then either returns
 * FINISH_RESULT to its caller or first logs out of Facebook and clears the saved token.
 * FacebookList answers FINISH_RESULT by finishing and passing the same code to its own caller, so
 * the whole flow closes.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.zentarel.dental.intents.MainActivity;

import java.io.IOException;
import java.net.MalformedURLException;

public class FacebookFinish extends MainActivity { 
  
  public static final String tag = SendEmailResults.class.getSimpleName();
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
     super.onSaveInstanceState(outState);
     
     // Saves the account so onRestoreInstanceState can reload it through refreshAccount.
     outState.putInt("accountID", myAccount.getID());
     outState.putInt("stateChanged", 1);
  }
  
  @Override 
  public void onRestoreInstanceState(Bundle inState) {
     super.onRestoreInstanceState(inState);
     
     int accountID = inState.getInt("accountID");
	 this.refreshAccount(accountID);
  }
  
  @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	   
	   if (requestCode == App.MAIN_MENU_CODE && resultCode == App.MAIN_MENU_RESULT)
	   {
		   setResult(App.MAIN_MENU_RESULT);
		   finish();
	   }
   }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    this.setLayoutResource(R.layout.facebook_finish_screen);
    super.onCreate(savedInstanceState);
    
    trackPage(MobileDentist.currentPath + "/Facebook/End");
    
    int accountID = this.getIntent().getIntExtra("accountID", 0);
		this.refreshAccount(accountID);
		
	Button btn = (Button)findViewById(R.id.btnContinue);
	btn.setOnClickListener(continueListener);
	
	Button btn1 = (Button)findViewById(R.id.btnLogout);
	btn1.setOnClickListener(logoutListener);
    
    TextView txtTitle = (TextView)findViewById(R.id.finishTitle);
    TextView txtContent = (TextView)findViewById(R.id.finishContent);
    
    txtTitle.setText(this.getContent(R.string.KEY_FACEBOOK_FINISH_TITLE, R.string.FACEBOOK_FINISH_TITLE));
    txtContent.setText(this.getContent(R.string.KEY_FACEBOOK_FINISH_CONTENT, R.string.FACEBOOK_FINISH_CONTENT));
  }

  public final OnClickListener continueListener = new OnClickListener(){

  	public void onClick(View v) {
  		
	  	// FacebookList finishes on FINISH_RESULT as well, so the user leaves the list too.
	  	setResult(App.FINISH_RESULT);
	  	finish();
		
  	}
  };
  
  public final OnClickListener logoutListener = new OnClickListener() {

		public void onClick(View v) {
			
			
			
			try {
				
				// Uses the static client FacebookStart holds; failures are only logged, so the
				// saved token below is cleared either way.
				FacebookStart.facebook.logout(getApplicationContext());
			
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// FacebookStart's preferences (getPreferences names them after it), opened here: its static
			// mPrefs is unset when the system restores this screen alone in a new process.
			SharedPreferences.Editor editor = getSharedPreferences(FacebookStart.class.getSimpleName(), MODE_PRIVATE).edit();
	    	// Clearing the token and zeroing its expiry removes the saved session from
	    	// FacebookStart's preferences.
	    	editor.putString("access_token", null);
	    	editor.putLong("access_expires", 0);
	    	editor.commit();
			
			setResult(App.FINISH_RESULT);
			finish();
			
		}
	};
  
}
