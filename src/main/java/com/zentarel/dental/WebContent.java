package com.zentarel.dental;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zentarel.dental.intents.MainActivity;

/**
 * This class displays the web content.
 */
public class WebContent extends MainActivity {

	/* Activity Tag */
	public static final String tag = WebContent.class.getSimpleName();

	
	/**
	 * Saves instance state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("accountID", myAccount.getID());
		outState.putInt("stateChanged", 1);

	}

	/**
	 * Restore instance state.
	 */
	@Override
	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);

		int accountID = inState.getInt("accountID");
		refreshAccount(accountID);

	}

	/**
	 * Passes the result of a finished child Activity on and finishes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == App.FINISH_RESULT) {
			setResult(App.FINISH_RESULT);
			finish();
		}else if(requestCode == App.MAIN_MENU_CODE && resultCode == App.MAIN_MENU_RESULT){
			setResult(App.MAIN_MENU_RESULT);
			finish();
		}	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// set the Layout resource to be inflated.

		setLayoutResource(R.layout.web_content_screen);
		super.onCreate(savedInstanceState);

		// Sets the result for no data to return when this Activity is finished.
		setResult(App.FINISH_RESULT);

		// Mine title and button title
		String leftTitle;
		String leftContent;
		Button btn;
		TelephonyManager tele;

		int accountID = this.getIntent().getIntExtra("accountID", 0);
		refreshAccount(accountID);

		// If left button exits display it.
		btn = (Button) findViewById(R.id.btnLeft);
		btn.setOnClickListener(leftListener);
		leftTitle = getIntent().getStringExtra("leftTitle");
		leftContent = getIntent().getStringExtra("leftContent");
		btn.setText(leftTitle);
		if (leftContent != null && leftContent.indexOf("tel") > -1) {
			tele = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			boolean isPhone = tele.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ? false
					: true;
			if (!isPhone || leftContent.equals("")) {
				btn.setVisibility(View.GONE);
			}
		} else if (leftTitle == null) {
			btn.setVisibility(View.GONE);
		}

		// If right button exists display it.
		String rightTitle;
		String rightContent;
		rightTitle = getIntent().getStringExtra("rightTitle");
		rightContent = getIntent().getStringExtra("rightContent");
		btn = (Button) findViewById(R.id.btnRight);
		btn.setOnClickListener(rightListener);
		btn.setText(rightTitle);
		Log.d(tag, "right title: " + rightTitle + ", right content: "
				+ rightContent);
		Log.d(tag, "fall through: "
				+ ((rightContent != null) && rightContent.indexOf("tel") > -1));
		if (rightContent != null && rightContent.indexOf("tel") > -1) {
			tele = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			boolean isPhone = tele.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ? false
					: true;
			if (!isPhone || rightContent.equals("")) {
				btn.setVisibility(View.GONE);
			}
		} else if (rightTitle == null) {
			btn.setVisibility(View.GONE);
		}

		// Load the html content.
		WebView web = (WebView) findViewById(R.id.webContent);
		String content = this.getIntent().getStringExtra("htmlContent");
		Log.d(tag, "content: "+content);
		
		
		web.loadDataWithBaseURL("", content, null,"UTF-8", null);

		// If there is no left or right button make sure the button container
		// layout isn't posing space.
		LinearLayout btnMenu = (LinearLayout) findViewById(R.id.btnMenu);
	
		if (leftTitle == null && rightTitle == null) {
			btnMenu.setVisibility(View.GONE);
		}

	}

	/**
	 * Runs if left action is specified in the calling activity's intent.
	 */
	public final View.OnClickListener leftListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String leftAction = getIntent().getStringExtra("leftAction");
			String leftContent = getIntent().getStringExtra("leftContent");
			try {
				Uri uri = Uri.parse(leftContent);
				Intent i = new Intent(leftAction, uri);
				startActivity(i);
			} catch (NullPointerException e) {

				// Without content the action names an activity of this package.
				Intent i = new Intent();
				i.setClassName(getApplicationContext().getPackageName(), leftAction);
				i.putExtra("accountID", myAccount.getID());
				i.putExtra("contentID", getIntent().getIntExtra("contentID", 0));
				startActivityForResult(i, App.MAIN_MENU_CODE);

			}
		}
	};

	/**
	 * Runs if right action is specified in the calling activity's intent.
	 */
	public final View.OnClickListener rightListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String rightAction = getIntent().getStringExtra("rightAction");
			String rightContent = getIntent().getStringExtra("rightContent");
			try {
				Uri uri = Uri.parse(rightContent);
				Intent i = new Intent(rightAction, uri);
				startActivity(i);
			} catch (NullPointerException e) {

				// Without content the action names an activity of this package.
				Intent i = new Intent();
				i.setClassName(getApplicationContext().getPackageName(), rightAction);
				i.putExtra("accountID", myAccount.getID());
				i.putExtra("contentID", getIntent().getIntExtra("contentID", 0));
				startActivityForResult(i, App.MAIN_MENU_CODE);

			}
		}
	};

	/**
	 * Does nothing
	 */
	public final View.OnClickListener continueListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

		}
	};
}
