package com.zentarel.dental;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.zentarel.dental.data.FeedbackDB;
import com.zentarel.dental.data.InfoDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.FeedbackItem;

import java.util.ArrayList;

/**
 * Shows the collected feedback answers for review and submits them.
 *
 * Calls FeedbackProcessing
 */
public class FeedbackEnd extends MainActivity {
	public static final String tag = FeedbackEnd.class.getSimpleName();

	ArrayList<FeedbackItem> feedbackItems;
	ArrayList<String> answerList;
	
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
    	// Passes MAIN_MENU_RESULT back so the question screens below close as well.
    	if (requestCode == App.MAIN_MENU_CODE && resultCode == App.MAIN_MENU_RESULT) {
    		this.setResult(App.MAIN_MENU_RESULT);
    		
    		FeedbackEnd.this.finish();
    	}
      }
    

	/***************************************************************
	 * onCreate - Pulls the accountID, menuID and the answers from the
	 * 		Intent and shows every question of the menu together with
	 * 		its answer.
	 */
	public void onCreate(Bundle savedInstanceState) {
		setLayoutResource(R.layout.feedback_end);
		super.onCreate(savedInstanceState);

		// Retrieves the internal accountID from the Intent
		int accountID = getIntent().getIntExtra("accountID", 0);
		int menuID = getIntent().getIntExtra("menuID", 0);
		this.refreshAccount(accountID);
		
		FeedbackDB fdb = new FeedbackDB(getApplicationContext());
		fdb.open();
		feedbackItems = fdb.getFeedbackByMenuId(menuID);
		fdb.close();
		
		answerList = getIntent().getStringArrayListExtra("feedbackAnswerList");
		String content = "<html><head><style>body{font-family:Arial,Helvetica;font-size:14px;line-height:24px;color:#000000}i{color:#666666;}</style></head><body>";
		content += "<h3>Review your feedback below, then submit to complete.</h3>";
		
		// Answers are matched to questions by position. answerList needs at least as many entries
		// as the menu has questions, or get(i) throws.
		for(int i=0;i<feedbackItems.size();i++)
		{
			FeedbackItem item = feedbackItems.get(i);
			String resp = answerList.get(i);
			content += "<b>"+item.getQuestion()+"</b><br>";
			// Answers are typed by the user, so they are escaped before being shown as HTML
			content += "<i>"+(resp == null ? resp : TextUtils.htmlEncode(resp))+"</i><p></p>";
		}
		
		WebView web = (WebView) findViewById(R.id.web);
		// The page is built in memory; the null MIME type lets WebView treat it as HTML.
		web.loadDataWithBaseURL("", content, null, "UTF-8", null);

		Button btn = (Button) findViewById(R.id.btnEndNext);
		btn.setOnClickListener(feedbackSubmit);
		
	}
	
	public final View.OnClickListener feedbackSubmit =
    		new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	InfoDB idb = new InfoDB(getApplicationContext());
                	idb.open();
                	// Both progress flags are cleared before the processing screen starts.
                	idb.setSetting("finished", 0);
                	idb.setSetting("processing", 0);
                	idb.close();
                	
                	Intent intent = new Intent();
					intent.setClassName(getApplicationContext().getPackageName(),getApplicationContext().getPackageName()+".FeedbackProcessing");
					// The answers, the account and the menuID, whose questions the e-mail pairs
					// with the answers, go on to FeedbackProcessing.
					intent.putStringArrayListExtra("feedbackAnswerList", answerList);
					intent.putExtra("accountID", myAccount.getID());
					intent.putExtra("menuID", getIntent().getIntExtra("menuID", 0));
            		
            		startActivityForResult(intent,App.MAIN_MENU_CODE);
                }
    };
}
