/*
 * Runs the screen that edits one account record. That record is either the main account during
 * first-time setup or a family member. onCreate loads the record into the inherited myAccount
 * through refreshAccount, fills the form, and shows or hides sections depending on whether the
 * record is the main account and on the "shouldUpdateData" extra. The spinner and checkbox
 * listeners keep selectedKey, selectedAge, quickFill, specials and recallReminder in fields. The
 * save handler reads those fields, builds a new AccountItem and writes it through AccountDB. A
 * main-account save during setup also clears stored version strings, may write reminders.txt and
 * schedule a recall alarm, and then starts the next screen for a result; other saves just finish.
 * Instance state carries the account id, the keys and the typed text across recreation.
 */
package com.zentarel.dental;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zentarel.dental.data.AccountDB;
import com.zentarel.dental.data.ClientDB;
import com.zentarel.dental.data.InfoDB;
import com.zentarel.dental.data.JSONClient;
import com.zentarel.dental.data.UpdateDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.AccountItem;
import com.zentarel.dental.items.ClientItem;
import com.zentarel.dental.items.RewardHandler;
import com.zentarel.dental.items.VersionItem;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * Uses the fields myAccount and accounts and the helpers showAlert, getContent, setLayoutResource
 * and setActionBarTitle, which come from MainActivity.
 */
public class AccountEdit extends MainActivity{
    public final static String tag = AccountEdit.class.getSimpleName();
	/**
	 * Holds the dentist key in effect. The location spinner, the key field at save time and the
	 * first entry of the location_key array can each set it.
	 */
	private String selectedKey = "";
    /**
     * Only written to and read from the saved instance state in this class.
     */
    private String originalKey = "";
    /**
     * Holds the age code that is saved with the account: 2 for the child entry and 1 for the
     * teenager entry of the age spinner.
     */
    private int selectedAge = 1;
    /**
     * Stays 1 or 0 to match the QuickFill checkbox, and goes into the AccountItem built on save.
     */
    private int quickFill = 1;
    /**
     * Stays 1 or 0 to match the Specials checkbox, and goes into the AccountItem built on save.
     */
    private int specials = 1;

