/*
 * Lets the user choose which arches wear aligners and adds one aligner record per chosen arch for
 * the current account. It then opens AlignerSettings with the new IDs. The both-arches button adds
 * two records: upper as "alignerCurrent" and lower as "alignerNext". A single-arch button leaves
 * "alignerNext" at 0. FINISH_RESULT is set at the start, so backing out reports it, and
 * MAIN_MENU_RESULT from AlignerSettings closes this screen with the same result.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.zentarel.dental.data.AlignerDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.AlignerItem;

public class AlignerArches extends MainActivity {
	@SuppressWarnings("unused")
	public static final String tag = LinkContent.class.getSimpleName();
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt("accountID", myAccount.getID());
	}
	@Override
	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		
		int accountID = inState.getInt("accountID");
		refreshAccount(accountID);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(tag, "request code: "+requestCode);
		
		if ((requestCode == App.MAIN_MENU_CODE) && (resultCode == App.MAIN_MENU_RESULT)) {
			setResult(App.MAIN_MENU_RESULT);
			finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setLayoutResource(R.layout.aligner_arches_screen);
		
		super.onCreate(savedInstanceState);

		// This is the result the caller gets if the user leaves without a result coming back
		// through onActivityResult.
		setResult(App.FINISH_RESULT);

		int accountID = getIntent().getIntExtra("accountID", 0);
		refreshAccount(accountID);

		Button btn = (Button)findViewById(R.id.btnUpperLower);
		btn.setOnClickListener(continueListener);
		
		Button btn1 = (Button)findViewById(R.id.btnUpper);
		btn1.setOnClickListener(continueListener);
		
		Button btn2 = (Button)findViewById(R.id.btnLower);
		btn2.setOnClickListener(continueListener);
	}
			
	////////////////////////////////			
	///////// BUTTON LISTENERS /////////
	////////////////////////////////
	public final View.OnClickListener continueListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// view tag: "3" both arches, "2" lower, otherwise upper
			String tag = v.getTag().toString();
			
			AlignerDB adb = new AlignerDB(getApplicationContext());
			adb.open();
			// Stays 0 unless both arches are chosen.
			int alignerNext = 0;
			int alignerCurrent;
			if (tag.equals("3")) {
				// The value addAligner returns is passed to AlignerSettings as an aligner ID.
				alignerCurrent = adb.addAligner(myAccount.getID(), AlignerItem.ALIGNER_UPPER);
				alignerNext = adb.addAligner(myAccount.getID(), AlignerItem.ALIGNER_LOWER);
			} else if (tag.equals("2")) {
				alignerCurrent = adb.addAligner(myAccount.getID(), AlignerItem.ALIGNER_LOWER);
			} else {
				alignerCurrent = adb.addAligner(myAccount.getID(), AlignerItem.ALIGNER_UPPER);
			}
			adb.close();
						
			Intent intent = new Intent();
	    	String ns = getApplicationContext().getPackageName();
			String intentName = "AlignerSettings";
	    	// The class is named by a string made of the package name plus "AlignerSettings", so
	    	// it must sit directly in the app's package.
	    	intent.setClassName(ns, ns+"."+intentName);
			intent.putExtra("accountID", myAccount.getID());
			intent.putExtra("alignerCurrent", alignerCurrent);
			intent.putExtra("alignerNext", alignerNext);
	    	startActivityForResult(intent, App.MAIN_MENU_CODE);
		}
	};

}
