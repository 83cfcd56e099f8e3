/*
 * Lists every stored account as a family member and opens AccountEdit for a tapped member or for a
 * new one. A new member is an AccountItem with ID 0. It copies key, agreement, location, name,
 * token and push fields from the account that AccountDB.getAccount returns, and its age type comes
 * from the client's type. The list is reloaded on every resume. FINISH_RESULT or MAIN_MENU_RESULT
 * coming back from AccountEdit is passed on to this screen's caller.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zentarel.dental.adapters.MemberItemAdapter;
import com.zentarel.dental.data.AccountDB;
import com.zentarel.dental.data.ClientDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.AccountItem;
import com.zentarel.dental.items.ClientItem;

import java.util.ArrayList;

public class AccountSelect extends MainActivity {
	
	@SuppressWarnings("unused")
	public static final String tag = AccountSelect.class.getSimpleName();
	public AdapterView.OnItemClickListener accountListListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ListView memberList = (ListView) findViewById(R.id.member_list);
			// The row id, not the position, is used as the adapter index. The two match only when
			// MemberItemAdapter reports positions as ids.
			myAccount = (AccountItem)memberList.getAdapter().getItem((int)id);
			Intent i = new Intent(getApplicationContext(), AccountEdit.class);
	    	i.putExtra("accountID", myAccount.getID());
	    	// Existing and new members both get shouldUpdateData false and fromAccountSelect true.
	    	i.putExtra("shouldUpdateData", false);
	    	i.putExtra("fromAccountSelect", true);
	    	startActivityForResult(i, App.MAIN_MENU_CODE);
		}
	};
	public final View.OnClickListener continueListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ClientDB cdb = new ClientDB(getApplicationContext());
			cdb.open();
			ClientItem client = cdb.getClient();
			cdb.close();
			
			AccountDB adb = new AccountDB(getApplicationContext());
			adb.open();
			AccountItem item = adb.getAccount();
			adb.close();
			int ageType = 1;
			// The age type is 1 unless the client's type is ClientItem.CLIENT_TYPE_PEDO, in which
			// case it is 2.
			if (client.getTypeID() == ClientItem.CLIENT_TYPE_PEDO) { ageType = 2; }
			// ID 0 and three empty strings; every other field is copied from the existing account.
			// Because getID() then returns 0, AccountEdit receives accountID 0.
			myAccount = new AccountItem(0, "", "", "", item.getKey(), item.getAgreement(), item.getLocationSelected(), ageType, item.getLocationID(), item.getFirstName(), item.getLastName(), item.getDeviceToken(), item.getExternalID(), item.getPushQuickfill(), item.getPushSpecials());
			
			Intent i = new Intent(getApplicationContext(), AccountEdit.class);
	    	i.putExtra("accountID", myAccount.getID());
	    	i.putExtra("shouldUpdateData", false);
	    	i.putExtra("fromAccountSelect", true);
	    	startActivityForResult(i, App.MAIN_MENU_CODE);
		}
	};
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt("accountID", myAccount.getID());
		outState.putInt("stateChanged", 1);
	}
	@Override
	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		
		int accountID = inState.getInt("accountID");
		refreshAccount(accountID);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Checked before the request code, so FINISH_RESULT from any request closes this screen
	    // too.
	    if (resultCode == App.FINISH_RESULT) {
	    	setResult(App.FINISH_RESULT);
			finish();
		} else if ((requestCode == App.MAIN_MENU_CODE) && (resultCode == App.MAIN_MENU_RESULT)) {
			setResult(App.MAIN_MENU_RESULT);
			finish();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Reloading on every resume means changes made in AccountEdit show up when the user
		// returns here.
		refreshData();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setLayoutResource(R.layout.account_select_screen);
		
		super.onCreate(savedInstanceState);
		
		setActionBarTitle(R.string.title_family_members);
		
		int accountID = getIntent().getIntExtra("accountID", 0);
		refreshAccount(accountID);
		
		ListView memberList = (ListView) findViewById(R.id.member_list);
		memberList.setOnItemClickListener(accountListListener);

    	LinearLayout memberAdd = (LinearLayout)findViewById(R.id.memberListAdd);
    	memberAdd.setOnClickListener(continueListener);
    	
	}
	public void refreshData() {
		AccountDB adb = new AccountDB(this);
		adb.open();
		ArrayList<AccountItem> items = adb.getAllAccounts();
		adb.close();
		
		ListView memberList = (ListView) findViewById(R.id.member_list);
		// Each refresh builds a new adapter from the full account list.
		memberList.setAdapter(new MemberItemAdapter(this, items));
		
	}
}
