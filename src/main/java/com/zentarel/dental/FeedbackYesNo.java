/*
 * Shows one yes/no question from FeedbackDB as two radio buttons, writes "Y", "N" or an empty
 * string into the answer list and opens the screen for the next question. onCreate loads the item
 * named by the "feedbackID" extra, checks the button matching its stored response and asks
 * getNextFeedback, with the item's priority and the "menuID" extra, for the next item, keeping its
 * ID or -1. The Next listener chooses the next activity from that item's type and passes on the
 * index plus one, the list, the account and the menu. MAIN_MENU_RESULT from the next screen closes
 * this one too.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zentarel.dental.data.FeedbackDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.FeedbackItem;

import java.util.ArrayList;

public class FeedbackYesNo extends MainActivity {
	
	public static final String tag = FeedbackYesNo.class.getSimpleName();
	private int feedbackItemID;
	private int feedbackItemPriority;
	/**
	 * -1 means getNextFeedback returned null; the listener then opens FeedbackEnd directly,
	 * passing this -1 as its feedbackID.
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
		// Passing MAIN_MENU_RESULT up lets one result close every question screen in turn.
		if(requestCode == App.MAIN_MENU_CODE && resultCode == App.MAIN_MENU_RESULT){
			setResult(App.MAIN_MENU_RESULT);
			finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setLayoutResource(R.layout.feedback_yesno);
		super.onCreate(savedInstanceState);
		
		int accountID = getIntent().getIntExtra("accountID", 0);
		refreshAccount(accountID);
		
		int feedbackID = getIntent().getExtras().getInt("feedbackID");
		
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
	    TextView txt = (TextView) findViewById(R.id.yesNoQuestion);
	    txt.setText(feedbackItem.getQuestion());
		

		// Only the exact strings "Y" and "N" check a button; any other stored response leaves both
		// unchecked, which the listener would record as an empty answer.
		if ( feedbackItem.getResponse().equals("Y") ) {
			RadioButton rbtn = (RadioButton) findViewById(R.id.chkYes);
			rbtn.setChecked(true);		
		}
		else if ( feedbackItem.getResponse().equals("N") ) {
			RadioButton rbtn = (RadioButton) findViewById(R.id.chkNo);
			rbtn.setChecked(true);
		}
		
		Button btn = (Button) findViewById(R.id.btnYesNoNext);
    	btn.setOnClickListener(feedbackNext);				
	}
	

	
//*****************************************************
//Listeners
//*****************************************************					

	public final View.OnClickListener feedbackNext = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			ArrayList<String> answerList = getIntent().getStringArrayListExtra("feedbackAnswerList");	
			
			// Stays empty when neither button is checked; the No check runs last, so if both were
			// checked the answer would be "N".
			String yesOrNo = "";
			RadioButton rbtn = (RadioButton) findViewById(R.id.chkYes);
			if (rbtn.isChecked() ) {
				yesOrNo = "Y";
			}
			rbtn = (RadioButton) findViewById(R.id.chkNo);
			if (rbtn.isChecked() ) {
				yesOrNo = "N";
			}			
			
			// The answer replaces the entry at this screen's feedbackIndex, so pressing Next again
			// keeps one answer.
			answerList.set(getIntent().getIntExtra("feedbackIndex", 0), yesOrNo );
			
			// Because set() replaces rather than adds, the list must already hold an entry at
			// feedbackIndex; a shorter list throws IndexOutOfBoundsException.
			if ( nextFeedbackItemID != -1) {
	
				FeedbackDB fdb = new FeedbackDB(getApplicationContext());
				fdb.open();
				FeedbackItem feedbackItem = fdb.getFeedbackById(nextFeedbackItemID);
				fdb.close();        			
	
      			// Show next Feedback screen based on the type
       			String feedbackType = feedbackItem.getType();
	            String feedbackIntent;
	            // Any type other than "open", "rating" or "yesno" opens FeedbackEnd, just as when
	            // no next item exists.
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
   				// The target is found by application package name plus simple class name, so
   				// FeedbackOpen, FeedbackScale, FeedbackYesNo and FeedbackEnd must sit in a Java
   				// package of that name.
   				intent.setClassName(ns, ns + "." + feedbackIntent);
    				 		
				// Index plus one: the screen after an answer at slot 3 writes its own answer to
				// slot 4.
				intent.putExtra("feedbackIndex", (getIntent().getIntExtra("feedbackIndex", 0) + 1));
				intent.putExtra("feedbackID", nextFeedbackItemID);
				intent.putStringArrayListExtra("feedbackAnswerList", answerList);
				intent.putExtra("accountID", myAccount.getID());
				intent.putExtra("menuID", getIntent().getIntExtra("menuID", 0));
				// MAIN_MENU_CODE ties the child's result to the check in onActivityResult.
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
