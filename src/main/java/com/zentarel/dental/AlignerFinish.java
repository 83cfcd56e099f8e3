/*
 * On opening, removes the aligner named by "alignerCurrent" from AlignerDB after cancelling its
 * timer, then shows a completion page for its arch in a WebView. The single button returns
 * MAIN_MENU_RESULT so the screens that started it close in turn. A MAIN_MENU_RESULT from a child
 * screen is passed up the same way.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.zentarel.dental.data.AlignerDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.AlignerItem;

public class AlignerFinish extends MainActivity
{
	public static final String tag = LinkContent.class.getSimpleName();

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
		setLayoutResource(R.layout.aligner_finish_screen);
		super.onCreate(savedInstanceState);
		setResult(101);

		int accountID = getIntent().getIntExtra("accountID", 0);

		refreshAccount(accountID);

		AlignerDB adb = new AlignerDB(this);

		adb.open();
		adb.selectAlignersForAccount(myAccount.getID());
		// The item is read before the delete because its arch is still needed for the page text
		// below.
		AlignerItem aligner = adb.selectAlignerWithID(getIntent().getIntExtra("alignerCurrent", 0));
		AlignerSettings.cancelAlignerTimer(this, aligner);
		// The row is deleted in onCreate itself, so opening this screen removes the aligner even
		// if the user leaves without pressing the button.
		adb.deleteAlignerWithID(aligner.alignerID);
		adb.close();

		Button btn = (Button) findViewById(R.id.btnLeft);
		btn.setOnClickListener(continueListener);
		// The left button is relabelled and the right one hidden, so the page offers one action.
		btn.setText("Finish Aligner Timer");

		((Button) findViewById(R.id.btnRight)).setVisibility(View.GONE);

		WebView web = (WebView) findViewById(R.id.webContent);

		String title = "<h2>" + getContent(R.string.KEY_ALIGNER_FINISH_TITLE, R.string.ALIGNER_FINISH_TITLE) + "</h2>";
		String content = getContent(R.string.KEY_ALIGNER_FINISH_CONTENT, R.string.ALIGNER_FINISH_CONTENT);

		String archText = "upper arch";

		// Any arch value other than ALIGNER_LOWER is described as the upper arch.
		if (aligner.arch == AlignerItem.ALIGNER_LOWER)
			archText = "lower arch";

		content = "<div class='alignerFinish'><h4><img src='file:///android_asset/flag.png' alt='flag' width='60' height='62'/>You have completed your " + archText + " treatment.</h4></div>" + content;

		String css = "<style>";
		css += getString(R.string.WEB_HEADING);
		css += getString(R.string.WEB_SUBHEADING);
		css += getString(R.string.WEB_CONTENT);

		// Adds the spacing and left float for the flag heading to the shared heading and content
		// styles.
		css += ".alignerFinish{padding-bottom:20px;}.alignerFinish h4 img{float:left;}</style>";

		final String webContent = "<html><head>" + css + "</head><body>" + title + content + "</body>";

		web.loadDataWithBaseURL("", webContent, null, "UTF-8", null);

		// Transparent so the layout's own background shows behind the page.
		web.setBackgroundColor(Color.TRANSPARENT);
	}

	public final View.OnClickListener continueListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Each screen started with MAIN_MENU_CODE sees this result and finishes too.
			AlignerFinish.this.setResult(App.MAIN_MENU_RESULT);
			AlignerFinish.this.finish();
		}
	};


}
