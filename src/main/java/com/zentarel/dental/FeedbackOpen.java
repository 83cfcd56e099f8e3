/*
 * Shows one open question from a menu's questionnaire, prefilled with its stored response, and
 * records the typed answer. onCreate loads the question by feedbackID and looks up the menu's next
 * question by priority, keeping -1 when there is none. On Next, the answer is written into the
 * answer list at feedbackIndex. The list then goes either to the next question's screen, chosen by
 * its type, or to FeedbackEnd. The answer list, index, account and menu IDs travel from screen to
 * screen as Intent extras. Each screen is started with MAIN_MENU_CODE so that a MAIN_MENU_RESULT
 * unwinds the whole chain.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zentarel.dental.data.FeedbackDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.FeedbackItem;

import java.util.ArrayList;

/**
 * Asks an open feedback question and records the typed answer.
 *
 * Calls FeedbackOpen, FeedbackYesNo, FeedbackScale, FeedbackEnd
 */
public class FeedbackOpen extends MainActivity {
	public static final String tag = FeedbackOpen.class.getSimpleName();

	/**
	 * Answer field set up in onCreate and read when Next is pressed.
	 */
	private EditText etxt;
	private int feedbackItemID;
	/**
	 * The current question's priority is the starting point for finding the next question.
	 */
	private int feedbackItemPriority;
	/**
	 * -1 marks the last question, which sends Next to FeedbackEnd instead of another question
	 * screen.
	 */
	private int nextFeedbackItemID;
	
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
    	// Passes MAIN_MENU_RESULT up so every earlier question screen also finishes.
    	if (requestCode == App.MAIN_MENU_CODE && resultCode == App.MAIN_MENU_RESULT) {
    		// Any other result leaves this screen open, so going back from the next screen returns
    		// here.
    		this.setResult(App.MAIN_MENU_RESULT);
    		   
    		FeedbackOpen.this.finish();
    	}
      }
    

	/***************************************************************
	 * onCreate - Pulls the accountID and feedbackID from the Intent,
	 * 		shows the question and looks up the next question by
	 * 		priority (-1 when there is none).
	 */
	public void onCreate(Bundle savedInstanceState) {
		setLayoutResource(R.layout.feedback_open);
		super.onCreate(savedInstanceState);

		// Retrieves the internal accountID from the Intent
		int accountID = getIntent().getIntExtra("accountID", 0);
		this.refreshAccount(accountID);

		// The feedbackID extra names the question to show; FeedbackBegin and the question screens
		// set it.
		int feedbackID = getIntent().getExtras().getInt("feedbackID");
		
		FeedbackDB fdb = new FeedbackDB(getApplicationContext());
		fdb.open();
		FeedbackItem feedbackItem = fdb.getFeedbackById(feedbackID);
		
		feedbackItemID = feedbackItem.getFeedbackID();
		feedbackItemPriority = feedbackItem.getPriority();
		
		Log.d(tag,"Priority of feedbackItemPriority"+feedbackItemPriority);
		
		// The next question is searched within the same menu, using the menuID extra, which falls
		// back to 0 when absent.
		FeedbackItem nextFeedbackItem = fdb.getNextFeedback(feedbackItemPriority, getIntent().getIntExtra("menuID", 0));
		
		if(nextFeedbackItem==null)
		{
			Log.d(tag,"NFBI is null");
			// getNextFeedback returns null past the last question, and that null is stored as the
			// -1 marker.
			nextFeedbackItemID = -1;
		}
		else
		{
			nextFeedbackItemID = nextFeedbackItem.getFeedbackID();
		}
		
		Log.d(tag,"NFBI"+nextFeedbackItemID);
		
		fdb.close();
		TextView txt = (TextView) findViewById(R.id.openQuestion);
		txt.setText(feedbackItem.getQuestion());
		
		etxt = (EditText) findViewById(R.id.inpOpenComments);
		// The field starts with the response stored for this question.
		etxt.setText(feedbackItem.getResponse());

		Button btn = (Button) findViewById(R.id.btnOpenNext);
		btn.setOnClickListener(feedbackNext);
		
	}

	public final View.OnClickListener feedbackNext =
    		new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	Intent intent;
                	// Each press reads the list from this screen's Intent, changes one slot and
                	// passes that list on to the next screen.
                	ArrayList<String> answerList = getIntent().getStringArrayListExtra("feedbackAnswerList");
                	
                	// An empty field is replaced by "No Response", so the review screen shows that
                	// text instead of a blank; the field itself also shows it.
                	if(etxt.getText().toString().equals(""))
                	{
                		etxt.setText("No Response");
                	}
                	
                	// Writes the slot for this question; for example, index 2 fills the third
                	// entry. FeedbackBegin creates one empty entry per question of the menu, so
                	// the index must stay below that count.
                	answerList.set(getIntent().getIntExtra("feedbackIndex", 0), etxt.getText().toString());
                	
                	Log.d(tag,"NFBID: "+nextFeedbackItemID+" FBID"+getIntent().getExtras().getInt("feedbackID"));
                	
                	// At the last question the list goes to FeedbackEnd for review, along with
                	// feedbackID -1 and the next index.
                	if(nextFeedbackItemID == -1)
                	{
    					intent = new Intent();
    					intent.setClassName(getApplicationContext().getPackageName(),getApplicationContext().getPackageName()+".FeedbackEnd");
                		intent.putExtra("feedbackIndex", getIntent().getIntExtra("feedbackIndex", 0)+1);
                		intent.putExtra("feedbackID", nextFeedbackItemID);
                		intent.putStringArrayListExtra("feedbackAnswerList", answerList);
                		
    					intent.putExtra("accountID", myAccount.getID());
    					intent.putExtra("menuID", getIntent().getIntExtra("menuID", 0));
                		
                		startActivityForResult(intent,App.MAIN_MENU_CODE);
                	}
                	else
                	{
                		FeedbackDB fdb = new FeedbackDB(getApplicationContext());
                		fdb.open();
                		// The next question is loaded only to read its type, which decides which
                		// screen class shows it.
                		FeedbackItem feedbackItem = fdb.getFeedbackById(nextFeedbackItemID);
                		fdb.close();
                		
                		String feedbackType = feedbackItem.getType();
                		
                		String feedbackIntent = "";
                		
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
                		
                		intent = new Intent();
                		intent.setClassName(getApplicationContext().getPackageName(),getApplicationContext().getPackageName()+"."+feedbackIntent);
                		// The index moves one slot forward; for example, a question at index 0
                		// sends 1 to the next screen.
                		intent.putExtra("feedbackIndex", getIntent().getIntExtra("feedbackIndex", 0)+1);
                		intent.putExtra("feedbackID", nextFeedbackItemID);
                		intent.putStringArrayListExtra("feedbackAnswerList", answerList);
                		
    					intent.putExtra("accountID", myAccount.getID());
    					intent.putExtra("menuID", getIntent().getIntExtra("menuID", 0));
                		
                		// Request MAIN_MENU_CODE so a MAIN_MENU_RESULT from later screens closes this one via
                		// onActivityResult.
                		startActivityForResult(intent,App.MAIN_MENU_CODE);
                	}
                }
    };
}
