/*
 * Shared activity behaviour for the app's screens, built on the support action bar. It provides
 * the following: optional content layout, up navigation, the logo loaded into a view with id logo,
 * and image lookup in app-private directories. It also offers page tracking, account and content
 * lookups through short-lived database handles, a network check, and two reusable dialogs. The
 * dialogs use the legacy showDialog/onCreateDialog cache. Each show method writes alertMessage,
 * removes the cached dialog and shows it again, so onCreateDialog rebuilds it with the new text.
 * Button presses come back through the empty onConfirm and onDismissAlert hooks.
 */
package com.zentarel.dental.intents;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.transition.Fade;
import android.transition.Transition;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.zentarel.dental.MobileDentist;
import com.zentarel.dental.R;
import com.zentarel.dental.data.AccountDB;
import com.zentarel.dental.data.InfoDB;
import com.zentarel.dental.data.NameFilter;
import com.zentarel.dental.items.AccountItem;
import com.zentarel.dental.items.ClientItem;

import java.io.File;

public class MainActivity extends ActionBarActivity {
	
	// log tag
	public final static String tag = MainActivity.class.getSimpleName();
	
	// dialogs
	public static final int DIALOG_ALERT = 1;
 	public static final int DIALOG_CONFIRM = 2;
 	
 	/**
 	 * Static, so one value is shared by every instance of this activity and its subclasses.
 	 */
 	public static String clientName = "";
 	/**
 	 * Number of stored accounts, filled in by refreshAccount from AccountDB.count().
 	 */
 	public int accounts;
 	
 	// application setup
 	public AccountItem myAccount;
 	
 	// basics
 	public ClientItem clientInfo;
 	protected boolean doLogo = true;
 	
	protected String alertMessage = "";
 	protected int alertCode = 0;
 	/**
 	 * Set by getLogo; while false, onResume tries to load the logo again on each resume.
 	 */
 	private boolean logoIsSet = false;
 	
 	/**
 	 * Content layout for onCreate; -1 means none. It must be set with setLayoutResource before
 	 * this class's onCreate runs, or no content view is set.
 	 */
 	private int layout_id = -1;
	
