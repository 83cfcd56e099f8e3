/*
 * Starts the aligner schedule. The button loads every aligner of the current account, recomputes
 * each one's next change date and replaces each alarm. It then closes with FINISH_RESULT when the
 * "alignerListOpen" extra is true, or opens AlignerList for the account otherwise.
 * MAIN_MENU_RESULT coming back from AlignerList is passed on to the caller.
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

import java.util.ArrayList;

public class AlignerBegin extends MainActivity {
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
		setLayoutResource(R.layout.aligner_begin_screen);
		
		super.onCreate(savedInstanceState);

		// The result reported if the user backs out before pressing the button.
		setResult(App.FINISH_RESULT);

		int accountID = getIntent().getIntExtra("accountID", 0);
		refreshAccount(accountID);

		Button btn = (Button)findViewById(R.id.btnStartAligner);
		btn.setOnClickListener(continueListener);
	}
			
	////////////////////////////////			
	///////// BUTTON LISTENERS /////////
	////////////////////////////////
	public final View.OnClickListener continueListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			AlignerDB adb = new AlignerDB(AlignerBegin.this);
			adb.open();
			ArrayList<AlignerItem> aligners = adb.selectAlignersForAccount(myAccount.getID());
			adb.close();
			
			// reschedule the change timers for every aligner of this account
			for (int i=0; i<aligners.size(); i++) {
		    	// The change date is recomputed before the timer is set again, and the old timer
		    	// is cancelled before the new one is set.
		    	AlignerSettings.updateNextChangeDate(aligners.get(i));
		    	AlignerSettings.cancelAlignerTimer(AlignerBegin.this, aligners.get(i));
		    	AlignerSettings.setAlignerTimer(AlignerBegin.this, aligners.get(i));
			}

			Log.d(tag, "aligner list open: "+getIntent().getBooleanExtra("alignerListOpen", false));
			
			// If the extra is missing it counts as false, so AlignerList is opened.
			if (getIntent().getBooleanExtra("alignerListOpen", false)) {
				setResult(App.FINISH_RESULT);
				finish();
			} else {
				Intent intent = new Intent();
				// The package is taken from AlignerList's own class, so the name stays correct if
				// that class moves package.
				intent.setClassName(AlignerList.class.getPackage().getName(), AlignerList.class.getName());
				intent.putExtra("accountID", myAccount.getID());
		    	startActivityForResult(intent, App.MAIN_MENU_CODE);
			}
		}
	};

}
