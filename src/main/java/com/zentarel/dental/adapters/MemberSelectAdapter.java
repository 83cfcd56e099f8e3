/*
 * Shows AccountItems in member_item rows for selection. Reward points appear only when the
 * constructor flag is true and RewardHandler reports rewards as enabled.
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
import com.zentarel.dental.items.AccountItem;
import com.zentarel.dental.items.RewardHandler;

import java.util.ArrayList;

public class MemberSelectAdapter extends ArrayAdapter<AccountItem> {
	private static final String tag = MemberSelectAdapter.class.getSimpleName();
	Activity context;
	/**
	 * Fixed at construction; when false, no RewardHandler is created for any row.
	 */
	private boolean showRewardPoints=false;

	public MemberSelectAdapter(Activity context, ArrayList<AccountItem> list, boolean showRewardPoints) {
		super(context, R.layout.member_item, list);
		this.context = context;
		this.showRewardPoints = showRewardPoints;
	}
	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		// inflate a new row view
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = li.inflate(R.layout.member_item, null);

		// find and set up child textviews
		TextView txt = (TextView) row.findViewById(R.id.memberName);
		txt.setText(getItem(index).getName());
		
		if(showRewardPoints) {
			RewardHandler rh  = new RewardHandler(DentalAnywhereApplication.getAppContext());
			if(rh.isEnabled()) {
				// The account must be set before getPoints so the total is this member's.
				rh.setAccount(getItem(index).getEmail());
				TextView tv_member_points = (TextView) row.findViewById(R.id.tv_member_points);
				tv_member_points.setText(rh.getPoints()+" "+DentalAnywhereApplication.getAppContext().getString(R.string.points));
				// The points view becomes visible only on this path; otherwise it stays as the
				// layout defines it.
				tv_member_points.setVisibility(View.VISIBLE);
			}
		}

		// return the row view
		return row;
	}
}
