/*
 * Asks the user for a password that guards one account's saved form data, then sends them on to a
 * form or to the forms list. onCreate and onResume look up the user form in FormDB and check
 * whether its encrypted .dat file exists for the account. If it exists the screen shows "enter
 * password" mode; otherwise it shows "create password" mode with a confirm field. nextListener
 * reads the current mode from whether repassHolder is shown. In enter mode it decrypts and routes
 * to WebForm or FormsMenu; in create mode it writes a first record encrypted with the new password
 * and opens WebForm. resetListener deletes the account's data directory and switches back to
 * create mode.
 */
package com.zentarel.dental;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentarel.dental.data.FormDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.AccountItem;
import com.zentarel.dental.items.FormsItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormsInit extends MainActivity {
    public static final String tag = FormsInit.class.getSimpleName();

    Button btnReset, btnNext;
    LinearLayout passHolder, repassHolder;
    EditText inpPass, inpRePass;
    TextView intro, introTitle, lblPass, lblPassBottomContent;
    /**
     * Copied from inpPass on every Next tap. In create mode it is the value tested for being empty
     * and compared with the confirm field.
     */
    String userpass = "";

    /**
     * Saves the account ID and both password fields so that a recreated activity can put them back
     * in onRestoreInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("accountID", myAccount.getID());
        outState.putInt("stateChanged", 1);

        outState.putString("inpPass", inpPass.getText().toString());
        outState.putString("inpRePass", inpRePass.getText().toString());
    }

    /**
     * Reloads the account and restores the typed text. onResume runs after this, and in enter mode
     * it clears inpPass again.
     */
    @Override
    public void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        int accountID = inState.getInt("accountID");
        refreshAccount(accountID);

        inpPass.setText(inState.getString("inpPass"));
        inpRePass.setText(inState.getString("inpRePass"));
    }

    /**
     * A FINISH_RESULT from any child is passed up and this screen closes, so the whole chain
     * unwinds. A MAIN_MENU_RESULT from a MAIN_MENU_CODE child closes this screen without passing a
     * result up.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == App.FINISH_RESULT){
            this.setResult(App.FINISH_RESULT);
            finish();
        }
        else{
            if(requestCode == 200){
            }
            else if(requestCode == App.MAIN_MENU_CODE){
                if(resultCode == App.MAIN_MENU_RESULT){
                    finish();
                }
            }
        }
    }

    /**
     * Runs again each time the user comes back from a child activity, so the mode matches whether
     * the data file exists now.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // If the intent has no accountID extra, account 0 is used, both here and for the file
        // path.
        int accountID = this.getIntent().getIntExtra("accountID", 0);
        refreshAccount(accountID);

        //get path from file system
        String docDir = this.getDir("formdata", Context.MODE_PRIVATE).getAbsolutePath();

        //get preference from db
        FormDB fdb = new FormDB(this);
        fdb.open();
        FormsItem form = fdb.getUserForm();
        Log.d(tag, "form name: " + form.name);
        fdb.close();

        // Derives the package name from form.source. For example, "intake.zip" gives
        // ["intake.zip"] from the first split (no "//" in it), then "intake" after splitting on
        // the ".zip" regex.
        String[] packageArr = form.source.split("//.");
        String[] pnameSplit = packageArr[0].split(".zip");
        String pname = pnameSplit[0];
        Log.d(tag, "PName: " + pname);

        // With accountID 7 and pname "intake" this is docDir + "/formdata/user_7/intake.dat". The
        // file's presence alone decides which mode the screen shows.
        String userPath = docDir + "/formdata/user_" + (accountID) + "/" + pname + ".dat";
        File f = new File(userPath);
        // The file exists, so a password was already set: the confirm field is hidden and Reset is
        // offered.
        if (f.exists()) {
            intro.setText(R.string.FORMS_INTRO_PASS_CONTENT);
            repassHolder.setVisibility(View.GONE);
            passHolder.setVisibility(View.VISIBLE);
            btnReset.setVisibility(View.VISIBLE);
            lblPass.setText("Enter Your Password");
            inpPass.setText("");
        }
        else{
            intro.setText(R.string.FORMS_INTRO_CONTENT);
            lblPass.setText("Create Your Password");
            repassHolder.setVisibility(View.VISIBLE);
            btnReset.setVisibility(View.GONE);
            passHolder.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Asks for confirmation, then wipes the account's stored form data so that a new password can
     * be created.
     */
    final public View.OnClickListener resetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(FormsInit.this);

        // 2. Chain together various setter methods to set the dialog characteristics
            builder.setTitle("Notice");
            builder.setMessage("This will reset all of your information that you have " +
                    "previously entered. Would you like to proceed?");
            builder.setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // The account and form are looked up again here, since the dialog may
                            // run long after onCreate.
                            int accountID = FormsInit.this.getIntent().getIntExtra("accountID", 0);
                            refreshAccount(accountID);
                            AccountItem myAccount = FormsInit.this.myAccount;

                            //get absolute path on file system of the document directory for that DB
                            String docDir = FormsInit.this.getDir("formdata", Context.MODE_PRIVATE).getAbsolutePath();

                            //get form name from db
                            FormDB fdb = new FormDB(FormsInit.this);
                            fdb.open();
                            FormsItem form = fdb.getUserForm();
                            Log.d(tag, "form name: " + form.name);
                            fdb.close();

                            String fsource = form.source;
                            String[] formSources = fsource.split("//.");
                            String pname = formSources[0].split(".zip")[0];
                            Log.d(tag, "PName: " + pname);
                            //delete the user's data directory
                            String userPathDialog = docDir + "/formdata/user_" + (accountID);
                            Log.d(tag, "userPathDialog: " + userPathDialog);
                            File userDirDialog = new File(userPathDialog);
                            try{
                                Util.deleteDir(userDirDialog);
                            }catch (IOException ex) {
                                Log.d(tag, "Failed to delete directory: " + ex.getMessage());
                            }

                            // Same state as the create branch in onCreate and onResume. Hiding
                            // btnReset and showing repassHolder makes the next Next tap take the
                            // create path.
                            FormsInit.this.intro.setText(R.string.FORMS_INTRO_CONTENT);
                            FormsInit.this.lblPass.setText("Create Your Password");
                            FormsInit.this.repassHolder.setVisibility(View.VISIBLE);
                            FormsInit.this.btnReset.setVisibility(View.GONE);
                            FormsInit.this.passHolder.setVisibility(View.VISIBLE);
                        }
                    });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });

    // 3. Get the AlertDialog from create()
            AlertDialog dialog = builder.create();

            dialog.show();
        }
    };

    /**
     * Handles Next in both modes. The data record is built first, then either the entered password
     * is checked against the stored file, or a new password is validated and the file is written.
     */
    final public View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //get accountID from intent
            int accountID = FormsInit.this.getIntent().getIntExtra("accountID", 0);
            refreshAccount(accountID);
            AccountItem currentAccount = FormsInit.this.myAccount;
            String pass = inpPass.getText().toString();

            //get form name from db
            FormDB fdb = new FormDB(getApplicationContext());
            fdb.open();
            FormsItem form = fdb.getUserForm();
            Log.d(tag, "form name: " + form.name);
            fdb.close();

            //get absolute path on file system of the document directory for that DB
            String docDir = FormsInit.this.getDir("formdata", Context.MODE_PRIVATE).getAbsolutePath();
            String fsource = form.source;
            String[] formSources = fsource.split("//.");
            String pnameZip = formSources[0];
            String pname = pnameZip.split(".zip")[0];
            Log.d(tag, "PName: " + pname);
            userpass = inpPass.getText().toString();

            // Splits the account's full name into a table whose "FirstName" and "LastName" entries
            // fill the record below.
            Hashtable names = Util.fullNameToObject(currentAccount.getName());

            // First record stored for a new password: name, phone and email from the account, with
            // gender and birth fields left blank. If building it throws, the error is only logged.
            JSONObject pitem = null;
            try {
                pitem = new JSONObject();
                pitem.put("FirstName", names.get("FirstName"));
                pitem.put("LastName", names.get("LastName"));
                pitem.put("PhoneNumber", currentAccount.getPhone());
                pitem.put("Email", currentAccount.getEmail());
                pitem.put("Gender", "");
                pitem.put("BirthMonth", "");
                pitem.put("BirthDay", "");
                pitem.put("BirthYear", "");
            }
            catch(Exception e){
                Log.e(tag,e.getMessage());
            }

            // repassHolder is visible only in create mode, so a hidden confirm field means a
            // password already exists.
            if(!repassHolder.isShown()){
                //password exists, decrypt the file and check the password
                JSONArray userInfo = null;
                String info = "";
                try
                {
                    byte[] dKey = Util.getmd5(inpPass.getText().toString());
                    Log.d(tag, "Decrypt Key: " + dKey.toString());
                    // Decrypts with the typed password. If this throws, info stays "".
                    info = Util.decryptFormData(docDir, pname, accountID, pass);
                }
                catch(Exception e){
                    Log.d(tag, "Decrypt Exception: " + e.getMessage());
                }

                // Parsing "" or any text that is not a JSON array throws JSONException, which
                // leaves userInfo null. That is what a failed password check turns into.
                try{
                    userInfo = new JSONArray(info);
                }
                catch(JSONException e){
                    Log.d(tag, "UserInfo Exception: " + e.getMessage());
                }

                if(userInfo == null){
                    showAlert("Your password could not be verified. If you have forgotten your password, you may reset it.");
                }
                else{

                    String[] itemName;
                    fdb = new FormDB(getApplicationContext());
                    fdb.open();
                    form = fdb.getUserForm();
                    // The number of valid forms picks the route below, together with whether the
                    // user form is completed.
                    int validForms = fdb.countValidForms();


                    itemName = form.source.split("//.");

                    // Routing: an unfinished user form opens WebForm on it (1); if exactly one
                    // form is valid, it goes to FormsMenu when that form is completed (2) or to
                    // WebForm on it otherwise (3); any other count, including 0, opens FormsMenu
                    // (4).
                    if(form.completed == 0){
                        //not completed
                        Log.d(tag, "Option 1");
                        String[] itemDir = itemName[0].split(".zip");
                        Intent intent = new Intent();
                        String ns = getApplicationContext().getPackageName();
                        String intentName = "WebForm";
                        intent.setClassName(ns, ns + "." + intentName);

                        intent.putExtra("accountID", FormsInit.this.getIntent().getIntExtra("accountID", 0));
                        intent.putExtra("formPackageName", itemDir[0]);
                        intent.putExtra("formIndex", 0);
                        intent.putExtra("formPageName", "index.html");
                        intent.putExtra("formPass", inpPass.getText().toString());

                        startActivityForResult(intent, App.MAIN_MENU_CODE);
                    }
                    else if(validForms == 1){
                        //there's one valid form and the user form is completed
                        ArrayList<FormsItem> forms = fdb.getValidForms();
                        // If countValidForms said 1 but the list comes back empty, no activity is
                        // started and the user stays here.
                        if(forms.size() > 0){
                            form = forms.get(0);
                            itemName = form.source.split("//.");
                            if(form.completed > 0){
                                //after being completed, move to the forms menu
                                Log.d(tag, "Option 2");
                                Intent intent = new Intent();
                                String ns = getApplicationContext().getPackageName();
                                String intentName = "FormsMenu";
                                intent.setClassName(ns, ns + "." + intentName);

                                intent.putExtra("accountID", accountID);
                                // The user form's pname is passed, not that of forms.get(0).
                                intent.putExtra("formPackageName", pname);
                                intent.putExtra("formIndex", 0);
                                intent.putExtra("formPageName", "index.html");
                                intent.putExtra("formPass", inpPass.getText().toString());

                                startActivityForResult(intent, App.MAIN_MENU_CODE);


                            }
                            else {//show the form that needs to be completed
                                Log.d(tag, "Option 3");
                                String[] itemDir = itemName[0].split(".zip");
                                Intent intent = new Intent();
                                String ns = getApplicationContext().getPackageName();
                                String intentName = "WebForm";
                                intent.setClassName(ns, ns + "." + intentName);

                                intent.putExtra("accountID", FormsInit.this.getIntent().getIntExtra("accountID", 0));
                                intent.putExtra("formPackageName", itemDir[0]);
                                intent.putExtra("formIndex", 0);
                                intent.putExtra("formPageName", "index.html");
                                intent.putExtra("formPass", inpPass.getText().toString());

                                startActivityForResult(intent, App.MAIN_MENU_CODE);
                            }
                        }
                    }
                    else {
                        //there are multiple forms that are valid

                        Log.d(tag, "Option 4");
                        // Also reached when countValidForms returns 0.
                        Intent intent = new Intent();
                        String ns = getApplicationContext().getPackageName();
                        String intentName = "FormsMenu";
                        intent.setClassName(ns, ns + "." + intentName);

                        intent.putExtra("accountID", accountID);
                        intent.putExtra("formPackageName", pname);
                        intent.putExtra("formIndex", 0);
                        intent.putExtra("formPageName", "index.html");
                        intent.putExtra("formPass", inpPass.getText().toString());

                        startActivityForResult(intent, App.MAIN_MENU_CODE);

                    }
                    // startActivityForResult does not block, so closing the DB here, after the
                    // routing, does not affect the launched screen.
                    fdb.close();
                }
            }
            else{
                // Create mode: the password must be non-empty and must equal the confirm field
                // before anything is written.
                if(userpass.equals("")){
                    showAlert("Please provide a password.");
                }
                else{
                    if(!userpass.equals(inpRePass.getText().toString())){
                        showAlert("Your passwords do not match.");
                    }
                    else{
                        //Save the 1st item as the user's details
                        //Then move the user to the next screen with the first form

                        byte[] userPassKey = Util.getmd5(inpRePass.getText().toString());
                        //check if the dir exists, if it does not create the directory
                        String userPath = docDir + "/formdata/user_" + (accountID) + "/" + pname + ".dat";
                        Log.d(tag, "User Path: " + userPath);
                        File userFile = new File(userPath);
                        // Creates formdata/user_<id>/ if needed, so that the .dat file can be
                        // created in it.
                        userFile.getParentFile().mkdirs();

                        try{
                            // A failure here is only logged, and encryption is still attempted.
                            userFile.createNewFile();
                        }
                        catch(IOException ex){
                            Log.d(tag, "File was not created: " + ex.getMessage());
                        }

                        ArrayList<JSONObject> items = new ArrayList<JSONObject>();
                        items.add(pitem);

                        // An ArrayList's toString of one JSONObject gives "[{...}]", a JSON array
                        // text. The enter-mode path parses this back with new JSONArray after
                        // decrypting.
                        String dataToEncrypt = items.toString();

                        try{
                            Log.d(tag, "Encrpyt Key: " + userPassKey);
                            // Encrypted with the typed password (pass), the same value the enter
                            // path later passes to decryptFormData.
                            Util.encryptFormData(docDir, dataToEncrypt, pname, accountID, pass);
                        }
                        catch(Exception e){
                            Log.d(tag, "Encrypt Exception: " + e.getMessage());
                        }

                        Log.d(tag, "Option 5");
                        Intent intent = new Intent();
                        String ns = getApplicationContext().getPackageName();
                        String intentName = "WebForm";
                        intent.setClassName(ns, ns + "." + intentName);

                        intent.putExtra("accountID", FormsInit.this.getIntent().getIntExtra("accountID", 0));
                        intent.putExtra("formPackageName", pname);
                        intent.putExtra("formIndex", 0);
                        intent.putExtra("formPageName", "index.html");
                        intent.putExtra("formPass", inpPass.getText().toString());

                        // The new user starts on the first page of the user form. The password
                        // travels in the extra so that WebForm can open the encrypted data.
                        startActivityForResult(intent, App.MAIN_MENU_CODE);
                    }
                }
            }

        }
    };

    /**
     * Finds the views and attaches the two listeners, then sets the mode from the data file, just
     * as onResume does. Views are looked up only after super.onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLayoutResource(R.layout.forms_init);
        super.onCreate(savedInstanceState);
        // Loads myAccount for this account ID; onSaveInstanceState later reads its ID.
        int accountID = this.getIntent().getIntExtra("accountID", 0);
        refreshAccount(accountID);

        //prepare objects and data for use
        introTitle = (TextView) findViewById(R.id.introTitle);
        intro = (TextView) findViewById(R.id.intro);
        lblPass = (TextView) findViewById(R.id.lblPass);
        lblPassBottomContent = (TextView) findViewById(R.id.lblPassBottomContent);
        inpPass = (EditText) findViewById(R.id.inpPass);
        inpRePass = (EditText) findViewById(R.id.inpRePass);
        passHolder = (LinearLayout) findViewById(R.id.passHolder);
        repassHolder = (LinearLayout) findViewById(R.id.repassHolder);
        btnReset = (Button) findViewById(R.id.btnReset);
        btnReset.setOnClickListener(resetListener);
        btnNext = (Button) findViewById(R.id.btnNext);
        btnNext.setOnClickListener(nextListener);

        //prepare current state
        intro.setText(R.string.FORMS_INTRO_CONTENT);

        //get path from file system
        String docDir = this.getDir("formdata", Context.MODE_PRIVATE).getAbsolutePath();

        //get preference from db
        FormDB fdb = new FormDB(this);
        fdb.open();
        FormsItem form = fdb.getUserForm();
        Log.d(tag, "form name: " + form.name);
        fdb.close();



        // Same derivation as in onResume: "intake.zip" becomes "intake".
        String pname = form.source.split("//.")[0].split(".zip")[0];
        Log.d(tag, "PName: " + pname);
        String userPath = docDir + "/formdata/user_" + (accountID) + "/" + pname + ".dat";
        Log.d(tag, "UserPath in OnCreate: " + userPath);
        File f = new File(userPath);
        // The existing-file branch here does not clear inpPass; onResume, which follows, does.
        if (f.exists()) {
            intro.setText(R.string.FORMS_INTRO_PASS_CONTENT);
            repassHolder.setVisibility(View.GONE);
            passHolder.setVisibility(View.VISIBLE);
            btnReset.setVisibility(View.VISIBLE);
            lblPass.setText("Enter Your Password");
        }
        else{
            intro.setText(R.string.FORMS_INTRO_CONTENT);
            lblPass.setText("Create Your Password");
            repassHolder.setVisibility(View.VISIBLE);
            btnReset.setVisibility(View.GONE);
            passHolder.setVisibility(View.VISIBLE);
        }


    }
}
