/*
 * Shows the chosen account's reward points and a catalogue of rewards fetched from the practice
 * server. onCreate reads the account id from the intent and binds the adapter to the shared
 * rewards list. It then either asks MemberSelect for a member or loads the catalogue at once; a
 * member picked there switches the account, and the points and catalogue are reloaded. loadCatalog
 * starts a CatalogAsync, which calls getCatalogFromServer off the UI thread and then swaps the
 * list contents on it. onResume redraws the points, and a tapped row hands its item to the details
 * screen.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentarel.dental.adapters.RewardCatalogAdapter;
import com.zentarel.dental.data.JSONClient;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.RewardCatalogItem;
import com.zentarel.dental.items.RewardHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The reward catalogue: the account's points and the rewards the practice offers. Tapping a
 * reward opens RewardDetailsActivity, where it can be redeemed.
 */
public class RewardsActivity extends MainActivity {
	private static final String tag = RewardsActivity.class.getSimpleName();
	
	private RewardHandler rh;
	
	/**
	 * The adapter keeps this list by reference, so it is refilled in place.
	 */
	private ArrayList<RewardCatalogItem> rewards = new ArrayList<RewardCatalogItem>();
	private RewardCatalogAdapter adapter;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The account id is kept so onRestoreInstanceState can load the same account again after
		// the activity is recreated.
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
		if (requestCode == MemberSelect.MEMBER_SELECT_RESULT) {
			// The result code carries the chosen account id: 0 or above is used as an id, and -1
			// or below closes the screen, since there is no account to show.
			if (resultCode > -1) {
				// The account must be switched first, because the points and the catalogue request
				// both read myAccount.
				refreshAccount(resultCode);
				setPointsIndicators();
				loadCatalog();
			} else {
				finish();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setLayoutResource(R.layout.rewards_screen);
		super.onCreate(savedInstanceState);
		
		setActionBarTitle(R.string.title_rewards);
		
		trackPage(MobileDentist.currentPath + "/Rewards");
		
		rh = new RewardHandler(this);
		
		int accountID = getIntent().getIntExtra("accountID", 0);
		refreshAccount(accountID);
		
		adapter = new RewardCatalogAdapter(this, R.layout.reward_catalog_item, rewards);
		ListView lv = (ListView) findViewById(R.id.lv_rewards_catalog);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(catalogListener);
		
		// With several accounts the member is picked first; the catalogue is loaded for the one
		// chosen.
		if (getIntent().getBooleanExtra("selectMember", false)) {
			Intent i = new Intent();
			i.setClassName(getApplicationContext().getPackageName(), MemberSelect.class.getName());
			i.putExtra("accountID", myAccount.getID());
			i.putExtra("showRewardPoints", true);
			startActivityForResult(i, MemberSelect.MEMBER_SELECT_RESULT);
		} else {
			loadCatalog();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Shows the points on start, and again after a redeem on the details screen lowered them.
		if (myAccount != null) {
			setPointsIndicators();
		}
	}
	
	private void setPointsIndicators() {
		rh.setAccount(myAccount.getEmail());
		
		TextView tvPoints = (TextView) findViewById(R.id.tv_rewards_points);
		tvPoints.setText(rh.getPoints() + " " + getResources().getString(R.string.points));
		
		TextView tvMember = (TextView) findViewById(R.id.tv_rewards_member);
		// The member's name is shown only when more than one account exists, so the user can tell
		// whose points these are; with one account the line is removed from the layout.
		if (accounts > 1) {
			tvMember.setText(myAccount.getName() + " " + myAccount.getLastName());
			tvMember.setVisibility(View.VISIBLE);
		} else {
			tvMember.setVisibility(View.GONE);
		}
	}
	
	private void loadCatalog() {
		// The spinner is shown and the empty message hidden on every load, so a reload after an
		// empty catalogue does not keep the old message.
		findViewById(R.id.pb_rewards_loading).setVisibility(View.VISIBLE);
		findViewById(R.id.tv_rewards_empty).setVisibility(View.GONE);
		
		CatalogAsync ca = new CatalogAsync();
		// doInBackground ignores its parameters, so the argument has no effect.
		ca.execute("");
	}
	
	/**
	 * Runs on the background thread. Returns an empty list when the server gives no catalogue.
	 */
	private ArrayList<RewardCatalogItem> getCatalogFromServer() {
		ArrayList<RewardCatalogItem> items = new ArrayList<RewardCatalogItem>();
		
		JSONObject packet = JSONClient.getPacket("Rewards", "getCatalog");
		JSONObject o = new JSONObject();
		
		// If building the parameters fails, the error is only printed and the request is still
		// sent.
		try {
			o.put("practice_key", myAccount.getKey());
			o.put("email", myAccount.getEmail());
			packet.put("Param", o);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		JSONClient client = new JSONClient(getApplicationContext());
		JSONObject results = client.Com(packet);
		
		// Any exception while reading the reply, such as a missing Data array, is logged and the
		// items parsed so far are returned. For example, if the third entry is not an object, the
		// first two are kept.
		try {
			// An IsSuccess of false leaves the list empty, which shows the empty message.
			if (results.getBoolean("IsSuccess")) {
				JSONArray data = results.getJSONArray("Data");
				for (int i = 0; i < data.length(); i++) {
					JSONObject r = data.getJSONObject(i);
					// Missing fields default to -1 for the id and points and to "" for the text
					// fields.
					items.add(new RewardCatalogItem()
							.setCatalogId(r.optInt("catalog_id", -1))
							.setTitle(r.optString("title", ""))
							.setImageUrl(r.optString("img_url", ""))
							.setDescription(r.optString("description", ""))
							.setPoints(r.optInt("points", -1)));
				}
			}
		} catch (Exception e) {
			Log.e(tag, "catalog: " + e.getMessage());
		}
		
		return items;
	}
	
	/**
	 * Network work runs in doInBackground; the list is updated on the UI thread in onPostExecute.
	 */
	private class CatalogAsync extends AsyncTask<String, String, String> {
		ArrayList<RewardCatalogItem> items = new ArrayList<RewardCatalogItem>();
		
		protected String doInBackground(String... params) {
			items = getCatalogFromServer();
			return null;
		}
		
		protected void onPostExecute(String result) {
			rewards.clear();
			adapter.addAll(items);
			
			findViewById(R.id.pb_rewards_loading).setVisibility(View.GONE);
			// The rewards list is checked rather than items because the adapter's addAll fills
			// that same list object.
			if (rewards.size() == 0) {
				findViewById(R.id.tv_rewards_empty).setVisibility(View.VISIBLE);
			}
		}
	}
	
	public final AdapterView.OnItemClickListener catalogListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			RewardCatalogItem item = adapter.getItem(position);
			
			Intent i = new Intent(RewardsActivity.this, RewardDetailsActivity.class);
			// The account id travels with the item so the details screen redeems for the same
			// account whose points are shown here.
			i.putExtra("accountID", myAccount.getID());
			i.putExtra("SERIALIZED_REWARD_CATALOG_ITEM", item);
			startActivity(i);
		}
	};
}
