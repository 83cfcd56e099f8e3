/*
 * Shows every stored account in a list under a header and returns the tapped account's ID to the
 * caller as the activity result code. Accounts are read once from AccountDB in onCreate, and the
 * click listener turns a tapped row back into its AccountItem before closing. Finish and main-menu
 * results from child screens are passed up, so a chain of screens closes together.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zentarel.dental.adapters.MemberSelectAdapter;
import com.zentarel.dental.data.AccountDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.AccountItem;

import java.util.ArrayList;

public class MemberSelect extends MainActivity {
	public static final String tag = MemberSelect.class.getSimpleName();

	public static final int MEMBER_SELECT_RESULT = 29;

	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.d(tag, "request code: " + requestCode + ", result code: "
				+ resultCode);
		// A child's finish or main-menu result becomes this screen's own result before it closes,
		// so the screen that opened this one receives the same code and can close as well.
		if (resultCode == App.FINISH_RESULT) {
			setResult(App.FINISH_RESULT);
			finish();
		} else if (requestCode == App.MAIN_MENU_CODE
				&& resultCode == App.MAIN_MENU_RESULT) {
			setResult(App.MAIN_MENU_RESULT);
			finish();
		}
	}

	/**
	 * Because addHeaderView wraps the list's adapter, getAdapter().getItem(position) already
	 * accounts for the header row. The caller receives the account ID as the result code itself,
	 * not inside an Intent.
	 */
	public AdapterView.OnItemClickListener selectMemberListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ListView memberList = (ListView) findViewById(R.id.item_list);
			AccountItem item = (AccountItem) memberList
					.getAdapter().getItem(position);
			setResult(item.getID());
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setLayoutResource(R.layout.item_list_screen);
		super.onCreate(savedInstanceState);

		this.setActionBarTitle(R.string.title_family_members);

		AccountDB adb = new AccountDB(this);
		adb.open();
		ArrayList<AccountItem> items = adb.getAllAccounts();
		AccountItem mainAccount = adb.getAccount();
		adb.close();
		
		setResult(mainAccount.getID());

		ListView lv = (ListView) findViewById(R.id.item_list);
		// The false flag makes the header unselectable, so the click listener only receives
		// account rows.
		lv.addHeaderView(this.getLayoutView(R.layout.member_select_header),
				null, false);
		lv.setOnItemClickListener(selectMemberListener);

		boolean showRewardPoints = false;
		Bundle b = getIntent().getExtras();
		if (b != null) {
			showRewardPoints = b.getBoolean("showRewardPoints", false);
		}
		MemberSelectAdapter ma = new MemberSelectAdapter(this, items,
				showRewardPoints);
		lv.setAdapter(ma);

		// Until a row is tapped, leaving this screen reports RESULT_OK, because this call replaces
		// the result set above; a tap replaces it again with the chosen account's ID.
		setResult(RESULT_OK);
	}

}
