/*
 * Shows the referral-complete text with the dentist's name filled in and, when a referral award is
 * pending for the account, opens the reward screen on top. Its default result and its Continue
 * button decide how far the referral stack unwinds: FINISH_REFERRAL by default, MAIN_MENU_RESULT
 * on Continue.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zentarel.dental.data.ClientDB;
import com.zentarel.dental.data.InfoDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.ClientItem;
import com.zentarel.dental.items.RewardHandler;

public class ReferralResults extends MainActivity {
	
	public static final String tag = ReferralResults.class.getSimpleName();

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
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
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == App.MAIN_MENU_CODE) { 
			if (resultCode == App.MAIN_MENU_RESULT) {
				setResult(App.MAIN_MENU_RESULT);
				finish();
			}
		} 
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	setLayoutResource(R.layout.email_results_screen);
    	super.onCreate(savedInstanceState);
    	setActionBarTitle(R.string.title_refer);
    	
        int accountID = getIntent().getIntExtra("accountID", 0);
        refreshAccount(accountID);
        
        // set result
        setResult(App.FINISH_REFERRAL);
        
        // setup continue button
        Button btn = (Button)findViewById(R.id.btnContinue);
	    btn.setText(getResources().getString(R.string.main_menu));
	    btn.setOnClickListener(continueListener);
	    
	    // get client
        ClientDB cdb = new ClientDB(getApplicationContext());
	    cdb.open();
	    ClientItem client = cdb.getClient();
	    cdb.close();

        String txtReferResponse = getContent(
                getResources().getString(R.string.KEY_REFERRAL_COMPLETE_CONTENT),
                getResources().getString(R.string.REFERRAL_COMPLETE_CONTENT) );

        TextView txt = (TextView)findViewById(R.id.resultText);
	    // {dentist_name} in the fetched text is replaced by the client's display name.
	    txt.setText(txtReferResponse.replace("{dentist_name}", client.getDisplayName()));
	    
	    // read processing state
	    InfoDB idb = new InfoDB(getApplicationContext());
		idb.open();
		// The processing flag is read only for the log line below.
		int processing = idb.getSetting("processing");
		idb.close();
		
		Log.d(tag, "processing: " + processing);
		
		// show rewards if necessary
		showRewardSuccessIfNecessary();
    }
    
    public final View.OnClickListener continueListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
            trackPage(MobileDentist.currentPath + "/Refer/Success");
    		// MAIN_MENU_RESULT makes each earlier referral screen finish in turn, back to the main
    		// menu.
    		setResult(App.MAIN_MENU_RESULT);
    		finish();
    	}    	
    };

    /**
     * Reads the award amount stored for this account by ReferralService; if it is above zero,
     * opens RewardSuccessActivity with a fade and marks the award shown so it appears once.
     * Returns false when the reward screen was opened, true otherwise.
     */
    private boolean showRewardSuccessIfNecessary() {
        Log.d(tag,"show reward success if nec called");
        RewardHandler rh = new RewardHandler(this);
        rh.setAccount(myAccount.getEmail());
        int points = rh.getShowReferAward();
        Log.d(tag,"the points: "+points);
        if ( points > 0 ) {
            Intent i = new Intent(this, RewardSuccessActivity.class);
            i.putExtra("points_earned", points);
            startActivity(i);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            rh.setDidShowReferAward();
            return false;
        }
        return true;
    }
}
