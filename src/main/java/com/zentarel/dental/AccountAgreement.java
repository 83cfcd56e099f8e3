/*
 * Shows the agreement text read from a raw HTML resource. When the user continues, it sets the
 * signup-award flag, clears stored versions and opens AccountProcessing for the current account.
 * Results that come back are passed on to the caller: OK and FINISH_RESULT close this screen with
 * the same code. MAIN_MENU_RESULT either closes it or, during setup, opens the MobileDentist
 * screen. The account comes from the "accountID" extra, or from the saved instance state after the
 * activity is recreated.
 */
package com.zentarel.dental;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.RewardHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AccountAgreement extends MainActivity {
	@SuppressWarnings("unused")
	public static final String tag = AccountAgreement.class.getSimpleName();
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Saved so that onRestoreInstanceState can reload the same account through refreshAccount
		// when the activity is recreated.
		outState.putInt("accountID", myAccount.getID());
		outState.putInt("stateChanged", 1);
	}
	@Override
	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		
		int accountID = inState.getInt("accountID");
		refreshAccount(accountID);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
	    } else if (resultCode == App.FINISH_RESULT) {
			setResult(App.FINISH_RESULT);
			finish();
	    } else if ((requestCode == App.MAIN_MENU_CODE) && (resultCode == App.MAIN_MENU_RESULT)) {
			// During setup, the main menu result does not end the flow: MobileDentist is started
			// with the same request code, so its own MAIN_MENU_RESULT comes back to this method.
			boolean isSetup = getIntent().getBooleanExtra("isSetup", false);
			if (isSetup) {
				Intent i = new Intent();
				String ns = getApplicationContext().getPackageName();
				i.setClassName(ns, ns+".MobileDentist");
				i.putExtra("isSetup", true);
				startActivityForResult(i, App.MAIN_MENU_CODE);
			} else {
				setResult(App.MAIN_MENU_RESULT);
				finish();
			}
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before the inherited onCreate is called; the findViewById calls below rely on this
		// layout's ids.
		setLayoutResource(R.layout.agreement_screen);
		
		super.onCreate(savedInstanceState);

		// If the extra is missing this is 0, and 0 is passed to refreshAccount unchanged.
		int accountID = getIntent().getIntExtra("accountID", 0);
		refreshAccount(accountID);

		Button btn = (Button)findViewById(R.id.btnContinue);
		btn.setOnClickListener(continueListener);
		
		TextView txtv = (TextView) findViewById(R.id.agreeText);
		
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.agreement)));
		StringBuilder builder = new StringBuilder();
		String line;
		try {
			// readLine drops line breaks and none are added back, so a word at the end of one line
			// touches the first word of the next.
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
		} catch (IOException e) {
		} finally {
			// If a read fails, whatever was read so far stays in the builder, and the reader is
			// closed either way.
			try {
				reader.close();
			} catch (IOException e) {
			}
		}
		
		// No image getter or tag handler is given, so only Html's built-in tags are rendered.
		txtv.setText(Html.fromHtml(builder.toString(), null, null), TextView.BufferType.SPANNABLE);
	}
	////////////////////////////////			
	///////// BUTTON LISTENERS /////////
	////////////////////////////////
	public final View.OnClickListener continueListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			RewardHandler rh = new RewardHandler(DentalAnywhereApplication.getAppContext());
			// Sets the signup-award flag through RewardHandler before the processing screen
			// starts.
			rh.setShowSignupAward(true);
			AccountEdit.clearVersions(getApplicationContext());
			
			Intent i = new Intent();
	    	i.setClassName(getApplicationContext().getPackageName(), AccountProcessing.class.getName());
			// Passes on the caller's sendSignupEmail flag and always sends agreementChecked as
			// true. AccountProcessing copies both into the DataService intent.
			i.putExtra("sendSignupEmail", getIntent().getBooleanExtra("sendSignupEmail", false));
			i.putExtra("accountID", myAccount.getID());
			i.putExtra("agreementChecked", true);
	    	startActivityForResult(i, App.MAIN_MENU_CODE);	
		}
	};
}
