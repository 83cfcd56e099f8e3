/*
 * Shows a sending message while EmergencyService.go runs the request on a background AsyncTask,
 * then opens EmergencyResults. onCreate copies the account, comments, contentID and isEmergency
 * into updateIntent, and the task's doInBackground hands that intent to the service. onPostExecute
 * then calls finishTask on the UI thread. finishTask checks the "finished" setting in InfoDB,
 * reset by EmergencyComments.toProcess, so the results screen opens once per request.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.zentarel.dental.data.InfoDB;
import com.zentarel.dental.intents.MainActivity;

public class EmergencyProcessing extends MainActivity {
    public static final String tag = EmergencyProcessing.class.getSimpleName();
    /**
     * Built in onCreate before the task starts; the background thread only reads it.
     */
    private Intent updateIntent;
    
    /**
     * Reads "finished" and, only if it is 0 or less, sets it to 1 and opens the results, so a
     * second call for the same request does nothing.
     */
    private void finishTask() {
        InfoDB idb = new InfoDB(getApplicationContext());
        idb.open();
        int finished = idb.getSetting("finished");
        idb.close();
        
        Log.d(tag,"finished: "+finished);
        if (finished <= 0) {
            InfoDB idb2 = new InfoDB(getApplicationContext());
            idb2.open();
            // The flag is written before EmergencyResults starts, so any later call sees 1 and
            // skips.
            idb2.setSetting("finished",1);
            idb2.close();
            
            // go to confirmation page
            Intent i = new Intent();
            String ns = getApplicationContext().getPackageName();
            i.setClassName(ns, EmergencyResults.class.getName());
            i.putExtra("accountID", myAccount.getID());
            i.putExtra("isEmergency", getIntent().getBooleanExtra("isEmergency", true));
            startActivityForResult(i,App.MAIN_MENU_CODE);
        }
        
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    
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
        // FINISH_RESULT is passed up for any request code; MAIN_MENU_RESULT only for the results
        // screen started with MAIN_MENU_CODE.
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
        this.setLayoutResource(R.layout.processing_screen);
        super.onCreate(savedInstanceState);
        
        // Default result, so leaving this screen without another outcome reports FINISH_RESULT to
        // EmergencyComments, which then finishes too.
        this.setResult(App.FINISH_RESULT);
        
        // set the account
        int accountID = this.getIntent().getIntExtra("accountID", 0);
        this.refreshAccount(accountID);
        
        // show a message
        TextView tv = (TextView) this.findViewById(R.id.processingText);
        tv.setText(getResources().getString(R.string.request_being_sent));
        
        // build the request for the emergency service
        updateIntent = new Intent(EmergencyService.class.getName());
        updateIntent.putExtra("accountID", myAccount.getID());
        updateIntent.putExtra("emergencyComments", this.getIntent().getStringExtra("emergencyComments"));
        // contentID defaults to 0 here if the extra is missing.
        updateIntent.putExtra("contentID", this.getIntent().getIntExtra("contentID",0));
        updateIntent.putExtra("isEmergency", getIntent().getBooleanExtra("isEmergency", true));
        
        // An AsyncTask runs only once, so a new one is made in each onCreate; a re-created
        // activity therefore sends the request again.
        BackgroundTask bt = new BackgroundTask();
        bt.execute();
    }
    
    private class BackgroundTask extends AsyncTask<Void,String,String> {
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // go to the results page
            Log.e(tag,"on Post Execute!!!");
            finishTask();
        }
        @Override
        protected String doInBackground(final Void... params) {
            Log.e(tag,"do In Background!!!");
            EmergencyService service = new EmergencyService();
            service.go(updateIntent);
            
            return null;
        }
    }

}
