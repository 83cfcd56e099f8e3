/*
 * Collects free-text comments for a pain request and hands them, with the account and request
 * details, to EmergencyProcessing. onCreate loads the account and wires the continue button. The
 * listener then does one of three things: it warns when there is no account, asks for confirmation
 * through showConfirm, or goes straight to toProcess, and onConfirm(true) also ends in toProcess.
 * toProcess resets the shared "processing" and "finished" settings in InfoDB before starting the
 * next screen. Results coming back are passed on by finishing this screen with the same result
 * code.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zentarel.dental.data.ClientDB;
import com.zentarel.dental.data.InfoDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.ClientItem;

public class EmergencyComments extends MainActivity {
    public static final String tag = EmergencyComments.class.getSimpleName();
    
   
    // Save the account and the comments
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onRestoreInstanceState can reload the same account through refreshAccount.
        outState.putInt("accountID", this.myAccount.getID());
        outState.putInt("stateChanged", 1);
        
        // get the comments
        TextView tv = (TextView) findViewById(R.id.inpComments);
        // The current text of the comment field is stored so typing is not lost when the activity
        // is re-created.
        String comments = tv.getText().toString();
        
        outState.putString("emergencyComments", comments);
    }

    // Restore the account and the comments
    @Override
    public void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        // getInt returns 0 when the key is missing, and that 0 is passed to refreshAccount as is.
        int accountID = inState.getInt("accountID");
        this.refreshAccount(accountID);
        
        TextView tv = (TextView) findViewById(R.id.inpComments);
        tv.setText(inState.getString("emergencyComments"));
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // FINISH_RESULT is checked before the request code, so it ends this screen whichever
        // request reported it; MAIN_MENU_RESULT is only honoured for the MAIN_MENU_CODE request
        // started in toProcess. Passing the same code on lets each earlier screen close in turn.
        if (resultCode == App.FINISH_RESULT) {
            setResult(App.FINISH_RESULT);
            finish();
        } else if (requestCode == App.MAIN_MENU_CODE && resultCode == App.MAIN_MENU_RESULT) {
            setResult(App.MAIN_MENU_RESULT);
            finish();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate runs, the same order every screen here uses.
        this.setLayoutResource(R.layout.emergency_comments_screen);
        super.onCreate(savedInstanceState);
        trackPage(MobileDentist.currentPath + "/PainCenter/Comments");
        
        // Default result: leaving without another result reports FINISH_RESULT, which the shown
        // callers answer by finishing too.
        this.setResult(App.FINISH_RESULT);
        
        // set the account
        int accountID = this.getIntent().getIntExtra("accountID", 0);
        this.refreshAccount(accountID);
        
        // button handler
        Button btn = (Button) findViewById(R.id.btnComments);
        btn.setOnClickListener(continueListener);
    }
    
    // create the listener for continuing
    public final View.OnClickListener continueListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // get the client info
            ClientDB cdb = new ClientDB(getApplicationContext());
            cdb.open();
            ClientItem clientInfo = cdb.getClient();
            cdb.close();
            
            // get content
            String txtNoAccount = getContent(getResources().getString(R.string.KEY_WARNING_NO_ACCOUNT), getResources().getString(R.string.WARNING_NO_ACCOUNT));
            String txtSendAlert = getContent(getResources().getString(R.string.KEY_EMERGENCY_SEND_MESSAGE), getResources().getString(R.string.EMERGENCY_SEND_MESSAGE));
            
            // if the user has no account, show a warning
            if (myAccount.getKey().equals("#")) {
                // show an alert
                showAlert(txtNoAccount.replace("{dentist_name}",clientInfo.getDisplayName()));
            } else {
                // ask for confirmation only for send type 1 on an emergency request
                int sendType = Integer.parseInt(getContent(R.string.KEY_EMERGENCY_SEND_VALUE, R.string.EMERGENCY_SEND_VALUE));
                if (sendType == 1 && getIntent().getBooleanExtra("isEmergency", true)) {
                    showConfirm(txtSendAlert);
                } else {
                    toProcess();
                }
            }
        }
    };
    
    // this confirms that the user wants to send their request - send
    @Override
    public void onConfirm(boolean value) {
        // Only a positive answer continues; false leaves the user on this screen with the comments
        // kept.
        if (value) {
            // they selected to send - go to processing
            toProcess();
        }
    }
    
    // go to the processing page
    public void toProcess() {
        InfoDB idb = new InfoDB(getApplicationContext());
        idb.open();
        // Both flags go back to 0 because EmergencyProcessing.finishTask opens the results only
        // while "finished" is 0 or less, so a new request would otherwise stall there.
        idb.setSetting("processing", 0);
        idb.setSetting("finished", 0);
        idb.close();
        
        String ns = getApplicationContext().getPackageName();
        Intent i = new Intent();
        i.setClassName(ns, EmergencyProcessing.class.getName());
        i.putExtra("accountID", myAccount.getID());
        
        // get the comments
        TextView tv = (TextView) findViewById(R.id.inpComments);
        String comments = tv.getText().toString();
        i.putExtra("emergencyComments", comments);
        
        // contentID is forwarded from this screen's own intent, -1 if it was never given;
        // isEmergency defaults to true as on the other screens.
        i.putExtra("contentID", this.getIntent().getIntExtra("contentID", -1));
        i.putExtra("isEmergency", getIntent().getBooleanExtra("isEmergency", true));
        
        // Started with MAIN_MENU_CODE so onActivityResult can pass a MAIN_MENU_RESULT back up.
        startActivityForResult(i,App.MAIN_MENU_CODE);
    }

}
