/*
 * Shows an introduction page in a WebView with one Continue button that opens AlignerArches for
 * the account. The default result is FINISH_RESULT. A MAIN_MENU_RESULT from screens started here
 * closes this one and is passed up to its caller.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.zentarel.dental.intents.MainActivity;

public class AlignerStart extends MainActivity
{
	public static final String tag = AlignerStart.class.getSimpleName();

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("accountID", myAccount.getID());
	}

	@Override
	public void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
		int accountID = inState.getInt("accountID");
		refreshAccount(accountID);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(tag, "request code: " + requestCode);

		if (requestCode == App.MAIN_MENU_CODE && resultCode == App.MAIN_MENU_RESULT)
		{
			setResult(App.MAIN_MENU_RESULT);
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setLayoutResource(R.layout.web_content_screen);
		super.onCreate(savedInstanceState);
		setResult(App.FINISH_RESULT);

		int accountID = getIntent().getIntExtra("accountID", 0);

		refreshAccount(accountID);

		// The left button is relabelled and the right one hidden, so the page offers only
		// Continue.
		Button btn = (Button) findViewById(R.id.btnLeft);
		btn.setOnClickListener(continueListener);
		btn.setText("Continue");

		((Button) findViewById(R.id.btnRight)).setVisibility(View.GONE);

		WebView web = (WebView) findViewById(R.id.webContent);

		String title = "<h2>" + getContent(R.string.KEY_ALIGNER_BEGIN_TITLE, R.string.ALIGNER_BEGIN_TITLE) + "</h2>";
		String content = getContent(R.string.KEY_ALIGNER_BEGIN_CONTENT, R.string.ALIGNER_BEGIN_CONTENT);

		// Joins the shared heading, subheading and content styles into one style block for the
		// page head.
		String css = "<style>";
		css += getString(R.string.WEB_HEADING);
		css += getString(R.string.WEB_SUBHEADING);
		css += getString(R.string.WEB_CONTENT)+"</style>";

		final String webContent = "<html><head>" + css + "</head><body>" + title + content + "</body>";

		// An empty base URL and a null MIME type, which the WebView treats as text/html, load the
		// built page as UTF-8.
		web.loadDataWithBaseURL("", webContent, null, "UTF-8", null);

		// Transparent so the layout's own background shows behind the page.
		web.setBackgroundColor(Color.TRANSPARENT);
	}

	public final View.OnClickListener continueListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			final Intent i = new Intent();
			i.setClassName(AlignerArches.class.getPackage().getName(), AlignerArches.class.getName());
			i.putExtra("accountID", myAccount.getID());
			// MAIN_MENU_CODE lets onActivityResult close this screen when the later setup screens
			// return MAIN_MENU_RESULT.
			AlignerStart.this.startActivityForResult(i, App.MAIN_MENU_CODE);
		}
	};


}
