/*
 * Lets the user rate their pain and passes that rating on to EmergencyDescriptions. The activity
 * itself listens for clicks on the continue button and on the ten number labels. Tapping a label
 * moves the SeekBar, and continue reads the SeekBar back. Results from later screens come back
 * through onActivityResult and are passed up unchanged by finishing, so FINISH_RESULT or
 * MAIN_MENU_RESULT from deeper in the flow closes this screen too.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zentarel.dental.intents.MainActivity;

public class EmergencyScale extends MainActivity implements View.OnClickListener {
    public static final String tag = EmergencyScale.class.getSimpleName();
    
    
    // Save the account
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the account ID is saved here.
        outState.putInt("accountID", this.myAccount.getID());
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
        // FINISH_RESULT is passed up whatever the request code; MAIN_MENU_RESULT only for the
        // MAIN_MENU_CODE request from continueClicked.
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
        this.setLayoutResource(R.layout.emergency_scale_screen);
        super.onCreate(savedInstanceState);
        this.setActionBarTitle(R.string.title_pain_scale);
        
        // set the account
        int accountID = this.getIntent().getIntExtra("accountID", 0);
        this.refreshAccount(accountID);
        
        // button handler
        Button btn = (Button) this.findViewById(R.id.btnIntensity);
        btn.setOnClickListener(this);
        
        TextView txtScale = (TextView) this.findViewById(R.id.txtScale);
        
        // get content
        String txt = getContent(R.string.KEY_EMERGENCY_SCALE_TITLE, R.string.EMERGENCY_SCALE_TITLE);
        txtScale.setText(txt);
        
        // The ten labels share this activity as listener; onClick maps each label ID to a SeekBar
        // position.
        int[] tvs = { R.id.tv_scale_1, R.id.tv_scale_2, R.id.tv_scale_3, R.id.tv_scale_4, R.id.tv_scale_5, R.id.tv_scale_6, R.id.tv_scale_7, R.id.tv_scale_8,
                R.id.tv_scale_9, R.id.tv_scale_10 };
        for (int i = 0; i < tvs.length; i++) {
            TextView tv = (TextView) this.findViewById(tvs[i]);
            tv.setOnClickListener(this);
        }
    }
    
    // go to the descriptions with the chosen pain intensity
    private void continueClicked() {
        Intent i = new Intent();
        i.setClassName(getApplicationContext().getPackageName(),  EmergencyDescriptions.class.getName());
        SeekBar seek = (SeekBar) this.findViewById(R.id.seekPain);
        // SeekBar progress starts at 0, so adding 1 gives the rating: progress 0 sends 1, progress
        // 9 sends 10.
        int painIntensity = seek.getProgress()+1;
        i.putExtra("emergencyScale",painIntensity);
        i.putExtra("accountID", myAccount.getID());
        
        // MAIN_MENU_CODE lets onActivityResult pass MAIN_MENU_RESULT back up.
        startActivityForResult(i,App.MAIN_MENU_CODE);
    }

    // this handles all the different button clicks
    @Override
    public void onClick(View v) {
        // Looked up on every click, including the continue button, which reads it again in
        // continueClicked.
        SeekBar seek = (SeekBar) this.findViewById(R.id.seekPain);
        switch (v.getId()) {
        case R.id.btnIntensity:
            // continue to the descriptions
            continueClicked();
            break;
        // Label n sets progress n-1; for example tv_scale_4 sets 3, which continueClicked sends as
        // rating 4. Any other view ID does nothing.
        case R.id.tv_scale_1:
            seek.setProgress(0);
            break;
        case R.id.tv_scale_2:
            seek.setProgress(1);
            break;
        case R.id.tv_scale_3:
            seek.setProgress(2);
            break;
        case R.id.tv_scale_4:
            seek.setProgress(3);
            break;
        case R.id.tv_scale_5:
            seek.setProgress(4);
            break;
        case R.id.tv_scale_6:
            seek.setProgress(5);
            break;
        case R.id.tv_scale_7:
            seek.setProgress(6);
            break;
        case R.id.tv_scale_8:
            seek.setProgress(7);
            break;
        case R.id.tv_scale_9:
            seek.setProgress(8);
            break;
        case R.id.tv_scale_10:
            seek.setProgress(9);
            break;
        }
    }

}
