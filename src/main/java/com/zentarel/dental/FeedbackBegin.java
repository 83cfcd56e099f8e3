package com.zentarel.dental;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zentarel.dental.data.FeedbackDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.FeedbackItem;

import java.util.ArrayList;

/**
 * Introduces the feedback questionnaire and starts it.
 *
 * Calls FeedbackOpen, FeedbackYesNo, FeedbackScale
 */
public class FeedbackBegin extends MainActivity {
	public static final String tag = FeedbackBegin.class.getSimpleName();

	/**
	 * Holds one empty answer per question of the menu and is handed to the first question screen.
	 */
	private ArrayList<String> answerList = new ArrayList<String>();
	/***************************************************************
	 * onSaveInstanceState - Saves the accountID to the Bundle, so the
	 * 		activity can be recreated
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Saves the accountID for the user; used to refreshAccount()
		outState.putInt("accountID", myAccount.getID());
	}

	/***************************************************************
	 * onRestoreInstanceState - Restores the accountID from the Bundle,
	 * 		then refreshes the account
	 */
	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);

		// Gets the accountID passed in from the inState Bundle, then
		// refreshes the account
		int accountID = inState.getInt("accountID");

		refreshAccount(accountID);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.d(tag,"request code: "+requestCode);
    	// MAIN_MENU_RESULT from any screen opened with MAIN_MENU_CODE is passed up, so the whole questionnaire
    	// closes in turn.
    	if (requestCode == App.MAIN_MENU_CODE && resultCode == App.MAIN_MENU_RESULT) {
    		this.setResult(App.MAIN_MENU_RESULT);
    		Log.d(tag,"BillPaySplash being killed.");
    		FeedbackBegin.this.finish();
    	}
      }
    

	/***************************************************************
	 * onCreate - Pulls the accountID and menuID from the Intent, shows
	 * 		how many questions the feedback for this menu has and prepares
	 * 		an empty answer for each of them.
	 */
	public void onCreate(Bundle savedInstanceState) {
		setLayoutResource(R.layout.feedback_begin);
		super.onCreate(savedInstanceState);

		// Retrieves the internal accountID from the Intent
		int accountID = getIntent().getIntExtra("accountID", 0);
		int menuID = getIntent().getIntExtra("menuID", 0);
		this.refreshAccount(accountID);
		
		FeedbackDB fdb = new FeedbackDB(getApplicationContext());
		fdb.open();
		ArrayList<FeedbackItem> feedbackItems = fdb.getFeedbackByMenuId(menuID);
		
		Log.d(tag,"Menu ID:"+feedbackItems.size());
		
		fdb.close();
		TextView txt = (TextView) findViewById(R.id.feedbackStartText);
		
		String questions = "question";
		// Zero or one question shows the bare word "question"; 3 questions shows "3 questions".
		// The text replaces {number_questions} in FEEDBACK_START.
		if(feedbackItems.size()>1)
		{
			questions = feedbackItems.size() + " questions";
		}
		txt.setText(getString(R.string.FEEDBACK_START).replace("{number_questions}", questions));
		
		Button btn = (Button) findViewById(R.id.btnStartFeedback);
		btn.setOnClickListener(feedbackStart);
		
		// Creates initial answerList
		for(int i=0;i<feedbackItems.size();i++)
		{
			// Slot i belongs to question i; FeedbackEnd reads answers by the same position.
			answerList.add(i,"");
		}
	}
	
	public final View.OnClickListener feedbackStart =
    		new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	FeedbackDB fdb = new FeedbackDB(getApplicationContext());
            		fdb.open();
            		ArrayList<FeedbackItem> feedbackItems = fdb.getFeedbackByMenuId(getIntent().getIntExtra("menuID", 0));
            		fdb.close();
            		// The first question is the menu's first by priority. A menu without questions
            		// makes get(0) throw IndexOutOfBoundsException.
            		FeedbackItem feedbackItem = feedbackItems.get(0);
            		String feedbackType = feedbackItem.getType();
            		String feedbackIntent = "";
            		// Only "open", "rating" and "yesno" are mapped to a screen; any other type
            		// leaves feedbackIntent empty.
            		if(feedbackType.equals("open"))
            		{
            			feedbackIntent = "FeedbackOpen";
            		}
            		else if(feedbackType.equals("rating"))
            		{
            			feedbackIntent = "FeedbackScale";
            		}
            		else if(feedbackType.equals("yesno"))
            		{
            			feedbackIntent = "FeedbackYesNo";
            		}
            		Intent intent = new Intent();
            		intent.setClassName(getApplicationContext().getPackageName(),getApplicationContext().getPackageName()+"."+feedbackIntent);
            		intent.putExtra("feedbackID", feedbackItem.getFeedbackID());
            		intent.putStringArrayListExtra("feedbackAnswerList", answerList);
            		// Index 0 is the answerList slot for the first question; each screen passes
            		// index + 1 on.
            		intent.putExtra("feedbackIndex", 0);
            		
					intent.putExtra("accountID", myAccount.getID());
					intent.putExtra("menuID", getIntent().getIntExtra("menuID", 0));
					
            		// Request MAIN_MENU_CODE lets a MAIN_MENU_RESULT from a later screen close this one in
            		// onActivityResult.
            		startActivityForResult(intent,App.MAIN_MENU_CODE);
                }
    };
}
