/*
 * Shows one rating question from FeedbackDB on a SeekBar, writes the chosen rating into the answer
 * list and opens the screen for the next question. onCreate loads the item named by the
 * "feedbackID" extra, prefills the bar from its stored response and asks getNextFeedback, with the
 * item's priority and the "menuID" extra, for the next item, keeping its ID or -1. The Next
 * listener stores the answer at this screen's "feedbackIndex", maps the next item's type to an
 * activity class and starts it with the index plus one and the same list, account and menu extras.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zentarel.dental.data.FeedbackDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.FeedbackItem;

import java.util.ArrayList;

public class FeedbackScale extends MainActivity {
	public static final String tag = FeedbackScale.class.getSimpleName();
	private SeekBar seek;
	private int feedbackItemID;		// Feedback ID
	private int feedbackItemPriority;
	/**
	 * ID of the item to open on Next, or -1 when getNextFeedback returned null; -1 sends the
	 * listener straight to FeedbackEnd.
	 */
	private int nextFeedbackItemID;
	

	
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putInt("accountID", myAccount.getID());
	}
	
	@Override
	public void onRestoreInstanceState(Bundle inState){
		super.onRestoreInstanceState(inState);
		int accountID = inState.getInt("accountID");
		
		refreshAccount(accountID);
	} 		
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(tag,"request code: "+ requestCode );
		// Only MAIN_MENU_RESULT from a child started with MAIN_MENU_CODE closes this screen and
		// passes the result up, so one result unwinds every question screen in turn.
		if(requestCode == App.MAIN_MENU_CODE && resultCode == App.MAIN_MENU_RESULT){
			setResult(App.MAIN_MENU_RESULT);
			finish();
		}
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setLayoutResource(R.layout.feedback_scale);
		super.onCreate(savedInstanceState);
		
		int accountID = getIntent().getIntExtra("accountID", 0);
		refreshAccount(accountID);
		
		int feedbackID = getIntent().getExtras().getInt("feedbackID");
		
	    Log.d(tag, "Feedback ID = "+feedbackID);  
	    
	    //Get feedback screen data
		FeedbackDB fdb = new FeedbackDB(getApplicationContext());
		fdb.open();
		FeedbackItem feedbackItem = fdb.getFeedbackById(feedbackID);
		feedbackItemID = feedbackItem.getFeedbackID();
		feedbackItemPriority = feedbackItem.getPriority();
		
	    FeedbackItem nextFeedbackItem = fdb.getNextFeedback(feedbackItemPriority, getIntent().getIntExtra("menuID", 0));
        if ( nextFeedbackItem == null) {
        	Log.d(tag, "NFBI is null");        	
        	nextFeedbackItemID = -1;
        }
        else nextFeedbackItemID = nextFeedbackItem.getFeedbackID();	
		
		fdb.close();
		
	    //Display information
	    TextView txt = (TextView) findViewById(R.id.scaleQuestion);
	    txt.setText(feedbackItem.getQuestion());
		
		seek = (SeekBar) findViewById(R.id.inpScaleBar);
		// An empty stored response leaves the bar at its layout default; any other value must
		// parse as an integer, or parseInt throws, and it is used as the raw progress.
		if ( !feedbackItem.getResponse().equals("") ) {
			int responseVal = Integer.parseInt(feedbackItem.getResponse());
			seek.setProgress(responseVal);
		}
		
		Button btn = (Button) findViewById(R.id.btnScaleNext);
    	btn.setOnClickListener(feedbackNext);
				
	}
	
	

	
//*****************************************************
//Listeners
//*****************************************************					

	public final View.OnClickListener feedbackNext = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
				
			// The list comes from the launching intent and is passed on to each next screen. Each
			// screen sets its answer at its own feedbackIndex.
			ArrayList<String> answerList = getIntent().getStringArrayListExtra("feedbackAnswerList");
			
			// Progress starts at 0, so +1 is added: progress 0 gives "1 out of 5". set(index, ...)
			// replaces this question's entry, so pressing Next again keeps one answer.
			answerList.set(getIntent().getIntExtra("feedbackIndex", 0), String.valueOf(seek.getProgress()+1) +" out of 5");

        	// The set() call above never grows the list, so the launcher must supply one entry per
        	// question; with feedbackIndex 2 and a list of size 2 it throws
        	// IndexOutOfBoundsException.
        	if ( nextFeedbackItemID != -1) {
				FeedbackDB fdb = new FeedbackDB(getApplicationContext());
				fdb.open();
				FeedbackItem feedbackItem = fdb.getFeedbackById(nextFeedbackItemID);
				fdb.close();        			
	
      			// Show next Feedback screen based on the type
       			String feedbackType = feedbackItem.getType();
	            String feedbackIntent;
	            // Types other than the three known ones fall through to FeedbackEnd, just as
	            // running out of items does.
	            if ( feedbackType.equals("open") ) {
	            	feedbackIntent = "FeedbackOpen";
	            }
	            else if ( feedbackType.equals("rating") ) {
	            	feedbackIntent = "FeedbackScale";
	            }
	            else if ( feedbackType.equals("yesno") ) {
	            	feedbackIntent = "FeedbackYesNo";
	            }
	            else feedbackIntent = "FeedbackEnd";	            
           			
   				Intent intent = new Intent();	
   				String ns = getApplicationContext().getPackageName();	
   				// The class name is the application package name plus the simple name, so each
   				// target activity must sit in a Java package of exactly that name.
   				intent.setClassName(ns, ns + "." + feedbackIntent);
    
				intent.putExtra("feedbackID", nextFeedbackItemID);
				// The next screen writes its answer one slot further on: an index of 0 here
				// becomes 1 there.
				intent.putExtra("feedbackIndex", (getIntent().getIntExtra("feedbackIndex", 0) + 1));
				intent.putStringArrayListExtra("feedbackAnswerList", answerList);
				intent.putExtra("accountID", myAccount.getID());
				intent.putExtra("menuID", getIntent().getIntExtra("menuID", 0));
				// Started for result with MAIN_MENU_CODE so that onActivityResult can close this
				// screen when the chain unwinds.
				startActivityForResult(intent, App.MAIN_MENU_CODE);
        	}
        	else {
        		// No next feedback item, so go to the End screen.
	            String feedbackIntent = "FeedbackEnd";
	            Intent intent = new Intent();	
   				String ns = getApplicationContext().getPackageName();	
   				intent.setClassName(ns, ns + "." + feedbackIntent); 
				intent.putExtra("feedbackIndex", (getIntent().getIntExtra("feedbackIndex", 0) + 1));   
				intent.putExtra("feedbackID", nextFeedbackItemID);
				intent.putStringArrayListExtra("feedbackAnswerList", answerList);
				intent.putExtra("accountID", myAccount.getID());
				intent.putExtra("menuID", getIntent().getIntExtra("menuID", 0));
				startActivityForResult(intent, App.MAIN_MENU_CODE);	
        	}		
		}
	};
}