	/**
	 * One listener serves both confirm buttons: the positive button reports true, and any other
	 * button (the negative one here) reports false.
	 */
	protected final DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener(){
		 @Override
		 public void onClick(DialogInterface dialog, int which) {
            if(which == Dialog.BUTTON_POSITIVE)
            {
            	onConfirm(true);
            }
            else
            {
            	onConfirm(false);
            }
       }
    };
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		
		return super.onKeyDown(keyCode, e);
	}

	/**
	 * Inflated with a null parent, so the root view's layout params from the XML are not applied
	 * until the caller attaches it somewhere.
	 */
	protected View getLayoutView(int id){
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return li.inflate(id, null);
	}
	
	public Drawable getImage(String directoryName, String fileName){
 	
		// getDir returns the app-private directory with this name, creating it if needed.
		File logoDir = getDir(directoryName, Context.MODE_PRIVATE);
		
				
		NameFilter filter = new NameFilter(fileName);
		
				
		File[] files = logoDir.listFiles( filter );
		
				
		Log.d( tag, "files in " + logoDir.getAbsolutePath()+ ": " + files.length);
			
		
		// Only the first match is used; listFiles gives no ordering, so with several matches the
		// chosen file is not fixed. No match returns null.
		if( files.length > 0 ){
			return new BitmapDrawable(getResources(), files[0].getAbsolutePath());
		}
		
		return null;
	}

	/**
	 * Same lookup as getImage with the "logos" directory and "home" filter; it returns null when
	 * nothing matches.
	 */
	public Drawable getHomeImage(){
 	
		File logoDir = getDir("logos", Context.MODE_PRIVATE);
		
				
		NameFilter filter = new NameFilter("home");
		
				
		File[] files = logoDir.listFiles( filter );
		
				
		Drawable returnD = null;
		
		if( files.length > 0 ){
			Log.d(tag, "");
			
			returnD = new BitmapDrawable(getResources(), files[0].getAbsolutePath());
		}
		
		return returnD;
	}
	// END get home image drawable
	
	
 	public Drawable getLogo(){
 		// Set before the lookup, so onResume will not load the logo again after this call.
 		logoIsSet = true;
 		
		File logoDir = getDir("logos", Context.MODE_PRIVATE);
		
		
		NameFilter filter = new NameFilter("logo_mo");
		
				
		File[] files = logoDir.listFiles( filter );
		
		
		boolean isTmp = false;
		
		if( files.length > 0 ){
			
			// Strips "logo_mo" and ".png" from the first match's name. "logo_mo.png" leaves "",
			// but "logo_mo2.png" leaves "2", which marks it as a temporary file.
			String tmpName = files[0].getName().replace("logo_mo", "" ).replace(".png", "");
			
			Log.d(tag, "Tmp Name: " + tmpName );
			
			if( tmpName.length() > 0 ){
				isTmp = true;
			}else{
				isTmp = false;
			}
			
		}
		
		// The saved file is used only when a match exists and its name reduces to empty; otherwise
		// the bundled R.drawable.logo_mo is returned.
		return files.length > 0 && !isTmp ? 
				new BitmapDrawable(getResources(), files[0].getAbsolutePath())
				: getResources().getDrawable( R.drawable.logo_mo );
	}
 	
	// support v7 setup
	public void setActionBarTitle( int string_res_id ){
		// Replaces the action bar title with the custom actionbar_title layout. Passing -1 keeps
		// that layout's own text.
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(R.layout.actionbar_title);
		
		TextView tv_title = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.tv_actionbar_title);
		
		if( string_res_id != -1 ){
			tv_title.setText( getResources().getString( string_res_id ) );
		}
	}
	
	// support v7 setup
	public void setLayoutResource( int id ){
		// Call this before super.onCreate in a subclass; onCreate reads it once to decide on
		// setContentView.
		layout_id = id;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         
        // set a layout if there is one
        if( layout_id != -1 ){
        	setContentView( layout_id );
        }
        
        // Enables the up arrow, whose android.R.id.home press onOptionsItemSelected turns into a
        // back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
    }
    
	@Override
	protected void onResume(){
		super.onResume();
		
		if( !logoIsSet ){
	 		// If the current layout has no view with id logo, img is null, getLogo is not called,
	 		// and the check repeats on the next resume.
	 		ImageView img = ((ImageView)findViewById(R.id.logo));
	 		
	 		Log.d(tag, "image: " + img);
	 		
	 		if( img != null ){
	 			img.setImageDrawable(getLogo());
	 		}
	 	}
	}
	
	@SuppressLint("NewApi")
	private void addExitTransition(){
		// Strictly greater, so this runs only on API levels above LOLLIPOP. requestFeature must be
		// called before any content is set.
		if( Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP ){
			getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
	        
	        Transition ts = new Fade();
	        
	        ts.setStartDelay(0);	        
	        ts.setDuration(300);
	        
	        getWindow().setEnterTransition(ts);
	        getWindow().setExitTransition(ts);
		}
	}
	
	/**
	 * Each call opens a tracker session, records one page view, sends it at once, and closes the
	 * session. For example, currentPath "/home" and name "billing" record "/home/billing".
	 */
	public void trackPage( String name ){
		Log.d(tag, ">>>>>>>>TRACKING: " + name );

		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		
		tracker.startNewSession("UA-XXXXXXX-X", this);

		tracker.trackPageView( MobileDentist.currentPath + "/" + name );
		
		tracker.dispatch();
		tracker.stopSession();
	}
	
    protected void refreshAccount(int accountID){
    	AccountDB adb = new AccountDB(MainActivity.this);
   		adb.open();
   		
   		
   		// A positive id selects that account; zero or a negative id falls back to the no-argument
   		// AccountDB.getAccount().
   		if( accountID > 0 ){
   			myAccount = adb.getAccount(accountID);
   		}else{
   			myAccount = adb.getAccount();
   		}
   		
   		accounts = adb.count();
   	
   		adb.close();
    }
    
    public String getContent(String key, String defaultContent){
      	// Opens InfoDB with the application context for a single read and closes it before
      	// returning the text.
      	InfoDB idb = new InfoDB( getApplicationContext() );
      	idb.open();
      	
      	String txt = idb.getContent(key, defaultContent);
      	
      	idb.close();
      	
      	return txt;
    }
    
