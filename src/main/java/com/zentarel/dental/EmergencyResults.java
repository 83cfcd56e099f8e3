/*
 * Final screen of the request flow, telling the user the outcome and offering to call or finish.
 * onCreate picks the texts and the tracked page from isEmergency. An emergency shows the sent
 * message plus call text; a photo consultation shows its finish text and an empty call line. One
 * listener serves both buttons by view tag: "call" opens the dialer with the client's emergency
 * phone, and "finish" returns MAIN_MENU_RESULT, which the earlier screens pass up as they close.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zentarel.dental.data.ClientDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.ClientItem;

public class EmergencyResults extends MainActivity {
    public static final String tag = EmergencyResults.class.getSimpleName();
    
   
    // Save the account
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("accountID", this.myAccount.getID());
        outState.putInt("stateChanged", 1);
    }

    // Restore the account
    @Override
    public void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        int accountID = inState.getInt("accountID");
        this.refreshAccount(accountID);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only MAIN_MENU_RESULT is passed up; other results leave this screen open.
        if (requestCode == App.MAIN_MENU_CODE && resultCode == App.MAIN_MENU_RESULT) {
            setResult(App.MAIN_MENU_RESULT);
            finish();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setLayoutResource(R.layout.emergency_results_screen);
        super.onCreate(savedInstanceState);
        
        // Leaving without another result reports FINISH_RESULT to EmergencyProcessing, which then
        // closes as well.
        this.setResult(App.FINISH_RESULT);
        
        // set the account
        int accountID = this.getIntent().getIntExtra("accountID", 0);
        this.refreshAccount(accountID);
        
        // button handler
        Button btn = (Button) this.findViewById(R.id.btnCall);
        btn.setOnClickListener(continueListener);
        
        Button btn2 = (Button) this.findViewById(R.id.btnFinish);
        btn2.setOnClickListener(continueListener);
        
        String txtInfo;
        // Starts empty so the call line is cleared for non-emergency requests, which never set it.
        String txtCallInfo = "";
        // isEmergency defaults to true when the extra is missing, as on the earlier screens.
        if (this.getIntent().getBooleanExtra("isEmergency", true)) {
            trackPage(MobileDentist.currentPath + "/PainCenter/Success");
            // get content
            txtInfo = getContent(R.string.KEY_EMERGENCY_SENT_CONTENT, R.string.EMERGENCY_SENT_CONTENT);
            txtCallInfo = getContent(R.string.KEY_EMERGENCY_SENT_CALL_CONTENT, R.string.EMERGENCY_SENT_CALL_CONTENT);
        } else {
            trackPage(MobileDentist.currentPath + "/PainCenter/Photo");
            // get content
            txtInfo = getContent(R.string.KEY_PHOTO_CONSULT_FINISH_CONTENT, R.string.PHOTO_CONSULT_FINISH_CONTENT);
        }
        TextView txt = (TextView) this.findViewById(R.id.responseText);
        txt.setText(txtInfo);
        
        TextView txt1 = (TextView) this.findViewById(R.id.callText);
        txt1.setText(txtCallInfo);
    }
    
    // create the listener for continuing
    public final View.OnClickListener continueListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag().equals("call")) {
                // dial the emergency phone number
                ClientDB cdb = new ClientDB(getApplicationContext());
                cdb.open();
                ClientItem client = cdb.getClient();
                cdb.close();
                // The emergency phone is read fresh from ClientDB on each tap; ACTION_DIAL only
                // opens the dialer with the number filled in.
                Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+client.getEmergencyPhone()));
                startActivity(i);
                
            } else if (v.getTag().equals("finish")) {
                // close this flow
                setResult(App.MAIN_MENU_RESULT);
                finish();
            }
        }
    };

}
