/*
 * Shows the image TakePhoto saved in the private "tmp" directory under the base name "tmpImage".
 * On submit it starts the activity named by the nextIntent extra, passing on the account,
 * contentID and isEmergency. If loading the image fails, an alert with code 2 appears and
 * dismissing it closes the screen. FINISH_RESULT and MAIN_MENU_RESULT from the next screen are
 * passed up and close this one.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.zentarel.dental.data.AccountDB;
import com.zentarel.dental.intents.MainActivity;

public class TakePhotoPreview extends MainActivity {
    public static final String tag = TakePhotoPreview.class.getSimpleName();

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
        AccountDB adb = new AccountDB(this);
        adb.open();
        myAccount = adb.getAccount(accountID);
        // Restores the account from its saved ID and recounts the accounts.
        accounts = adb.count();
        adb.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(tag, "request code: " + requestCode + ", result code: " + resultCode);
        // Checked first, so FINISH_RESULT closes this screen whatever request produced it.
        if (resultCode == App.FINISH_RESULT) { //pass the result back and close
            setResult(App.FINISH_RESULT);
            finish();
        } else if (requestCode == App.MAIN_MENU_CODE) {
            if (resultCode == App.MAIN_MENU_RESULT) {
                setResult(App.MAIN_MENU_RESULT);
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLayoutResource(R.layout.photo_preview_screen);
        super.onCreate(savedInstanceState);
        int accountID = getIntent().getIntExtra("accountID", 0);
        AccountDB adb = new AccountDB(this);
        adb.open();
        // Uses the given account when the ID is positive; otherwise it calls the no-argument
        // getAccount.
        if (accountID > 0) myAccount = adb.getAccount(accountID);
        else myAccount = adb.getAccount();
        accounts = adb.count();
        adb.close();
        try {
            // The directory and base name match what TakePhoto writes after clearing the tmp
            // directory.
            Drawable img = getImage("tmp", "tmpImage");
            Log.d(tag, "image: " + img);
            ImageView imgView = (ImageView) findViewById(R.id.imagePreview);
            imgView.setImageDrawable(img);
        } catch (Exception ex) {
            Log.d(tag, "error: " + ex.toString());
            // Code 2 tells onDismissAlert to close this screen so the user can choose again.
            showAlert("No image found. Please try to take or select another photo.", 2);
        }
        Button btn = (Button) findViewById(R.id.btnSubmitPic);
        btn.setOnClickListener(continueListener);
    }

    @Override
    public void onDismissAlert() {
        // Only the missing-image alert closes the screen; other alert codes leave it open.
        if (alertCode == 2) {
            finish();
        }
    }

    public final View.OnClickListener continueListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String nextIntent = getIntent().getStringExtra("nextIntent");
            String ns = getApplicationContext().getPackageName();
            Intent i = new Intent();
            // Uses the same "<package name>.<nextIntent>" scheme as TakePhoto's skip button.
            i.setClassName(ns, ns + "." + nextIntent);
            i.putExtra("accountID", myAccount.getID());
            i.putExtra("contentID", getIntent().getIntExtra("contentID", 0));
            i.putExtra("isEmergency", getIntent().getBooleanExtra("isEmergency", true));
            startActivityForResult(i, App.MAIN_MENU_CODE);
        }
    };
}