public String getContent(int keyID, int defaultID){
    	
    	// Both resource ids are resolved to strings first; the lookup then works like the string
    	// overload.
    	String txtKey = getResources().getString(keyID);
      	String txtDefault = getResources().getString(defaultID);
      	
      	
      	InfoDB idb = new InfoDB( getApplicationContext() );
      	idb.open();
      	
      	String txt = idb.getContent(txtKey, txtDefault);
      	
      	idb.close();
      	
      	return txt;
    }
  
    /**
     * onCreateDialog reads the message from this field; the cached dialog is removed first so it
     * is built again with this message. This overload leaves alertCode at whatever an earlier
     * call set.
     */
    protected void showAlert(String msg){
    	alertMessage = msg;
    	removeDialog(DIALOG_ALERT);
    	showDialog(DIALOG_ALERT);
    }
    /**
     * Works like the one-argument form but also records code in alertCode before the dialog is
     * rebuilt.
     */
    protected void showAlert(String msg, int code){
    	alertMessage = msg;
    	alertCode = code;
    	
    	removeDialog(DIALOG_ALERT);
    	showDialog(DIALOG_ALERT);
    }
    
    /**
     * The answer arrives later through onConfirm via confirmListener. Removing the cached dialog
     * first makes the new message show.
     */
    public void showConfirm(String msg){
    	alertMessage = msg;
    	removeDialog(DIALOG_CONFIRM);
    	showDialog(DIALOG_CONFIRM);
    }
	
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        
        AlertDialog.Builder abuilder = new AlertDialog.Builder(MainActivity.this);	                
	    
        switch(id){
    		case DIALOG_ALERT:
    			
				
				abuilder.setTitle( getResources().getString( R.string.error_title ) );
				abuilder.setMessage( alertMessage ); 
				abuilder.setPositiveButton( 
					getResources().getString( R.string.continue_text ), 
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialogI, int which){
							// clear message
							alertMessage = "";
							
							onDismissAlert();
							
							dialogI.dismiss();
							
							removeDialog(DIALOG_ALERT);
						}
					});
		    	
		    	d = abuilder.create();
    			
    			break;
    		case DIALOG_CONFIRM:
    			
    			
				abuilder.setTitle( getResources().getString( R.string.error_title ) );
				abuilder.setMessage( alertMessage ); 
				abuilder.setPositiveButton( 
					getResources().getString( R.string.continue_text ), 
					confirmListener);
				abuilder.setNegativeButton( 
						getResources().getString( R.string.cancel ), 
						confirmListener);
		    	
				d = abuilder.create();
				
    			break;
    	}
    	
        return d;
    }
    
    /**
     * Empty hooks for subclasses. onConfirm gets the confirm dialog's answer, and onDismissAlert
     * runs when the alert's button is pressed.
     */
    public void onConfirm(boolean value){}
    public void onDismissAlert(){}
    
    protected boolean isConnected(){
		boolean connected = false;
		
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// True only when an active network exists, is available and is connected. With no active
		// network, or any check failing, the result stays false.
		if( cm.getActiveNetworkInfo() != null ) {             
            if( cm.getActiveNetworkInfo().isAvailable() ){
            	boolean isNetworkConnected 	= cm.getActiveNetworkInfo().isConnected();
            
            	if( isNetworkConnected ){
            		connected = true;
            	} else {
            		connected = false;
            	}
            }
		}
    	 
		return connected;
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean returnValue;
    	int id = item.getItemId();
    	
    	// The up arrow enabled in onCreate acts as back; every other item goes to the superclass.
    	if (id == android.R.id.home) {
            onBackPressed();
            returnValue = true;
        } else {
            returnValue =  super.onOptionsItemSelected(item);
        }
        
        return returnValue;
    }
}
