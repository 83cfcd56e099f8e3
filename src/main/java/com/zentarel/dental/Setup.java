/*
 * Runs the account setup screen: onCreate fills the form from a stored account, and the save
 * button checks the fields, writes the account and opens the agreement or processing screen. The
 * listeners keep the chosen location key, age type and push opt-in flags in fields until save
 * reads them. On save, a background task registers the device with Google Cloud Messaging if no
 * current registration id is stored. That task writes the id to the account row and to a private
 * preferences file, along with the app version and an expiry time. clearVersions blanks every
 * stored content version.
 */
package com.zentarel.dental;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zentarel.dental.data.AccountDB;
import com.zentarel.dental.data.ClientDB;
import com.zentarel.dental.data.InfoDB;
import com.zentarel.dental.data.UpdateDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.AccountItem;
import com.zentarel.dental.items.VersionItem;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class Setup extends MainActivity {
	public static final String tag = Setup.class.getSimpleName();
	/**
	 * selectedKey is the location key the save button will store; originalKey is only saved and
	 * restored with instance state.
	 */
	private String selectedKey="", originalKey="";
	private AccountItem account;
	/**
	 * selectedAge uses 2 for "Child" and 1 for "Teenager"; quickFill and specials are 1 when their
	 * boxes are checked and 0 when cleared.
	 */
	private int selectedAge = 1, quickFill=1, specials=1;
	private boolean shouldShowAlert = false;
	
	
	String SENDER_ID = 		"YOUR_GCM_SENDER_ID";
	
	TextView mDisplay;
	GoogleCloudMessaging gcm;
    SharedPreferences prefs;
    Context context;
    public static final String EXTRA_MESSAGE = "message";
    /**
     * Keys in the preferences file from getGCMPreferences, which holds the registration id, the
     * versionCode it was issued under and its expiry time.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";
    /**
     * 1000 * 3600 * 24 * 7 = 604,800,000 ms, seven days, which still fits in an int before
     * widening to long.
     */
    public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;
    String regid;
    
    /**
     * Supplies a new id for each upstream message, 1 for the first send, then 2, and so on.
     */
    AtomicInteger msgId = new AtomicInteger();
    
	/**
	 * Checks the form in order (key, first name, last name, email, phone) and alerts on the first
	 * failure, so only one message shows per press.
	 */
	public final View.OnClickListener saveListener = new View.OnClickListener() {
		public void onClick(View v) {
			EditText inputName = (EditText) findViewById(R.id.inpName);
			String name = inputName.getText().toString();
			EditText inputLastName = (EditText) findViewById(R.id.inpLastName);
			String lastName = inputLastName.getText().toString();
			EditText inputEmail = (EditText) findViewById(R.id.inpEmail);
			String email = inputEmail.getText().toString();
			EditText inputPhone = (EditText) findViewById(R.id.inpPhone);
			final String phone = inputPhone.getText().toString();
			EditText inputKey = (EditText) findViewById(R.id.inpKey);
			selectedKey = inputKey.getText().toString();
			
			// An empty key or "#" counts as missing: the field is reset to the first configured
			// location key and nothing is saved, so the user must press save again.
			if (selectedKey.equals("") || selectedKey.equals("#")) {
    			showAlert(getResources().getString(R.string.provide_dentist_key));
    			String[] keys = getResources().getStringArray(R.array.location_key);
    			selectedKey = keys[0];
    			inputKey.setText(selectedKey);
			} else if (name.equals("")) {
    			showAlert(getResources().getString(R.string.alert_enter_name));
    		} else if (lastName.equals("")) {
    			showAlert(getResources().getString(R.string.alert_enter_last_name));
    		} else if (email.equals("")) {
    			showAlert(getResources().getString(R.string.alert_enter_email_address));
    		} else if (phone.equals("")) {
    			showAlert(getResources().getString(R.string.alert_enter_phone_number));
    		} else {
   				// Both flags are cleared before the account changes, so the processing step starts
   				// fresh for this save.
   				InfoDB idb = new InfoDB(getApplicationContext());
   				idb.open();
   				idb.setSetting("processing", 0);
   				idb.setSetting("finished", 0);
   				idb.close();

   				Log.d(tag, "Setup Last Name: "+lastName);
				// Builds the account from the form, keeping id, agreement, location id, external
				// id and device token from the loaded account; the location-selected flag is
				// always true here.
				myAccount = new AccountItem(
					myAccount.getID(),
					name,
					email,
					phone,
					selectedKey,
					myAccount.getAgreement(),
					true,
					selectedAge,
					myAccount.getLocationID(),
					myAccount.getFirstName(),
					lastName,
					myAccount.getDeviceToken(),
					myAccount.getExternalID(),
					quickFill,
					specials);
				AccountDB adb = new AccountDB(getApplicationContext());
    			adb.open();
    			// updateAccount returns the row id, and the account is read back by that id so the
    			// following intent carries the stored id.
    			int newID = adb.updateAccount(myAccount);
    			myAccount = adb.getAccount(newID);
    			adb.getAccount();
    			adb.close();
    			
    			// Push registration stores the device token on the saved account; the update that
    			// follows runs after it on the same AsyncTask queue and sends it as DeviceToken.
    			context = getApplicationContext();
    			// An empty result means no id is stored, the app version changed, or the seven-day
    			// expiry passed, and in each case registration runs again.
    			if (getRegistrationId(context).length() == 0) {
    				registerBackground();
    			}
    			
    			getIntent().getBooleanExtra("shouldUpdateData", false);
    			// Stored version values are blanked after each save so later update checks treat
    			// every stored item as out of date.
    			clearVersions(getApplicationContext());
    			CheckBox chk = (CheckBox) findViewById(R.id.chkRegister);
	   			Intent i = new Intent();
	   			i.putExtra("sendSignupEmail", chk.isChecked());
	   			i.putExtra("accountID", myAccount.getID());
	   			
	   			// Accounts that already accepted the agreement go straight to processing; others
	   			// go to the agreement screen marked as part of setup.
	   			if (myAccount.getAgreement()) {
	   				i.setClassName(getApplicationContext().getPackageName(), AccountProcessing.class.getName());
	   			} else {
	   				i.setClassName(getApplicationContext().getPackageName(), AccountAgreement.class.getName());
	   				i.putExtra("isSetup", true);
	   				getIntent().putExtra("isSetup", true);
	   			}

	   			// Results come back to onActivityResult with request code MAIN_MENU_CODE.
	   			startActivityForResult(i, App.MAIN_MENU_CODE);
   	   		}
		}
	};
	/**
	 * Deletes the loaded account row by id and closes the screen; onCreate hides this button.
	 */
	public final View.OnClickListener deleteListener = new View.OnClickListener() {
		public void onClick(View v) {
			AccountDB adb = new AccountDB(getApplicationContext());
			adb.open();
			adb.deleteMember(myAccount.getID());
			adb.close();
			finish();
		}
	};
	/**
	 * id indexes location_key, so that array must be in the same order as the location names in
	 * the spinner, with at least as many entries. The chosen key is copied into the key field too.
	 */
	public final AdapterView.OnItemSelectedListener selectLocationListener = new AdapterView.OnItemSelectedListener() {
		@Override
	    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			String[] locationKeys = getResources().getStringArray(R.array.location_key);
			selectedKey = locationKeys[(int) id];
			EditText et= (EditText)findViewById(R.id.inpKey);
			et.setText(selectedKey);
			Log.d(tag,"position: "+position+" selected key: "+selectedKey);
		}
		@Override
	    public void onNothingSelected(AdapterView<?> parent) {
		}
		
	};
	public final View.OnClickListener chkQuickFillListener = new View.OnClickListener() {
		public void onClick(View v) {
            if (((CheckBox) v).isChecked()) {
            	quickFill = 1;
            	Log.d(tag,"Check QuickFill: "+quickFill);
            } else {
            	quickFill = 0;
            	Log.d(tag,"Check QuickFill: "+quickFill);
            }
            
		}
	};
	public final View.OnClickListener chkSpecialsListener = new View.OnClickListener() {
		public void onClick(View v) {
            if (((CheckBox) v).isChecked()) {
            	specials = 1;
            	Log.d(tag,"Check Specials: "+specials);
            } else {
            	specials = 0;
            	Log.d(tag,"Check Specials: "+specials);
            }
            
		}
	};

	/**
	 * Spinner position 0 ("Child") maps to age type 2, and any other position ("Teenager") to 1;
	 * onCreate uses the same mapping in reverse.
	 */
	public final AdapterView.OnItemSelectedListener selectAgeListener = new AdapterView.OnItemSelectedListener() {
		@Override
	    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			if (id==0) {
				selectedAge = 2;
			} else {
				selectedAge = 1;
			}
		}
		@Override
	    public void onNothingSelected(AdapterView<?> parent) {
		}
		
	};
	
	/**
	 * Sends a one-field upstream message to the sender address; gcm is assigned only in the
	 * registration paths, so one of them must have run first.
	 */
	public void pushNotificationInit(){
		Log.d(tag,"Push inside push button");

		new AsyncTask<Void,Void,String>() {
			@Override
			protected String doInBackground(Void... params) {
				Log.d(tag, "Push Do In Background: ");
				String msg;
				try {
					Bundle data = new Bundle();
					data.putString("hello", "World");
					String id = Integer.toString(msgId.incrementAndGet());
					// The message id is unique per activity instance; a failed send is only logged
					// and returned as text to onPostExecute.
					gcm.send(SENDER_ID + "@gcm.googleapis.com", id, data);
					msg = "Sent message";
				} 
				catch (IOException ex) {
					Log.d(tag, "Push Error: "+ex.getMessage());
					msg = "Error :" + ex.getMessage();
				}
				Log.d(tag, "Push Not Msg: "+msg);
				
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				Log.d(tag, "Push Post Execute: "+msg);
			}
		}.execute(null, null, null);
	}
	
	/**
	 * Returns the stored registration id, or "" when none is stored, the app version changed, or
	 * it has expired.
	 */
	private String getRegistrationId(Context context) {
	    final SharedPreferences prefs = getGCMPreferences(context);
	    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	    if (registrationId.length() == 0) {
	        Log.d(tag, "Registration not found.");
	        return "";
	    }
	    // a stored id is invalid after an app update or once it has expired
	    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	    int currentVersion = getAppVersion(context);
	    if (registeredVersion != currentVersion || isRegistrationExpired()) {
	        Log.d(tag, "App version changed or registration expired.");
	        return "";
	    }
	    return registrationId;
	}
	
	/**
	 * All registration values live in one private file named after the MobileDentist class,
	 * whatever context is passed.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
	    return getSharedPreferences(MobileDentist.class.getSimpleName(),
	            Context.MODE_PRIVATE);
	}
	
	/**
	 * The app's own package is always installed, so the lookup failing is turned into an unchecked
	 * exception instead of a checked one.
	 */
	private static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	
	@SuppressWarnings("unused")
	private String regGCMDevice() 
	{	
	    String msg="";
	    
        try {
            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(context);
                
            }
            regid = gcm.register(SENDER_ID);
            msg = "Device registered, registration id=" + regid;
            AccountDB adb = new AccountDB(getApplicationContext());
			adb.open();
			AccountItem tempaccount=null;
			tempaccount = adb.getAccount();
			AccountItem newAccount = new AccountItem(
				tempaccount.getID(),
				tempaccount.getName(), 
				tempaccount.getEmail(), 
				tempaccount.getPhone(), 
				tempaccount.getKey(),
				tempaccount.getAgreement(),
				tempaccount.getLocationSelected(),
				tempaccount.getAgeType(),
				tempaccount.getLocationID(),
				tempaccount.getFirstName(),
				tempaccount.getLastName(),
				regid,
				tempaccount.getExternalID(),
				tempaccount.getPushQuickfill(),
				tempaccount.getPushSpecials()
				);
			
			adb.updateAccount(newAccount);
			adb.close();
			Log.d(tag, "Push Regid: "+regid);
	    	setRegistrationId(context, regid);
        } catch (IOException ex) {
            msg = "Push Registration Error :" + ex.getMessage();
        }
        
        Log.d(tag, "Push msg: "+msg);
        return msg;
	}
	
	/**
	 * Runs registration off the main thread. On IOException nothing is written, so the id stays
	 * empty and the next save tries again.
	 */
	private void registerBackground() 
	{
		 new AsyncTask<Void,Void,String>() {

			@Override
			protected String doInBackground(Void... arg0) {
				String msg="";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					regid = gcm.register(SENDER_ID);
					msg= "Device registered, registration id=" + regid;
					AccountDB adb = new AccountDB(getApplicationContext());
					adb.open();
					AccountItem tempaccount=null;
					// getAccount() without an id returns the account the token is written to, not
					// necessarily the one just saved by id in saveListener.
					tempaccount = adb.getAccount();
					// Copies every field of that account and swaps only the device token for the
					// new registration id.
					AccountItem newAccount = new AccountItem(tempaccount.getID(),
						tempaccount.getName(), 
						tempaccount.getEmail(), 
						tempaccount.getPhone(), 
						tempaccount.getKey(), 
						tempaccount.getAgreement(),
						tempaccount.getLocationSelected(),
						tempaccount.getAgeType(),
						tempaccount.getLocationID(),
						tempaccount.getFirstName(),
						tempaccount.getLastName(),
						regid,
						tempaccount.getExternalID(),
						tempaccount.getPushQuickfill(),
						tempaccount.getPushSpecials());
					
					adb.updateAccount(newAccount);
					adb.close();	
					Log.d(tag, "Push Regid: "+regid);
				    setRegistrationId(context, regid);
				} catch (IOException ex) {
					msg = "Push Registration Error :" + ex.getMessage();
				}
				
				Log.d(tag, "Push msg: "+msg);
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				Log.d(tag, "Push Post Execute: "+msg);
			}
		}.execute(null, null, null);
	
		
	}
	
	/**
	 * An absent expiry reads as -1, which any current time exceeds, so a missing entry counts as
	 * expired.
	 */
	private boolean isRegistrationExpired() {
	    final SharedPreferences prefs = getGCMPreferences(getApplicationContext());
	    // checks if the information is not stale
	    long expirationTime = prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
	    return System.currentTimeMillis() > expirationTime;
	}
	
	
	/**
	 * Stores the id with the current versionCode and an expiry seven days ahead; for example,
	 * saved at time T ms, it expires at T + 604,800,000.
	 */
	private void setRegistrationId(Context context, String regId) {
	    final SharedPreferences prefs = getGCMPreferences(context);
	    int appVersion = getAppVersion(context);
	    Log.d(tag, "Push Saving regId on app version " + appVersion);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, regId);
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;
	    
	    Log.d(tag, "Push Setting registration expiry time to " +new Timestamp(expirationTime));
	    editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
	    // commit writes synchronously, so the values are on disk before the task's onPostExecute
	    // runs.
	    editor.commit();
	}

	
	/**
	 * Saves the account id, both key fields and the five text fields so a recreated activity can
	 * restore what the user typed.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	    
		savedInstanceState.putInt("accountID",myAccount.getID());
		savedInstanceState.putInt("stateChanged",1);
		savedInstanceState.putString("selectedKey", selectedKey);
		savedInstanceState.putString("originalKey", originalKey);
		TextView txtKey = (TextView)findViewById(R.id.inpKey);
		savedInstanceState.putString("textKey", txtKey.getText().toString());
		TextView txtName = (TextView)findViewById(R.id.inpName);
		savedInstanceState.putString("textName", txtName.getText().toString());
		TextView txtLastName = (TextView)findViewById(R.id.inpLastName);
		savedInstanceState.putString("textLastName", txtLastName.getText().toString());
		TextView txtEmail = (TextView)findViewById(R.id.inpEmail);
		savedInstanceState.putString("textEmail", txtEmail.getText().toString());
		TextView txtPhone = (TextView)findViewById(R.id.inpPhone);
		savedInstanceState.putString("textPhone", txtPhone.getText().toString());
	}

	/**
	 * Reloads the account by its saved id before refilling the fields, so the text typed by the
	 * user replaces what onCreate loaded.
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		int accountID = savedInstanceState.getInt("accountID");
		refreshAccount(accountID);
		
		selectedKey = savedInstanceState.getString("selectedKey");
		originalKey = savedInstanceState.getString("originalKey");
		TextView txtKey = (TextView)findViewById(R.id.inpKey);
		txtKey.setText(savedInstanceState.getString("textKey"));
		TextView txtName = (TextView)findViewById(R.id.inpName);
		txtName.setText(savedInstanceState.getString("textName"));
		TextView txtLastName = (TextView)findViewById(R.id.inpLastName);
		txtLastName.setText(savedInstanceState.getString("textLastName"));
		TextView txtEmail = (TextView)findViewById(R.id.inpEmail);
		txtEmail.setText(savedInstanceState.getString("textEmail"));
		TextView txtPhone = (TextView)findViewById(R.id.inpPhone);
		txtPhone.setText(savedInstanceState.getString("textPhone"));
	}
	
	/**
	 * resultCode is tested before requestCode, so RESULT_OK shows the alert whatever request it
	 * answers, and FINISH_RESULT is passed back to this activity's caller before it closes.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The dentist-not-found alert is tied to RESULT_OK.
		if (resultCode==RESULT_OK){
			showAlert(getResources().getString(R.string.dentist_not_found));
		}
		else if (resultCode==App.FINISH_RESULT){
			setResult(App.FINISH_RESULT);
			finish();			
		} else if (requestCode==App.MAIN_MENU_CODE && resultCode==App.MAIN_MENU_RESULT){
   			Intent i = new Intent();
   			String ns = getApplicationContext().getPackageName();
   			// The main menu activity is resolved by name as the app package plus ".MobileDentist".
   			i.setClassName(ns,ns+".MobileDentist");
   			startActivityForResult(i, App.MAIN_MENU_CODE);
		}
	}
	/**
	 * A positive id loads that row. Zero or less builds a blank account with id 0 and empty name,
	 * email and phone. It still copies the key, agreement, location, age, token and push flags
	 * from the default account. accounts is set to the stored row count.
	 */
	protected void refreshAccount(int accountID) {
		AccountDB adb = new AccountDB(this);
		adb.open();
		AccountItem item = adb.getAccount();
		
		if (accountID>0) {
			myAccount = adb.getAccount(accountID);
		} else {
			myAccount = new AccountItem(
				0,
				"", 
				"", 
				"", 
				item.getKey(), 
				item.getAgreement(),
				item.getLocationSelected(),
				item.getAgeType(),
				item.getLocationID(),
				item.getFirstName(),
				item.getLastName(),
				item.getDeviceToken(),
				item.getExternalID(),
				item.getPushQuickfill(),
				item.getPushSpecials());
		}
		accounts = adb.count();
		adb.close();
		
	}

	/**
	 * The intent's account id defaults to 1, so starting without an extra edits the first account.
	 */
	public void onCreate(Bundle savedInstanceState) {
		// The findViewById calls below depend on setup_screen being the content view.
		setLayoutResource(R.layout.setup_screen);
		super.onCreate(savedInstanceState);
		setActionBarTitle(R.string.title_setup);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		int accountID = getIntent().getIntExtra("accountID", 1);
		refreshAccount(accountID);
	    
		trackPage(MobileDentist.currentPath+"/Register/Start");
		AccountDB adb = new AccountDB(this);
		adb.open();
		adb.getAccount();
		adb.close();

		ClientDB cdb = new ClientDB(this);
		cdb.open();
		cdb.getClient();
		cdb.close();
		
		LinearLayout locHolder = (LinearLayout)findViewById(R.id.selectLocationHolder);
		LinearLayout regHolder = (LinearLayout)findViewById(R.id.registerHolder);
		LinearLayout keyHolder = (LinearLayout)findViewById(R.id.keyHolder);
		LinearLayout ageHolder = (LinearLayout)findViewById(R.id.selectAgeHolder);
		Button btnDelete = (Button)findViewById(R.id.btnAccountDelete);
		btnDelete.setOnClickListener(deleteListener);
		Button btnSave = (Button)findViewById(R.id.btnAccountSave);
		btnSave.setOnClickListener(saveListener);
		
		EditText txtName = (EditText)findViewById(R.id.inpName);
		EditText txtLastName = (EditText)findViewById(R.id.inpLastName);
		EditText txtEmail = (EditText)findViewById(R.id.inpEmail);
		EditText txtPhone = (EditText)findViewById(R.id.inpPhone);
		
		CheckBox chkQuickFill = (CheckBox)findViewById(R.id.chkQuickFill);
		chkQuickFill.setOnClickListener(chkQuickFillListener);
		CheckBox chkSpecials = (CheckBox)findViewById(R.id.chkSpecials);
		chkSpecials.setOnClickListener(chkSpecialsListener);
		TextView welcomeLabel = (TextView)findViewById(R.id.lblWelcome);
		
		TextView titleLabel = (TextView)findViewById(R.id.lblTitle);
		
		Spinner selectAge = (Spinner) findViewById(R.id.selectAge);

		ArrayAdapter<CharSequence> ageAdapter = new ArrayAdapter<CharSequence>(this,android.R.layout.simple_spinner_item);
		ageAdapter.add("Child");
		ageAdapter.add("Teenager");
		ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		selectAge.setAdapter(ageAdapter);
		selectAge.setOnItemSelectedListener(selectAgeListener);
		selectedAge = myAccount.getAgeType();
		Log.d(tag,"age type: "+myAccount.getAgeType());
		// Age type 1 selects "Teenager" (position 1); any other value selects "Child" (position
		// 0).
		if (myAccount.getAgeType()==1) {
			selectAge.setSelection(1);
		} else {
			selectAge.setSelection(0);
		}
		String key = myAccount.getKey();

		txtName.setText(myAccount.getName());
		txtLastName.setText(myAccount.getLastName());
		txtEmail.setText(myAccount.getEmail());
		txtPhone.setText(myAccount.getPhone());

		// hide age selection and the delete button
		ageHolder.setVisibility(View.GONE);
		btnDelete.setVisibility(View.GONE);
		
		// set keys and names for list
		String[] keys = getResources().getStringArray(R.array.location_key);
		
		// With more than one location a spinner is shown. For example, with keys ["a","b"] and a
		// stored key "b", the loop leaves selectPosition at 1.
		if (keys.length>1) {
            String[] keyNames = getResources().getStringArray(R.array.location);
            ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<CharSequence>(this,android.R.layout.simple_spinner_item);

            int selectPosition = 0;
            for (int i=0; i<keyNames.length; i++) {
            	spinnerAdapter.add(keyNames[i]);
            	// Only a key equal to the account's stored key moves the selection; otherwise the
            	// first location stays selected.
            	if (key.equals(keys[i])) {
            		selectPosition = i;
            	}
            }

            Spinner selectLocation = (Spinner) findViewById(R.id.selectLocation);
       
        	spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            selectLocation.setAdapter(spinnerAdapter);
            selectLocation.setOnItemSelectedListener(selectLocationListener);
            selectLocation.setSelection(selectPosition);

            TextView locationTitle = (TextView)findViewById(R.id.locationSelectTitle);
			String txtLocation = getContent(getResources().getString(R.string.KEY_SELECT_LOCATION_TITLE),getResources().getString(R.string.SELECT_LOCATION_TITLE));
			locationTitle.setText(txtLocation);

        } else {
        	// With a single location the spinner is hidden. A stored key of "#" or "" becomes that
        	// location's key, and any other stored key is kept as selectedKey.
        	selectedKey = keys[0];

        	// hide select location spinner since there is only one location
           locHolder.setVisibility(View.GONE);
           if (key.equals("#")|| key.equals("")) {
        	   key=keys[0];
           }
           selectedKey=key;
        }
		
		// the key field is only shown for the DDS Anywhere and My DDS builds
		if (!getResources().getBoolean(R.bool.force_dds_anywhere) && 
				!getResources().getBoolean(R.bool.force_my_dds) && 
				!getApplicationContext().getPackageName().equalsIgnoreCase(getResources().getString(R.string.PACKAGE_DDS_ANYWHERE)) && 
				!getApplicationContext().getPackageName().equalsIgnoreCase(getResources().getString(R.string.PACKAGE_MY_DDS))) {
		    	keyHolder.setVisibility(View.GONE);
		    }

		if (myAccount.getAgreement()) {
			regHolder.setVisibility(View.GONE);
		}
		CheckBox chk = (CheckBox)findViewById(R.id.chkRegister);
		// The signup-email box starts checked only for accounts that have not yet accepted the
		// agreement.
		chk.setChecked(!myAccount.getAgreement());
		EditText txtKey = (EditText)findViewById(R.id.inpKey);
		// The key field shows the stored key, or the single location's key when the stored key was
		// blank.
		txtKey.setText(key);
		
		clearVersions(this);
	}

	
	/**
	 * Builds a JSON object that maps each stored version name to "", for example names x and y
	 * give {"x":"","y":""}, and hands it to UpdateDB. With no versions an empty object is written.
	 */
	public static void clearVersions(Context c) {
		ClientDB cdb = new ClientDB(c);
		cdb.open();
		ArrayList<VersionItem> versions = cdb.getVersions();
		cdb.close();
		
		JSONObject jVersions = new JSONObject();
		
		try {
			for (int i=0; i<versions.size(); i++) {
				jVersions.put(versions.get(i).getName(), "");
			}
		} catch (Exception ex) {
			Log.d(tag,"error: "+ex.getMessage());
		}
		
		UpdateDB udb = new UpdateDB(c);
		udb.open();
		udb.updateVersions(jVersions);
		udb.close();
	}

}
