/*
 * Runs the Facebook login screen. onCreate restores a saved access token and expiry from this
 * activity's private preferences into a shared static Facebook object. It then shows intro text
 * and either a login button or Continue and Logout buttons, depending on whether the session is
 * valid. Continue starts authorization with publish_stream; on success the token and expiry are
 * stored and FacebookList opens for the current account. Logout clears the session and the stored
 * values and closes the screen. Every activity result is handed to the SDK's authorizeCallback so
 * a login that authorize started can complete.
 */
package com.zentarel.dental;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.zentarel.dental.intents.MainActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class FacebookStart extends MainActivity {
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private static final String KEY = "facebook-credentials";
	public static SharedPreferences mPrefs;
	/**
	 * Static and public, so the token state set on it in onCreate is shared by every instance of
	 * this screen and reachable from other classes.
	 */
	public static Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	private static final String[] PERMISSIONS =
			new String[] {"publish_stream"};
	private AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
	boolean wasLoaded = false;

	/**
	 * True from a Continue press until any dialog callback fires; it is kept across recreation
	 * through the "clicked" entry of the saved state.
	 */
	boolean facebookClicked = false;
	
	private View linearLayout;
	private String messageToPost;
	
	private Context mcontext = this;
	
	/**
	 * Holds the most recently created instance; the Continue listener passes it to authorize as
	 * the activity that runs the login.
	 */
	public static Activity me;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the account ID for refreshAccount, marks the state as loaded and keeps the
		// login-in-progress flag.
		super.onSaveInstanceState(outState);
		
		// Saves the accountID for the user; used to refreshAccount()
		outState.putInt("accountID", myAccount.getID());
		// Sets that the state changed
		outState.putInt("stateChanged", 1);
		outState.putBoolean("stateLoaded", true);
		outState.putBoolean("clicked", facebookClicked);
	}
	
	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		
		// Gets the accountID passed in from the inState Bundle, then
		// refreshes the account
		int accountID = inState.getInt("accountID");
		// Both flags default to false when the Bundle lacks their keys.
		wasLoaded = inState.getBoolean("stateLoaded");
		facebookClicked = inState.getBoolean("clicked");
		
		refreshAccount(accountID);
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // FINISH_RESULT from any child closes this screen whatever the request code, and passes
        // the same result up so the screens below close in turn.
        if(resultCode == App.FINISH_RESULT) {
        	this.setResult(App.FINISH_RESULT);
			this.finish();
        } else {
        	// MAIN_MENU_RESULT is only honoured for MAIN_MENU_CODE, the request code used when
        	// FacebookList is started.
        	if (requestCode == App.MAIN_MENU_CODE && resultCode == App.MAIN_MENU_RESULT) {
    			this.setResult(App.MAIN_MENU_RESULT);
    			// Closes current activity
    			FacebookStart.this.finish();
    		}
        }
        // Runs even after finish(), since finishing does not end this method, so the SDK always
        // sees the result.
        facebook.authorizeCallback(requestCode, resultCode, data);
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		
		wasLoaded = true;
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		wasLoaded = true;
	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	setLayoutResource(R.layout.facebook_start_screen);
        super.onCreate(savedInstanceState);
        // Assigned before the listeners can run, because the Continue listener reads it.
        me = this;
		trackPage(MobileDentist.currentPath + "/Facebook/Start");
        
        // Restores any stored access token
        mPrefs = getPreferences(MODE_PRIVATE);
        // A missing token reads as null and a missing expiry as 0; both mean unset and are
        // skipped, leaving the Facebook object's existing values in place.
        String access_token = mPrefs.getString("access_token", null);
        long expires = mPrefs.getLong("access_expires", 0);
        if(access_token != null) {
          facebook.setAccessToken(access_token);
        }
        if(expires != 0) {
          facebook.setAccessExpires(expires);
        }   
        
        // Falls back to account 0 when the Intent carries no accountID.
        int accountID = getIntent().getIntExtra("accountID", 0);
		refreshAccount(accountID);
        
        Button btnContinue = (Button) findViewById(R.id.btnContinue);
        Button btnLogout = (Button) findViewById(R.id.btnLogout);
		btnContinue.setOnClickListener(continueListener);
		btnLogout.setOnClickListener(logoutListener);
		
		TextView txtTitle = (TextView) findViewById(R.id.startTitle);
		TextView txtContent = (TextView) findViewById(R.id.startContent);
		TextView txtMessage = (TextView) findViewById(R.id.startMessage);
		
		String fTitle = getContent(R.string.KEY_FACEBOOK_INTRO_TITLE,R.string.FACEBOOK_INTRO_TITLE);
		String fContent = getContent(R.string.KEY_FACEBOOK_INTRO_CONTENT,R.string.FACEBOOK_INTRO_CONTENT);
		String fMessage;

		// Both the message text and the buttons below follow the session state: with no valid
		// session, Logout is hidden and Continue reads "Login to Facebook".
		if(facebook.isSessionValid()) {
			fMessage = getContent(R.string.KEY_FACEBOOK_INTRO_LOGGED_IN,R.string.FACEBOOK_INTRO_LOGGED_IN);
		} else {
			fMessage = getContent(R.string.KEY_FACEBOOK_INTRO_NOT_LOGGED_IN,R.string.FACEBOOK_INTRO_NOT_LOGGED_IN);
		}
		
		txtTitle.setText(fTitle);
		txtContent.setText(fContent);
		txtMessage.setText(fMessage);
		
		if(!facebook.isSessionValid())
		{
			wasLoaded = true;
			btnLogout.setVisibility(View.GONE);
			btnContinue.setText("Login to Facebook");
		}
		else
		{
			btnLogout.setVisibility(View.VISIBLE);
			btnContinue.setText("Continue");
		}
    }
    
    /**
     * Every callback clears facebookClicked; only cancel and success leave this screen, while the
     * two error callbacks keep it open.
     */
    public final Facebook.DialogListener facebookListener =
            new Facebook.DialogListener(){

				@Override
				public void onCancel() {
					facebookClicked = false;
					FacebookStart.this.finish();
				}

				@Override
				public void onComplete(Bundle values) {
					facebookClicked = false;
					// Stores the token and expiry under the same keys onCreate reads, so the next
					// visit restores the session without a new login.
					SharedPreferences.Editor editor = mPrefs.edit();
			        editor.putString("access_token", facebook.getAccessToken());
			        editor.putLong("access_expires", facebook.getAccessExpires());
			        editor.commit();
			        
			        Intent i = new Intent();
					i.setClassName(getApplicationContext().getPackageName(),  FacebookList.class.getName());
					i.putExtra("accountID", myAccount.getID());
					
					// Started with MAIN_MENU_CODE, so a MAIN_MENU_RESULT from FacebookList closes
					// this screen in onActivityResult.
					startActivityForResult(i, App.MAIN_MENU_CODE);
				}

				@Override
				public void onError(DialogError e) {
					facebookClicked = false;
				}

				@Override
				public void onFacebookError(FacebookError e) {
					facebookClicked = false;
				}
            };
	
	public final View.OnClickListener continueListener =
    		new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	facebookClicked = true;
                	// Asks for the same single publish_stream permission as PERMISSIONS and
                	// reports back through facebookListener.
                	facebook.authorize(me, new String[] {"publish_stream"},facebookListener);
                }
    };
    public final View.OnClickListener logoutListener =
    		new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// Logout failures are only printed; the stored token is still cleared and the
                	// screen still closes.
                	try {
						facebook.logout(getApplicationContext());
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
                    SharedPreferences.Editor editor = mPrefs.edit();
                    // A null token and a zero expiry are exactly the values onCreate treats as
                    // unset.
                    editor.putString("access_token", null);
                    editor.putLong("access_expires", 0);
                    editor.commit();
					FacebookStart.this.finish();
                }
    };
    
    /**
     * Reports an app request's outcome in a short toast; a cancel also closes this screen.
     */
    public class AppRequestsListener extends BaseDialogListener {

        public void onComplete(Bundle values) {
            Toast toast = Toast.makeText(getApplicationContext(), "App request sent", Toast.LENGTH_SHORT);
            toast.show();
        }

        public void onFacebookError(FacebookError error) {
            Toast toast = Toast.makeText(getApplicationContext(), "Facebook Error: " + error.getMessage(), Toast.LENGTH_SHORT);
            toast.show();
        }

        @Override
        public void onCancel() {
            Toast toast = Toast.makeText(getApplicationContext(), "App request cancelled", Toast.LENGTH_SHORT);
            toast.show();
            FacebookStart.this.finish();
        }

    }

        	       
    /**
     * A post counts as made only when the result Bundle carries a post_id.
     */
    public class PostDialogListener extends BaseDialogListener {

        public void onComplete(Bundle values) {
            final String postId = values.getString("post_id");
            if (postId != null) {
                showToast("Message posted on the wall.");
            } else {
                showToast("No message posted on the wall.");
            }
        }
    }

    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }   
    
    /**
     * Gives subclasses default handling: errors are printed to the stack trace and a cancel does
     * nothing, so a subclass need only supply onComplete.
     */
    public abstract class BaseDialogListener implements Facebook.DialogListener {

        public void onFacebookError(FacebookError e) {
            e.printStackTrace();
        }       

        public void onError(DialogError e) {
            e.printStackTrace();
        }

        public void onCancel() {
        }
    }
    
    
    /**
     * Every callback of this request listener has an empty body, so each result and error is
     * ignored.
     */
    public class FriendsRequestListener implements AsyncFacebookRunner.RequestListener {
        @Override
        public void onComplete(String response, final Object state) {
            
        }

        @Override
        public void onMalformedURLException(MalformedURLException e, final Object state) {
        }

        @Override
        public void onFileNotFoundException(FileNotFoundException e,
                final Object state) {
        }

        @Override
        public void onIOException(IOException e, final Object state) {
        }

        @Override
        public void onFacebookError(FacebookError e, final Object state) {
        }
    }

}
