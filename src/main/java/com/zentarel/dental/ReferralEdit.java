/*
 * Referral form with name, phone and email fields, headed by a text whose {dentist_name}
 * placeholder is filled from the stored client. The fields are prefilled from intent extras, and
 * both buttons share continueListener, which tells them apart by view tag. When this screen was
 * opened from ReferralFind (didFindReferral true), the entries go back as a result and the screen
 * finishes. Otherwise ReferralFind is started with them. Results from that child can refill the
 * fields, finish the referral, or close the chain to the main menu.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zentarel.dental.data.ClientDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.ClientItem;

public class ReferralEdit extends MainActivity{
	
	public static final String tag = ReferralEdit.class.getSimpleName();
	
	/**
	 * Saves the necessary values of the activity
	 * so that state isn't lost on rotate
	 */
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		
		/** Save current settings */
		outState.putInt    ( "accountID", myAccount.getID() );
		outState.putInt    ( "stateChanged", 1);
	}
	
	/**
	 * Pulls out any current settings stored in last instance
	 */
	public void onRestoreInstanceState(Bundle inState) {
		
		super.onRestoreInstanceState(inState);
		
		int accountID     = inState.getInt( "accountID" );
		
		refreshAccount(accountID);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(tag, "code: "+resultCode);
		Log.d(tag, "data: "+data);
		   // Result codes are checked before the request code, so REFERRAL_SHOULD_EDIT and
		   // FINISH_REFERRAL are acted on whatever request they answer; only MAIN_MENU_RESULT also
		   // needs MAIN_MENU_CODE.
		   if(resultCode == App.REFERRAL_SHOULD_EDIT) {
		           String name  = data.getStringExtra("referName");
		           String phone = data.getStringExtra("referPhone");
		           String email = data.getStringExtra("referEmail");
		           EditText txt = (EditText)findViewById(R.id.inpPhone);
		           // Null extras keep the current field text rather than clearing it.
		           if(phone!=null) txt.setText(phone);
		           EditText txt1 = (EditText)findViewById(R.id.inpEmail);
		           if(email!=null) txt1.setText(email);
		           EditText txt2 = (EditText)findViewById(R.id.inpName);
		           if(name!=null) txt2.setText(name);
		           // Marks the edit as no longer coming from a find, so the next continue starts
		           // ReferralFind again instead of returning a result.
		           getIntent().putExtra("didFindReferral", false);
		   }else if(resultCode == App.FINISH_REFERRAL){
			   setResult(App.FINISH_REFERRAL);
			   finish();
		   }else{
			   if(requestCode == App.MAIN_MENU_CODE) {  // Identify activity
				     if(resultCode == App.MAIN_MENU_RESULT) {
				    	 	setResult(App.MAIN_MENU_RESULT);
				    	 	finish();
				     }
				}
		   }
	}
	public void onResume(){
        super.onResume();
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setLayoutResource(R.layout.referral_edit_screen);
		super.onCreate(savedInstanceState);
		setActionBarTitle( R.string.title_refer );
		
		this.trackPage(MobileDentist.currentPath+"/Refer/Start");
		
		int accountID = getIntent().getIntExtra("accountID", 0);
		refreshAccount(accountID);
		
		
		//Pull out name for dentist header
		ClientDB cdb = new ClientDB(this);
		cdb.open();
		ClientItem client = cdb.getClient();
		cdb.close();
		
		TextView tView = (TextView)findViewById(R.id.recMy);
		String txtRef = getContent(R.string.KEY_REFERRAL_NOTIFICATION_TITLE,R.string.REFERRAL_NOTIFICATION_TITLE);
		// getContent is given a key resource and a fallback resource; every {dentist_name} in the
		// resulting text becomes the client's display name.
		tView.setText(txtRef.replace("{dentist_name}", client.getDisplayName()));
		
		//If coming from Referral Find
		Button btn;
		String phone = getIntent().getStringExtra("referPhone");
		String email = getIntent().getStringExtra("referEmail");
		String name  = getIntent().getStringExtra("referName");
		EditText txt = (EditText)findViewById(R.id.inpPhone);
        if(phone!=null) txt.setText(phone);
        EditText txt1 = (EditText)findViewById(R.id.inpEmail);
        if(email!=null) txt1.setText(email);
        EditText txt2 = (EditText)findViewById(R.id.inpName);
        if(name!=null) txt2.setText(name);
		
        btn = (Button)findViewById(R.id.btnContinue);
		btn.setOnClickListener(continueListener);
		
		btn = (Button)findViewById(R.id.btnFind);
		// Both buttons use one listener, which reads each button's tag to choose between find and
		// continue.
		btn.setOnClickListener(continueListener);
		
		getIntent().putExtra("didEditReferral", true);
	}
	
	public final View.OnClickListener continueListener = new View.OnClickListener(){
		public void onClick(View v){
	        String phone = ((EditText)findViewById(R.id.inpPhone)).getText().toString();
	        String email = ((EditText)findViewById(R.id.inpEmail)).getText().toString();
	        String name  = ((EditText)findViewById(R.id.inpName)).getText().toString();
	        boolean didFindReferral = getIntent().getBooleanExtra("didFindReferral", false);
	        //Depending on the type of continue button
	        //Send results back as continue or as find
	        Intent i = new Intent();
        	i.putExtra("accountID", myAccount.getID());
        	i.putExtra("didEditReferral", true);
	        // Each button wired here needs a non-null tag, because getTag() is dereferenced; only
	        // the tag "find" takes the find path, and any other tag counts as continue.
	        if(v.getTag().equals("find")){
	        	i.putExtra("referFind", true);
	        }else{
	        	i.putExtra("referFind", false);
	        }
	        i.putExtra("referName",name);
	        i.putExtra("referEmail",email);
	        i.putExtra("referPhone",phone);
	        Log.d(tag,"didFindReferral: "+didFindReferral);
	        if(didFindReferral){
	        	// Overrides the true value put above, so a result returned to ReferralFind reports
	        	// didEditReferral false, while a newly started ReferralFind gets true.
	        	i.putExtra("didEditReferral", false);
	        	if(v.getTag().equals("find")){
		        	setResult(App.REFERRAL_SHOULD_FIND, i);
		        }else{
		        	setResult(App.REFERRAL_SHOULD_CONFIRM, i);
		        }
		        finish();
	        }else{
	        	//Goof alert: intent name must match  real java file name
	        	i.setClassName(getApplicationContext().getPackageName(), ReferralFind.class.getName());
	        	i.putExtra("didEditReferral", true);
        		// The MAIN_MENU_CODE request lets a MAIN_MENU_RESULT from ReferralFind close this
        		// screen too.
        		startActivityForResult(i, App.MAIN_MENU_CODE);
	        }
	    }
	};
}
