package com.zentarel.dental;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zentarel.dental.adapters.PainTypeAdapter;
import com.zentarel.dental.data.PainDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.PainType;

import java.util.ArrayList;

/**
 * Pain center step after the teeth chart (or the first step when teeth are not included). The
 * user ticks the kinds of pain, which are stored through PainDB, then EmergencyScale opens.
 */
public class EmergencySelectType extends MainActivity {
	public static final String tag = EmergencySelectType.class.getSimpleName();
	
	/**
	 * PainTypeAdapter reads item i of this list for row i, so the same list is handed to it.
	 */
	public ArrayList<PainType> painTypes = new ArrayList<PainType>();
	
	// Save the account
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("accountID", myAccount.getID());
		outState.putInt("stateChanged", 1);
	}
	
	// Restore the account
	@Override
	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		int accountID = inState.getInt("accountID");
		refreshAccount(accountID);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 29 is MemberSelect. A result of zero or more is the chosen account ID, and a
		// negative result closes this screen.
		if (requestCode == MemberSelect.MEMBER_SELECT_RESULT) {
			if (resultCode > -1) {
				refreshAccount(resultCode);
			} else {
				finish();
			}
		} else if (resultCode == App.FINISH_RESULT) {
			setResult(App.FINISH_RESULT);
			finish();
		} else if (requestCode == App.MAIN_MENU_CODE && resultCode == App.MAIN_MENU_RESULT) {
			setResult(App.MAIN_MENU_RESULT);
			finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setLayoutResource(R.layout.emergency_select_type_screen);
		super.onCreate(savedInstanceState);
		
		setActionBarTitle(R.string.title_pain_type);
		
		trackPage(MobileDentist.currentPath + "/PainCenter/Type");
		
		int accountID = getIntent().getIntExtra("accountID", 0);
		refreshAccount(accountID);
		
		TextView txt = (TextView) findViewById(R.id.painTypeTitle);
		txt.setText(getContent(R.string.KEY_EMERGENCY_TYPE_TITLE, R.string.EMERGENCY_TYPE_TITLE));
		
		loadPainTypes();
		
		ListView lv = (ListView) findViewById(R.id.painTypeList);
		lv.setAdapter(new PainTypeAdapter(this, painTypes));
		
		Button btn = (Button) findViewById(R.id.btnPainType);
		btn.setOnClickListener(continueListener);
		
		if (getIntent().getBooleanExtra("selectMember", false)) {
			String ns = getApplicationContext().getPackageName();
			Intent i = new Intent();
			i.setClassName(ns, ns + "." + MemberSelect.class.getSimpleName());
			i.putExtra("accountID", myAccount.getID());
			startActivityForResult(i, MemberSelect.MEMBER_SELECT_RESULT);
		}
	}
	
	/**
	 * Every pain type, with the ones already stored as selected marked, so coming back to this
	 * screen shows the earlier choice.
	 */
	private void loadPainTypes() {
		PainDB pdb = new PainDB(this);
		pdb.open();
		painTypes = pdb.getPainTypes();
		ArrayList<PainType> selected = pdb.getSelectedPainTypes();
		pdb.close();
		
		for (int i = 0; i < painTypes.size(); i++) {
			for (int j = 0; j < selected.size(); j++) {
				if (painTypes.get(i).getPainID() == selected.get(j).getPainID()) {
					painTypes.get(i).select();
				}
			}
		}
	}
	
	/**
	 * The adapter attaches this before restoring a row's checked state, so it also runs while rows
	 * are bound. A state that already matches is left alone.
	 */
	public final CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
			PainType p = painTypes.get((Integer) btn.getTag());
			
			if (p.isSelected() == isChecked) {
				return;
			}
			
			if (isChecked) {
				p.select();
			} else {
				p.unselect();
			}
			
			// EmergencyDescriptions and EmergencyService read the selection from the database.
			PainDB pdb = new PainDB(getApplicationContext());
			pdb.open();
			pdb.selectPainType(p.getPainID(), isChecked);
			pdb.close();
		}
	};
	
	public final View.OnClickListener continueListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int typesSelected = 0;
			
			for (int i = 0; i < painTypes.size(); i++) {
				if (painTypes.get(i).isSelected()) {
					typesSelected += 1;
				}
			}
			
			if (typesSelected == 0) {
				showAlert(getResources().getString(R.string.alert_select_pain_type));
			} else {
				String ns = getApplicationContext().getPackageName();
				
				Intent i = new Intent();
				i.setClassName(ns, EmergencyScale.class.getName());
				i.putExtra("accountID", myAccount.getID());
				
				startActivityForResult(i, App.MAIN_MENU_CODE);
			}
		}
	};
}
