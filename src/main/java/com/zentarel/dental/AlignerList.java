/*
 * Lists an account's aligners when every one passes AlignerSettings.alignerIsValid and has a timer
 * set; otherwise it hides the list and shows the setup button instead. Both the setup and edit
 * buttons open AlignerSettings for the account's first two aligners. A FINISH_RESULT from that
 * screen rebuilds the view from AlignerDB, and MAIN_MENU_RESULT closes this screen and is passed
 * up.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zentarel.dental.adapters.AlignerItemAdapter;
import com.zentarel.dental.data.AlignerDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.AlignerItem;

import java.util.ArrayList;

public class AlignerList extends MainActivity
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

		// Rebuilds the list from the database, so changes saved by a child screen appear on
		// return.
		if (resultCode == App.FINISH_RESULT)
			showAligners();

		if (requestCode == App.MAIN_MENU_CODE && resultCode == App.MAIN_MENU_RESULT)
		{
			setResult(App.MAIN_MENU_RESULT);
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setLayoutResource(R.layout.aligner_list_screen);
		super.onCreate(savedInstanceState);
		setResult(App.FINISH_RESULT);

		int accountID = getIntent().getIntExtra("accountID", 0);

		refreshAccount(accountID);

		Button btn = (Button) findViewById(R.id.btnSetup);
		btn.setOnClickListener(setupListener);

		// Replaces the FINISH_RESULT set above, so leaving this screen reports MAIN_MENU_RESULT.
		setResult(App.MAIN_MENU_RESULT);
		Button btnEdit = (Button) findViewById(R.id.btnEdit);
		btnEdit.setOnClickListener(setupListener);

		showAligners();
	}

	public void showAligners()
	{
		AlignerDB adb = new AlignerDB(this);
		adb.open();
		ArrayList<AlignerItem> aligners = adb.selectAlignersForAccount(myAccount.getID());
		adb.close();

		// With no aligners the loop never runs, allValid stays true and an empty list is shown.
		boolean allValid = true;

		for (int i = 0; i < aligners.size(); i++)
		{
			// An empty message means the aligner is valid; the timer is checked only for aligners
			// that pass.
			if (!AlignerSettings.alignerIsValid(aligners.get(i)).equals(""))
				allValid = false;
			else if (!AlignerSettings.alignerTimerIsSet(this, aligners.get(i)))
				allValid = false;
		}

		ListView lv = (ListView) findViewById(R.id.alignerList);
		Button btn = (Button) findViewById(R.id.btnSetup);
		LinearLayout ll = (LinearLayout) findViewById(R.id.btnSetupLayout);

		Log.d(tag, "ALL VALID: " + allValid);

		if (allValid)
		{
			lv.setVisibility(ListView.VISIBLE);

			// The adapter receives the same list that was just checked.
			lv.setAdapter(new AlignerItemAdapter(this, aligners));
			btn.setVisibility(ListView.GONE);
			ll.setVisibility(ListView.GONE);
		} else
		{
			lv.setVisibility(ListView.GONE);
			btn.setVisibility(ListView.VISIBLE);
			ll.setVisibility(ListView.VISIBLE);
		}

		// Set again after every refresh, so the result stays MAIN_MENU_RESULT.
		setResult(App.MAIN_MENU_RESULT);
	}

	public final View.OnClickListener setupListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			final Intent intent = new Intent();
			intent.setClassName(AlignerSettings.class.getPackage().getName(), AlignerSettings.class.getName());
			intent.putExtra("accountID", myAccount.getID());
			intent.putExtra("alignerListOpen", true);

			AlignerDB adb = new AlignerDB(getApplicationContext());
			adb.open();
			ArrayList<AlignerItem> aligners = adb.selectAlignersForAccount(myAccount.getID());
			adb.close();

			// The first aligner becomes current and the second next; any further ones are ignored,
			// and a missing one stays 0. With IDs 7, 9 and 12 the extras are 7 and 9.
			int currentID = 0;
			int nextID = 0;

			for (int i = 0;i < aligners.size();i++)
			{
				if (currentID == 0)
					currentID = aligners.get(i).alignerID;
				else if (nextID == 0)
					nextID = aligners.get(i).alignerID;
			}

			intent.putExtra("alignerCurrent", currentID);
			intent.putExtra("alignerNext", nextID);

			AlignerList.this.startActivityForResult(intent, App.MAIN_MENU_CODE);
		}
	};


}