    /**
     * Kept as fields so the recall listener can call setSelection and getPosition on them.
     */
    private Spinner selectRecallInterval;
    private ArrayAdapter<CharSequence> recallReminderAdapter;
    /**
     * Holds the recall interval in months as text, with "0" meaning none. It becomes the first
     * comma-separated value written to reminders.txt.
     */
    private String recallReminder = "4";
    /**
     * Stays true until the first selection event of the recall spinner. That first event loads the
     * stored value instead of reading the user's choice.
     */
    private boolean defRecallReminderSelected = true;
    /**
     * Kept as a field because RewardPointsCheckAsync reads the email text from it.
     */
    private EditText et_email;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The id is stored so that onRestoreInstanceState can reload the same record from the
        // database.
        outState.putInt("accountID", myAccount.getID() );
        outState.putInt("stateChanged", 1 );
        outState.putString("selectedKey", selectedKey );
        outState.putString("originalKey", originalKey );
        //Save Last TextFields
        TextView textReturn = (TextView) this.findViewById(R.id.inpKey);
        outState.putString("textKey", textReturn.getText().toString() );
        textReturn = (TextView) this.findViewById(R.id.inpName);
        outState.putString("textName", textReturn.getText().toString() );
        textReturn = (TextView) this.findViewById(R.id.inpLastName);
        outState.putString("textLastName", textReturn.getText().toString() );
        textReturn = (TextView) this.findViewById(R.id.inpEmail);
        outState.putString("textEmail", textReturn.getText().toString() );
        textReturn = (TextView) this.findViewById(R.id.inpPhone);
        outState.putString("textPhone", textReturn.getText().toString() );
    }
    @Override
    public void onRestoreInstanceState(Bundle inState) {
        // This runs after onCreate, so the record is reloaded and the typed text then replaces the
        // values onCreate filled in.
        super.onRestoreInstanceState(inState);
        int accountID = inState.getInt("accountID");
        refreshAccount(accountID);
        selectedKey = inState.getString("selectedKey");
        originalKey = inState.getString("originalKey");
        //Set Last TextFields
        TextView textReturn = (TextView) this.findViewById(R.id.inpKey);
        textReturn.setText(inState.getString("textKey") );
        textReturn = (TextView) this.findViewById(R.id.inpName);
        textReturn.setText(inState.getString("textName") );
        textReturn = (TextView) this.findViewById(R.id.inpLastName);
        textReturn.setText(inState.getString("textLastName") );
        textReturn = (TextView) this.findViewById(R.id.inpEmail);
        textReturn.setText(inState.getString("textEmail") );
        textReturn = (TextView) this.findViewById(R.id.inpPhone);
        textReturn.setText(inState.getString("textPhone") );
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result codes are checked in order. RESULT_OK only shows the dentist-not-found alert and
		// keeps this screen open. FINISH_RESULT is passed up to the caller and closes this screen.
		// MAIN_MENU_RESULT closes only when the request was MAIN_MENU_CODE.
		if (resultCode == RESULT_OK) {
			showAlert(getResources().getString(R.string.dentist_not_found));
		}else if(resultCode == App.FINISH_RESULT){
			setResult(App.FINISH_RESULT);
			finish();
		}else if(requestCode == App.MAIN_MENU_CODE && resultCode == App.MAIN_MENU_RESULT){
            setResult(App.MAIN_MENU_RESULT);
            finish();
        }
	}
	
	@Override
	protected void refreshAccount(int accountID){
		AccountDB adb = new AccountDB(this);
		adb.open();
		AccountItem item = adb.getAccount();
		if(accountID>0){
			myAccount = adb.getAccount(accountID);
		}else{
			myAccount = new AccountItem(
				0, "", "", "", item.getKey(), item.getAgreement(), item.getLocationSelected(), item.getAgeType(), 
				item.getLocationID() , item.getFirstName(), item.getLastName(), item.getDeviceToken(), 
				item.getExternalID(), item.getPushQuickfill(), item.getPushSpecials());
		}
        accounts = adb.count();
		adb.close();
    }

    @Override
    protected void onResume(){
    	super.onResume();

    }

	//Account Edit Screen
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setLayoutResource(R.layout.account_edit_screen);
		super.onCreate(savedInstanceState);
		setActionBarTitle(R.string.title_account);
		// With no extra the id is 0, so refreshAccount produces a blank new family member.
		int accountID = getIntent().getIntExtra("accountID", 0);
		refreshAccount(accountID);
		
		final AccountDB adb = new AccountDB(this);
		adb.open();
		AccountItem mainAccount = adb.getAccount();
		adb.close();

        final ClientDB cdb = new ClientDB(this);
        cdb.open();
        final ClientItem clientInfo = cdb.getClient();
        cdb.close();
		
		// A new record has id 0, so it counts as the main account only if the main account's id is
		// also 0.
		final boolean isMainAccount = myAccount.getID() == mainAccount.getID() ? true : false;
		// The setup layout below is used only when this flag is true and the record is the main
		// account.
		final boolean shouldUpdate = getIntent().getBooleanExtra("shouldUpdateData", false);
		
		final LinearLayout locHolder = ((LinearLayout)findViewById(R.id.selectLocationHolder));
		final LinearLayout regHolder = ((LinearLayout)findViewById(R.id.registerHolder));
		final LinearLayout keyHolder = ((LinearLayout)findViewById(R.id.keyHolder));
		final LinearLayout ageHolder = ((LinearLayout)findViewById(R.id.selectAgeHolder));
        final Button btnDelete = (Button) this.findViewById(R.id.btnAccountDelete);
        btnDelete.setOnClickListener(deleteListener);
		final Button btnSave = (Button) this.findViewById(R.id.btnAccountSave);
		btnSave.setOnClickListener(saveListener);
		
		final EditText txtName = (EditText) this.findViewById(R.id.inpName);
		final EditText txtLastName = (EditText) this.findViewById(R.id.inpLastName);
		et_email = (EditText) this.findViewById(R.id.inpEmail);
		final EditText txtPhone = (EditText) this.findViewById(R.id.inpPhone);
		final CheckBox chkQuickFill = (CheckBox) this.findViewById(R.id.chkQuickFill);
		final CheckBox chkSpecials = (CheckBox) this.findViewById(R.id.chkSpecials);
		final TextView lblWelcome = (TextView) this.findViewById(R.id.lblWelcome);
		final TextView lblTitle = (TextView) this.findViewById(R.id.lblTitle);
		
		final Spinner selectAge = (Spinner) this.findViewById(R.id.selectAge);
		// The entries are position 0 for child and position 1 for teenager. selectAgeListener maps
		// these to 2 and 1.
		ArrayAdapter<CharSequence> ageAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		ageAdapter.add(getResources().getString(R.string.child));
		ageAdapter.add(getResources().getString(R.string.teenager));
		ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		selectAge.setAdapter(ageAdapter);
		selectAge.setOnItemSelectedListener(selectAgeListener);

        selectRecallInterval = (Spinner) this.findViewById(R.id.selectRecallReminderInterval);
        // The entries are positions 0 to 2 for 3, 4 and 6 months and position 3 for none. The
        // listener uses the first selection event, which comes after setAdapter, to load the
        // stored interval.
        recallReminderAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        recallReminderAdapter.add("3 " + getResources().getString(R.string.months));
        recallReminderAdapter.add("4 " + getResources().getString(R.string.months));
        recallReminderAdapter.add("6 " + getResources().getString(R.string.months));
        recallReminderAdapter.add(getResources().getString(R.string.none));
        recallReminderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selectRecallInterval.setAdapter(recallReminderAdapter);
        selectRecallInterval.setOnItemSelectedListener(selectRecallReminderListener);
		
		chkQuickFill.setOnClickListener(chkQuickFillListener);
		chkSpecials.setOnClickListener(chkSpecialsListener);

		selectedAge = myAccount.getAgeType();
        Log.d(tag, "age type: " + myAccount.getAgeType());
		// Age type 1 selects teenager and every other value selects child. The selection event
		// then sets selectedAge again through selectAgeListener, so a stored age type of 0 ends up
		// saved as 2.
		if(myAccount.getAgeType() == 1){
			selectAge.setSelection(1);
		}else{
			selectAge.setSelection(0);
		}

		String key = myAccount.getKey();
		Log.d(tag, "AccountEdit First Name: " + myAccount.getFirstName());
        Log.d(tag, "AccountEdit Name: " + myAccount.getName());
        txtName.setText(myAccount.getName());
        Log.d(tag, "AccountEdit Last Name: " + myAccount.getLastName());
		txtLastName.setText(myAccount.getLastName());
        et_email.setText(myAccount.getEmail());
		txtPhone.setText(myAccount.getPhone());
		
		// Any stored value other than 1 counts as off. Both the checkbox and the field are set so
		// they start out matching.
		if(myAccount.getPushQuickfill() == 1){
			chkQuickFill.setChecked(true);
			quickFill = 1;
		}else{
			chkQuickFill.setChecked(false);
			quickFill = 0;
		}

        if(myAccount.getPushSpecials() == 1){
			chkSpecials.setChecked(true);
			specials = 1;
		}else{
			chkSpecials.setChecked(false);
			specials = 0;
		}
		
		// Setup path for the main account. It shows the welcome texts, the location choice, the
		// key field when allowed, and the registration checkbox.
		if(isMainAccount && shouldUpdate){
			ageHolder.setVisibility(View.GONE);
			String txtWelcome = getContent(getResources().getString(R.string.KEY_WELCOME_TITLE),
					getResources().getString(R.string.WELCOME_TITLE));
			String txtStart = getContent(getResources().getString(R.string.KEY_GET_STARTED_TITLE),
					getResources().getString(R.string.GET_STARTED_TITLE));
			// The {dentist_name} placeholder in the welcome text is replaced by the client's
			// display name.
			lblWelcome.setText(txtWelcome.replace("{dentist_name}", clientInfo.getDisplayName()));
			lblTitle.setText(txtStart);
			//Remove Delete Button
			btnDelete.setVisibility(View.GONE);
			
			String[] keys = getResources().getStringArray(R.array.location_key);
			
			// The location and location_key arrays are read as parallel by index. The spinner
			// starts at the index whose key equals the account key, or at 0 if none matches.
			// Setting the selection later fires selectLocationListener, which writes that key into
			// selectedKey and the key field.
			if(keys.length > 1){
				String[] keyNames = getResources().getStringArray(R.array.location);
				int selectPosition=0;
				ArrayAdapter<CharSequence> spinnerAdapter = 
						new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
				for(int i=0;i<keyNames.length;i++){
					spinnerAdapter.add(keyNames[i]);
					if(key.equals(keys[i])){
						selectPosition = i;
					}
				}
				Spinner selectLocation = (Spinner) this.findViewById(R.id.selectLocation);
				spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				selectLocation.setAdapter(spinnerAdapter);
				selectLocation.setOnItemSelectedListener(selectLocationListener);
				selectLocation.setSelection(selectPosition);
				
				TextView locationTitle = (TextView)this.findViewById(R.id.locationSelectTitle);
				String txtLocation = getContent(getResources().getString(R.string.KEY_SELECT_LOCATION_TITLE),
						getResources().getString(R.string.SELECT_LOCATION_TITLE));
				locationTitle.setText(txtLocation);
				
			}else{
				// With a single location the spinner is hidden. An account key of "#" or an empty
				// key falls back to the one configured key, so selectedKey becomes the account key
				// or that fallback.
				selectedKey = keys[0];
				locHolder.setVisibility(View.GONE);
				if(key.equals("#")|| key.equals("")){
					key = keys[0];
				}
				selectedKey = key;
			}

            //Hide the key field unless this build is one of the key-entry apps
            String pkg = getApplicationContext().getPackageName();

            // The key field stays visible only when one of the two boolean resources forces it or
            // the package name matches one of the two configured names. The name comparison
            // ignores case.
            if(!(getResources().getBoolean(R.bool.force_dds_anywhere))
                    && !(getResources().getBoolean(R.bool.force_my_dds))
                    && !(pkg.equalsIgnoreCase(getResources().getString(R.string.PACKAGE_DDS_ANYWHERE)))
                    && !(pkg.equalsIgnoreCase(getResources().getString(R.string.PACKAGE_MY_DDS)))){
                keyHolder.setVisibility(View.GONE);
            }
			
			// An agreement that is already accepted hides the registration section. The checkbox
			// starts checked only when the agreement is not yet accepted, and its state becomes
			// the "sendSignupEmail" extra on save.
			if(myAccount.getAgreement()){
				regHolder.setVisibility(View.GONE);
			}
			
			CheckBox chk = (CheckBox) this.findViewById(R.id.chkRegister);
			String txtReg = getContent(getResources().getString(R.string.KEY_REGISTER_TITLE),
					getResources().getString(R.string.REGISTER_TITLE));
			chk.setText(txtReg.replace("{dentist_name}", clientInfo.getDisplayName()));
			chk.setChecked(!myAccount.getAgreement());

		}else{
			//Formating Screen for Family Member Accounts
			lblWelcome.setText("Family Member");
			locHolder.setVisibility(View.GONE);
			regHolder.setVisibility(View.GONE);
			keyHolder.setVisibility(View.GONE);
            if ((clientInfo.getTypeID() == ClientItem.CLIENT_TYPE_PEDO) && !isMainAccount) {
                ageHolder.setVisibility(View.VISIBLE);
            } else {
                ageHolder.setVisibility(View.GONE);
            }

            // New members (id 0) and the main account cannot be deleted here. They start with the
            // main account's email and phone.
            if(myAccount.getID()==0 || isMainAccount){
                btnDelete.setVisibility(View.GONE);
                et_email.setText(mainAccount.getEmail());
                txtPhone.setText(mainAccount.getPhone());
            }
        }

        // Set after both branches so that the single-location fallback key is shown. With several
        // locations, the location spinner's listener later replaces this text.
        EditText txtKey = (EditText) this.findViewById(R.id.inpKey);
        txtKey.setText(key);

        // Med spa clients do not get the recall reminder section.
        if(clientInfo.getTypeID() == ClientItem.CLIENT_TYPE_MED_SPA){
            LinearLayout ll = (LinearLayout) this.findViewById(R.id.recallReminderHolder);
            ll.setVisibility(View.GONE);
        }

        // A non-main account opened from account selection hides the phone field and relabels the
        // email field as patient id. Whatever is typed there is still saved in the email slot. A
        // new account starts with that field empty.
        if(getIntent().getBooleanExtra("fromAccountSelect", false)){
            if(!isMainAccount) {
                txtPhone.setVisibility(View.GONE);
                TextView tv_phone_label = (TextView) this.findViewById(R.id.tv_phone_label);
                tv_phone_label.setVisibility(View.GONE);

                TextView tv_email_label = (TextView) this.findViewById(R.id.tv_email_label);
                tv_email_label.setText(getResources().getString(R.string.account_field_patient_id));
                TextView tv_patient_id_desc = (TextView) this.findViewById(R.id.tv_patient_id_desc);
                tv_patient_id_desc.setVisibility(View.VISIBLE);
                if(accountID == 0) et_email.setText("");
            }
        }
	}

    /**
     * Runs the points lookup only when RewardHandler reports rewards as enabled. The task takes no
     * arguments.
     */
    private void fetchUserPoints(){
        RewardHandler rh = new RewardHandler(DentalAnywhereApplication.getAppContext());
        if(rh.isEnabled()){
            Log.d(tag, "check user points");
            RewardPointsCheckAsync rpca = new RewardPointsCheckAsync();
            rpca.execute(new String[0]);
        }
    }

    /**
     * Both strings are parsed as numbers, so non-numeric text throws NumberFormatException back to
     * the caller. An interval of 0 schedules nothing. Otherwise the alarm fires the given number
     * of calendar months after the saved instant, at the same time of day. For example, "3" moves
     * the instant three months forward, and Calendar clamps the day when the target month is
     * shorter.
     */
    public static void setReminderTimer(Context ctx, String reminderInterval, String savedTime){
        int recallInterval;
        long lastSavedTime;

        recallInterval = Integer.parseInt(reminderInterval);
        lastSavedTime = Long.parseLong(savedTime);

        if(recallInterval!=0){
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(lastSavedTime);
            cal.add(Calendar.MONTH, recallInterval);

            // This text is used only in the log lines. The hh pattern gives a 12-hour clock.
            String dateString = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss").format(new Date(cal.getTimeInMillis()));
            Log.d(tag, "Last Saved Time: " + dateString);
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            // The explicit intent to ReminderAlarm has request code 0 and FLAG_UPDATE_CURRENT, so
            // repeated calls reuse one PendingIntent and replace its interval extra.
            // AlarmManager.set replaces any alarm already set for an equal PendingIntent, so only
            // one recall alarm exists.
            Intent iAlarm = new Intent();
            iAlarm.setClassName(ReminderAlarm.class.getPackage().getName(), ReminderAlarm.class.getName());

            iAlarm.putExtra("recallReminderInterval", reminderInterval);
            PendingIntent pAlarm = PendingIntent.getBroadcast(ctx, 0,
                    iAlarm,PendingIntent.FLAG_UPDATE_CURRENT);
            Log.d(tag,"alarm 1: " + pAlarm  + "interval: "  +reminderInterval + " lastTimeSaved: " +dateString);
            am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pAlarm);
        }
    }

    /**
     * Builds the same component and request code as setReminderTimer. Intent matching ignores
     * extras, so the cancel hits the alarm that method scheduled.
     */
    public static void cancelReminderTimer(Context ctx){
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent iAlarm = new Intent();
        iAlarm.setClassName(ReminderAlarm.class.getPackage().getName(), ReminderAlarm.class.getName());
        PendingIntent pAlarm=PendingIntent.getBroadcast(ctx, 0,
                iAlarm,PendingIntent.FLAG_CANCEL_CURRENT);

        Log.d(tag,"cancel alarm 1: " + pAlarm );
        am.cancel(pAlarm);
    }

    /**
     * Validation runs in order. A key that is empty or "#" shows an alert, puts the first
     * configured location key back in the field and saves nothing. After that, name, email and
     * phone are required one at a time; last name is not checked here.
     */
    public final View.OnClickListener saveListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			EditText nameInput = (EditText) AccountEdit.this.findViewById(R.id.inpName);
			String name = nameInput.getText().toString();
			
			EditText lastNameInput = (EditText) AccountEdit.this.findViewById(R.id.inpLastName);
			String lastName = lastNameInput.getText().toString();
			
			EditText emailInput = (EditText) AccountEdit.this.findViewById(R.id.inpEmail);
			String email = emailInput.getText().toString();
			
			EditText phoneInput = (EditText) AccountEdit.this.findViewById(R.id.inpPhone);
			String phone = phoneInput.getText().toString();

			EditText keyInput = (EditText) AccountEdit.this.findViewById(R.id.inpKey);
			selectedKey = keyInput.getText().toString();
			
			if(selectedKey.equals("") || selectedKey.equals("#")){
				showAlert("Please provide a valid dentist key. If you do not have a valid dentist key, you can use 'demo'.");
				String[] keys = getResources().getStringArray(R.array.location_key);
				selectedKey = keys[0];
				keyInput.setText(selectedKey);
			}else{
				if(name.equals("")){
					showAlert("Please enter a name for this account.");
				}else if(email.equals("")){
					showAlert("Please enter an email address for this account.");
				}else if(phone.equals("")){
                    showAlert("Please enter a phone number for this account.");
                } else {
					// The "processing" and "finished" settings are reset to 0 on every save that
					// passes validation, before the account is written.
					InfoDB idb = new InfoDB(getApplicationContext());
					idb.open();
					idb.setSetting("processing", 0);
					idb.setSetting("finished", 0);
					idb.close();
					
					// The name text fills both the name slot and the first-name slot. Agreement,
					// location, device token and external id are carried over from the current
					// record.
					myAccount = new AccountItem(
						myAccount.getID(), name, email, phone, selectedKey, 
						myAccount.getAgreement(), myAccount.getLocationSelected(), selectedAge, 
						myAccount.getLocationID(), name, lastName, myAccount.getDeviceToken(),
						myAccount.getExternalID(), quickFill, specials);

					AccountDB adb = new AccountDB(getApplicationContext());
					adb.open();
					// The id returned by updateAccount is used to reload the row. For a new member
					// that started with id 0, myAccount therefore ends up holding the stored
					// record.
					int newID = adb.updateAccount(myAccount);
					myAccount = adb.getAccount(newID);
					AccountItem mainAccount = adb.getAccount();

					boolean shouldUpdate = getIntent().getBooleanExtra("shouldUpdateData", false);
					
					// Runs after every valid save, before the setup check. It uses the text of the
					// email field and the reloaded myAccount.
					fetchUserPoints();
					
					// Only a main-account save during setup continues to another screen; every
					// other valid save just closes this one.
					if(mainAccount.getID()==myAccount.getID() && shouldUpdate){
						// During setup the location id is reset to 0 and the stored version
						// strings are cleared before moving on.
						adb.updateLocationID(0);
						adb.close();
						ClientDB cdb = new ClientDB(getApplicationContext());
						cdb.open();
						ClientItem clientInfo = cdb.getClient();
						cdb.close();
						
						clearVersions(getApplicationContext());
						
						CheckBox chk = (CheckBox) AccountEdit.this.findViewById(R.id.chkRegister);
						
						Intent intent = new Intent();
						intent.putExtra("sendSignupEmail", chk.isChecked());
						intent.putExtra("accountID", myAccount.getID());
						Log.d(tag,"Client ID: " + clientInfo.getClientID());
						// With the agreement accepted, reminders.txt is written as
						// "interval,currentMillis" and then read back line by line. A first value
						// of "0" cancels the alarm; any other value schedules it. For example, a
						// recallReminder of "6" gives a line like "6,<millis>" and an alarm six
						// months later.
						if(myAccount.getAgreement()){
                            final String RECALL_REMINDER_FILE = "reminders.txt";

                            File myDirectory = getDir("reminder", Context.MODE_PRIVATE);
                            File reminderText = new File(myDirectory.getAbsolutePath() + "/" + RECALL_REMINDER_FILE);
                            if (!reminderText.exists()) {
                                try {
                                    Calendar cal = Calendar.getInstance();
                                    cal.setTimeInMillis(System.currentTimeMillis());
                                    reminderText.createNewFile();
                                    FileWriter writer = new FileWriter(reminderText);
                                    BufferedWriter bWriter = new BufferedWriter(writer);
                                    bWriter.write(recallReminder + "," + cal.getTimeInMillis());
                                    bWriter.close();
                                    String sCurrentLine;
                                    BufferedReader br = new BufferedReader(new FileReader(reminderText));
                                    while ((sCurrentLine = br.readLine()) != null) {
                                        String[] sCurrentLineSplit = sCurrentLine.split(",");
                                        if(sCurrentLineSplit[0].equals("0")){
                                            Log.d(tag, "onCancel Recall Reminder: " + sCurrentLine);
                                            cancelReminderTimer(getApplicationContext());
                                        } else {
                                            Log.d(tag, "onSave Recall Reminder: " + sCurrentLine);
                                            setReminderTimer(getApplicationContext(), sCurrentLineSplit[0], sCurrentLineSplit[1]);
                                        }
                                    }
                                    br.close();
                                } catch (IOException exception) {
                                    exception.printStackTrace();
                                }
                            } else {
                                // The existing file is deleted first so that the new line replaces
                                // its contents instead of adding to them.
                                reminderText.delete();
                                File reminderFile = new File(myDirectory.getAbsolutePath() + "/" + RECALL_REMINDER_FILE);
                                try {
                                    Calendar cal = Calendar.getInstance();
                                    cal.setTimeInMillis(System.currentTimeMillis());
                                    reminderFile.createNewFile();
                                    FileWriter writer = new FileWriter(reminderText);
                                    BufferedWriter bWriter = new BufferedWriter(writer);
                                    bWriter.write(recallReminder + "," + cal.getTimeInMillis());
                                    bWriter.close();
                                    String sCurrentLine;
                                    BufferedReader br = new BufferedReader(new FileReader(reminderFile));
                                    while ((sCurrentLine = br.readLine()) != null) {
                                        String[] sCurrentLineSplit = sCurrentLine.split(",");
                                        if(sCurrentLineSplit[0].equals("0")){
                                            Log.d(tag, "onCancel Recall Reminder: " + sCurrentLine);
                                            cancelReminderTimer(getApplicationContext());
                                        } else {
                                            Log.d(tag, "onSave Recall Reminder: " + sCurrentLine);
                                            setReminderTimer(getApplicationContext(), sCurrentLineSplit[0], sCurrentLineSplit[1]);
                                        }
                                    }
                                    br.close();
                                } catch (IOException exception) {
                                    exception.printStackTrace();
                                }
                            }
							// An accepted agreement goes to AccountProcessing; otherwise
							// AccountAgreement comes next.
							intent.setClassName(
									getApplicationContext().getPackageName(), 
									AccountProcessing.class.getName());
						}else{
							intent.setClassName(
									getApplicationContext().getPackageName(), 
									AccountAgreement.class.getName());
						}
						// Started with MAIN_MENU_CODE so that onActivityResult can pass a
						// main-menu result back up.
						startActivityForResult(intent, App.MAIN_MENU_CODE);	
					}else{
						finish();
					}
				}
			}
		}
	};

    /**
     * Same flow as saveListener with three differences: last name is also required, no points
     * lookup runs, and reminders.txt is not touched.
     */
    public final View.OnClickListener selectLocationAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EditText nameInput = (EditText) AccountEdit.this.findViewById(R.id.inpName);
            String name = nameInput.getText().toString();

            EditText lastNameInput = (EditText) AccountEdit.this.findViewById(R.id.inpLastName);
            String lastName = lastNameInput.getText().toString();

            EditText emailInput = (EditText) AccountEdit.this.findViewById(R.id.inpEmail);
            String email = emailInput.getText().toString();

            EditText phoneInput = (EditText) AccountEdit.this.findViewById(R.id.inpPhone);
            String phone = phoneInput.getText().toString();

            EditText keyInput = (EditText) AccountEdit.this.findViewById(R.id.inpKey);
            selectedKey = keyInput.getText().toString();

            if(selectedKey.equals("") || selectedKey.equals("#")){
                showAlert("Please provide a valid dentist key. If you do not have a valid dentist key, you can use 'demo'.");
                String[] keys = getResources().getStringArray(R.array.location_key);
                selectedKey = keys[0];
                keyInput.setText(selectedKey);
            }else{
                if(name.equals("")){
                    showAlert("Please enter a name for this account.");
                }else if(lastName.equals("")){
                    showAlert("Please enter a last name for this account.");
                }else if(email.equals("")){
                    showAlert("Please enter an email address for this account.");
                }else if(phone.equals("")){
                    showAlert("Please enter a phone number for this account.");
                } else {
                    InfoDB idb = new InfoDB(getApplicationContext());
                    idb.open();
                    idb.setSetting("processing", 0);
                    idb.setSetting("finished", 0);
                    idb.close();

                    myAccount = new AccountItem(
                            myAccount.getID(), name, email, phone, selectedKey,
                            myAccount.getAgreement(), myAccount.getLocationSelected(), selectedAge,
                            myAccount.getLocationID(), name, lastName, myAccount.getDeviceToken(),
                            myAccount.getExternalID(), quickFill, specials);

                    AccountDB adb = new AccountDB(getApplicationContext());
                    adb.open();
                    int newID = adb.updateAccount(myAccount);
                    myAccount = adb.getAccount(newID);
                    AccountItem mainAccount = adb.getAccount();

                    boolean shouldUpdate = getIntent().getBooleanExtra("shouldUpdateData", false);

                    if(mainAccount.getID()==myAccount.getID() && shouldUpdate){
                        adb.updateLocationID(0);
                        adb.close();
                        clearVersions(getApplicationContext());

                        CheckBox chk = (CheckBox) AccountEdit.this.findViewById(R.id.chkRegister);

                        Intent intent = new Intent();
                        intent.putExtra("sendSignupEmail", chk.isChecked());
                        intent.putExtra("accountID", myAccount.getID());
                        if(myAccount.getAgreement()){
                            intent.setClassName(
                                    getApplicationContext().getPackageName(),
                                    AccountProcessing.class.getName());
                        }else{
                            intent.setClassName(
                                    getApplicationContext().getPackageName(),
                                    AccountAgreement.class.getName());
                        }
                        startActivityForResult(intent, App.MAIN_MENU_CODE);
                    }else{
                        finish();
                    }
                }
            }
        }
    };
	
	/**
	 * Builds a JSON object that maps each stored version name to an empty string, skipping
	 * "quickfill" and "push_special", and hands it to UpdateDB.updateVersions. An empty list
	 * writes an empty object. An exception while building is only logged, and whatever was added
	 * before it is still written.
	 */
	public static void clearVersions(Context c){
		ClientDB cdb = new ClientDB(c);
		cdb.open();
		ArrayList<VersionItem> versions = cdb.getVersions();
		cdb.close();
		
		JSONObject jVersions = new JSONObject();
		try {
			for(int i=0; i<versions.size(); i++){
				if(!versions.get(i).getName().equals("quickfill") && !versions.get(i).getName().equals("push_special")){
					jVersions.put(versions.get(i).getName(), "");
				}
			}
		} catch (Exception ex) {
			Log.d(tag, "error: " + ex.getMessage());
		}

		UpdateDB udb = new UpdateDB(c);			
		udb.open();
		udb.updateVersions(jVersions);
		udb.close();
	}

    /**
     * Removes the member row for the current id and closes the screen. The button is hidden for
     * the main account and for new records.
     */
    public final View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AccountDB adb = new AccountDB(getApplicationContext());
            adb.open();
            adb.deleteMember(myAccount.getID());
            adb.close();
            finish();
        }
    };

    /**
     * Sets quickFill from the new checked state so that the next save stores 1 or 0.
     */
    public final View.OnClickListener chkQuickFillListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(((CheckBox)v).isChecked()==true){
                quickFill = 1;
                Log.d(tag,"Check QuickFill: " + quickFill);
            } else {
                quickFill = 0;
                Log.d(tag,"Check QuickFill: " + quickFill);
            }
        }
    };

    /**
     * Sets specials from the new checked state so that the next save stores 1 or 0.
     */
    public final View.OnClickListener chkSpecialsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(((CheckBox)v).isChecked()==true){
                specials = 1;
                Log.d(tag,"Check Specials: " + specials);
            } else {
                specials = 0;
                Log.d(tag,"Check Specials: " + specials);
            }
        }
    };

	/**
	 * An ArrayAdapter reports each item's position as its id, so the id indexes location_key
	 * directly. The key is mirrored into the key field because save reads it back from there.
	 */
	public final AdapterView.OnItemSelectedListener selectLocationListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            String[] locationKeys = getResources().getStringArray(R.array.location_key);
			selectedKey = locationKeys[(int)id];
			EditText et = (EditText) AccountEdit.this.findViewById(R.id.inpKey);
			et.setText(selectedKey);
			Log.d(tag,"position: " + position + " selected key: " + selectedKey);
		}
		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	};
	
	/**
	 * Inverse of the mapping in onCreate: position 0 (child) gives 2, and position 1 (teenager)
	 * gives 1.
	 */
	public final AdapterView.OnItemSelectedListener selectAgeListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			if(id == 0){
				selectedAge = 2;
			}else{
				selectedAge = 1;
			}
		}
		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	};

    public final AdapterView.OnItemSelectedListener selectRecallReminderListener = new AdapterView.OnItemSelectedListener() {
        final String RECALL_REMINDER_FILE = "reminders.txt";
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            // Labels are split on spaces, so "6 Months" gives "6" as the first part.
            String recallReminderSelected = parent.getItemAtPosition(position).toString();
            String[] recallReminderSplit = recallReminderSelected.split(" ");
            File myDirectory = getDir("reminder", Context.MODE_PRIVATE);
            File reminderFile = new File(myDirectory.getAbsolutePath() + "/" + RECALL_REMINDER_FILE);
            // The first selection event loads the stored interval from reminders.txt instead of
            // taking the spinner's value. The calls to setSelection below fire this listener
            // again, and that second pass goes to the else branch. If the file is missing, the
            // IOException is caught, recallReminder keeps its default "4" and the spinner shows it.
            if(defRecallReminderSelected){
                defRecallReminderSelected=false;
                try {
                    String sCurrentLine;
                    BufferedReader br = new BufferedReader(new FileReader(reminderFile));
                    while ((sCurrentLine = br.readLine()) != null) {
                        String[] sCurrentLineSplit = sCurrentLine.split(",");
                        Log.d(tag, "onResume Recall Reminder: " + sCurrentLine);
                        // Each line replaces the previous value, so the last line in the file
                        // decides the interval.
                        recallReminder = sCurrentLineSplit[0];
                        // A stored "0" selects position 3, the none entry. Other values are found
                        // by their number followed by " Months".
                        if(recallReminder.equals("0")){
                            //NONE
                            selectRecallInterval.setSelection(3);
                        } else {
                            int spinnerPosition = recallReminderAdapter.getPosition(recallReminder + " Months");
                            selectRecallInterval.setSelection(spinnerPosition);
                        }
                    }
                    br.close();
                } catch (IOException exception) {
                    exception.printStackTrace();
                    selectRecallInterval.setSelection(recallReminderAdapter.getPosition(recallReminder + " Months"));
                }
            } else {
                // Later events read the user's choice. The "None" label becomes "0", and for
                // example "3 Months" becomes "3", which the next save writes to reminders.txt.
                if(!defRecallReminderSelected){
                    if(recallReminderSelected.equals("None")) recallReminder="0";
                    else    recallReminder = recallReminderSplit[0];
                }
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    /**
     * Asks the Rewards service for the point balance that matches the account's email, key, names
     * and phone.
     */
    private class RewardPointsCheckAsync extends AsyncTask<String, String, String> {
        boolean success = false;
        @Override
        protected String doInBackground(String... params) {
            JSONObject packet = JSONClient.getPacket("Rewards", "getPoints");
            JSONObject param = new JSONObject();
            try {
                // The email comes from the input field rather than from myAccount.
                String email = et_email.getText().toString();
                param.put("email", email);
                param.put("practice_key", myAccount.getKey());
                param.put("first_name", myAccount.getFirstName());
                param.put("last_name", myAccount.getLastName());
                param.put("phone", myAccount.getPhone());
                packet.put("Param", param);
            } catch (Exception e) {
                e.printStackTrace();
            }

            JSONClient client = new JSONClient(getApplicationContext());
            // The packet is sent through JSONClient.Com. The reply's IsSuccess flag decides
            // whether Data is read as the balance.
            JSONObject results = client.Com(packet);
            Log.d(tag, "results:  " + results.toString());
            try {
                success = results.getBoolean("IsSuccess");
                if(success) {
                    Log.d(tag, "reward check is success");
                    int balance = results.getInt("Data");
                    Log.d("Referral Service", "balance: " + balance);
                    RewardHandler rh = new RewardHandler(DentalAnywhereApplication.getAppContext());
                    // Only a positive balance is stored, together with the account's email, in
                    // RewardHandler; zero or a negative balance changes nothing.
                    if(balance > 0){
                        rh.setAccount(myAccount.getEmail());
                        rh.setPoints(balance);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(final String result) {

        }
    }
}
