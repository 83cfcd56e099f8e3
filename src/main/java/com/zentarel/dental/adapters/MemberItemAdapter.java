/*
 * Lists member AccountItems, marks the main account and, when rewards are enabled, shows each
 * member's points. The main account is read once from AccountDB in the constructor and compared by
 * id on every row.
 */
package com.zentarel.dental.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zentarel.dental.DentalAnywhereApplication;
import com.zentarel.dental.R;
import com.zentarel.dental.data.AccountDB;
import com.zentarel.dental.items.AccountItem;
import com.zentarel.dental.items.RewardHandler;

import java.util.ArrayList;

public class MemberItemAdapter extends ArrayAdapter<AccountItem> {
	Activity context;
	AccountItem mainAccount;

	public MemberItemAdapter(Activity context, ArrayList<AccountItem> items) {
		super(context, R.layout.member_item, items);
		this.context = context;
		// The database is opened only around this single read. mainAccount reflects the stored
		// account at construction time and is not refreshed later.
		AccountDB adb = new AccountDB(context);
		adb.open();
		mainAccount = adb.getAccount();
		adb.close();
	}
	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		// inflate a new row view
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = li.inflate(R.layout.member_item, null);
		
		AccountItem item = getItem(index);
		TextView memberName = (TextView) row.findViewById(R.id.memberName);
		memberName.setText(item.getName());
		
		// A new RewardHandler is built per row. setAccount with the member's email runs before
		// getPoints so the points shown belong to that member.
		RewardHandler rh  = new RewardHandler(DentalAnywhereApplication.getAppContext());
		if(rh.isEnabled()) {
			rh.setAccount(item.getEmail());
			TextView tv_member_points = (TextView) row.findViewById(R.id.tv_member_points);
			tv_member_points.setText(rh.getPoints() + " "+DentalAnywhereApplication.getAppContext().getString(R.string.points));
			tv_member_points.setVisibility(View.VISIBLE);
		}
		
		// Matching ids add the suffix after the name already set above.
		if(item.getID() == mainAccount.getID()){
			memberName.append(" (main account)");
		}
		
		// return the row view
		return row;
	}
}
