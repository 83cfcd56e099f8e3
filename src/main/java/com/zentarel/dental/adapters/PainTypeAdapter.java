/*
 * Shows each PainType as a checkbox row tied to the EmergencySelectType activity, which must be
 * the adapter's context or the cast fails. That activity's checkListener and painTypes list hold
 * the selection state, indexed by row position.
 */
package com.zentarel.dental.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.zentarel.dental.EmergencySelectType;
import com.zentarel.dental.R;
import com.zentarel.dental.items.PainType;

import java.util.ArrayList;

public class PainTypeAdapter extends ArrayAdapter<PainType> {
	Activity context;
	public PainTypeAdapter(Activity context, ArrayList<PainType> items) {
		super(context, R.layout.emergency_item, items);
		this.context = context;
	}
	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		EmergencySelectType em = (EmergencySelectType) context;
		// inflate a new row view
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = li.inflate(R.layout.emergency_item, null);
		
		CheckBox chk = (CheckBox) row.findViewById(R.id.painCheck);
		chk.setText(getItem(index).getName());
		// The index tag tells the shared listener which pain type the box belongs to.
		chk.setTag(index);
		chk.setOnCheckedChangeListener(em.checkListener);
		// The listener is attached before setChecked, so restoring a selected state also reaches
		// checkListener with this row's tag.
		chk.setChecked(em.painTypes.get(index).isSelected());
	
		return row;
	}
}
